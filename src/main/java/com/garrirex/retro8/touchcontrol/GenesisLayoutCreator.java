/*
 * Builds the layout for the third skin in controller_skin_resources, which has a button pad and
 * trigger elements that are found by type. It extends DefaultLayoutCreator, replaces the URI after
 * the parent constructor sets it, and overrides create completely. Landscape puts the two pads at
 * half height in opposite corners. Portrait stacks the triggers, start and select above the dpad
 * by shifting their bounds after alignment.
 */
package com.garrirex.retro8.touchcontrol;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.garrirex.retro8.R;

import java.io.IOException;

public class GenesisLayoutCreator extends DefaultLayoutCreator {

	public GenesisLayoutCreator(Context context, int screenWidth, int screenHeight) {
		super(context, screenWidth, screenHeight);
        // Runs after the parent constructor has set the first skin's URI, so this assignment takes
        // effect.
        setControllerUri(context.getResources().getStringArray(R.array.controller_skin_resources)[2]);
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

	        int halfHeight = layoutBounds.height() / 2;

	        // Both pads get half the layout height; each width comes from the PNG aspect ratio,
	        // rounded down to a multiple of 16.
	        createItemHeight(layout, controllerGraphic.getItemById("dpad"), LayoutCreator.LEFT, LayoutCreator.TOP, halfHeight);
			createItemHeight(layout, controllerGraphic.getItemById("buttonpad"), RIGHT, BOTTOM, halfHeight);
			// A scale of 1.0 keeps these elements at PNG size, rounded down to multiples of 8,
			// whatever the screen size.
			createItem(layout, controllerGraphic.getItemByType("ltrig"), LEFT, BOTTOM, 1.0f);
			createItem(layout, controllerGraphic.getItemByType("rtrig"), RIGHT, TOP, 1.0f);
			createItem(layout, controllerGraphic.getItemById("menu"), MIDDLE, TOP, 1.0f);
			createItem(layout, controllerGraphic.getItemById("start"), RIGHT_OF_MIDDLE, BOTTOM, 1.0f);
			createItem(layout, controllerGraphic.getItemById("select"), LEFT_OF_MIDDLE, BOTTOM, 1.0f);
        } else {
        	layout = new ScreenLayout();
	        layout.init(layoutBounds.width(), layoutBounds.height(), Color.parseColor(controllerGraphic.backgroundColor));
            layout.controllerUri = controllerUri.toString();
	        
	        int halfWidth = (int)((float)(layoutBounds.width() / 2) * 0.95f);
	        
	        ScreenLayoutItem dpadItem = createItemWidth(layout, controllerGraphic.getItemById("dpad"), LayoutCreator.LEFT, LayoutCreator.BOTTOM, halfWidth);
			createItemWidth(layout, controllerGraphic.getItemById("buttonpad"), LayoutCreator.RIGHT, LayoutCreator.BOTTOM, halfWidth);
			
			ScreenLayoutItem rtrigItem = createItem(layout, controllerGraphic.getItemByType("rtrig"), LayoutCreator.RIGHT, LayoutCreator.TOP, 1.0f);
			ScreenLayoutItem ltrigItem = createItem(layout, controllerGraphic.getItemByType("ltrig"), LayoutCreator.LEFT, LayoutCreator.TOP, 1.0f);
			
			ScreenLayoutItem startItem = createItem(layout, controllerGraphic.getItemById("start"), LayoutCreator.RIGHT_OF_MIDDLE, LayoutCreator.TOP, 1.0f);
			ScreenLayoutItem selectItem = createItem(layout, controllerGraphic.getItemById("select"), LayoutCreator.LEFT_OF_MIDDLE, LayoutCreator.TOP, 1.0f);
			
			// Triggers end one pixel above the dpad's top: with the dpad top at 900 and a 64-pixel
			// trigger, the bounds run from 835 to 899.
			rtrigItem.bounds.top = dpadItem.bounds.top-1 - rtrigItem.bounds.height();
			rtrigItem.bounds.bottom = dpadItem.bounds.top-1;
			ltrigItem.bounds.top = dpadItem.bounds.top-1 - ltrigItem.bounds.height();
			ltrigItem.bounds.bottom = dpadItem.bounds.top-1;
			
			// Bottom is set before top because height() still reads the unmoved bounds; swapping
			// the lines would compute the wrong height.
			startItem.bounds.bottom = rtrigItem.bounds.top + startItem.bounds.height();
			startItem.bounds.top = rtrigItem.bounds.top;
			selectItem.bounds.bottom = rtrigItem.bounds.top + selectItem.bounds.height();
			selectItem.bounds.top = rtrigItem.bounds.top;

            // The menu item is placed only from API level 11 onward; on older devices the portrait
            // layout has no menu.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                createItem(layout, controllerGraphic.getItemById("menu"), LayoutCreator.MIDDLE, LayoutCreator.BOTTOM, 1.0f);
            }
        }
        
        return layout;
	}
}
