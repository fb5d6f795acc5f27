/*
 * Builds the default touch layout from the first skin in controller_skin_resources. create loads
 * the skin, then chooses landscape or portrait by comparing the layout's width and height. It
 * places dpad, menu, start, select and buttons through the LayoutCreator helpers. In portrait,
 * items are first aligned to the screen edges. Their bounds are then shifted so that start and
 * select sit just above the dpad, and menu and fastforward line up with select.
 */
package com.garrirex.retro8.touchcontrol;

import android.content.Context;
import android.graphics.Color;

import com.garrirex.retro8.R;

import java.io.IOException;

public class DefaultLayoutCreator extends LayoutCreator {

	public DefaultLayoutCreator(Context context, int screenWidth, int screenHeight) {
		super(context, screenWidth, screenHeight);
        // Subclasses call setControllerUri again after this constructor runs to choose a different
        // skin.
        setControllerUri(context.getResources().getStringArray(R.array.controller_skin_resources)[0]);
	}
	
	@Override
	public ScreenLayout create() {
        ControllerGraphic controllerGraphic;

        try {
            controllerGraphic = ControllerGraphic.buildFromPng(context, controllerUri);
        } catch (IOException e) {
            e.printStackTrace();
            // A skin that cannot be read or parsed gives a null layout rather than an exception.
            return null;
        }
        
        ScreenLayout layout = null;
        
        if (layoutBounds.width() > layoutBounds.height()) {
        	layout = new ScreenLayout();
	        layout.init(layoutBounds.width(), layoutBounds.height(), Color.parseColor(controllerGraphic.backgroundColor));
            layout.controllerUri = controllerUri.toString();

	        int halfHeight = layoutBounds.height() / 2;

	        // Element sizes scale with height relative to 500 pixels: a 1000-pixel-high layout
	        // doubles each PNG size before rounding.
	        float scale = (float)layoutBounds.height() / 500.0f;
	        
	        createItemHeight(layout, controllerGraphic.getItemById("dpad"), LayoutCreator.LEFT, LayoutCreator.BOTTOM, halfHeight);
			createItem(layout, controllerGraphic.getItemById("menu"), MIDDLE, TOP, scale);
			createItem(layout, controllerGraphic.getItemById("start"), RIGHT, TOP_OF_MIDDLE, scale);
			createItem(layout, controllerGraphic.getItemById("select"), LEFT, TOP_OF_MIDDLE, scale);
			createItem(layout, controllerGraphic.getItemById("babutton"), RIGHT, BOTTOM, scale*1.25f);

        } else {
        	layout = new ScreenLayout();
	        layout.init(layoutBounds.width(), layoutBounds.height(), Color.parseColor(controllerGraphic.backgroundColor));
            layout.controllerUri = controllerUri.toString();
	        
	        // The integer half is taken before the float multiply: a width of 1081 gives 540, then
	        // 513.
	        int halfWidth = (int)((float)(layoutBounds.width() / 2) * 0.95f);
	        int quarterWidth = (int)((float)(layoutBounds.width() / 4) * 0.95f);
	        
	        ScreenLayoutItem dpadItem = createItemWidth(layout, controllerGraphic.getItemById("dpad"), LayoutCreator.LEFT, LayoutCreator.BOTTOM, halfWidth);
			createItemWidth(layout, controllerGraphic.getItemById("babutton"), LayoutCreator.RIGHT, LayoutCreator.BOTTOM, halfWidth);
			
			ScreenLayoutItem startItem = createItemWidth(layout, controllerGraphic.getItemById("start"), LayoutCreator.RIGHT_OF_MIDDLE, LayoutCreator.TOP, quarterWidth);
			ScreenLayoutItem selectItem = createItemWidth(layout, controllerGraphic.getItemById("select"), LayoutCreator.LEFT_OF_MIDDLE, LayoutCreator.TOP, quarterWidth);
			
			// Start and select keep their heights but are moved to end 4 pixels above the dpad's
			// top. This needs dpad, start and select to exist, because a missing element makes the
			// helpers return null.
			startItem.bounds.top = dpadItem.bounds.top - startItem.bounds.height() - 4;
			startItem.bounds.bottom = dpadItem.bounds.top - 4;
			selectItem.bounds.top = dpadItem.bounds.top - selectItem.bounds.height() - 4;
			selectItem.bounds.bottom = dpadItem.bounds.top - 4;

			ScreenLayoutItem menuItem = createItemWidth(layout, controllerGraphic.getItemById("menu"), LayoutCreator.LEFT, LayoutCreator.TOP, quarterWidth);
			ScreenLayoutItem fastforwardItem = createItemWidth(layout, controllerGraphic.getItemById("fastforward"), LayoutCreator.RIGHT, LayoutCreator.TOP, quarterWidth/2);
			
			// Menu and fastforward keep their computed heights, but their tops move to select's
			// new top.
			int menuHeight = menuItem.bounds.height();
			menuItem.bounds.top = selectItem.bounds.top;
			menuItem.bounds.bottom = menuItem.bounds.top + menuHeight;
			
			int fastforwardHeight = fastforwardItem.bounds.height();
			fastforwardItem.bounds.top = selectItem.bounds.top;
			fastforwardItem.bounds.bottom = fastforwardItem.bounds.top + fastforwardHeight;

        }
        
        return layout;
	}
}
