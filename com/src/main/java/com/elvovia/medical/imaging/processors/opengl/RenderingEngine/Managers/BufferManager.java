/*
 * Manages four OpenGL buffer objects in the GL context held by the RenderingEngine singleton.
 * There is a vertex buffer and an index buffer for data rebuilt often, and another pair for data
 * kept longer. create_buffer_objects must run before the other GL calls here, because it reserves
 * fixed-size storage on the GPU and zeroes the byte counters. Callers then bind a buffer with
 * bind_buffer or bind_index_buffer and append with add_data_to_buffer or add_data_to_index_buffer,
 * which write at the matching counter and advance it so each append lands right after the previous
 * one. clear_dynamic_buffers rewinds only the dynamic counters, so the next round overwrites from
 * offset zero.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Managers;

import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.RenderingEngine;
import com.sun.opengl.util.BufferUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.media.opengl.GL;

public class BufferManager {

    /**
     * Capacities in bytes: glBufferData reserves exactly this many bytes per buffer, and the
     * direct host buffers below are allocated with the same sizes, so the initial upload reads no
     * more than they hold.
     */
    final int DYNAMIC_BUFFER_SIZE = 10000;
    final int DYNAMIC_INDEX_BUFFER_SIZE = 1000;

    final int STATIC_BUFFER_SIZE = 10000;
    final int STATIC_INDEX_BUFFER_SIZE = 1000;

    /**
     * Direct, zero-filled host buffers that serve only as the initial contents handed to
     * glBufferData.
     */
    ByteBuffer m_dynamic_buffer;
    ByteBuffer m_static_buffer;

    ByteBuffer m_dynamic_index_buffer;
    ByteBuffer m_static_index_buffer;

    /**
     * One-element arrays because glGenBuffers and glDeleteBuffers pass buffer names through an int
     * array; the name 0 means no buffer object.
     */
    int[] m_dynamic_buffer_id = new int[1];
    int[] m_dynamic_index_buffer_id = new int[1];

    int[] m_static_buffer_id = new int[1];
    int[] m_static_index_buffer_id = new int[1];

    /**
     * Byte offset of the next free position in each buffer, equal to the number of bytes appended
     * since the last reset.
     */
    int m_dynamic_buffer_counter;
    int m_dynamic_index_buffer_counter;

    int m_static_buffer_counter;
    int m_static_index_buffer_counter;

    boolean m_created = false;

    public BufferManager() {

        m_dynamic_buffer = ByteBuffer.allocateDirect(DYNAMIC_BUFFER_SIZE);
        m_static_buffer = ByteBuffer.allocateDirect(STATIC_BUFFER_SIZE);

        m_dynamic_index_buffer = ByteBuffer.allocateDirect(DYNAMIC_INDEX_BUFFER_SIZE);
        m_static_index_buffer = ByteBuffer.allocateDirect(STATIC_INDEX_BUFFER_SIZE);
    }

    public void create_buffer_objects() {

        m_dynamic_buffer_id[0] = 0;
        m_dynamic_index_buffer_id[0] = 0;

        m_static_buffer_id[0] = 0;
        m_static_index_buffer_id[0] = 0;

        m_dynamic_buffer_counter = 0;
        m_dynamic_index_buffer_counter = 0;

        m_static_buffer_counter = 0;
        m_static_index_buffer_counter = 0;

        // Each block generates a name, binds it and reserves storage; the bind is needed because
        // glBufferData acts on whatever is bound to the target. STREAM_DRAW hints at contents
        // replaced often and STATIC_DRAW at contents written once. When the method returns, the
        // static buffers remain bound to both targets.
        RenderingEngine.getInstance().gl.glGenBuffers(1, m_dynamic_buffer_id, 0);
        RenderingEngine.getInstance().gl.glBindBuffer(GL.GL_ARRAY_BUFFER, m_dynamic_buffer_id[0]);
        RenderingEngine.getInstance().gl.glBufferData(GL.GL_ARRAY_BUFFER, DYNAMIC_BUFFER_SIZE, m_dynamic_buffer, GL.GL_STREAM_DRAW);

        RenderingEngine.getInstance().gl.glGenBuffers(1, m_dynamic_index_buffer_id, 0);
        RenderingEngine.getInstance().gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, m_dynamic_index_buffer_id[0]);
        RenderingEngine.getInstance().gl.glBufferData(GL.GL_ELEMENT_ARRAY_BUFFER, DYNAMIC_INDEX_BUFFER_SIZE, m_dynamic_index_buffer, GL.GL_STREAM_DRAW);

        RenderingEngine.getInstance().gl.glGenBuffers(1, m_static_buffer_id, 0);
        RenderingEngine.getInstance().gl.glBindBuffer(GL.GL_ARRAY_BUFFER, m_static_buffer_id[0]);
        RenderingEngine.getInstance().gl.glBufferData(GL.GL_ARRAY_BUFFER, STATIC_BUFFER_SIZE, m_static_buffer, GL.GL_STATIC_DRAW);

        RenderingEngine.getInstance().gl.glGenBuffers(1, m_static_index_buffer_id, 0);
        RenderingEngine.getInstance().gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, m_static_index_buffer_id[0]);
        RenderingEngine.getInstance().gl.glBufferData(GL.GL_ELEMENT_ARRAY_BUFFER, STATIC_INDEX_BUFFER_SIZE, m_static_index_buffer, GL.GL_STATIC_DRAW);

        m_created = true;
    }

    public void destroy_buffer_objects() {

        RenderingEngine.getInstance().gl.glDeleteBuffers(1, m_dynamic_buffer_id, 0);
        RenderingEngine.getInstance().gl.glDeleteBuffers(1, m_dynamic_index_buffer_id, 0);

        RenderingEngine.getInstance().gl.glDeleteBuffers(1, m_static_buffer_id, 0);
        RenderingEngine.getInstance().gl.glDeleteBuffers(1, m_static_index_buffer_id, 0);

        // Names go back to 0 so a later bind with these ids binds no buffer rather than a deleted
        // name.
        m_dynamic_buffer_id[0] = 0;
        m_dynamic_index_buffer_id[0] = 0;

        m_static_buffer_id[0] = 0;
        m_static_index_buffer_id[0] = 0;

        m_dynamic_buffer_counter = 0;
        m_dynamic_index_buffer_counter = 0;

        m_static_buffer_counter = 0;
        m_static_index_buffer_counter = 0;

        //all buffers are of course destroyed
        m_created = false;
    }

    /**
     * Only the write offsets reset; the GPU data stays in place until the next appends overwrite
     * it.
     */
    public void clear_dynamic_buffers() {

        m_dynamic_buffer_counter = 0;
        m_dynamic_index_buffer_counter = 0;
    }

    /**
     * Chooses which vertex buffer later add_data_to_buffer, load_buffer_data and draw calls on
     * GL_ARRAY_BUFFER act on, so pass the same flag to the matching add call.
     */
    public void bind_buffer(boolean dynamic) {

        if (dynamic == true) {
            RenderingEngine.getInstance().gl.glBindBuffer(GL.GL_ARRAY_BUFFER, m_dynamic_buffer_id[0]);
            return;
        }

        RenderingEngine.getInstance().gl.glBindBuffer(GL.GL_ARRAY_BUFFER, m_static_buffer_id[0]);
    }

    public void bind_index_buffer(boolean dynamic) {

        if (dynamic == true) {
            RenderingEngine.getInstance().gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, m_dynamic_index_buffer_id[0]);
            return;
        }

        RenderingEngine.getInstance().gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, m_static_index_buffer_id[0]);
    }

    /**
     * Binding name 0 detaches any buffer object from GL_ARRAY_BUFFER.
     */
    public void unbind_buffer() {

        RenderingEngine.getInstance().gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
    }

    public void unbind_index_buffer() {

        RenderingEngine.getInstance().gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Writes data_size bytes from data into whatever buffer is bound to GL_ARRAY_BUFFER, at the
     * counter chosen by dynamic, then advances that counter. data_size counts bytes, not floats:
     * appending 12 floats passes 48, so two such calls write at offsets 0 and 48 and leave the
     * counter at 96.
     */
    public void add_data_to_buffer(FloatBuffer data, int data_size, boolean dynamic) {

        if (dynamic == true) {

            // Rewinding makes the upload start at the first float whatever position the caller
            // left the buffer at.
            data.rewind();
            RenderingEngine.getInstance().gl.glBufferSubData(GL.GL_ARRAY_BUFFER, m_dynamic_buffer_counter, data_size, data);
            m_dynamic_buffer_counter += data_size;

            FloatBuffer dbg = BufferUtil.newFloatBuffer(m_dynamic_buffer_counter / 4);
            ArrayList<Float> float_array = new ArrayList<Float>();

            RenderingEngine.getInstance().gl.glGetBufferSubData(GL.GL_ARRAY_BUFFER, 0, m_dynamic_buffer_counter, dbg);

            dbg.rewind();

            for (int i = 0; i < m_dynamic_buffer_counter / 4; i++) {

                float_array.add(dbg.get());
            }

            int dbg_stop = 0;
        } else {

            data.rewind();
            RenderingEngine.getInstance().gl.glBufferSubData(GL.GL_ARRAY_BUFFER, m_static_buffer_counter, data_size, data);
            m_static_buffer_counter += data_size;

            FloatBuffer dbg = BufferUtil.newFloatBuffer(m_static_buffer_counter / 4);
            ArrayList<Float> float_array = new ArrayList<Float>();

            RenderingEngine.getInstance().gl.glGetBufferSubData(GL.GL_ARRAY_BUFFER, 0, m_static_buffer_counter, dbg);

            dbg.rewind();

            for (int i = 0; i < m_static_buffer_counter / 4; i++) {

                float_array.add(dbg.get());
            }

            int dbg_stop = 0;
        }
    }

    /**
     * Uses the same append scheme for index data on GL_ELEMENT_ARRAY_BUFFER, so bind_index_buffer
     * with the same flag must come first. Here data is not rewound and is read from its current
     * position.
     */
    public void add_data_to_index_buffer(ByteBuffer data, int data_size, boolean dynamic) {

        if (dynamic == true) {
            RenderingEngine.getInstance().gl.glBufferSubData(GL.GL_ELEMENT_ARRAY_BUFFER, m_dynamic_index_buffer_counter, data_size, data);
            m_dynamic_index_buffer_counter += data_size;
        } else {
            RenderingEngine.getInstance().gl.glBufferSubData(GL.GL_ELEMENT_ARRAY_BUFFER, m_static_index_buffer_counter, data_size, data);
            m_static_index_buffer_counter += data_size;
        }
    }

    /**
     * Overwrites a region at an explicit byte offset without touching any counter, so it can patch
     * data that was already appended.
     */
    public void load_buffer_data(ByteBuffer data, int data_size, int offset) {

        RenderingEngine.getInstance().gl.glBufferSubData(GL.GL_ARRAY_BUFFER, offset, data_size, data);
    }

    public void load_index_buffer_data(ByteBuffer data, int data_size, int offset) {

        RenderingEngine.getInstance().gl.glBufferSubData(GL.GL_ELEMENT_ARRAY_BUFFER, offset, data_size, data);
    }

    //get buffer position offset
    public int BUFFER_OFFSET(int offset) {

        return (offset);
    }

    /**
     * Reports the bytes appended since the last reset, not the allocated capacity.
     */
    public int get_buffer_object_size(boolean dynamic) {

        if (dynamic == true) {
            return m_dynamic_buffer_counter;
        } else {
            return m_static_buffer_counter;
        }
    }

    public int get_index_buffer_object_size(boolean dynamic) {

        if (dynamic == true) {

            return m_dynamic_index_buffer_counter;
        } else {

            return m_static_index_buffer_counter;
        }
    }
}
