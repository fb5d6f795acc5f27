/*
 * Renders each frame by uploading pixels into one texture, drawing a full-view quad with the
 * shader's program and swapping the EGL surface. draw decides per call how much EGL state to
 * rebuild: a different calling thread runs setup, which releases the old context and recompiles
 * the program, while a lost window surface needs only createSurface. draw and the surface
 * callbacks share the object lock, and the size and ready flag set in surfaceChanged gate every
 * draw.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the core's 256x224 frame as a texture through the GLShader program. The EGL context is
 * made on the thread that draws (the emulation thread, or VideoOptions' preview thread).
 */
class OpenGLSurfaceView extends GameSurfaceView {
	// x, y, u, v of a strip covering the view; row 0 of the frame is the top.
	private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};
	private final GLShader shader;
	private final FloatBuffer quad;
	private float gamma = 1.0f;
	private int blendMode = GLES20.GL_LINEAR;
	private boolean ready;
	private int width, height;
	private Thread glThread;
	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext eglContext;
	private EGLSurface eglSurface;
	private int program, texture, position, texCoord, textureUniform, gammaUniform;

	public OpenGLSurfaceView(Context context, GLShader shader) {
		super(context);
		this.shader = shader;
		// glVertexAttribPointer reads the array outside the Java heap, so it needs direct memory
		// in native byte order; each float is 4 bytes.
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD).position(0);
	}

	public synchronized void setGamma(float gamma) {
		this.gamma = gamma;
	}

	// GL_LINEAR or GL_NEAREST (PlayGame), or the preference's 1 smooth / 0 sharp (VideoOptions);
	// a shader's own "nearest"/"linear" filter wins.
	public synchronized void setBlendMode(int mode) {
		// Any value other than 1 or GL_LINEAR, unknown ones included, becomes GL_NEAREST.
		blendMode = mode == 1 || mode == GLES20.GL_LINEAR ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
	}

	@Override
	void drawFrame() {
		draw(NativeInterface.GetScreenBuffer(), null);
	}

	@Override
	void drawPreview(Bitmap b) {
		draw(null, b);
	}

	private synchronized void draw(ByteBuffer frame, Bitmap bitmap) {
		if (!ready)
			return;
		try {
			// An EGL context is current on one thread at a time, so a draw from a new thread
			// rebuilds everything, while the same thread after surfaceDestroyed needs only a new
			// window surface.
			if (glThread != Thread.currentThread())
				setup();
			else if (eglSurface == null)
				createSurface();
			int filter = "nearest".equalsIgnoreCase(shader.filter) ? GLES20.GL_NEAREST
					: "linear".equalsIgnoreCase(shader.filter) ? GLES20.GL_LINEAR : blendMode;
			GLES20.glViewport(0, 0, width, height);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
			// A preview bitmap is uploaded at its own size; an emulator frame is read as 256x224
			// RGBA, so the buffer must hold 256*224*4 = 229376 bytes.
			if (bitmap != null)
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			else
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 224, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frame);
			GLES20.glUseProgram(program);
			GLES20.glUniform1i(textureUniform, 0);
			GLES20.glUniform1f(gammaUniform, gamma);
			quad.position(0);
			// Each vertex is four floats (16-byte stride); positions start at float 0 and texture
			// coordinates at float 2 of the same buffer.
			GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
			GLES20.glEnableVertexAttribArray(position);
			quad.position(2);
			GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
			GLES20.glEnableVertexAttribArray(texCoord);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			if (!EGL14.eglSwapBuffers(display, eglSurface))
				throw new RuntimeException("eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
		} catch (RuntimeException | LinkageError e) {
			// A failure stops drawing until surfaceChanged sets ready again; a LinkageError is
			// wrapped so the handler always gets a RuntimeException.
			ready = false;
			onSurfaceException(e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e));
		}
	}

	private void setup() {
		release();
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
		if (!EGL14.eglInitialize(display, version, 0, version, 1)
				|| !EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
			throw new RuntimeException("No OpenGL ES 2.0 configuration: 0x" + Integer.toHexString(EGL14.eglGetError()));
		config = configs[0];
		eglContext = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
				new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
		// Recording the thread here is what lets later draws from it skip setup.
		glThread = Thread.currentThread();
		createSurface();
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, shader.vertexCode));
		GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, shader.fragmentCode));
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0)
			throw new RuntimeException(shader.name + ": " + GLES20.glGetProgramInfoLog(program));
		// These names are the contract with the GLShader sources; a name the program lacks gives
		// location -1.
		position = GLES20.glGetAttribLocation(program, "a_Position");
		texCoord = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		textureUniform = GLES20.glGetUniformLocation(program, "u_Texture");
		gammaUniform = GLES20.glGetUniformLocation(program, "gamma");
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		texture = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// Clamping keeps filtering from sampling across the opposite edge of the frame.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	private int compile(int type, String code) {
		int id = GLES20.glCreateShader(type);
		GLES20.glShaderSource(id, code);
		GLES20.glCompileShader(id);
		int[] status = new int[1];
		GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
			throw new RuntimeException(shader.name + ": " + GLES20.glGetShaderInfoLog(id));
		return id;
	}

	private void createSurface() {
		// The window surface wraps the view's holder and is made current together with the
		// context, so GL calls after this go to it.
		eglSurface = EGL14.eglCreateWindowSurface(display, config, sHolder, new int[]{EGL14.EGL_NONE}, 0);
		if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE
				|| !EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext))
			throw new RuntimeException("EGL surface error: 0x" + Integer.toHexString(EGL14.eglGetError()));
	}

	private void release() {
		if (display != null) {
			if (eglSurface != null)
				EGL14.eglDestroySurface(display, eglSurface);
			if (eglContext != null)
				EGL14.eglDestroyContext(display, eglContext);
		}
		display = null;
		eglSurface = null;
		eglContext = null;
		glThread = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.width = width;
		this.height = height;
		// Drawing starts only once a size is known; surfaceCreated alone does not enable it.
		ready = true;
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		ready = false;
		// Only the window surface is dropped; the context and program survive, so the next draw on
		// the same thread needs just createSurface.
		if (eglSurface != null)
			EGL14.eglDestroySurface(display, eglSurface);
		eglSurface = null;
	}

	@Override
	protected synchronized void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// release clears glThread, so any later draw starts over with full setup.
		release();
	}
}
