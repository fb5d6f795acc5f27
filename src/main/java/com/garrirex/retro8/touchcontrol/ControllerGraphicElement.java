package com.garrirex.retro8.touchcontrol;

import android.graphics.Rect;

/**
 * A single element of a controller skin: staticBounds is its area in the PNG,
 * activeBounds the area of its pressed representation.
 */
@SuppressWarnings("UnusedDeclaration")
public class ControllerGraphicElement {
    public String id;
    /**
     * Both rects are in pixels of the skin PNG; on-screen sizes keep the aspect ratio of
     * staticBounds.
     */
    public Rect staticBounds;
    public Rect activeBounds;
    public String type;
}
