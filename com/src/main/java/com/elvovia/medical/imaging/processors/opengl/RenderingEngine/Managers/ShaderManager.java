/*
 * Keeps a registry of Shader objects keyed by consecutive integers from 0, filled by
 * register_shader, which returns the existing shader when the name is already present.
 * create_shaders and recreate_shaders walk the keys in registration order, and clear_shader_list
 * empties the registry and restarts the numbering.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Managers;

import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.Shader;

import java.util.HashMap;

public class ShaderManager {

    /**
     * Keys stay dense from 0 to size-1 because entries are added only at the next handle and
     * removed only all at once; the index loops below rely on this.
     */
    HashMap<Integer, Shader> m_entries = new HashMap<Integer, Shader>();
    int m_handle = -1;

    //register shader
    public Shader register_shader(String name) {

        for (int i = 0; i < m_entries.size(); i++) {

            if (m_entries.get(i).get_name().equals(name) == true) {
                return m_entries.get(i);
            }
        }

        // ++m_handle is evaluated before the constructor argument, so the first shader is stored
        // under key 0 but constructed with 1; get_shader expects the key.
        m_entries.put(++m_handle, new Shader(name, m_handle + 1));

        System.out.println("Registered " + m_entries.get(m_handle).get_name() + " shader.");

        return m_entries.get(m_handle);
    }

    //create shaders
    void create_shaders() {

        System.out.println("-------------STARTED COMPILING SHADERS------------");

        for (int i = 0; i < m_entries.size(); i++) {

            m_entries.get(i).create_shader();

            System.out.println("Compiled " + m_entries.get(i).get_name() + " vertex and pixel shader.");
        }

        System.out.println("--------------ENDED COMPILING SHADERS-------------");
    }

    //recreate shaders
    void recreate_shaders() {

        System.out.println("-------------STARTED COMPILING SHADERS------------");

        for (int i = 0; i < m_entries.size(); i++) {

            m_entries.get(i).reload_shader();

            System.out.println("Compiled " + m_entries.get(i).get_name() + " vertex and pixel shader.");
        }

        System.out.println("--------------ENDED COMPILING SHADERS-------------");
    }

    //clear shader list
    public void clear_shader_list() {

        m_entries.clear();
        m_handle = -1;
    }

    //getting shader from list
    public Shader get_shader(int shader_id) {

        return m_entries.get(shader_id);
    }
}
