/*
 * Base for the layout creators. It holds the context, the skin URI and a layout rectangle from the
 * origin to the screen size, and provides helpers that size an element and align it within that
 * rectangle. createItem scales both PNG dimensions by one factor, while createItemWidth and
 * createItemHeight fix one dimension and derive the other from the aspect ratio. Each helper
 * appends the item to the layout and returns it so that callers can adjust its bounds. A null
 * element gives null and adds nothing.
 */
package com.garrirex.retro8.touchcontrol;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;

abstract public class LayoutCreator {
    Context context;
    Uri controllerUri;
    Rect layoutBounds;

    public LayoutCreator(Context context, int screenWidth, int screenHeight) {
        this.context = context;
        layoutBounds = new Rect(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Horizontal and vertical constants share values (LEFT equals TOP, RIGHT equals BOTTOM), so
     * each constant means something only in its own parameter. Unknown values fall back to
     * centering.
     */
    public static final int MIDDLE = 0;
    public static final int TOP = 1;
    public static final int BOTTOM = 2;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int LEFT_OF_MIDDLE = 3;
    public static final int RIGHT_OF_MIDDLE = 4;
    public static final int TOP_OF_MIDDLE = 3;
    public static final int BOTTOM_OF_MIDDLE = 4;
    
    abstract public ScreenLayout create();
    
	protected ScreenLayoutItem createItem(ScreenLayout screenLayout, ControllerGraphicElement element, int horizontalAlignment, int verticalAlignment, float scale) {
		if (element == null) return null;
		ScreenLayoutItem item = new ScreenLayoutItem();
		item.controllerGraphicElementId = element.id;
		item.bounds = new Rect();

		setHAlign(item, element, horizontalAlignment, scale);
		setVAlign(item, element, verticalAlignment, scale);

		screenLayout.layoutItems.add(item);
		return item;
	}
	
	protected ScreenLayoutItem createItemWidth(ScreenLayout screenLayout, ControllerGraphicElement element, int horizontalAlignment, int verticalAlignment, int width) {
		if (element == null) return null;
		ScreenLayoutItem item = new ScreenLayoutItem();
		item.controllerGraphicElementId = element.id;
		item.bounds = new Rect();
		
		// Height follows the PNG aspect ratio and is rounded down to a multiple of 16: a 200x150
		// element at width 500 gives 375, then 368.
		int height = (int)((float)element.staticBounds.height() / (float)element.staticBounds.width() * (float)width);
		height &= ~15;
		
		setHAlign(item, element, horizontalAlignment, width);
		setVAlign(item, element, verticalAlignment, height);

		screenLayout.layoutItems.add(item);
		return item;
	}
	
	protected ScreenLayoutItem createItemHeight(ScreenLayout screenLayout, ControllerGraphicElement element, int horizontalAlignment, int verticalAlignment, int height) {
		if (element == null) return null;
		ScreenLayoutItem item = new ScreenLayoutItem();
		item.controllerGraphicElementId = element.id;
		item.bounds = new Rect();
		
		int width = (int)((float)element.staticBounds.width() / (float)element.staticBounds.height() * (float)height);
		width &= ~15;
		
		setHAlign(item, element, horizontalAlignment, width);
		setVAlign(item, element, verticalAlignment, height);

		screenLayout.layoutItems.add(item);
		return item;
	}

	/**
	 * Java chooses this overload only for float arguments. For example, a 100-pixel element at
	 * scale 1.3 gives 130, rounded down to 128, and is then positioned by the int overload.
	 */
	protected void setHAlign(ScreenLayoutItem item, ControllerGraphicElement element, int horizontalAlignment, float scale) {
		int width = (int)((float)element.staticBounds.width() * scale);
		width &= ~7;

		setHAlign(item, element, horizontalAlignment, width);
	}

	protected void setVAlign(ScreenLayoutItem item, ControllerGraphicElement element, int verticalAlignment, float scale) {
		int height = (int)((float)element.staticBounds.height() * scale);
		height &= ~7;

		setVAlign(item, element, verticalAlignment, height);
	}
	
	/**
	 * RIGHT subtracts from width() rather than right; the two agree because layoutBounds is
	 * created at the origin.
	 */
	protected void setHAlign(ScreenLayoutItem item, ControllerGraphicElement element, int horizontalAlignment, int width) {
		switch (horizontalAlignment) {
			case LayoutCreator.LEFT:
				item.bounds.left = layoutBounds.left;
				break;
				
			case LayoutCreator.RIGHT:
				item.bounds.left = layoutBounds.width() - width;
				break;
				
			case LayoutCreator.LEFT_OF_MIDDLE:
				// LEFT_OF_MIDDLE ends at the center line and RIGHT_OF_MIDDLE starts there, so two
				// such items meet at centerX.
				item.bounds.left = layoutBounds.centerX() - width;
				break;
				
			case LayoutCreator.RIGHT_OF_MIDDLE:
				item.bounds.left = layoutBounds.centerX();
				break;
				
			case LayoutCreator.MIDDLE:
			default:
				item.bounds.left = layoutBounds.centerX() - width/2;
				break;
		}

		item.bounds.right = item.bounds.left + width;		
	}

	/**
	 * TOP uses 0 and BOTTOM uses height(), which relies on the same origin-based rectangle;
	 * TOP_OF_MIDDLE and BOTTOM_OF_MIDDLE meet at centerY.
	 */
	protected void setVAlign(ScreenLayoutItem item, ControllerGraphicElement element, int verticalAlignment, int height) {
		switch (verticalAlignment) {
			case LayoutCreator.TOP:
				item.bounds.top = 0;
				break;
				
			case LayoutCreator.BOTTOM:
				item.bounds.top = layoutBounds.height() - height;
				break;
				
			case LayoutCreator.TOP_OF_MIDDLE:
				item.bounds.top = layoutBounds.centerY() - height;
				break;
				
			case LayoutCreator.BOTTOM_OF_MIDDLE:
				item.bounds.top = layoutBounds.centerY();
				break;
				
			case LayoutCreator.MIDDLE:
			default:
				item.bounds.top = layoutBounds.centerY() - height/2;
				break;
		}

		item.bounds.bottom = item.bounds.top + height;		
	}

	/**
	 * The string is parsed without checks; create later opens this URI through the content
	 * resolver.
	 */
	public void setControllerUri(String uri)
	{
		this.controllerUri = Uri.parse(uri);
	}
}
