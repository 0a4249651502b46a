/*
 * Keeps a 1D, 2D or 3D texture's extents, GL formats and one client-side texel buffer, and uploads
 * it through the OpenGL context of the RenderingEngine singleton. The constructor classifies the
 * extents, computes the byte size and allocates the buffer that matches the data type.
 * create_texture (numbered text slice files) or create_LUT then fills that buffer. GenerateTexture
 * creates the GL texture object, sets its filtering and uploads the buffer, after which
 * BindTexture and UnbindTexture attach it to a texture unit and detach it again. calcViewingBounds
 * is a separate helper that fits a viewport rectangle to the texture's width-to-height ratio.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform;

import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.RenderingEngine;
import com.sun.opengl.util.BufferUtil;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.media.opengl.GL;

public class GL_Texture {
	/**
	 * A one-element array because glGenTextures writes the new texture name into an array; index 0
	 * holds the handle that bind and unbind use.
	 */
	int[] m_texture;
	String m_filename;
	int m_internal_format;
	int m_format;
	int m_width;
	int m_height;
	int m_depth;
	/**
	 * Set to 1, 2 or 3 by the constructor's extent checks; it stays 0 when height is nonzero and
	 * depth is negative, and GenerateTexture then creates nothing.
	 */
	int m_dimensions;
	int m_bits;
	/**
	 * Bytes per texel, computed as m_bits / 8 with integer division, so 12 bits gives 1 and 16
	 * bits gives 2.
	 */
	int m_bpp;
	/**
	 * Texel data size in bytes: width * height * depth * m_bpp, taken after unused extents are set
	 * to 1.
	 */
	int m_size;
	String m_name;
	FORMAT_FLAGS m_flags;
	/**
	 * Only the buffer matching m_data_type is allocated; the other two stay null unless create_LUT
	 * sets them.
	 */
	ByteBuffer m_byte_data;
	IntBuffer m_int_data;
	ShortBuffer m_short_data;
	/**
	 * OpenGL texture target chosen by GenerateTexture; it is -1 until then, so BindTexture and
	 * UnbindTexture depend on GenerateTexture having run.
	 */
	int m_enum_type;
	boolean m_dynamic;
	int m_data_type;
	boolean m_build_mipmaps;
	boolean m_generated;

	public static final int SIZEOF_BYTE = 1;
	public static final int SIZEOF_SHORT = 2;
	public static final int SIZEOF_INT = 4;
	public static final int SIZEOF_FLOAT = 4;
	public static final int SIZEOF_LONG = 8;
	public static final int SIZEOF_DOUBLE = 8;

	public static final int TEXTURE_TYPE_VOLUME = 1;
	public static final int TEXTURE_TYPE_LUT = 2;

	/**
	 * Width, height and depth count texels: a height of 0 makes a 1D texture and a depth of 0
	 * makes a 2D one. bits is the texel size in bits, and data_type selects which of the three
	 * buffers is allocated.
	 */
	public GL_Texture(String name, int width, int height, int depth,
			int internal_format, int format, int bits, int data_type) {
		m_texture = new int[1];

		m_filename = new String("dynamic");

		m_internal_format = -1;
		m_format = -1;
		m_width = -1;
		m_height = -1;
		m_depth = -1;
		m_dimensions = 0;
		m_bits = -1;
		m_bpp = -1;
		m_size = -1;
		m_name = new String("Undefined");
		m_flags = FORMAT_FLAGS.FF_DYNAMIC;
		m_enum_type = -1;
		m_dynamic = false;
		m_data_type = GL.GL_INT;
		m_build_mipmaps = false;
		m_generated = false;

		m_width = width;
		m_height = height;
		m_depth = depth;
		m_internal_format = internal_format;
		m_format = format;
		m_bits = bits;
		m_data_type = data_type;
		m_dynamic = true;
		m_build_mipmaps = false;
		m_bpp = m_bits / 8;
		m_name = name;

		// Derive the number of dimensions from the given extents
		if (m_height == 0) {
			m_dimensions = 1;
			// Unused extents are forced to 1 so that the size product below does not collapse to
			// 0.
			m_height = 1;
			m_depth = 1;
			m_size = m_width * m_bpp;
		} else if (m_depth == 0) {
			m_dimensions = 2;
			m_depth = 1;
		} else if (m_depth > 0)
			m_dimensions = 3;

		// Example: 256 x 256 x 0 at 16 bits becomes 2D with depth 1 and bpp 2, so the size is 256
		// * 256 * 1 * 2 = 131072.
		m_size = m_width * m_height * m_depth * m_bpp;

		if (m_data_type == GL.GL_UNSIGNED_BYTE
				|| m_data_type == GL.GL_BYTE) {
			// Each buffer's capacity is m_size elements of its own type. A data type other than
			// byte, int or short leaves every buffer null.
			m_byte_data = BufferUtil.newByteBuffer(m_size);

		} else if (m_data_type == GL.GL_UNSIGNED_INT
				|| m_data_type == GL.GL_INT) {

			m_int_data = BufferUtil.newIntBuffer(m_size);
		}

		else if (m_data_type == GL.GL_SHORT
				|| m_data_type == GL.GL_UNSIGNED_SHORT) {

			m_short_data = BufferUtil.newShortBuffer(m_size);
		}

		m_flags = FORMAT_FLAGS.FF_DYNAMIC;
	}

	/**
	 * Shrinks view to the texture's width-to-height ratio and centers it inside the old rectangle.
	 * x and y are overwritten as offsets from 0 and are not added to their old values. Without
	 * force_2d_aspect the rectangle is left unchanged.
	 */
	public void calcViewingBounds(Rectangle view, boolean force_2d_aspect) {
		float DPI = (float) 1.0;
		float dx = (float) 0.0;
		float dy = (float) 0.0;
		// Shrink and center the viewing area to the texture's aspect ratio
		if (force_2d_aspect) {
			double my_width = m_width;
			double my_height = m_height;
			double wAspect = my_width / my_height;
			double dvAspect = (double) view.width / (double) view.height;

			int width = (int) ((float) view.width * DPI + 0.5);
			int height = (int) ((float) view.height * DPI + 0.5);

			// Example: a 512 x 256 texture (ratio 2.0) in an 800 x 600 view (ratio 1.33) takes the
			// height branch: height = 800 / 2 = 400, which gives y = (600 - 400) / 2 = 100 and x =
			// 0.
			if (wAspect < dvAspect) {
				// cut width of viewing area
				width = (int) ((double) height * wAspect + 0.5);
			} else if (wAspect > dvAspect) {
				// cut height of viewing area
				height = (int) ((double) width / wAspect + 0.5);
			}
			// The halving is integer division done before 0.5 is added, so an odd gap of 101 gives
			// 50.
			view.x = (int) (dx + (view.width - width) / 2 + 0.5);
			view.y = (int) (dy + (view.height - height) / 2 + 0.5);
			view.width = width;
			view.height = height;
		}
	}

	public String get_name() {
		return m_name;
	}

	/**
	 * Selects unit GL_TEXTURE0 + texture_unit, enables and binds this texture's target there, and
	 * turns on the texture-coordinate client array. UnbindTexture reverses these steps on the same
	 * unit.
	 */
	public void BindTexture(int texture_unit) {
		RenderingEngine.getInstance().gl.glActiveTexture(GL.GL_TEXTURE0
				+ texture_unit);
		RenderingEngine.getInstance().gl.glEnable(m_enum_type);
		RenderingEngine.getInstance().gl
				.glBindTexture(m_enum_type, m_texture[0]);
		RenderingEngine.getInstance().gl
				.glEnableClientState(GL.GL_TEXTURE_COORD_ARRAY);
	}

	public void UnbindTexture(int texture_unit) {
		RenderingEngine.getInstance().gl.glActiveTexture(GL.GL_TEXTURE0
				+ texture_unit);
		RenderingEngine.getInstance().gl.glBindTexture(m_enum_type, 0);
		RenderingEngine.getInstance().gl.glDisable(m_enum_type);
		RenderingEngine.getInstance().gl
				.glDisableClientState(GL.GL_TEXTURE_COORD_ARRAY);
	}

	/**
	 * Creates the GL texture object for m_dimensions and uploads the buffer that matches
	 * m_data_type. Each branch binds the new name first, because glTexParameter and glTexImage act
	 * on the texture bound to the target.
	 */
	public void GenerateTexture() {
		// Create all dynamic sized textures (either 1D, 2D or 3D)

		if (m_dimensions == 1) {
			m_enum_type = GL.GL_TEXTURE_1D;

			RenderingEngine.getInstance().get_error();

			RenderingEngine.getInstance().gl.glGenTextures(1, m_texture, 0);

			RenderingEngine.getInstance().gl.glBindTexture(m_enum_type,
					m_texture[0]);

			RenderingEngine.getInstance().get_error();

			RenderingEngine.getInstance().gl.glTexParameteri(m_enum_type,
					GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);

			RenderingEngine.getInstance().get_error();

			RenderingEngine.getInstance().gl.glTexParameteri(m_enum_type,
					GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);

			RenderingEngine.getInstance().get_error();

			RenderingEngine.getInstance().gl.glClear(GL.GL_COLOR_BUFFER_BIT);

			RenderingEngine.getInstance().get_error();

			if (m_data_type == GL.GL_UNSIGNED_BYTE
					|| m_data_type == GL.GL_BYTE) {
				// Rewinding resets the position that create_texture's puts advanced, so the upload
				// reads from the first texel.
				m_byte_data.rewind();

				RenderingEngine.getInstance().gl.glTexImage1D(m_enum_type, 0,
						m_internal_format, m_width, 0, m_format, m_data_type,
						m_byte_data);

			}

			else if (m_data_type == GL.GL_UNSIGNED_INT
					|| m_data_type == GL.GL_INT) {

				m_int_data.rewind();

				RenderingEngine.getInstance().gl.glTexImage1D(m_enum_type, 0,
						m_internal_format, m_width, 0, m_format, m_data_type,
						m_int_data);
			}

			else if (m_data_type == GL.GL_SHORT
					|| m_data_type == GL.GL_UNSIGNED_SHORT) {

				m_short_data.rewind();

				RenderingEngine.getInstance().gl.glTexImage1D(m_enum_type, 0,
						m_internal_format, m_width, 0, m_format, m_data_type,
						m_short_data);
			}

			RenderingEngine.getInstance().get_error();

			ArrayList<Integer> test = new ArrayList<Integer>();

			IntBuffer data = BufferUtil.newIntBuffer(m_size);

			RenderingEngine.getInstance().gl.glGetTexImage(m_enum_type, 0,
					m_format, m_data_type, data);

			for (int data_index = 0; data_index < m_size; data_index++) {
				test.add(data.get());
			}

			System.out.println("Generated 1D Texture " + m_filename
					+ " with handle " + m_texture[0] + ".");
		} else if (m_dimensions == 2) {
			m_enum_type = GL.GL_TEXTURE_2D;

			RenderingEngine.getInstance().gl.glGenTextures(1, m_texture, 0);

			RenderingEngine.getInstance().gl.glBindTexture(m_enum_type,
					m_texture[0]);

			// A mipmap minification filter is chosen only when mipmaps are built below, because
			// with a mipmap filter a texture that has only level 0 is incomplete.
			RenderingEngine.getInstance().gl.glTexParameteri(m_enum_type,
					GL.GL_TEXTURE_MIN_FILTER, m_build_mipmaps ? GL.GL_LINEAR_MIPMAP_LINEAR : GL.GL_LINEAR);

			RenderingEngine.getInstance().gl.glTexParameteri(m_enum_type,
					GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);

			RenderingEngine.getInstance().gl.glClear(GL.GL_COLOR_BUFFER_BIT);

			// pixels starts as the byte buffer and is replaced by the int or short buffer
			// according to the data type, so one upload call serves all three types.
			Buffer pixels = m_byte_data;
			if (m_data_type == GL.GL_UNSIGNED_BYTE
					|| m_data_type == GL.GL_BYTE) {
				m_byte_data.rewind();

			}

			else if (m_data_type == GL.GL_UNSIGNED_INT
					|| m_data_type == GL.GL_INT) {

				m_int_data.rewind();
				pixels = m_int_data;

			}

			else if (m_data_type == GL.GL_SHORT
					|| m_data_type == GL.GL_UNSIGNED_SHORT) {

				m_short_data.rewind();
				pixels = m_short_data;
			}

			// gluBuild2DMipmaps creates every mipmap level from the data; glTexImage2D loads level
			// 0 only.
			if (m_build_mipmaps) {
				RenderingEngine.getInstance().glu.gluBuild2DMipmaps(m_enum_type,
						m_internal_format, m_width, m_height, m_format,
						m_data_type, pixels);
			} else {
				RenderingEngine.getInstance().gl.glTexImage2D(m_enum_type, 0,
						m_internal_format, m_width, m_height, 0, m_format,
						m_data_type, pixels);
			}

			System.out.println("Generated 2D Texture " + m_filename
					+ " with handle " + m_texture[0] + ".");
		} else if (m_dimensions == 3) {
			m_enum_type = GL.GL_TEXTURE_3D;

			RenderingEngine.getInstance().gl.glGenTextures(1, m_texture, 0);

			RenderingEngine.getInstance().gl.glBindTexture(m_enum_type,
					m_texture[0]);

			// Opaque black border with clamping on all three axes, so samples past an edge do not
			// wrap to the opposite side of the volume.
			float[] border_color = { (float) 0.0, (float) 0.0, (float) 0.0,
					(float) 1.0 };

			RenderingEngine.getInstance().gl.glTexParameterfv(m_enum_type,
					GL.GL_TEXTURE_BORDER_COLOR, border_color, 0);

			RenderingEngine.getInstance().gl.glTexParameteri(m_enum_type,
					GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);

			RenderingEngine.getInstance().gl.glTexParameteri(m_enum_type,
					GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP);

			RenderingEngine.getInstance().gl.glTexParameteri(m_enum_type,
					GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP);

			RenderingEngine.getInstance().gl.glTexParameteri(m_enum_type,
					GL.GL_TEXTURE_WRAP_R, GL.GL_CLAMP);

			RenderingEngine.getInstance().gl.glClear(GL.GL_COLOR_BUFFER_BIT);

			if (m_data_type == GL.GL_UNSIGNED_BYTE
					|| m_data_type == GL.GL_BYTE) {
				m_byte_data.rewind();

				RenderingEngine.getInstance().gl.glTexImage3D(m_enum_type, 0,
						m_internal_format, m_width, m_height, m_depth, 0,
						m_format, m_data_type, m_byte_data);

			}

			else if (m_data_type == GL.GL_UNSIGNED_INT
					|| m_data_type == GL.GL_INT) {

				m_int_data.rewind();

				RenderingEngine.getInstance().gl.glTexImage3D(m_enum_type, 0,
						m_internal_format, m_width, m_height, m_depth, 0,
						m_format, m_data_type, m_int_data);
			}

			else if (m_data_type == GL.GL_SHORT
					|| m_data_type == GL.GL_UNSIGNED_SHORT) {

				m_short_data.rewind();

				RenderingEngine.getInstance().gl.glTexImage3D(m_enum_type, 0,
						m_internal_format, m_width, m_height, m_depth, 0,
						m_format, m_data_type, m_short_data);

				ArrayList<Short> test = new ArrayList<Short>();

				ShortBuffer data = BufferUtil.newShortBuffer(m_size);

				RenderingEngine.getInstance().gl.glGetTexImage(m_enum_type, 0,
						m_internal_format, m_data_type, data);

				for (int data_index = 0; data_index < m_size / SIZEOF_SHORT; data_index++) {
					test.add(m_short_data.get());
				}
			}

			System.out.println("Generated 3D Texture " + m_filename
					+ " with handle " + m_texture[0] + ".");
		}

		RenderingEngine.getInstance().get_error();

		// m_generated becomes true after any branch, including when m_dimensions matched none of
		// them and no texture was created.
		m_generated = true;
	}

	/**
	 * Each overload keeps a reference to the given buffer in the slot for its element type.
	 * GenerateTexture uploads only the buffer that matches m_data_type, so the overload used must
	 * match the constructor's data type.
	 */
	public void create_LUT(ByteBuffer data) {
		m_byte_data = data;
	}

	public void create_LUT(ShortBuffer data) {
		m_short_data = data;
	}

	public void create_LUT(IntBuffer data) {
		m_int_data = data;
	}

	/**
	 * Reads m_depth text slices named base + index padded to three digits + ".txt". With base
	 * "slice", index 7 gives "slice007.txt", 42 gives "slice042.txt" and 123 gives "slice123.txt".
	 * Indices start at 1. Values are appended from the buffer's current position, and a put into a
	 * full buffer throws BufferOverflowException. A slice file that cannot be read keeps its place,
	 * unfilled, so the slices after it still land at their own offsets.
	 */
	public void create_texture(String filename) {
		System.out.println("Generating 3D Texture.");

		String base_filename;
		String appendage;
		// Running maximum and minimum of the parsed values, used for the summary log; min starts
		// at 10000, so if every value is above 10000 the log still shows 10000.
		int max = -1;
		int min = 10000;

		base_filename = filename;
		appendage = "0";

		for (int depth_index = 1; depth_index <= m_depth; depth_index++) {
			filename = base_filename;

			if (depth_index < 10) {
				filename += appendage;
				filename += appendage;
			} else if (depth_index < 100)
				filename += appendage;

			filename += depth_index;

			String string_filename = filename + ".txt";

			try {
				BufferedReader data_file = new BufferedReader(new FileReader(
						string_filename));
				try {

				int height_index = 0;
				int width_index = 0;

				String line = null;

				while ((line = data_file.readLine()) != null) {
					StringTokenizer tokens = new StringTokenizer(line);

					while (tokens.hasMoreTokens()) {
						// A token that is not an integer throws NumberFormatException, which the
						// IOException handler below does not catch, so the whole read ends once
						// finally has closed the file.
						int record = Integer.parseInt(tokens.nextToken());

						// Int textures get each value shifted left by 4 (100 becomes 1600), short
						// textures by 2 (100 becomes 400), and byte textures keep only the low 8
						// bits.
						int record2 = record << 4;

						// The cast keeps 16 bits, so values of 16384 or more wrap: 16384 << 2 =
						// 65536 becomes 0.
						short record3 = (short) (record << 2);

						if (m_data_type == GL.GL_UNSIGNED_BYTE
								|| m_data_type == GL.GL_BYTE) {
							m_byte_data.put((byte) record);
						}

						else if (m_data_type == GL.GL_UNSIGNED_INT
								|| m_data_type == GL.GL_INT) {
							m_int_data.put(record2);
						}

						else if (m_data_type == GL.GL_SHORT
								|| m_data_type == GL.GL_UNSIGNED_SHORT) {
							m_short_data.put(record3);
						}

						height_index++;

						if (height_index == m_height) {
							height_index = 0;

							width_index++;
						}

						if (record > max)
							max = record;

						if (record < min)
							min = record;
					}
				}

				} finally {
					data_file.close();
				}

				System.out.println("Read " + string_filename + ".");
			} catch (IOException error) {
				System.err.println("Error reading file");
				// The slice keeps its place: the next one starts after this slice's texels.
				Buffer data = m_data_type == GL.GL_UNSIGNED_BYTE || m_data_type == GL.GL_BYTE ? m_byte_data
						: m_data_type == GL.GL_UNSIGNED_INT || m_data_type == GL.GL_INT ? m_int_data : m_short_data;
				if (data != null)
					data.position(depth_index * m_width * m_height);
			}
		}

		System.out.println("Max is " + max + " and Min is " + min + ".");

		System.out.println("Created dynamic texture: dimensions: "
				+ m_dimensions + ", width: " + m_width + ", height: " + m_height
				+ ", depth: " + m_depth + " and size: " + m_size + " KB.");
	}

	public int get_width() {
		return m_width;
	}

	public int get_height() {
		return m_height;
	}

	public int get_depth() {
		return m_depth;
	}

	public int get_bits() {
		return m_bits;

	}

	/**
	 * Returns bytes; for example, 256 x 256 x 64 at 16 bits gives 8388608.
	 */
	public int get_size() {
		return m_size;

	}

	public boolean generated() {
		return m_generated;
	}

}
