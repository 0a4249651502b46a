package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

// The types of cameras that are available
enum CAMERA_TYPE { CT_PERSPECTIVE, CT_ORTHO };
