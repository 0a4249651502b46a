/*
 * Base for holders of integer texture handles and texture names in two lists, which the getters
 * return directly so callers can modify them.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.Containers;

import java.util.ArrayList;

public abstract class TextureContainer
{
  ArrayList<Integer> m_texture_handle_list = new ArrayList<Integer>();
  ArrayList<String> m_texture_name_list = new ArrayList<String>();
  
  public ArrayList<Integer> get_texture_handle_list()
  {
    return m_texture_handle_list;
  }
  
  public ArrayList<String> get_texture_name_list()
  {
    return m_texture_name_list;
  }
}
