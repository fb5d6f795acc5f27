/*
 * Reads a shader description from XML into a GLShader that starts from the default shader, so any
 * element that is missing keeps its default value. parse() sets up the stream, checks the shader
 * root and walks its children. It fills in the vertex and fragment code, the fragment's filter
 * attribute, the name, notes and version, and skips other elements whole.
 */
package com.garrirex.retro8;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShaderXMLParser {

	// We don't use namespaces
	private static final String ns = null;

	public GLShader parse(InputStream in) throws IOException, XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return readShader(parser);
		} finally {
			// The stream is closed even when parsing fails.
			in.close();
		}
	}

	private GLShader readShader(XmlPullParser parser) throws IOException, XmlPullParserException {
		GLShader shader = GLShader.getDefault();
		parser.require(XmlPullParser.START_TAG, ns, "shader");
		// Each helper consumes its element up to its end tag, so the next END_TAG reached here is
		// the one closing shader.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("vertex")) {
				shader.vertexCode = readTag(parser, "vertex");
			} else if (name.equals("fragment")) {
				String[] rval = readFragmentTag(parser);
				shader.fragmentCode = rval[0];
				shader.filter = rval[1];
			} else if (name.equals("name")) {
				shader.name = readTag(parser, "name");
			} else if (name.equals("notes")) {
				shader.notes = readTag(parser, "notes");
			} else if (name.equals("version")) {
				// A version that is not an integer, or is empty, makes parseInt throw
				// NumberFormatException.
				shader.version = Integer.parseInt(readTag(parser, "version"));
			} else {
				skip(parser);
			}
		}
		return shader;
	}

	private String readTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, tag);
		String contents = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, tag);
		return contents;
	}

	private String[] readFragmentTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		String[] rval = new String[2];
		parser.require(XmlPullParser.START_TAG, ns, "fragment");
		// The attribute is read before readText moves off the start tag, since attributes are only
		// available there; it is null when absent.
		rval[1] = parser.getAttributeValue(null, "filter");
		rval[0] = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "fragment");
		
		return rval;
	}

	// Extracts the text value of the current tag.
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// An empty element returns "" with the parser already on its end tag; otherwise nextTag
		// moves past the text to the end tag that the caller checks.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth counts open elements: for a containing an empty b, b's start raises it to 2, b's
		// end lowers it to 1, and a's end brings it to 0.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}
}
