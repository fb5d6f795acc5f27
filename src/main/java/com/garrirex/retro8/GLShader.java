/*
 * Holds one shader program's GLSL source together with its name, notes, filter and version, and
 * builds a default program. The default vertex code passes position and texture coordinates
 * through unchanged. The default fragment code samples u_Texture and raises every channel to the
 * gamma uniform.
 */
package com.garrirex.retro8;

public class GLShader {
	public String name;
	public String notes;
	public String vertexCode;
	public String fragmentCode;
	public String filter;
	/**
	 * Stays 1 when parsed JSON leaves it out, since Gson creates the object through the implicit
	 * no-arg constructor, which runs this initializer.
	 */
	public int version = 1;
	
	final static String defaultVertexShaderCode =
			"attribute vec4 a_Position;"
	    + "attribute vec2 a_TexCoordinate;"
	    + "varying vec2 v_TexCoordinate;"
	    + "void main() {"
	    + "	v_TexCoordinate = a_TexCoordinate;"
	    + "	gl_Position = a_Position;"
	    + "}";
	
	/**
	 * pow applies to all four channels, alpha included; with gamma = 1.0 the output equals the
	 * sampled texel.
	 */
	final static String defaultFragmentShaderCode =
			"precision mediump float;"
	    + "uniform sampler2D u_Texture;"
	    + "uniform float gamma;"
	    + "varying vec2 v_TexCoordinate;"
	    + "void main() {"
	    + "	vec4 c1 = texture2D(u_Texture, v_TexCoordinate);"
	    + "	gl_FragColor = pow(c1, vec4(gamma));"
	    + "}";
	
	public static GLShader getDefault()
	{
		GLShader shader = new GLShader();
		shader.vertexCode = defaultVertexShaderCode;
		shader.fragmentCode = defaultFragmentShaderCode;
		shader.name = "Default";
		shader.notes = "Default shader.";
		shader.filter = null;
		return shader;
	}
}
