/*
 * Two polygon drawing modes that a View toggles between with F2: wireframe lines or smooth filled
 * faces.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

                        enum RENDER_MODE
                        {
                          RM_WIREFRAME,
                          RM_SMOOTH
                        }
