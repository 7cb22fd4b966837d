/*
 * Gives the rest of the program static entry points onto Android's OpenGL ES 2.0 bindings, each
 * forwarding to one GLES20 call. Name generators and single-value queries hide the one-element
 * IntBuffer out-parameter and return the int directly. Byte and float arrays are wrapped, not
 * copied, so GL reads from or writes into the caller's own array. No state is kept here, and every
 * call acts on the GL context current on the calling thread, so normal GL ordering still applies:
 * bind before configuring, and attach shaders before linking.
 */
package com.VelviRix;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

// Static wrappers around GLES20 that take plain values and arrays instead of NIO buffers.
class OpenGL {

    /**
     * The array must hold at least width*height pixels of the given format and type, so a 4x2
     * region of GL_RGBA/GL_UNSIGNED_BYTE needs 32 bytes; the texture written is the one bound to
     * target on the active unit.
     */
    public static void TexSubImage2D(int target, int level, int xoffset,int yoffset, int width, int height,
                                    int format, int type, byte[] data) {
        GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, ByteBuffer.wrap(data));
    }


    public static void BindTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
    }

    public static int GenFrameBuffer(){
        // allocate yields an array-backed buffer at position 0, so GL writes the new name into
        // slot 0 and array()[0] reads it back; the getters below use the same pattern.
        IntBuffer intBuffer = IntBuffer.allocate(1);
        GLES20.glGenFramebuffers(1, intBuffer);
        return intBuffer.array()[0];
    }
    public static int GenRenderBuffer(){

        IntBuffer intBuffer = IntBuffer.allocate(1);
        GLES20.glGenRenderbuffers(1, intBuffer);
        return intBuffer.array()[0];

    }
    public static void BindFrameBuffer(int target, int framebuffer){
        GLES20.glBindFramebuffer(target, framebuffer);
    }
    public static void BindRenderBuffer(int target, int renderbuffer){
        GLES20.glBindRenderbuffer(target, renderbuffer);
    }
    public static void FrameBufferRenderBuffer(int target, int attachment, int renderbuffertarget, int renderbuffer){
        GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
    }
    public static int GetRenderBufferParameteriv(int target, int pname){

        IntBuffer intBuffer = IntBuffer.allocate(1);
        GLES20.glGetRenderbufferParameteriv(target, pname, intBuffer);
        return intBuffer.array()[0];
    }
    /**
     * Call after attaching images; GL_FRAMEBUFFER_COMPLETE means the framebuffer can be drawn
     * into, and any other value names the reason it cannot.
     */
    public static int CheckFrameBufferStatus(int target){
        return GLES20.glCheckFramebufferStatus(target);
    }

    public static int GenBuffer(){

        IntBuffer intBuffer = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, intBuffer);
        return intBuffer.array()[0];
    }

    public static void FrameBufferTexture2D(int target, int attachment, int textarget, int texture, int level){
        GLES20.glFramebufferTexture2D(target,attachment,textarget,texture,level);
    }

    public static int GetIntegerv(int pname){
        IntBuffer intBuffer = IntBuffer.allocate(1);
        GLES20.glGetIntegerv(pname, intBuffer);
        return intBuffer.array()[0];
    }

    public static void DeleteFrameBuffer(int buffer){
        // The name is stored through the backing array so GL, reading from position 0, deletes
        // exactly this one object; GL ignores a name of 0.
        IntBuffer intBuffer = IntBuffer.allocate(1);
        int[] buffers = intBuffer.array();
        buffers[0] = buffer;
        GLES20.glDeleteFramebuffers(1, intBuffer);

    }

    public static void DeleteRenderBuffer(int renderBuffer){
        IntBuffer intBuffer = IntBuffer.allocate(1);
        int[] buffers = intBuffer.array();
        buffers[0] = renderBuffer;
        GLES20.glDeleteRenderbuffers(1, intBuffer);

    }

    public static void DeleteBuffer(int buffer){
        IntBuffer intBuffer = IntBuffer.allocate(1);
        int[] buffers = intBuffer.array();
        buffers[0] = buffer;
        GLES20.glDeleteBuffers(1, intBuffer);

    }


    /**
     * size counts bytes, not floats, so six floats need 24; the data goes into the buffer
     * currently bound to target.
     */
    public static void BufferData(int target, int size, float[] data, int usage)
    {
        GLES20.glBufferData(target, size,   FloatBuffer.wrap(data), usage);
    }
    public static void EnableVertexAttribArray(int attribute)
    {
        GLES20.glEnableVertexAttribArray(attribute);
    }
    /**
     * ptr is a byte offset into the buffer bound to GL_ARRAY_BUFFER. With two position floats
     * followed by two texture floats per vertex, stride is 16 and the texture attribute uses
     * offset 8.
     */
    public static void VertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int ptr) {
        GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, ptr);
    }
    public static void DrawArrays(int mode, int first, int count)
    {
        GLES20.glDrawArrays(mode, first, count);
    }
    public static void BindBuffer(int target, int buffer)
    {
        GLES20.glBindBuffer(target, buffer);
    }
    public static void Clear(int mask)
    {
        GLES20.glClear(mask);
    }
    public static void ClearColor(float red, float green, float blue, float alpha)
    {
        GLES20.glClearColor(red, green, blue, alpha);
    }
    public static int CreateProgram()
    {
        return GLES20.glCreateProgram();
    }
    public static void AttachShader(int program, int shader)
    {
        GLES20.glAttachShader(program, shader);
    }
    public static void LinkProgram(int program)
    {
        GLES20.glLinkProgram(program);
    }
    public static void UseProgram(int program)
    {
        GLES20.glUseProgram(program);
    }
    public static int CreateShader(int type)
    {
        return GLES20.glCreateShader(type);
    }

    public static void ShaderSource(int shader, String src)
    {
        GLES20.glShaderSource(shader, src);
    }

    public static void CompileShader(int shader)
    {
        GLES20.glCompileShader(shader);
    }

    /**
     * The binding only takes effect at the next LinkProgram, so it must come before linking.
     */
    public static void BindAttribLocation(int program, int index, String name) {
        GLES20.glBindAttribLocation(program, index, name);
    }
    public static String GetShaderInfoLog(int shader) {

        return GLES20.glGetShaderInfoLog(shader);
    }

    public static int GetShaderiv(int shader, int pname) {
        IntBuffer intBuffer = IntBuffer.allocate(1);
        GLES20.glGetShaderiv(shader, pname, intBuffer);
        return intBuffer.array()[0];
    }
    public static String GetProgramInfoLog(int program) {
        return GLES20.glGetProgramInfoLog(program);
    }
    public static int GetProgramiv(int program, int pname) {
        IntBuffer intBuffer = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(program, pname, intBuffer);
        return intBuffer.array()[0];
    }

    /**
     * Returns -1 when the name is not an active uniform of the linked program; GL silently ignores
     * uniform calls given -1.
     */
    public static int GetUniformLocation(int program, String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    /**
     * For a sampler uniform, v0 is the texture unit index, such as 1 for the unit selected by
     * ActiveTexture(GL_TEXTURE1).
     */
    public static void Uniform1i(int location, int v0) {
        GLES20.glUniform1i(location, v0);
    }

    /**
     * value is read from index 0 and must hold 16 floats per matrix, so count 2 needs 32; the
     * target program must already be in use.
     */
    public static void UniformMatrix4fv(int location, int count, boolean transpose, float[] value) {
        GLES20.glUniformMatrix4fv(location, count, transpose, value, 0);
    }

    public static void Uniform4fv(int location, int count, float[] value) {
        GLES20.glUniform4fv(location, count, value, 0);
    }

    public static void Enable(int cap) {
        GLES20.glEnable(cap);
    }

    public static void Disable(int cap) {
        GLES20.glDisable(cap);
    }

    public static void BlendFunc(int sfactor, int dfactor) {
        GLES20.glBlendFunc(sfactor, dfactor);
    }

    public static void Uniform1f(int location, float v0) {
        GLES20.glUniform1f(location, v0);
    }

    public static void Viewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    public static void ActiveTexture(int texture) {
        GLES20.glActiveTexture(texture);
    }

    /**
     * Because data is wrapped, the pixels land directly in the caller's array with the bottom row
     * first; it must be sized like the input to TexSubImage2D.
     */
    public static void ReadPixels(int x, int y, int width, int height, int format, int type,byte[] data) {
        GLES20.glReadPixels(x, y, width, height, format, type, ByteBuffer.wrap(data));
    }

    public static void ColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GLES20.glColorMask(red, green, blue, alpha);
    }


}
