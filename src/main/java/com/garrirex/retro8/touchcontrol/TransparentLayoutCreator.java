/*
 * Builds the layout for the second skin in controller_skin_resources. In landscape, the dpad takes
 * 40% of the height at the top left, and the other buttons scale with height, including a
 * fastforward button centered on the right edge. In portrait, the dpad takes nearly half the width
 * at the bottom left, and the screen position is pushed below the top row of start and select.
 */
package com.garrirex.retro8.touchcontrol;

import android.content.Context;
import android.graphics.Color;

import com.garrirex.retro8.R;

import java.io.IOException;

public class TransparentLayoutCreator extends LayoutCreator {

	public TransparentLayoutCreator(Context context, int screenWidth, int screenHeight) {
		super(context, screenWidth, screenHeight);
        setControllerUri(context.getResources().getStringArray(R.array.controller_skin_resources)[1]);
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
        
        if (layoutBounds.width() > layoutBounds.height()) {
        	layout = new ScreenLayout();
	        layout.init(layoutBounds.width(), layoutBounds.height(), Color.parseColor(controllerGraphic.backgroundColor));
            layout.controllerUri = controllerUri.toString();

	        // Dividing by 2.5 gives 40% of the height: a 720-pixel height yields 288 before the
	        // width is derived.
	        int dpadHeight = (int)((float)layoutBounds.height() / 2.5f);
	        
	        float scale = (float)layoutBounds.height() / 500.0f;
	        
	        createItemHeight(layout, controllerGraphic.getItemById("dpad"), LayoutCreator.LEFT, LayoutCreator.TOP, dpadHeight);
			createItem(layout, controllerGraphic.getItemById("menu"), MIDDLE, TOP, scale);
			createItem(layout, controllerGraphic.getItemById("start"), RIGHT_OF_MIDDLE, BOTTOM, scale);
			createItem(layout, controllerGraphic.getItemById("select"), LEFT_OF_MIDDLE, BOTTOM, scale);
			createItem(layout, controllerGraphic.getItemById("fastforward"), RIGHT, MIDDLE, scale);
			// babutton gets 1.125 times the common scale and sits at the bottom right.
			createItem(layout, controllerGraphic.getItemById("babutton"), RIGHT, BOTTOM, scale*1.125f);

        } else {
        	layout = new ScreenLayout();
	        layout.init(layoutBounds.width(), layoutBounds.height(), Color.parseColor(controllerGraphic.backgroundColor));
            layout.controllerUri = controllerUri.toString();
			
			int halfWidth = (int)((float)(layoutBounds.width() / 2) * 0.95f);
	        
	        float scale = (float)layoutBounds.width() / 600.0f;
	        
	        createItemWidth(layout, controllerGraphic.getItemById("dpad"), LayoutCreator.LEFT, LayoutCreator.BOTTOM, halfWidth);
			createItem(layout, controllerGraphic.getItemById("menu"), LayoutCreator.MIDDLE, LayoutCreator.BOTTOM, scale);
			ScreenLayoutItem startItem = createItem(layout, controllerGraphic.getItemById("start"), LayoutCreator.RIGHT_OF_MIDDLE, LayoutCreator.TOP, scale);
			createItem(layout, controllerGraphic.getItemById("select"), LayoutCreator.LEFT_OF_MIDDLE, LayoutCreator.TOP, scale);
			// Puts the screen position one pixel below the top row: at scale 2, a 40-pixel start
			// element spans 0 to 80, so y becomes 81.
			layout.screenPosition.y = startItem.bounds.bottom + 1;
			createItem(layout, controllerGraphic.getItemById("babutton"), RIGHT, BOTTOM, scale*1.125f);
        }
        
        return layout;
	}
}
