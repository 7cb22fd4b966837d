/*
 * Checks under Robolectric that the OpenGL wrapper returns nonzero, distinct shader names and a
 * nonzero program name, and that a newly generated framebuffer, once bound, reports complete.
 */
package com.VelviRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenGLTest {

    @Test
    public void createsShaderAndProgramNamesAndChecksFrameBuffer() {
        int vertex = OpenGL.CreateShader(GLES20.GL_VERTEX_SHADER);
        int fragment = OpenGL.CreateShader(GLES20.GL_FRAGMENT_SHADER);
        assertNotEquals(0, vertex);
        assertNotEquals(vertex, fragment);
        assertNotEquals(0, OpenGL.CreateProgram());

        // The status check reads whatever framebuffer is bound to the target, so binding must come
        // first.
        OpenGL.BindFrameBuffer(GLES20.GL_FRAMEBUFFER, OpenGL.GenFrameBuffer());
        assertEquals(GLES20.GL_FRAMEBUFFER_COMPLETE, OpenGL.CheckFrameBufferStatus(GLES20.GL_FRAMEBUFFER));
    }
}
