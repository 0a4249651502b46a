/*
 * Draws a volume image as one screen-aligned quad, placed from the panel position and size and
 * fitted to the texture by clamp_ratio, with 3D texture coordinates taken from the four corners of
 * a cutting plane. clamp_ratio writes m_top_left and m_tex_size, and generate_mesh reads them to
 * build the vertices. set_texture must come before clamp_ratio and add_mesh_parameters, because
 * both read texture 0. add_mesh_parameters looks up uniform locations and the texture depth, which
 * add_render_mesh_parameters then sends with the technique and the two slab ranges held in
 * PartialTechnique objects.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Meshes;

import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.GL_Texture;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.Mesh;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.MeshRenderingType;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.ShaderUniform;

import java.awt.Rectangle;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class ImagingMesh extends Mesh {
    // Widget position and scale
    Vector2f m_top_left;        // top-left pixel of the widget.

    Vector2f m_initial_size;    // initial width and height of the panel.
    Vector2f m_tex_size;        // width and height of the rendered image in pixels, set by clamp_ratio.
    Vector2f m_panel_size;      // width and height of the panel
    float m_panel_ratio;        // panel aspect ratio
    float m_image_ratio;        // image aspect ratio

    // The 4 corners of the image (as UVW coordinates)
    Vector3f m_uvw_tl;
    Vector3f m_uvw_tr;
    Vector3f m_uvw_bl;
    Vector3f m_uvw_br;

    /**
     * Stays 0 until add_mesh_parameters reads the texture depth, and it bounds both slabs.
     */
    int m_depth;
    /**
     * MIP slab, starting at start 2, range 10, end 12.
     */
    PartialTechnique m_partial_mip;
    PartialTechnique m_partial_dvr;
    Vector3f m_plane_normal;
    /**
     * Holds one of the IT_ values below, sent to the shader to pick the rendering path.
     */
    int m_which_technique;

    public static final int IT_MPR = 0;    // render the MPR data
    public static final int IT_FULL_MIP = 1;    // full MIP
    public static final int IT_PARTIAL_MIP = 2;    // slab MIP
    public static final int IT_FULL_DVR = 3;    // full DVR
    public static final int IT_PARTIAL_DVR = 4; // slab DVR
    /**
     * Not a technique; change_technique wraps back to IT_MPR when it reaches this value.
     */
    public static final int IT_ALL = 5;

    /**
     * Pairs each shader uniform name with a location that add_mesh_parameters fills in.
     */
    public class SHADER_PARAMETERS
    {
        public SHADER_PARAMETERS() {}

        ShaderUniform texture_sampler = new ShaderUniform("texture_sampler");
        ShaderUniform lut_sampler = new ShaderUniform("lut_sampler");
        ShaderUniform which_technique = new ShaderUniform("which_technique");
        ShaderUniform plane_normal = new ShaderUniform("plane_normal");
        ShaderUniform texture_depth = new ShaderUniform("texture_depth");
        ShaderUniform partial_mip_depth_start = new ShaderUniform("partial_mip_depth_start");
        ShaderUniform partial_mip_depth_end = new ShaderUniform("partial_mip_depth_end");
        ShaderUniform partial_dvr_depth_start = new ShaderUniform("partial_dvr_depth_start");
        ShaderUniform partial_dvr_depth_end = new ShaderUniform("partial_dvr_depth_end");
    }
    SHADER_PARAMETERS m_shader_parameters;

    public ImagingMesh( String vssource, String fssource, Vector2f position, Vector2f initial_size, Vector3f normal )
    {
        // MRT_QUADS makes the four indices from generate_mesh form a single quad.
        super( vssource,"Imaging Mesh",fssource, MeshRenderingType.MESH_RENDERING_TYPE.MRT_QUADS, MESH_TYPE.MT_ORTHOGRAPHIC);
        m_tex_size = new Vector2f(0,0);

        m_depth = 0;
        m_which_technique = 0;
        m_shader_parameters = new SHADER_PARAMETERS();

        // Keeps the caller's vector, and clamp_ratio writes the fitted origin back into that same
        // object.
        m_top_left = position;  // top-left pixel of the widget.

        m_initial_size = initial_size;
        // Both fields refer to one Vector2f, so set_size also changes m_initial_size.
        m_panel_size = m_initial_size;
        // For example, an 800 by 600 panel gives a ratio of about 1.333.
        m_image_ratio = m_initial_size.x / m_initial_size.y;

        m_uvw_tl = new Vector3f(0,0,0);
        m_uvw_tr = new Vector3f(0,0,0);
        m_uvw_bl = new Vector3f(0,0,0);
        m_uvw_br = new Vector3f(0,0,0);

        m_plane_normal = normal;

        // With m_depth still 0 here, the slab limits only become useful after set_depth is called
        // in add_mesh_parameters.
        m_partial_mip = new PartialTechnique(2, 10, m_depth);
        m_partial_dvr = new PartialTechnique(2, 10, m_depth);
    }
    @Override
    public boolean dynamic_vertices()
    {
        return true;
    }

    public void clamp_ratio()
    {
        // Needs a texture in m_texture_list; the texture adjusts this rectangle in place, and its
        // new origin and size are read back as the quad's placement.
        Rectangle bounds = new Rectangle((int)m_top_left.x,(int)m_top_left.y,(int)m_panel_size.x,(int)m_panel_size.y);
        m_texture_list.get(0).calcViewingBounds(bounds,true);
        m_top_left.x = (float) bounds.x;
        m_top_left.y = (float) bounds.y;
        m_tex_size.x = bounds.width;
        m_tex_size.y = bounds.height;
    }

    @Override
    public void set_texture(GL_Texture texture) {
        // Appends, so only the first texture ever set drives clamp_ratio and the depth.
        m_texture_list.add(texture);
        clamp_ratio();
    }

    public void set_size(int width, int height) {
        // The quad is refitted at once, so the next generate_mesh uses the new bounds.
        m_panel_size.x = (float) width;
        m_panel_size.y = (float) height;
        clamp_ratio();
    }

    public void set_plane(Rectangle3d plane) {
        // The plane's corners become the UVW texture coordinates of the quad
        m_uvw_tl = new Vector3f(plane.p1);
        m_uvw_tr = new Vector3f(plane.p2);
        m_uvw_br = new Vector3f(plane.p3);
        m_uvw_bl = new Vector3f(plane.p4);
    }

    // Builds the quad's indices, vertices and texture coordinates.
    @Override
    public void generate_mesh()
    {
        // Starting at -1 makes the pre-increments below produce indices 0 to 3.
        int v=-1;

        Vector2f vlt = m_top_left;
        // For example, top-left (10,20) and size (300,200) give corners (10,20), (310,20),
        // (310,220) and (10,220).
        Vector2f vlb = new Vector2f(m_top_left.x, m_top_left.y +m_tex_size.y);
        Vector2f vrb = new Vector2f(m_top_left.x+m_tex_size.x, m_top_left.y+m_tex_size.y);
        Vector2f vrt = new Vector2f(m_top_left.x+m_tex_size.x, m_top_left.y);

        // 3D texture mapping
        m_vertexstream.add_index(++v);
        m_vertexstream.add_index(++v);
        m_vertexstream.add_index(++v);
        m_vertexstream.add_index(++v);

        // Vertices go top-left, top-right, bottom-right, bottom-left, the same order as the
        // texture coordinates below, so each corner gets its plane corner.
        m_vertexstream.add_vertex(vlt);
        m_vertexstream.add_vertex(vrt);
        m_vertexstream.add_vertex(vrb);
        m_vertexstream.add_vertex(vlb);

        m_vertexstream.add_texcoord(m_uvw_tl);
        m_vertexstream.add_texcoord(m_uvw_tr);
        m_vertexstream.add_texcoord(m_uvw_br);
        m_vertexstream.add_texcoord(m_uvw_bl);
    }

    @Override
    public void add_mesh_parameters()
    {
        // Locations must be fetched here before add_render_mesh_parameters sends values to them.
        m_shader_parameters.texture_sampler.m_location = m_shader.add_uniform(m_shader_parameters.texture_sampler.m_uniform_name);
        m_shader_parameters.lut_sampler.m_location = m_shader.add_uniform(m_shader_parameters.lut_sampler.m_uniform_name);
        m_shader_parameters.which_technique.m_location = m_shader.add_uniform(m_shader_parameters.which_technique.m_uniform_name);
        m_shader_parameters.plane_normal.m_location = m_shader.add_uniform(m_shader_parameters.plane_normal.m_uniform_name);
        m_shader_parameters.texture_depth.m_location = m_shader.add_uniform(m_shader_parameters.texture_depth.m_uniform_name);

        m_shader_parameters.partial_mip_depth_start.m_location = m_shader.add_uniform(m_shader_parameters.partial_mip_depth_start.m_uniform_name);
        m_shader_parameters.partial_mip_depth_end.m_location = m_shader.add_uniform(m_shader_parameters.partial_mip_depth_end.m_uniform_name);
        m_shader_parameters.partial_dvr_depth_start.m_location = m_shader.add_uniform(m_shader_parameters.partial_dvr_depth_start.m_uniform_name);
        m_shader_parameters.partial_dvr_depth_end.m_location = m_shader.add_uniform(m_shader_parameters.partial_dvr_depth_end.m_uniform_name);

        // From here on, the slab clamps in PartialTechnique limit end to this depth.
        m_depth = m_texture_list.get(0).get_depth();
        m_partial_mip.set_depth(m_depth);
        m_partial_dvr.set_depth(m_depth);
    }
    @Override
    public void add_render_mesh_parameters()
    {

        // Samplers are bound to texture units 0 (volume) and 1 (lookup table).
        m_shader.sendUniform(m_shader_parameters.texture_sampler.m_location, 0);
        m_shader.sendUniform(m_shader_parameters.lut_sampler.m_location, 1);
        m_shader.sendUniform(m_shader_parameters.which_technique.m_location, m_which_technique);
        m_shader.sendUniform(m_shader_parameters.plane_normal.m_location, m_plane_normal.x, m_plane_normal.y, m_plane_normal.z);
        m_shader.sendUniform(m_shader_parameters.texture_depth.m_location, m_depth);
        m_shader.sendUniform(m_shader_parameters.partial_mip_depth_start.m_location, m_partial_mip.get_partial_depth_start());
        m_shader.sendUniform(m_shader_parameters.partial_mip_depth_end.m_location, m_partial_mip.get_partial_depth_end());
        m_shader.sendUniform(m_shader_parameters.partial_dvr_depth_start.m_location, m_partial_dvr.get_partial_depth_start());
        m_shader.sendUniform(m_shader_parameters.partial_dvr_depth_end.m_location, m_partial_dvr.get_partial_depth_end());
    }

    public int get_technique()
    {
        return m_which_technique;
    }

    public int get_depth() { return m_depth; }

    public void set_technique(int which_technique)
    {
        m_which_technique = which_technique;
    }

    public void change_technique() {
        m_which_technique++;
        // Cycles 0 to 4; for example, from 4 the increment gives 5, which resets to 0.
        if (m_which_technique == IT_ALL) m_which_technique = 0;
    }

    public void set_plane_normal(Vector3f normal) {
        m_plane_normal = normal;
    }

    public int get_partial_mip_depth_start() {
        return m_partial_mip.get_partial_depth_start();
    }

    public int get_partial_mip_depth_range() {
        return m_partial_mip.get_partial_depth_range();
    }

    public int get_partial_mip_depth_end() {
        return m_partial_mip.get_partial_depth_end();
    }

    public int get_partial_dvr_depth_start() {
        return m_partial_dvr.get_partial_depth_start();
    }

    public int get_partial_dvr_depth_range() {
        return m_partial_dvr.get_partial_depth_range();
    }

    public int get_partial_dvr_depth_end() {
        return m_partial_dvr.get_partial_depth_end();
    }

    /**
     * Restores start 2, range 10, end 12.
     */
    public void reset_partial_mip() {
        m_partial_mip.reset_partial();
    }

    public void reset_partial_dvr() {
        m_partial_dvr.reset_partial();
    }

    /**
     * Shifts the slab start by depth and keeps its range; for example, with depth 100, start 2 and
     * range 10, a shift of 95 gives start 97 and end 107, then the clamps give start 90, end 100
     * and range 10.
     */
    public void set_partial_mip_depth_from_to(int depth) {
        m_partial_mip.set_partial_depth_from_to(depth);
    }

    /**
     * Grows or shrinks the range by depth and moves end with it; a shrink that would take the
     * range below 1 is ignored, and an end past the volume is pinned there, so with depth 100 and
     * start 2, adding 95 gives end 100 and range 98.
     */
    public void set_partial_mip_depth_range(int depth) {
        m_partial_mip.set_partial_depth_range(depth);
    }

    /**
     * Same shift and clamping as the MIP slab, applied to the DVR slab.
     */
    public void set_partial_dvr_depth_from_to(int depth) {
        m_partial_dvr.set_partial_depth_from_to(depth);
    }

    public void set_partial_dvr_depth_range(int depth) {
        m_partial_dvr.set_partial_depth_range(depth);
    }
}
