/*
 * Builds a fresh name-to-shader map on every call. It adds the built-in default under the
 * default_input string, then every entry in the bundled shaders JSON resource, then each .json or
 * .xml file in a shaders folder on external storage. A clashing name gets a suffix instead of
 * replacing the entry already there. getShaders lets parse errors surface as RuntimeException,
 * while getShader rebuilds the whole map for one lookup and turns any failure into null.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class GLShaderManager {

    public static Map<String, GLShader> getShaders(Context context) {
        Map<String, GLShader> ret = new HashMap<String, GLShader>();
        Gson gson = new Gson();

        GLShader defaultShader = GLShader.getDefault();
        // Keyed by the localized string, not by the shader's own name "Default".
        ret.put(context.getString(R.string.default_input),defaultShader);

        try {
            InputStream in = context.getResources().openRawResource(R.raw.shaders);
            for (GLShader shader : gson.fromJson(toString(in), GLShader[].class)) {
                // A bundled entry with no name throws here, and the catch below rethrows that as a
                // RuntimeException naming shaders.json.
                shader.name = new String(shader.name.toCharArray());
                // Only one suffix is ever added: for three bundled entries named A, the second
                // becomes "A-duplicate", and the third also becomes "A-duplicate" and overwrites
                // it.
                if (ret.containsKey(shader.name))
                    shader.name = shader.name + "-duplicate";
                ret.put(shader.name,shader);
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            throw new RuntimeException("While parsing 'shaders.json' - " + e.getMessage());
        }

        // Resolves to <external storage>/<internal directory name>/shaders; the same relative
        // prefix is rebuilt below for each file.
        File f = new File(Environment.getExternalStorageDirectory(), Settings.getInternalDirectory().getName()+"/shaders");
        if (f.exists()) {
            File[] contents = f.listFiles();
            for (File inFile : contents) {
                GLShader shader = null;
                // Files with any other extension are skipped.
                if (inFile.getName().endsWith(".json")) {
                    shader = ShaderFromJSON(Settings.getInternalDirectory().getName()+"/shaders/" + inFile.getName());
                } else if (inFile.getName().endsWith(".xml")) {
                    shader = ShaderFromXML(Settings.getInternalDirectory().getName()+"/shaders/" + inFile.getName());
                }
                if (shader != null) {
                    shader.name = new String(shader.name.toCharArray());
                    if (ret.containsKey(shader.name))
                        shader.name = shader.name + "-user";
                    ret.put(shader.name, shader);
                }
            }
        }
        return ret;
    }

    public static GLShader getShader(Context context, String shaderName) {
        try {
            // Any failure while building the map, including a bad shader file, yields null here.
            return getShaders(context).get(shaderName);
        } catch (Exception e) {

        }
        return null;
    }
    private static GLShader ShaderFromJSON(String path) {
        try {
            Gson gson = new Gson();
            File root = Environment.getExternalStorageDirectory();
            // The path is relative to the external storage root.
            return gson.fromJson(toString(new FileInputStream(new File(root,path))),GLShader.class);
        } catch (Exception e) {
            throw new RuntimeException("While parsing '"+path+"' - " + e.getMessage());
        }
    }

    private static GLShader ShaderFromXML(String path) {
        try {
            File root = Environment.getExternalStorageDirectory();
            FileInputStream fr = new FileInputStream(new File(root,path));
            ShaderXMLParser shaderXmlParser = new ShaderXMLParser();
            return shaderXmlParser.parse(fr);
        } catch (Exception e) {
            throw new RuntimeException("While parsing '"+path+"' - " + e.getMessage());
        }

    }

    /**
     * Joins lines with no separator, so line breaks are dropped; for JSON this is harmless, since
     * whitespace between tokens carries no meaning. Bytes are decoded with the platform default
     * charset.
     */
    private static String toString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader bufferedReader = new BufferedReader(isr);
        String readString = bufferedReader.readLine();
        while ((readString) != null) {
            sb.append(readString);
            readString = bufferedReader.readLine();
        }
         return sb.toString();
    }
}
