/*
 * Builds a layout from a skin at any URI the caller supplies. It follows the same steps as the
 * other creators: load the skin, branch on orientation, and place only dpad, menu, start and
 * select.
 */
package com.garrirex.retro8.touchcontrol;

import android.content.Context;
import android.graphics.Color;

import java.io.IOException;

public class GeneralLayoutCreator extends LayoutCreator {

	public GeneralLayoutCreator(Context context, int screenWidth, int screenHeight, String uri) {
		super(context, screenWidth, screenHeight);
        setControllerUri(uri);
	}
	
	@Override
	public ScreenLayout create() {
        ControllerGraphic controllerGraphic;

        try {
            controllerGraphic = ControllerGraphic.buildFromPng(context, controllerUri);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        ScreenLayout layout = null;

        // Landscape only when strictly wider than tall; a square layout takes the portrait branch.
        if (layoutBounds.width() > layoutBounds.height()) {
        	layout = new ScreenLayout();
	        layout.init(layoutBounds.width(), layoutBounds.height(), Color.parseColor(controllerGraphic.backgroundColor));
            layout.controllerUri = controllerUri.toString();

			int halfHeight = layoutBounds.height() / 2;
	        
	        float scale = (float)layoutBounds.height() / 500.0f;
	        
	        createItemHeight(layout, controllerGraphic.getItemById("dpad"), LayoutCreator.LEFT, LayoutCreator.TOP, halfHeight);
			createItem(layout, controllerGraphic.getItemById("menu"), MIDDLE, TOP, scale);
			createItem(layout, controllerGraphic.getItemById("start"), RIGHT_OF_MIDDLE, BOTTOM, scale);
			createItem(layout, controllerGraphic.getItemById("select"), LEFT_OF_MIDDLE, BOTTOM, scale);

        } else {
        	layout = new ScreenLayout();
	        layout.init(layoutBounds.width(), layoutBounds.height(),Color.parseColor(controllerGraphic.backgroundColor));
            layout.controllerUri = controllerUri.toString();
			
			int halfWidth = (int)((float)(layoutBounds.width() / 2) * 0.95f);
	        
	        // Portrait sizes scale with width relative to 600 pixels, so a 1200-pixel-wide layout
	        // doubles each element.
	        float scale = (float)layoutBounds.width() / 600.0f;
	        
	        createItemWidth(layout, controllerGraphic.getItemById("dpad"), LayoutCreator.LEFT, LayoutCreator.BOTTOM, halfWidth);
			createItem(layout, controllerGraphic.getItemById("menu"), LayoutCreator.MIDDLE, LayoutCreator.BOTTOM, scale);
			ScreenLayoutItem startItem = createItem(layout, controllerGraphic.getItemById("start"), LayoutCreator.RIGHT_OF_MIDDLE, LayoutCreator.TOP, scale);
			createItem(layout, controllerGraphic.getItemById("select"), LayoutCreator.LEFT_OF_MIDDLE, LayoutCreator.TOP, scale);
			// Moves screenPosition to one pixel below the top-aligned start item; start must exist
			// in the skin for this line to work.
			layout.screenPosition.y = startItem.bounds.bottom + 1;
        }
        
        return layout;
	}
}
