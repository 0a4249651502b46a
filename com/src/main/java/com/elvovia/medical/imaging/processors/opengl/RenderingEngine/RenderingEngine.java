/*
 * Drives OpenGL rendering for any number of named canvases through one shared engine object, which
 * listens for GL, key and mouse events on each of them. A canvas is first put in the name-keyed
 * map by add_canvas_to_list. registerCanvas then hands it to the animator, recomputes the first
 * and last canvas names in insertion order and adds a mesh for it to the "Imaging Display"
 * container. The first init call does one-time GL setup, and every init call prepares that
 * canvas's view, volume and LUT. Each display call draws one canvas through every display
 * container, resetting draw-call totals on the first canvas and flushing and regenerating volumes
 * after the last. Key presses change the camera, technique and partial-depth settings, or set
 * flags that display applies on its next call.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Managers.BufferManager;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Managers.TextureManager;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Meshes.ImagingMesh;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.Containers.DisplayContainer;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.GL_Texture;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.Mesh;
import com.elvovia.medical.imaging.processors.opengl.Utilities.XTimer;
import com.sun.opengl.util.Animator;
import com.sun.opengl.util.GLUT;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;

// This class is a singleton (only one instance using static member variable)
public class RenderingEngine implements GLEventListener, KeyListener, MouseListener, MouseMotionListener {
/**
 * Hands out the one object created eagerly in INSTANCE; nothing here creates it lazily.
 */
public static RenderingEngine getInstance()
{
   return INSTANCE;
}

/**
 * Instance field initializers run before this body, so the container list made at the field
 * declaration is replaced by a fresh list here. INSTANCE is declared before RAD_TO_DEG and
 * DEG_TO_RAD, so both still read 0 while this runs.
 */
protected RenderingEngine()
{

    // Initialize anything we want the first time using this engine
      m_width=800;
      m_height=764;

      // Every canvas created from getGLCapabilities shares this one capabilities object.
      m_caps = new GLCapabilities();
      m_caps.setDoubleBuffered(true);

      // Insertion order of this map decides which canvas counts as first and last in
      // registerCanvas and disposeCanvas.
      m_canvasList = new LinkedHashMap<String, OpenGLCanvas>(10);

      m_animator = new Animator();

      m_display_container_list = new ArrayList<DisplayContainer>();

      // The ImagingDisplay is always at index 0 of the container list and is initialized
      // immediately; init_displays would call init on it again.
      m_display_container_list.add(new ImagingDisplay());
      m_display_container_list.get(0).init();

}

/**
 * Built when the class is initialized, before the static fields declared below it get their
 * values.
 */
static final RenderingEngine INSTANCE = new RenderingEngine();

/**
 * Returns the canvas's own name when any registered canvas has an equal name ignoring case, and
 * "Undefined" otherwise. For example, a canvas named "Axial" that was never added gives
 * "Undefined", so later lookups by title find no view or mesh.
 */
public String is_window(OpenGLCanvas f){
String tmp;
tmp = new String("Undefined");

  // Walks every registered canvas instead of using the map key, so the match ignores case.
  for(OpenGLCanvas current : m_canvasList.values()){
        if(f.getName().equalsIgnoreCase(current.getName())){
            return f.getName();
        }
      }
  return tmp;
}

/**
 * Finds the view of the first canvas, in insertion order, whose name equals s ignoring case.
 */
public View get_view(String s){
  for(OpenGLCanvas current : m_canvasList.values()){
        if(current.getName().equalsIgnoreCase(s)){
          return current.getView();
        }
      }

  // Callers such as display and reshape use the result directly, so a missing name reaches them as
  // null.
  System.err.println("Error finding view. Display will not work");
  return null;
}

/**
 * Assigns t as the texture of the first mesh, across all containers, whose window name equals
 * window ignoring case. It returns true as soon as one is set, so later meshes for the same window
 * keep their texture.
 */
public boolean loadVolume(String window, GL_Texture t){
boolean found=false;

  for(int i=0;i<m_display_container_list.size();i++){
    DisplayContainer tmp=m_display_container_list.get(i);

    for(int j=0;j<tmp.get_mesh_list().size();j++){
      Mesh tmp_mesh=tmp.get_mesh_list().get(j);

      // Matches on the mesh's window name only, regardless of the mesh or container name.
      if(tmp_mesh.get_window().equalsIgnoreCase(window)){
        tmp_mesh.set_texture(t);
        found=true;
        return found;
      }
    }
  }

  return found;
}

/**
 * Same search as loadVolume: the first mesh whose window matches gets t through set_texture, and
 * the search stops there.
 */
public boolean loadLUT(String window, GL_Texture t){
boolean found=false;

  for(int i=0;i<m_display_container_list.size();i++){
    DisplayContainer tmp=m_display_container_list.get(i);

    for(int j=0;j<tmp.get_mesh_list().size();j++){
      Mesh tmp_mesh=tmp.get_mesh_list().get(j);

      // Uses set_texture, the same setter loadVolume uses, so a LUT and a volume loaded for one
      // window both go to that mesh's texture slot.
      if(tmp_mesh.get_window().equalsIgnoreCase(window)){
        tmp_mesh.set_texture(t);
        found=true;
        return found;
      }
    }
  }

  return found;
}

public void unloadVolume(){

}

public GLCapabilities getGLCapabilities()
{
   return m_caps;
}

public GLContext getGLContext()
{
   return m_glContext;
}

/**
 * Makes this engine the GL event handler for the canvas, so init, display and reshape receive it
 * as their drawable.
 */
public void add_gl_listener(OpenGLCanvas canvas)
    {
        // Add GL event listener to canvas
        canvas.addGLEventListener(this);
    }
    public void remove_gl_listener(OpenGLCanvas canvas)
    {
        // Remove GL canvas listener
        canvas.removeGLEventListener(this);
    }
    /**
     * A canvas whose name is already present replaces the earlier entry but keeps that entry's
     * position in the insertion order.
     */
    public void add_canvas_to_list(OpenGLCanvas canvas)
    {
        // Add canvas to list of canvases
        m_canvasList.put(canvas.getName(),canvas);
        // Only the context of the canvas that brings the map to one entry is kept; later canvases
        // do not change m_glContext.
        if(m_canvasList.size() == 1) {
            m_glContext = canvas.getContext();
        }
    }

    /**
     * Must come after add_canvas_to_list, because the first and last names are recomputed only
     * from canvases already in the map.
     */
    public void registerCanvas(OpenGLCanvas canvas)
    {
        // Once the animator holds the canvas, its start call repaints this canvas too.
        m_animator.add(canvas);
        

        // Records the first and last names in insertion order. For canvases A, B, C,
        // m_first_canvas is "A" and m_last_canvas is "C". With an empty map both keep their old
        // values.
        boolean first_done=false;
        for(OpenGLCanvas current : m_canvasList.values()){
         if(first_done==false){
          m_first_canvas=current.getName();
          first_done=true;
         }
         m_last_canvas=current.getName();
        }

        // Every container named "Imaging Display", ignoring case, gets a mesh for this canvas.
        for(int i=0;i<m_display_container_list.size();i++){
         if(m_display_container_list.get(i).get_name().equalsIgnoreCase("Imaging Display")){
          m_display_container_list.get(i).add_mesh(canvas);
        }
      }
    }
    /**
     * Reverses registerCanvas: it takes the canvas out of the map and the animator and drops its
     * mesh from "Imaging Display".
     */
    public void disposeCanvas(OpenGLCanvas canvas)
    {
        m_canvasList.remove(canvas.getName());
        m_animator.remove(canvas); 

        // Recomputed after the removal, so removing "A" from A, B, C makes "B" first. If the map
        // is now empty, the removed canvas's names stay.
        boolean first_done=false;
        for(OpenGLCanvas current : m_canvasList.values()){
         if(first_done==false){
          m_first_canvas=current.getName();
          first_done=true;
         }
         m_last_canvas=current.getName();
        }

        for(int i=0;i<m_display_container_list.size();i++){
         if(m_display_container_list.get(i).get_name().equalsIgnoreCase("Imaging Display")){
          m_display_container_list.get(i).remove_mesh(canvas);
         }
        }

    }

// This method starts recurrent repaints of the canvas
    public void start()
    {
        // Activate GL canvas
        if ( !m_animator.isAnimating() )
            m_animator.start();
        
    }

// This method stops the recurrent repaints of the canvas
    public void stop()
    {
        // Halts the repaint loop for every canvas at once, since all share one animator.
        m_animator.stop();
    }
    /**
     * Nothing recreates the animator, the map, the context or the capabilities, so dispose must be
     * the last call made on the singleton.
     */
    public void dispose()
    {
        // Perform DeAllocation of renderer
        if ( null !=  m_animator )
        {
            m_animator.stop();  // stop animator
            
            m_animator = null;  // release instance
        }

        if(m_canvasList !=null){
            m_canvasList.clear();
            m_canvasList = null;
        }

        // Destroy context
        if( m_glContext != null )
        {
            // Destroys the context saved from the first-added canvas.
            m_glContext.destroy();
            m_glContext = null;
        }
        
        m_caps =null; // release instance
    }

/**
 * All later GL calls go through this one handle taken from the first initialized drawable, for
 * every canvas.
 */
public void initialize_gl(GLAutoDrawable drawable){
  gl = drawable.getGL();
    glu = new GLU();
    glut = new GLUT();

    // The font's GL objects are built here, before any RenderText call uses m_font.
    m_font.BuildFont();
    // Timer created here, so init_lights, init_shaders, create_buffers and the other timed steps
    // need this method to run first.
    m_timer=new XTimer();

}

/**
 * True once the first init call has finished the one-time setup.
 */
public boolean initialized(){
  return m_initialized;
}

/**
 * Creates one light at index 0 and enables it, then runs setup for each enabled light with fixed
 * arguments.
 */
public void init_lights(){
  // Light
    m_timer.start_timing("Setting up Lights");

// Replaces any earlier list, so a second call leaves only a fresh light 0.
m_light_list = new ArrayList<Light>();
m_light_list.add(new Light(0));

m_light_list.get(0).enable();
    
// The timing ends before the setup loop, so setup time is not part of the measured span.
m_timer.end_timing_no_print();

for(int i=0;i<m_light_list.size();i++){
  if(m_light_list.get(i).enabled()){
    m_light_list.get(i).setup(0.0f,10.0f,1800.0f,0.0f);
  }
}

}

/**
 * Calls init on every container, including the ImagingDisplay the constructor already initialized.
 */
public void init_displays(){
  System.out.println("-----------STARTED INITIALIZING DISPLAYS----------");
  for(int i=0;i<m_display_container_list.size();i++){
    m_display_container_list.get(i).init();
  }
  System.out.println("------------ENDED INITIALIZING DISPLAYS-----------");
}

/**
 * Needs initialize_gl to have run, since it uses both gl and m_timer.
 */
public void init_shaders(){

  // Query context state; the results are not used
  int[]arb=new int[1];
  gl.glGetIntegerv(GL.GL_STEREO,arb,0);
  int[]arb2=new int[1];
  gl.glGetIntegerv(GL.GL_AUX_BUFFERS,arb2,0);

    // Shaders are created per container in list order, inside one timed span.
    m_timer.start_timing("Creating Shaders");
    System.out.println("--------------STARTED CREATING SHADERS------------");
    for(int i=0;i<m_display_container_list.size();i++){
      m_display_container_list.get(i).create_shaders();
    }
    System.out.println("---------------ENDED CREATING SHADERS-------------");
    m_timer.end_timing_no_print();
}

/**
 * Asks every container to push its mesh parameters, timed as one span.
 */
public void add_mesh_parameters(){
    m_timer.start_timing("Adding mesh parameters");
    for(int i=0;i<m_display_container_list.size();i++){
      m_display_container_list.get(i).add_mesh_parameters();
    }
    m_timer.end_timing_no_print();
}

/**
 * The buffer manager creates its buffer objects once, within a timed span.
 */
public void create_buffers(){
  m_timer.start_timing("Creating Buffers");

  m_buffer_manager.create_buffer_objects();

  m_timer.end_timing_no_print();
}

/**
 * Each container writes its data into the shared buffer manager's static buffers.
 */
public void add_to_static_buffer(){
  m_timer.start_timing("Adding data to static buffer");
  for(int i=0;i<m_display_container_list.size();i++){
    m_display_container_list.get(i).add_to_static_buffer(m_buffer_manager);
  }
  m_timer.end_timing_no_print();
}

/**
 * Called from idle after the last canvas of a frame, so dynamic buffers start empty for the next
 * frame.
 */
public void clear_dynamic_buffers(){
  for(int i=0;i<m_display_container_list.size();i++){
    m_display_container_list.get(i).clear_dynamic_buffers(m_buffer_manager);
  }
}


/******************************************************************************
 * JOGL stuff start                                                           *
 ******************************************************************************/

    // Window initialization
    public void init(GLAutoDrawable gLDrawable)
    {
      // The title is "Undefined" for a canvas not added with add_canvas_to_list, and then no view
      // or mesh below matches it.
      String title = is_window((OpenGLCanvas)gLDrawable);

      // The one-time setup runs only for the first drawable initialized; later canvases reuse its
      // gl handle, lights, shaders and buffers.
      if(m_initialized==false){
        initialize_gl(gLDrawable);
        init_lights();
        init_shaders();
        create_buffers();

        m_initialized=true;
      }

            // Reports any error left from the setup steps before per-context state is set.
            get_error();    // Check for errors
            
            // Clear color
            gl.glClearColor( 0.2f, 0.2f, 0.7f, 1f );
            // Clear depth
            gl.glClearDepth( 1.0f );


            // Clear color, depth, depth test and blend function are per-context state, so they run
            // for every canvas rather than only on the first init.
            gl.glEnable( gl.GL_DEPTH_TEST );
            
            // Alpha blending function
            gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);

            get_error();    // Check for errors

            // Casts the drawable, so only OpenGLCanvas drawables can be passed in.
            OpenGLCanvas f = (OpenGLCanvas)gLDrawable;

            // The viewport size is set from the canvas before View.init runs.
            f.getView().set_viewport_HW(f.getWidth(),f.getHeight());
            f.getView().init();
            f.getView().set_Viewport();

            // The volume and LUT are generated before the matching imaging mesh adds its
            // parameters.
            f.generate_volume();
            f.generate_LUT();

            // Only meshes named "Imaging Mesh" in the "Imaging Display" container whose window
            // matches this canvas push parameters.
            for(int i=0;i<m_display_container_list.size();i++){
              DisplayContainer tmp=m_display_container_list.get(i);
              if(tmp.get_name().equalsIgnoreCase("Imaging Display")){

                for(int j=0;j<tmp.get_mesh_list().size();j++){
                  Mesh tmp_mesh=tmp.get_mesh_list().get(j);

                  if(tmp_mesh.get_name().equalsIgnoreCase("Imaging Mesh")){
                    if(tmp_mesh.get_window().equalsIgnoreCase(title)){
                      tmp_mesh.add_mesh_parameters();
                    }
                  }
                }
              }
            }

        // Setup keyboard & mouse
        gLDrawable.removeKeyListener(this);
            // Removing before adding keeps a repeated init on the same canvas from registering the
            // listeners twice.
            gLDrawable.removeMouseListener(this);
            gLDrawable.removeMouseMotionListener(this);
        gLDrawable.addKeyListener(this);
            gLDrawable.addMouseListener(this);
            gLDrawable.addMouseMotionListener(this);
            
        get_error();    // Check for errors

    }

/**
 * Sum of draw calls across all canvases of the current frame; display resets it on the first
 * canvas and adds each canvas's count.
 */
int m_total_drawcalls;

  // Render window. OpenGL mandatory method.
    public void display(GLAutoDrawable gLDrawable)
    {
      // Clears any error flag left before this frame so later checks report only this frame's
      // calls.
      get_error();
      // The swap interval is applied here, because display runs with the GL context current.
      gLDrawable.getGL().setSwapInterval( m_vsync ? 1 : 0 );
      // A reload requested by the R key runs once here, in whichever canvas draws next, and then
      // the flag is cleared. Parameters are re-added after each container reloads its shaders.
      if(m_reload_shaders){

              for(int i=0;i<m_display_container_list.size();i++){
                m_display_container_list.get(i).reload_shaders();
                m_display_container_list.get(i).add_mesh_parameters();
              }
          m_reload_shaders=false;
      }

      // The first and last name checks in this method assume canvases are displayed in the map's
      // insertion order.
      String title = is_window((OpenGLCanvas)gLDrawable);

      // Resets the frame total. With a single canvas, first and last are the same, so both the
      // reset and the end-of-frame work run for it.
      if(m_first_canvas.equalsIgnoreCase(title)){
       m_total_drawcalls=0;
      }

      // Per-canvas work goes through this canvas's view: clear, camera, viewport, then render.
      View tmp=get_view(title);
      tmp.res_drawcalls();

  // Clear the color and depth buffers
    tmp.clear_window_buffer_bits();
    get_error();

  // Clear the current OpenGL color
    tmp.clear_window_color();
    get_error();
    
  // Set up the camera matrix
    tmp.setup_camera();
    get_error();

    // Set up the OpenGL viewport
    tmp.set_Viewport();
    get_error();




    // Every container renders into this view, with the shared buffer manager, filtered by the
    // window title.
    for(int i=0;i<m_display_container_list.size();i++){
      m_display_container_list.get(i).render(tmp,m_buffer_manager,title);
    }

    // Example: canvas A adds 5 draw calls and canvas B adds 7, so B, the last, sees 12 when its
    // text is drawn.
    m_total_drawcalls+=tmp.get_drawcalls();

    get_error(); 
    
    if(m_show_debug_fonts){
      RenderText(title,tmp);
    }

    // End-of-frame work runs only after the last canvas, so the frame rate counts whole frames and
    // not canvas repaints.
    if(m_last_canvas.equalsIgnoreCase(title)){
      m_framerate.update(System.currentTimeMillis());
      get_error(); 

      frame_cleanup();
      idle();
    }

    }

/**
 * Called once per frame, after the last canvas is drawn.
 */
public void frame_cleanup(){
    gl.glFlush(); // Remember, flush doesn't wait for data to process in pipeline, it just flushes it.
    get_error(); 
} 

/**
 * Clears the dynamic buffers, then regenerates the volume for every registered canvas, ready for
 * the next frame.
 */
public void idle(){
  clear_dynamic_buffers();

  // Runs over every registered canvas, not only the one just drawn.
  for(OpenGLCanvas current : m_canvasList.values()){
    current.generate_volume();
  }
}

/**
 * Reads one pending error flag from the shared gl handle and prints a description to standard
 * output. Calls placed after each step attribute errors to the span since the previous check.
 */
public void get_error(){

  // Standard OpenGL returns and clears one flag per glGetError call, so another error that is
  // pending shows up at a later check.
  int error = gl.glGetError();

  if(error!=GL.GL_NO_ERROR){
      String err;
      err = new String("");
        switch (error) {
               case GL.GL_INVALID_ENUM:
                    err = "GL_INVALID_ENUM 0x0500\nAn unacceptable value is specified for an enumerated argument. The offending command is ignored and has no other side effect than to set the error flag.\n";
                    break;
               case GL.GL_INVALID_VALUE:
                    err = "GL_INVALID_VALUE 0x0501\nA numeric argument is out of range. The offending command is ignored and has no other side effect than to set the error flag.\n";
                    break;
               case GL.GL_INVALID_OPERATION:
                    err = "GL_INVALID_OPERATION 0x0502\nThe specified operation is not allowed in the current state. The offending command is ignored and has no other side effect than to set the error flag.\n";
                    break;
               case GL.GL_STACK_OVERFLOW:
                    err = "GL_STACK_OVERFLOW 0x0503\nThis command would cause a stack overflow. The offending command is ignored and has no other side effect than to set the error flag.\n";
                    break;
               case GL.GL_STACK_UNDERFLOW:
                    err = "GL_STACK_UNDERFLOW 0x0504\nThis command would cause a stack underflow. The offending command is ignored and has no other side effect than to set the error flag.\n";
                    break;
               case GL.GL_OUT_OF_MEMORY:
                    err = "GL_OUT_OF_MEMORY 0x0505\nThere is not enough memory left to execute the command. The state of the GL is undefined, except for the state of the error flags, after this error is recorded.\n";
                    break;
               case GL.GL_TABLE_TOO_LARGE:
                    err = "GL_TABLE_TOO_LARGE 0x8031\nThe specified table exceeds the implementation's maximum supported table size.  The offending command is ignored and has no other side effect than to set the error flag.\n";
                    break;
               // Any code outside the listed cases is printed only as undefined, without its
               // number.
               default:
                    err = "Undefined GL error";
                    break;
        }
        System.out.println("GL_ERROR: " + err);
  }
}

/**
 * No handling for display mode or device changes.
 */
public void displayChanged(GLAutoDrawable gLDrawable, boolean modeChanged, boolean deviceChanged)
    {	


    }
    
    /**
     * Draws the debug overlay in an orthographic view. Each line sits at a fixed fraction of the
     * window height, stepping down 0.03 of the height per row.
     */
    public void RenderText(String title,View vl){
      vl.setup_ortho_camera();
      vl.set_Viewport();

      // The shared m_width and m_height are overwritten with this view's size. For a
      // 764-pixel-tall view the first row is at y = 744.9 and the next at 721.98.
      m_width=vl.get_width();
      m_height=vl.get_height();

      gl.glPushMatrix();
      gl.glDisable(gl.GL_DEPTH_TEST);
      gl.glDisable(gl.GL_LIGHTING);

      // glRasterPos2f sets where the next glPrint string starts.
      gl.glRasterPos2f(10,m_height*0.975f);

      int render_mode=vl.get_render_mode();
      
      // Render modes other than 0 and 1 print nothing on this row.
      if(render_mode == 0){
        m_font.glPrint("Mode = Wireframe");
      }else if(render_mode == 1){
        m_font.glPrint("Mode = Smooth Shading");
      }

      gl.glRasterPos2f(10,m_height*0.945f);
      m_font.glPrint("Eye = "+(int)vl.get_perspective_camera().getEye().x+", "+(int)vl.get_perspective_camera().getEye().y+", "+(int)vl.get_perspective_camera().getEye().z); // Print GL Text To The Screen


      gl.glRasterPos2f(10,m_height*0.915f);
      m_font.glPrint("Cam rotation = "+(int)vl.get_perspective_camera().get_angle().x+", "+(int)vl.get_perspective_camera().get_angle().y); // Print GL Text To The Screen

      gl.glRasterPos2f(10,m_height*0.885f);
      m_font.glPrint("Look = "+(int)vl.get_perspective_camera().getLook().x+", "+(int)vl.get_perspective_camera().getLook().y+", "+(int)vl.get_perspective_camera().getLook().z); // Print GL Text To The Screen

      gl.glRasterPos2f(10,m_height*0.855f);
      m_font.glPrint("Static Buffer count = "+m_buffer_manager.get_buffer_object_size(false)); // Print GL Text To The Screen

      gl.glRasterPos2f(10,m_height*0.825f);
      m_font.glPrint("Static Indexbuffer count = "+m_buffer_manager.get_index_buffer_object_size(false)); // Print GL Text To The Screen

      gl.glRasterPos2f(10,m_height*0.795f);
      m_font.glPrint("Dynamic Buffer count = "+m_buffer_manager.get_buffer_object_size(true)); // Print GL Text To The Screen

      gl.glRasterPos2f(10,m_height*0.765f);
      m_font.glPrint("Dynamic Indexbuffer count = "+m_buffer_manager.get_index_buffer_object_size(true)); // Print GL Text To The Screen

      gl.glRasterPos2f(10,m_height*0.735f);

      int index=-1;
      // Technique codes 0 to 4 map to MPR, full MIP, partial MIP, full DVR and partial DVR; other
      // codes print nothing.
      ImagingMesh current=get_imaging_mesh(title);
  if(current!=null){
      int technique=current.get_technique();

      if(technique == 0){
        m_font.glPrint("Technique: MPR");
      }else if(technique == 1){
        m_font.glPrint("Technique: Full MIP");
      }else if(technique == 2){
        m_font.glPrint("Technique: Partial MIP");
      }else if(technique == 3){
        m_font.glPrint("Technique: Full DVR");
      }else if(technique == 4){
        m_font.glPrint("Technique: Partial DVR");
      }
    }

  current=get_imaging_mesh(title);
      // Everything from here to the end of this block, including the draw-call, window, vsync and
      // frame-rate rows, is printed only when this window has an imaging mesh.
      if(current!=null){
      int technique=current.get_technique();

      // Only partial MIP (2) and partial DVR (4) show depth rows, and the key help matches the
      // handling of keys 1 to 4 in keyPressed.
      if(technique == 2){
        int depth_from=current.get_partial_mip_depth_start();
        int depth_to=current.get_partial_mip_depth_end();
        int depth_range=current.get_partial_mip_depth_range();
        int depth_total=current.get_depth();

        gl.glRasterPos2f(10,m_height*0.705f);
        m_font.glPrint("Partial MIP Depth From - To: "+depth_from+" - "+depth_to);
        gl.glRasterPos2f(10,m_height*0.675f);
        m_font.glPrint("Partial MIP Depth Range: "+depth_range);
        gl.glRasterPos2f(10,m_height*0.645f);
        m_font.glPrint("Partial MIP Depth Total: "+depth_total);
        gl.glRasterPos2f(10,m_height*0.615f);
        m_font.glPrint("Partial MIP Keys: From -1,+2, Range -3,+4"); // Print GL Text To The Screen

      }else if(technique == 4){
        int depth_from=current.get_partial_dvr_depth_start();
        int depth_to=current.get_partial_dvr_depth_end();
        int depth_range=current.get_partial_dvr_depth_range();
        int depth_total=current.get_depth();

        gl.glRasterPos2f(10,m_height*0.705f);
        m_font.glPrint("Partial DVR Depth From - To: "+depth_from+" - "+depth_to);
        gl.glRasterPos2f(10,m_height*0.675f);
        m_font.glPrint("Partial DVR Depth Range: "+depth_range);
        gl.glRasterPos2f(10,m_height*0.645f);
        m_font.glPrint("Partial DVR Depth Total: "+depth_total);
        gl.glRasterPos2f(10,m_height*0.615f);
        m_font.glPrint("Partial DVR Keys: From -1,+2, Range -3,+4"); // Print GL Text To The Screen

      }

    // The frame total is shown only on the last canvas, where it holds all canvases' draw calls of
    // the frame.
    if(m_last_canvas.equalsIgnoreCase(title)){
      gl.glRasterPos2f(10,m_height*0.205f);
      m_font.glPrint("Last Window Extra Info:"); // Print GL Text To The Screen

      gl.glRasterPos2f(10,m_height*0.175f);
      m_font.glPrint("Total Draw calls = "+m_total_drawcalls); // Print GL Text To The Screen
    }

    gl.glRasterPos2f(10,m_height*0.145f);
    m_font.glPrint("Window Draw calls = "+vl.get_drawcalls());

    gl.glRasterPos2f(10,m_height*0.115f);
    m_font.glPrint("Window: "+title);

      // With a single canvas only " (First Window)" is printed, since the first test wins.
      if(m_first_canvas.equalsIgnoreCase(title)){
        m_font.glPrint(" (First Window)");
      }else if(m_last_canvas.equalsIgnoreCase(title)){
       m_font.glPrint(" (Last Window)");
      }
   
     gl.glRasterPos2f(10,m_height*0.085f);
     if(m_vsync){
       m_font.glPrint("VSync On");
        } else{
       m_font.glPrint("VSync Off"); // Print GL Text To The Screen
        }

      gl.glRasterPos2f(10,m_height*0.055f);
      m_font.glPrint("Frame = "+m_framerate.get_frame_count()); // Print GL Text To The Screen

      gl.glRasterPos2f(10,m_height*0.025f);
      // The FPS row is skipped while the rate is not above zero.
      if(m_framerate.get_rate()>0){
       m_font.glPrint("FPS = "+(int)m_framerate.get_rate()); // Print GL Text To The Screen
      }

    }

      // Lighting and depth test are turned on again whatever their state was before this method.
      gl.glEnable(gl.GL_LIGHTING);
      gl.glEnable(gl.GL_DEPTH_TEST);
      gl.glPopMatrix();
    }

    // Window reshape
    public void reshape(GLAutoDrawable gLDrawable, int x, int y, int width, int height)
    {
        if( height <= 0 ) 
            height = 1;
                
            // The view, cameras and imaging mesh are sized from the canvas's own getWidth and
            // getHeight.
            OpenGLCanvas canvas = (OpenGLCanvas) gLDrawable;
            String current_windowname = is_window(canvas);
            View vl_resize = get_view(current_windowname);

            vl_resize.set_viewport_HW(((OpenGLCanvas)gLDrawable).getWidth(),((OpenGLCanvas)gLDrawable).getHeight());
            vl_resize.set_cameras_HW(((OpenGLCanvas)gLDrawable).getWidth(),((OpenGLCanvas)gLDrawable).getHeight());
            vl_resize.reshape();
            // Uses the imaging mesh for this window directly, so the window needs one.
            get_imaging_mesh(current_windowname).set_size(((OpenGLCanvas)gLDrawable).getWidth(),((OpenGLCanvas)gLDrawable).getHeight());
        
    }



    /**
     * Key releases are ignored; all handling happens on press.
     */
    public void keyReleased( KeyEvent e )
    {

    }

    
    // Keyboard controls for camera, technique, shaders and vsync
    public void keyPressed( KeyEvent e )
    {
        // Catch key code
        int key_code = e.getKeyCode();
        
        // Factor (slower/faster)
        float f = 1.0f;
        
        // Resolves the pressed canvas by name, then its view, which every camera key uses.
        String current_windowname =new String("");
        current_windowname = is_window((OpenGLCanvas)e.getComponent());
        ImagingMesh current_mesh = null;
        View vl = get_view(current_windowname);
        
        // Check if CTRL pressed
        boolean b_ctrl = ( (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK );
        
        // Check the key pressed
        switch( key_code )
        {
            // Request for Quit
            case KeyEvent.VK_ESCAPE:
                // Ends the whole JVM, without calling dispose.
                System.exit( 0 );
                break;
                
            // Resets the camera and both partial MIP and partial DVR settings of this window's
            // imaging mesh, if it has one.
            case KeyEvent.VK_ENTER: // Reset camera and partial MIP/DVR
                  vl.get_perspective_camera().reset();
                  current_mesh = get_imaging_mesh(current_windowname);
                  if(current_mesh!=null){
                    current_mesh.reset_partial_mip();
                    current_mesh.reset_partial_dvr();
                  }
                break;
                
            // Needs Ctrl held; F alone does nothing.
            case KeyEvent.VK_F: // CTRL+F toggles debug text
               if(b_ctrl==true)
                m_show_debug_fonts = !m_show_debug_fonts;
                
                break;

                
            // Each step is a fixed amount scaled by f: 2 for turns and 10 for slides and zoom.
            case KeyEvent.VK_RIGHT:  // Turn camera right
                vl.get_perspective_camera().yawY( 2.0f * f );
                break;
                
            case KeyEvent.VK_LEFT:  // Turn camera left
                vl.get_perspective_camera().yawY( -2.0f * f );
                break;
                
            // Zooming moves the camera along Z, positive to move out.
            case KeyEvent.VK_DOWN:// Zoom Out
                vl.get_perspective_camera().slideZ( 10.0f * f );

                break;
                
            case KeyEvent.VK_UP: // Zoom In
                  vl.get_perspective_camera().slideZ( -10.0f * f );
                
                break;

            case KeyEvent.VK_ADD:// Slide up
                vl.get_perspective_camera().slideY( 10.0f * f );
                break;
                
            case KeyEvent.VK_SUBTRACT: // Slide down
                  vl.get_perspective_camera().slideY( -10.0f * f );
                break;

            case KeyEvent.VK_J: // Slide left
                vl.get_perspective_camera().slideX( -10.0f * f );
                break;
                
            case KeyEvent.VK_K: // Slide right
                  vl.get_perspective_camera().slideX( 10.0f * f );
                break;
                // Keys 1 to 4 act only for technique 2 (partial MIP) or 4 (partial DVR). For other
                // techniques they do nothing.
                case KeyEvent.VK_1: // Partial depth from/to -1
                  current_mesh = get_imaging_mesh(current_windowname);
                  if(current_mesh!=null){
                    if(current_mesh.get_technique() == 2)
                      current_mesh.set_partial_mip_depth_from_to(-1); 
                    else if(current_mesh.get_technique() == 4)
                      current_mesh.set_partial_dvr_depth_from_to(-1);
                  }
                    break;
                  case KeyEvent.VK_2: // Partial depth from/to +1
                  current_mesh = get_imaging_mesh(current_windowname);
                  if(current_mesh!=null){
                    if(current_mesh.get_technique() == 2)
                      current_mesh.set_partial_mip_depth_from_to(+1);
                    else if(current_mesh.get_technique() == 4)
                      current_mesh.set_partial_dvr_depth_from_to(+1);
                  }
                    break;
                  // Keys 3 and 4 change the depth range, while keys 1 and 2 shift the depth start
                  // and end.
                  case KeyEvent.VK_3: // Partial depth range -1
                  current_mesh = get_imaging_mesh(current_windowname);
                  if(current_mesh!=null){
                    if(current_mesh.get_technique() == 2)
                      current_mesh.set_partial_mip_depth_range(-1);
                    else if(current_mesh.get_technique() == 4)
                      current_mesh.set_partial_dvr_depth_range(-1);
                  }
                    break;
                  case KeyEvent.VK_4: // Partial depth range +1
                  current_mesh = get_imaging_mesh(current_windowname);
                  if(current_mesh!=null){
                    if(current_mesh.get_technique() == 2)
                      current_mesh.set_partial_mip_depth_range(1);
                    else if(current_mesh.get_technique() == 4)
                    current_mesh.set_partial_dvr_depth_range(1);
                  }
                    break;
            // The imaging mesh itself decides which technique comes next.
            case KeyEvent.VK_C:// Change technique
                  current_mesh = get_imaging_mesh(current_windowname);
                  if(current_mesh!=null){
                    current_mesh.change_technique();
                  }
                break;
            // Only sets the flag; the reload runs on the next display call, where the GL context
            // is current.
            case KeyEvent.VK_R: // Reload shaders
                if(m_reload_shaders==false){
                  m_reload_shaders=true;
                }
                break;
                
            // Only toggles the flag; display applies it on its next call.
            case KeyEvent.VK_V: // Change vsync
                  m_vsync = !m_vsync;
                // The swap interval is applied in display, where the GL context is current.
                break;
        }
    }    

    /**
     * Returns the first mesh named "Imaging Mesh" in a container named "Imaging Display" whose
     * window equals s, all compared ignoring case, or null when none matches.
     */
    public ImagingMesh get_imaging_mesh(String s){


      ImagingMesh current_mesh=null;
      for(int i=0;i<m_display_container_list.size();i++){
        DisplayContainer tmp=m_display_container_list.get(i);

      // Meshes in other containers are never returned, even when their window matches.
      if(tmp.get_name().equalsIgnoreCase("Imaging Display")){
        for(int j=0;j<tmp.get_mesh_list().size();j++){
          Mesh tmp2 = tmp.get_mesh_list().get(j);
          if(tmp2.get_name().equalsIgnoreCase("Imaging Mesh")){
            if(tmp2.get_window().equalsIgnoreCase(s)){
              // A mesh named "Imaging Mesh" must be an ImagingMesh, or this cast throws
              // ClassCastException.
              return (ImagingMesh)tmp2;
            }
          }
        }
      }
    }

    // Still null here, because a match returns from inside the loop.
    return current_mesh;
    }

    // Handle key typed event (discard it)
    public void keyTyped( KeyEvent e )
    {
    }

    // Handle mouse enter event (discard it)
    public void mouseEntered( MouseEvent e )
    {
    
    }
    
    // Handle mouse exit event (discard it)
    public void mouseExited( MouseEvent e )
    {
        
    }
    
    // Handle mouse click event (discard it)
    public void mouseClicked( MouseEvent e )
    {
        
    }

    // Handle mouse press event (discard it)
    public void mousePressed( MouseEvent e )
    {
        
    }
    
    // Handle mouse release event (discard it)
    public void mouseReleased( MouseEvent e )
    {

    }
    
    // Handle mouse motion (discard it)
    public void mouseMoved( MouseEvent e )
    {
        
    }
    
    // Handle mouse drag event (discard it)
    public void mouseDragged( MouseEvent e )
    {
        
    }


    // Variables
    GLCapabilities m_caps;
    /**
     * Canvases keyed by name; the insertion order sets the first and last canvas.
     */
    LinkedHashMap<String, OpenGLCanvas> m_canvasList;

    /**
     * Context of the canvas added when the map first held one entry; dispose destroys it.
     */
    GLContext m_glContext;
    /**
     * One animator repaints every registered canvas.
     */
    Animator m_animator;

      // Radian <-> degree map
    public static float RAD_TO_DEG = (float) (180 / Math.PI);
    
    /**
     * Like RAD_TO_DEG, public, static and not final, so any code can change it; for example 180
     * degrees times this gives pi.
     */
    public static float DEG_TO_RAD = (float) (Math.PI / 180);
    
    /**
     * Set by initialize_gl from the first initialized drawable and shared by every canvas
     * afterwards.
     */
    public GL gl;
    public GLU glu;
    public GLUT glut;

    /**
     * Starts at 800 by 764 from the constructor and is overwritten with the view size on each
     * RenderText call.
     */
    int m_width;
    int m_height;

    /**
     * Read by display each frame to set the swap interval to 1 or 0.
     */
    boolean m_vsync = true;
    /**
     * Set by the R key and cleared by display after shaders are reloaded.
     */
    boolean m_reload_shaders = false;

    /**
     * Guards the one-time setup in init.
     */
    boolean m_initialized=false;
    
    /**
     * Null until initialize_gl, so the timed setup methods must run after it.
     */
    XTimer m_timer;
    ArrayList<Light> m_light_list;

    /**
     * The constructor replaces this list, so the one built here is not the one used.
     */
    ArrayList<DisplayContainer> m_display_container_list=new ArrayList<DisplayContainer>();

    /**
     * Shared by every container for static and dynamic buffers and queried by RenderText for
     * counts.
     */
    BufferManager m_buffer_manager=new BufferManager();
    TextureManager m_texture_manager=new TextureManager();


/**
 * Needs BuildFont from initialize_gl before glPrint is used.
 */
Font m_font=new Font();
/**
 * Updated once per frame after the last canvas and read by RenderText.
 */
FrameRate m_framerate=new FrameRate();


/**
 * Starts on, so the overlay shows until Ctrl+F turns it off.
 */
boolean m_show_debug_fonts=true;


  /**
   * Both stay "Undefined" until registerCanvas runs, so display's first and last checks match no
   * canvas before then.
   */
  String m_first_canvas=new String("Undefined");
  String m_last_canvas=new String("Undefined");

}
