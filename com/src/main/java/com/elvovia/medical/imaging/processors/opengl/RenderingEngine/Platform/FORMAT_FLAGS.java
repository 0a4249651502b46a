/*
 * Lists texture format tags; the GL_Texture constructor marks its textures FF_DYNAMIC.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform;

enum FORMAT_FLAGS
{
	FF_BMP,
	FF_BMPA,
	FF_TGA,
	FF_DYNAMIC,
	FF_ALL // Always last!
};
