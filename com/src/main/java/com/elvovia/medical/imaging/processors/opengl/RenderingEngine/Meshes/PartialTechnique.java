package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Meshes;

/**
 - Defines a partial technique
 - Handles all the partial depth values, and parameters required for embedding into a shader.
 */

public class PartialTechnique {
    // Initial values
    int m_partial_initial_depth_start = 0;
    /**
     * Kept so reset_partial can restore the constructor values.
     */
    int m_partial_initial_depth_range = 0;
    int m_partial_initial_depth_end = 0;

    int m_partial_depth_start = 0;
    int m_partial_depth_range = 0;
    int m_partial_depth_end = 0;

    int m_depth = 0;
    int m_from_slice = 2;   // minimum slice depth

    /**
     * End is start plus range, so (2, 10, d) gives end 12.
     */
    public PartialTechnique(int start, int range, int depth) {
        m_partial_initial_depth_start = start;
        m_partial_initial_depth_range = range;
        m_partial_initial_depth_end = m_partial_initial_depth_start + m_partial_initial_depth_range;

        m_partial_depth_start = m_partial_initial_depth_start;
        m_partial_depth_range = m_partial_initial_depth_range;
        m_partial_depth_end = m_partial_initial_depth_end;

        m_depth = depth;
    }

    /**
     * The current slab is not re-clamped here. It is only clamped on the next shift.
     */
    public void set_depth(int depth) {
        m_depth = depth;    // Updates depth (set once texture loaded)
    }

    public int get_partial_depth_start() {
        return m_partial_depth_start;
    }

    public int get_partial_depth_range() {
        return m_partial_depth_range;
    }

    public int get_partial_depth_end() {
        return m_partial_depth_end;
    }

    public void reset_partial() {
        m_partial_depth_start = m_partial_initial_depth_start;
        m_partial_depth_range = m_partial_initial_depth_range;
        m_partial_depth_end = m_partial_initial_depth_end;
    }

    /**
     * Moves start by depth and keeps range. For example, with depth 100, start 2, range 10, a
     * shift of +95 gives start 97, end 107, which clamps to 90 to 100.
     */
    public void set_partial_depth_from_to(int depth) {
        //-- check from value is in range & clamp
        //-- check from + range value is in range & clamp

        m_partial_depth_start += depth;
        m_partial_depth_end = m_partial_depth_start + m_partial_depth_range;

        clamp_partial_depth();
    }

    public void set_partial_depth_range(int depth) {
        //-- check range value is in range & clamp

        // Check arg value versus fixed limits
        if ((m_partial_depth_range + depth < 1) && (depth < 0)) {
            return; //---- don't let go below 1
        }

        // Only end moves. Start stays fixed.
        m_partial_depth_range += depth;
        m_partial_depth_end += depth;

        // Past the volume, end is pinned at m_depth and range becomes end minus start.
        if (m_partial_depth_end > m_depth) {
            m_partial_depth_end = m_depth;
            clamp_partial_depth_range();
        }
    }

    /**
     * Order matters. Range is recomputed last from end minus start.
     */
    public void clamp_partial_depth() {
        clamp_partial_depth_start();
        clamp_partial_depth_end();
        clamp_partial_depth_range();
    }

    /**
     * Keeps start within m_from_slice to m_depth minus range. The upper bound is checked first and
     * wins when both apply.
     */
    public void clamp_partial_depth_start() {
        if (m_partial_depth_start > m_depth - m_partial_depth_range) {
            m_partial_depth_start = m_depth - m_partial_depth_range;
        } else if (m_partial_depth_start < m_from_slice) {
            m_partial_depth_start = m_from_slice;
        }
    }

    /**
     * Keeps end within m_from_slice plus range to m_depth.
     */
    public void clamp_partial_depth_end() {
        if (m_partial_depth_end > m_depth) {
            m_partial_depth_end = m_depth;
        } else if (m_partial_depth_end < m_from_slice + m_partial_depth_range) {
            m_partial_depth_end = m_from_slice + m_partial_depth_range;
        }
    }

    public void clamp_partial_depth_range() {
        if (m_partial_depth_range != m_partial_depth_end - m_partial_depth_start) {
            m_partial_depth_range = m_partial_depth_end - m_partial_depth_start;
        }
    }
}
