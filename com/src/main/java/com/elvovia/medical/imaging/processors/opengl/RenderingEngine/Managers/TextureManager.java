/*
 * Holds textures in a list and identifies each by its list index; add_texture returns the index of
 * an equal texture already present instead of storing a duplicate.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Managers;

import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.GL_Texture;

import java.util.ArrayList;

public class TextureManager {
    
    ArrayList<GL_Texture> m_texture_list;
    
    public TextureManager() {
        
        m_texture_list = new ArrayList<GL_Texture>();
    }
    
    public int add_texture(GL_Texture texture) {
        
        //return index of an already added equal texture
        for(int i=0;i<m_texture_list.size();i++) {
            
            if(m_texture_list.get(i).equals(texture)) {
                
                return i;
            }
        }
        
        m_texture_list.add(texture);
        
        return m_texture_list.size() - 1;
    }
    
    public void generate_texture(int index) {
    
        m_texture_list.get(index).GenerateTexture();
    
    }

    public GL_Texture get_texture(int index) {
        
        return m_texture_list.get(index);
    }
    
    /**
     * Removing an entry shifts later textures down by one, so any index handed out earlier for
     * them then points at the next texture.
     */
    public void delete_texture(int index) {
    
        m_texture_list.remove(index);
    }
    
    
}
