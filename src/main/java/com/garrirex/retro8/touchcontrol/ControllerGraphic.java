/*
 * Loads a controller skin from a PNG image. Gson parses the JSON held in the image's text comment
 * into this object, and the decoded bitmap is attached afterwards. Layout creators call
 * buildFromPng and then look up elements by id or type to place them on screen. getControllerName
 * reads only the JSON, so a skin's name can be listed without decoding the bitmap.
 */
package com.garrirex.retro8.touchcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.garrirex.retro8.utils.PngtEXtReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Controller skin, instantiated from JSON stored in a text comment of the PNG.
 */
@SuppressWarnings("UnusedDeclaration")
public class ControllerGraphic {
    /**
     * Being transient, this field is skipped by Gson; it is set only through setImage after
     * parsing.
     */
    public transient Bitmap controllerImage;
    public String name;
    public ControllerGraphicElement[] elements;
    public String backgroundColor;

    public static ControllerGraphic buildFromPng(Context context, Uri controllerUri) throws IOException {

        InputStream is1, is2;

        is1 = context.getContentResolver().openInputStream(controllerUri);
        String json;
        try {
            json = PngtEXtReader.ReadComment(is1);
        } finally {
            is1.close();
        }

        // Reading the comment has already advanced the first stream, so the bitmap is decoded from
        // a freshly opened one.
        is2 = context.getContentResolver().openInputStream(controllerUri);
        Bitmap image = BitmapFactory.decodeStream(is2);
        is2.close();

        if (image == null)
        {
            throw new IOException("Image data could not be decoded");
        }

        // Gson returns null for null JSON, which the check below turns into an IOException.
        ControllerGraphic controllerGraphic = new Gson().fromJson(json, ControllerGraphic.class);

        if (controllerGraphic == null)
        {
            throw new IOException("Image data could not be decoded");
        }
        else
        {
            controllerGraphic.setImage(image);

            // A skin without a backgroundColor defaults to black, so creators can pass this value
            // straight to Color.parseColor.
            if (controllerGraphic.backgroundColor == null) controllerGraphic.backgroundColor = "#000000";
            return controllerGraphic;
        }
    }

    /**
     * Any failure, including a missing comment or unparsable JSON, is logged at verbose level and
     * returns null instead of throwing.
     */
    public static String getControllerName(Context context, Uri controllerUri)
    {
        try {
            InputStream is1;
            is1 = context.getContentResolver().openInputStream(controllerUri);
            String json = PngtEXtReader.ReadComment(is1);
            is1.close();

            if (json == null) {
                return null;
            }

            ControllerGraphic controllerGraphic = new Gson().fromJson(json, ControllerGraphic.class);

            return controllerGraphic.name;
        } catch (Exception e) {
            Log.v("SGNES", "Controllers", e);
        }
        return null;
    }

    public void setImage(Bitmap image)
    {
        controllerImage = image;
    }

    public boolean verifyConsistency()
    {
        return true;
    }

    /**
     * Returns the first element whose id matches, or null; the create helpers then skip placing
     * that element.
     */
    public ControllerGraphicElement getItemById(String idName) {
        for (ControllerGraphicElement element : elements) {
            if (element.id.equals(idName))
            {
                return element;
            }
        }
        return null;
    }

    public ControllerGraphicElement getItemByType(String typeName) {
        for (ControllerGraphicElement element : elements) {
            if (element.type.equals(typeName))
            {
                return element;
            }
        }
        return null;
    }
}
