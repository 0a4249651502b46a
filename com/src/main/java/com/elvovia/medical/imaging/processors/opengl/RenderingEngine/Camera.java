package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

import javax.media.opengl.GL;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

/**
 * Keeps eye, look and up plus a basis u, v, n, with n pointing from look to eye. All GL calls go
 * through the RenderingEngine singleton's gl, so they must run where that context is usable.
 */
public class Camera {

		Matrix4f m_camera_matrix=new Matrix4f();
		Vector3f m_initial_eye=new Vector3f(0.0f,0.0f,0.0f);
		Vector3f m_initial_look=new Vector3f(0.0f,0.0f,0.0f);
		Vector3f m_initial_up=new Vector3f(0.0f,0.0f,0.0f);
		Vector3f m_eye = new Vector3f(0.0f, 0.0f, 0.0f);// The eye vector...
		Vector3f m_look = new Vector3f(0.0f, 0.0f, 0.0f);// The look at vector...
		Vector3f m_up = new Vector3f(0.0f, 1.0f, 0.0f);// The up vector...
		Vector3f m_u = new Vector3f(0.0f, 0.0f, 0.0f);// The x
		// vector...
		Vector3f m_v = new Vector3f(0.0f, 0.0f, 0.0f);// The y
		// vector...
		Vector3f m_n = new Vector3f(0.0f, 0.0f, 0.0f);// The z vector...
		Vector3f m_translation_clamp = new Vector3f(10000.0f, 10000.0f,
				10000.0f);// The translation clamping...
		Vector2f m_angle_clamp = new Vector2f(60.0f, 0.0f);// The angle clamping...

		boolean m_changed = false;// Whether the camera has been changed...
		Vector2f m_angle = new Vector2f(0.0f, 0.0f);// The
														// up/down
														// and
														// left/right
														// angles...
		float m_fov = 45.0f;// The field of view...
		float m_width = 1024;// The width of the view port... (for 2D cameras only...)
		float m_height = 780;// The height of the view port... (for 2D cameras only...)
		float m_aspect_ratio = 1.25f;// The aspect ratio of the view port...
		float m_near_projection_plane = 1.0f;// The near projection plane...
		float m_far_projection_plane = 100000.0f;// The far projection plane...
		float m_n_magnitude = 0.0f;// The magnitude of the vector n...
		CAMERA_TYPE m_camera_type = CAMERA_TYPE.CT_PERSPECTIVE;
		
		/**
		 * The constructor (Perspective camera...)
		 * 
		 * @param near_projection_plane
		 *            -> The near projection plane...
		 * @param far_projection_plane
		 *            -> The far projection plane...
		 * @param fov
		 *            -> The field of view...
		 * @param eye
		 *            -> The position of the eye...
		 * @param look
		 *            -> The position of the look at point...
		 * @param up
		 *            -> The up vector...
		 * @param translation_clamp
		 *            -> The translation clamping...
		 * @param angle_clamp
		 *            -> The angle clamping...
		 */
		public Camera(float near_projection_plane,
				float far_projection_plane, float fov, Vector3f eye,
				Vector3f look, Vector3f up, Vector3f translation_clamp,
				Vector2f angle_clamp) {
		
			m_near_projection_plane = near_projection_plane;
			m_far_projection_plane = far_projection_plane;
			m_camera_type = CAMERA_TYPE.CT_PERSPECTIVE;
			m_fov = fov;
			// eye, look, up and the clamps are kept by reference, so slides edit the caller's
			// vectors in place. Only the initial copies are independent.
			m_eye = eye;
			m_look = look;
			m_up = up;
			m_initial_eye=new Vector3f(m_eye);
			m_initial_look=new Vector3f(m_look);
			m_initial_up=new Vector3f(m_up);
			m_n.sub(m_eye, m_look);
			m_n_magnitude = m_n.length();
			orthonormalize();
			m_translation_clamp = translation_clamp;
			m_angle_clamp = angle_clamp;

		}

		/**
		 * The constructor (orthographic camera...)
		 * 
		 * @param near_projection_plane
		 *            -> The near projection plane...
		 * @param far_projection_plane
		 *            -> The far projection plane...
		 */
		public Camera(float near_projection_plane,
				float far_projection_plane) {
			// The orthographic camera keeps the defaults for the other fields, including a 1024 x
			// 780 view until set_HW is called.
			m_near_projection_plane = near_projection_plane;
			m_far_projection_plane = far_projection_plane;
			m_camera_type = CAMERA_TYPE.CT_ORTHO;
		}

		/**
		 * The camera setup method (it has no parameters...)
		 */
		public void setup_camera() {
			if (m_camera_type == CAMERA_TYPE.CT_PERSPECTIVE) {
				RenderingEngine.getInstance().gl.glMatrixMode(GL.GL_PROJECTION);
				RenderingEngine.getInstance().gl.glLoadIdentity();
				RenderingEngine.getInstance().glu
						.gluPerspective(m_fov, m_aspect_ratio, m_near_projection_plane,
								m_far_projection_plane);
				RenderingEngine.getInstance().gl.glMatrixMode(GL.GL_MODELVIEW);
				RenderingEngine.getInstance().gl.glLoadIdentity();
				setModelviewMatrix();
				RenderingEngine.getInstance().gl.glEnable(GL.GL_DEPTH_TEST);
				RenderingEngine.getInstance().gl.glEnable(GL.GL_LIGHTING);
			} else {
				RenderingEngine.getInstance().gl.glMatrixMode(GL.GL_PROJECTION);
				RenderingEngine.getInstance().gl.glLoadIdentity();
				// Origin at the bottom left, one unit per pixel of m_width x m_height.
				RenderingEngine.getInstance().gl.glOrtho(0, m_width, 0, m_height,
						m_near_projection_plane, m_far_projection_plane);
				RenderingEngine.getInstance().gl.glMatrixMode(GL.GL_MODELVIEW);
				RenderingEngine.getInstance().gl.glLoadIdentity();
				RenderingEngine.getInstance().gl.glDisable(GL.GL_DEPTH_TEST);
				RenderingEngine.getInstance().gl.glDisable(GL.GL_LIGHTING);
			}
		}

		/** View matrix */
		public void setModelviewMatrix() {
			// u and v are always rebuilt from m_up and n here. Any u or v set by pitchX or yawY is
			// replaced, and only the change to n survives.
			orthonormalize();
			float matrix[] = new float[16];
			// Column-major layout as glLoadMatrixf expects. The rotation rows are u, v, n, and the
			// translation is minus the eye projected on each axis. With an identity basis and eye
			// (0,0,10) the translation is (0,0,-10).
			matrix[0] = m_u.x;
			matrix[1] = m_v.x;
			matrix[2] = m_n.x;
			matrix[3] = 0.0f;
			matrix[4] = m_u.y;
			matrix[5] = m_v.y;
			matrix[6] = m_n.y;
			matrix[7] = 0.0f;
			matrix[8] = m_u.z;
			matrix[9] = m_v.z;
			matrix[10] = m_n.z;
			matrix[11] = 0.0f;
			matrix[12] = -m_eye.dot(m_u);
			matrix[13] = -m_eye.dot(m_v);
			matrix[14] = -m_eye.dot(m_n);
			matrix[15] = 1.0f;

			// matrix[1] goes to m01, so m_camera_matrix is the transpose of the GL layout, with
			// the translation in row 3.
			m_camera_matrix.m00=matrix[0];
			m_camera_matrix.m01=matrix[1];
			m_camera_matrix.m02=matrix[2];
			m_camera_matrix.m03=matrix[3];
			m_camera_matrix.m10=matrix[4];
			m_camera_matrix.m11=matrix[5];
			m_camera_matrix.m12=matrix[6];
			m_camera_matrix.m13=matrix[7];
			m_camera_matrix.m20=matrix[8];
			m_camera_matrix.m21=matrix[9];
			m_camera_matrix.m22=matrix[10];
			m_camera_matrix.m23=matrix[11];
			m_camera_matrix.m30=matrix[12];
			m_camera_matrix.m31=matrix[13];
			m_camera_matrix.m32=matrix[14];
			m_camera_matrix.m33=matrix[15];
			RenderingEngine.getInstance().gl.glLoadMatrixf(matrix, 0);
		}

		/**
		 * The function to reset the camera vectors...
		 * 
		 * @param eye
		 *            -> The position of the eye...
		 * @param look
		 *            -> The position of the look at point...
		 * @param up
		 *            -> The up direction...
		 */
		public void reset_initial(Vector3f eye, Vector3f look, Vector3f up) {
			// Stores the arguments by reference, while set below stores copies.
			m_initial_eye = eye;
			m_initial_look = look;
			m_initial_up = up;
			set(eye, look, up);
		}

		/**
		 * The function to reset the camera vectors...
		 * 
		 * @param eye
		 *            -> The position of the eye...
		 * @param look
		 *            -> The position of the look at point...
		 * @param up
		 *            -> The up direction...
		 */
		public void set(Vector3f eye, Vector3f look, Vector3f up) {
			m_eye = new Vector3f(eye);
			m_look = new Vector3f(look);
			m_up =  new Vector3f(up);
			// eye must differ from look, because n is normalized later. Its length is kept so look
			// can be rebuilt as eye - n * magnitude after rotations and slides.
			m_n.sub(m_eye, m_look);
			m_n_magnitude = m_n.length();
			setModelviewMatrix();
			// Computed after n has been normalized. For n = (0,0,1) both angles are 0.
			m_angle = new Vector2f(
					(float) Math.atan2(-m_n.y, Math.sqrt(m_n.x * m_n.x + m_n.z * m_n.z))
							* RenderingEngine.RAD_TO_DEG, (float) Math.atan2(m_n.x, m_n.z)
							* RenderingEngine.RAD_TO_DEG);
			m_changed = true;
		}

		/**
		 * The function to reset the width and height (for 2D cameras) and aspect
		 * ratio (for 3D cameras)...
		 * 
		 * @param width
		 *            -> The width of the view port...
		 * @param height
		 *            -> The height of the view port...
		 */
		public void set_HW(float width, float height) {
			m_width = width;
			m_height = height;
			// height must be nonzero, or the aspect ratio becomes infinite or NaN.
			m_aspect_ratio = width / height;
		}

		/**
		 * The function to reset the camera vectors to the initial vectors...
		 */
		public void reset() {
			set(m_initial_eye, m_initial_look, m_initial_up);
		}

		/**
		 * The function to slide the camera in the x axis...
		 * 
		 * @param dx
		 *            -> The amount to slide...
		 */
		public void slideX(float dx) {
			// Slides move only the eye. The clamp call then recomputes look from the new eye,
			// keeping the view direction and distance.
			m_eye.x += dx * m_u.x;
			m_eye.y += dx * m_u.y;
			m_eye.z += dx * m_u.z;
			translation_clamp_x();
			m_changed = true;
		}

		/**
		 * The function to slide the camera in the y axis...
		 * 
		 * @param dy
		 *            -> The amount to slide...
		 */
		public void slideY(float dy) {
			m_eye.x += dy * m_v.x;
			m_eye.y += dy * m_v.y;
			m_eye.z += dy * m_v.z;
			translation_clamp_y();
			m_changed = true;
		}

		/**
		 * The function to slide the camera in the z axis...
		 * 
		 * @param dz
		 *            -> The amount to slide...
		 */
		public void slideZ(float dz) {
			m_eye.x += dz * m_n.x;
			m_eye.y += dz * m_n.y;
			m_eye.z += dz * m_n.z;
			translation_clamp_z();
			m_changed = true;
		}

		/**
		 * The function to slide the camera relative to its local axis...
		 * 
		 * @param dx
		 *            -> The amount to slide in the x axis...
		 * @param dy
		 *            -> The amount to slide in the y axis...
		 * @param dz
		 *            -> The amount to slide in the z axis...
		 */
		public void slide(float dx, float dy, float dz) {
			m_eye.x += dx * m_u.x + dy * m_v.x + dz * m_n.x;
			m_eye.y += dx * m_u.y + dy * m_v.y + dz * m_n.y;
			m_eye.z += dx * m_u.z + dy * m_v.z + dz * m_n.z;
			// A local slide can change every world coordinate, so all three axes are clamped.
			translation_clamp_x();
			translation_clamp_y();
			translation_clamp_z();
			m_changed = true;
		}

		/**
		 * The function to pitch the camera about its x axis...
		 * 
		 * @param angle
		 *            -> The number of degrees to pitch...
		 */
		public void pitchX(float angle) {
			m_angle.x += angle;

			// At the limit only the part of the rotation up to the clamp is applied. From 55
			// degrees, a 10 degree request turns the camera by 5 and records 60.
			if (m_angle.x > m_angle_clamp.x) {
				angle -= m_angle.x - m_angle_clamp.x;
				m_angle.x = m_angle_clamp.x;
			} else if (m_angle.x < -m_angle_clamp.x) {
				angle -= m_angle.x + m_angle_clamp.x;
				m_angle.x = -m_angle_clamp.x;
			}
			if (angle != 0.0f) {
				float c = (float) Math.cos(angle * RenderingEngine.DEG_TO_RAD);
				float s = (float) Math.sin(angle * RenderingEngine.DEG_TO_RAD);
				Vector3f temp_vector = new Vector3f(m_v);
				m_v = new Vector3f(c * temp_vector.x + s * m_n.x, c
						* temp_vector.y + s * m_n.y, c * temp_vector.z + s
						* m_n.z);
				m_n = new Vector3f(-s * temp_vector.x + c * m_n.x, -s
						* temp_vector.y + c * m_n.y, -s * temp_vector.z + c
						* m_n.z);
				setModelviewMatrix();
				m_changed = true;
			}
			// Runs even when the pitch was clamped.
			m_look.sub(m_eye, new Vector3f(m_n.x
					* m_n_magnitude, m_n.y * m_n_magnitude, m_n.z
					* m_n_magnitude));
		}

		/**
		 * The function to yaw the camera about its y axis...
		 * 
		 * @param angle
		 *            -> The number of degrees to yaw...
		 */
		public void yawY(float angle) {
			m_angle.y += angle;

			// Wraps by subtracting 360. 355 + 10 becomes 5, matching the real orientation.
			if (m_angle.y > 360.0f)
				m_angle.y -= 360.0f;
			else if (m_angle.y < -360.0f)
				m_angle.y += 360.0f;

			float c = (float) Math.cos(angle * RenderingEngine.DEG_TO_RAD);
			float s = (float) Math.sin(angle * RenderingEngine.DEG_TO_RAD);
			Vector3f temp_vector = new Vector3f(m_u);
			m_u = new Vector3f(c * temp_vector.x - s * m_n.x, c
					* temp_vector.y - s * m_n.y, c * temp_vector.z - s
					* m_n.z);
			m_n = new Vector3f(s * temp_vector.x + c * m_n.x, s
					* temp_vector.y + c * m_n.y, s * temp_vector.z + c
					* m_n.z);

			// Rebuild u and v when u is no longer perpendicular to the up vector
			if (m_u.dot(m_up) != 0.0f) {
				m_u.cross(m_up, m_n);
				m_v.cross(m_n, m_u);
			}

			setModelviewMatrix();
			m_changed = true;
			m_look.sub(m_eye, new Vector3f(m_n.x
					* m_n_magnitude, m_n.y * m_n_magnitude, m_n.z
					* m_n_magnitude));
		}

		/**
		 * The function to make sure the camera vectors are orthonormal...
		 */
		public void orthonormalize() {
			// up must not be parallel to n, or their cross product is zero and cannot be
			// normalized.
			m_n.normalize();
			m_u.cross(m_up, m_n);
			m_u.normalize();
			m_v.cross(m_n, m_u);
			m_v.normalize();
		}

		/**
		 * The function to clamp the translation in the x axis...
		 */
		public void translation_clamp_x() {
			// Each coordinate is kept within plus or minus the clamp, which defaults to 10000.
			if (m_eye.x > m_translation_clamp.x)
				m_eye.x = m_translation_clamp.x;
			else if (m_eye.x < -m_translation_clamp.x)
				m_eye.x = -m_translation_clamp.x;
			m_look.sub(m_eye, new Vector3f(m_n.x
					* m_n_magnitude, m_n.y * m_n_magnitude, m_n.z
					* m_n_magnitude));
		}

		/**
		 * The function to clamp the translation in the y axis...
		 */
		public void translation_clamp_y() {
			if (m_eye.y > m_translation_clamp.y)
				m_eye.y = m_translation_clamp.y;
			else if (m_eye.y < -m_translation_clamp.y)
				m_eye.y = -m_translation_clamp.y;
			m_look.sub(m_eye, new Vector3f(m_n.x
					* m_n_magnitude, m_n.y * m_n_magnitude, m_n.z
					* m_n_magnitude));
		}

		/**
		 * The function to clamp the translation in the z axis...
		 */
		public void translation_clamp_z() {
			if (m_eye.z > m_translation_clamp.z)
				m_eye.z = m_translation_clamp.z;
			else if (m_eye.z < -m_translation_clamp.z)
				m_eye.z = -m_translation_clamp.z;
			m_look.sub(m_eye, new Vector3f(m_n.x
					* m_n_magnitude, m_n.y * m_n_magnitude, m_n.z
					* m_n_magnitude));
		}

		/**
		 * 
		 * @return The field of view
		 */
		public float get_fov() {
			return m_fov;
		}

		/**
		 * 
		 * @return The aspect ratio
		 */
		public float get_aspect_ratio() {
			return m_aspect_ratio;
		}

		/**
		 * 
		 * @return The near projection plane
		 */
		public float get_near_projection_plane() {
			return m_near_projection_plane;
		}

		/**
		 * 
		 * @return The far projection plane
		 */
		public float get_far_projection_plane() {
			return m_far_projection_plane;
		}

		/**
		 * 
		 * @return The pitch angle
		 */
		public float getpitchangle() {
			return m_angle.x;
		}

		/**
		 * 
		 * @return The yaw angle
		 */
		public float getyawangle() {
			return m_angle.y;
		}

		/**
		 * 
		 * @return The eye vector
		 */
		public Vector3f getEye() {
			// Getters return the live vectors. Changing them alters the camera without setting
			// m_changed.
			return m_eye;
		}

		/**
		 * 
		 * @return The look vector
		 */
		public Vector3f getLook() {
			return m_look;
		}

		/**
		 * 
		 * @return The up vector
		 */
		public Vector3f getUp() {
			return m_up;
		}

		/**
		 * 
		 * @return The x-axis vector
		 */
		public Vector3f getU() {
			return m_u;
		}

		/**
		 * 
		 * @return The y-axis vector
		 */
		public Vector3f getV() {
			return m_v;
		}

		/**
		 * 
		 * @return The z-axis vector
		 */
		public Vector3f getN() {
			return m_n;
		}

		/**
		 * 
		 * @return The up/down and left/right angles
		 */
		public Vector2f get_angle() {
			return m_angle;
		}

		/**
		 * 
		 * @return Whether the camera position or orientation vectors have changed
		 */
		public boolean changed() {
			return m_changed;
		}

		/**
		 * Set changed to true
		 */
		public void change_to_true() {
			m_changed = true;
		}

		/**
		 * Set changed to false
		 */
		public void change_to_false() {
			m_changed = false;
		}

		/**
		 * Set the y coordinate of the eye
		 */
		public void setEyeY(float y) {
			// Leaves look, the basis and m_changed untouched.
			m_eye.y = y;
		}

		/**
		 * Set the translation clamp vector
		 */
		public void set_translation_clamp(Vector3f vec) {
			m_translation_clamp = vec;
		}

		/**
		 * Set the pitch clamp
		 */
		public void set_pitch_clamp(float pitch) {
			// Writes into m_angle_clamp in place. After the perspective constructor, that is the
			// caller's vector.
			m_angle_clamp.x = pitch;
		}

		/**
		 * Set the yaw clamp
		 */
		public void set_yaw_clamp(float yaw) {
			m_angle_clamp.y = yaw;
		}
	}
