/*
 * Builds a controller arrangement from the skin at index 4 of the controller skin resource array,
 * choosing a landscape or portrait placement from the shape of layoutBounds. create loads the skin
 * image, starts a ScreenLayout with the skin's background colour, and places the dpad, menu, start
 * and select items, plus fastforward in portrait, through the inherited placement helpers.
 */
package com.garrirex.retro8.touchcontrol;

import android.content.Context;
import android.graphics.Color;

import com.garrirex.retro8.R;

import java.io.IOException;

public class ClassicLayoutCreator extends DefaultLayoutCreator {

    public ClassicLayoutCreator(Context context, int screenWidth, int screenHeight) {
        super(context, screenWidth, screenHeight);

        // Takes the fifth entry of the skin array; the array needs at least five entries or this
        // throws ArrayIndexOutOfBoundsException.
        this.setControllerUri(context.getResources().getStringArray(R.array.controller_skin_resources)[4]);
    }

    @Override
    public ScreenLayout create() {

        ControllerGraphic controller;
        try {
            controller = ControllerGraphic.buildFromPng(context, controllerUri);
        } catch (IOException e) {
            e.printStackTrace();
            // A skin that cannot be read yields null, so callers must handle a missing layout.
            return null;
        }

        ScreenLayout layout;
        // Wider than tall counts as landscape; a square area takes the portrait branch.
        if(layoutBounds.width() > layoutBounds.height())
        {
           layout = new ScreenLayout();
           layout.init(layoutBounds.width(), layoutBounds.height(), Color.parseColor(controller.backgroundColor));
           layout.controllerUri = controllerUri.toString();
            final int height = layoutBounds.height();
            int halfHeight = height / 2;

            final float menuScale = 1.6f;
            final float buttonScale = 1.6f;
            this.createItemHeight(layout, controller.getItemById("dpad"), LEFT, TOP, halfHeight);
            this.createItem(layout, controller.getItemById("menu"), MIDDLE, TOP, menuScale);
            this.createItem(layout, controller.getItemById("start"), RIGHT, TOP_OF_MIDDLE, buttonScale);
            this.createItem(layout, controller.getItemById("select"), LEFT, BOTTOM_OF_MIDDLE, buttonScale);
        }
        else
        {
            layout = new ScreenLayout();
            layout.init(layoutBounds.width(), layoutBounds.height(), Color.parseColor(controller.backgroundColor));
            layout.controllerUri = controllerUri.toString();
            final int width = layoutBounds.width() / 2;
            final float dpadScale = 0.95f;
            final float dpadWidth = width*dpadScale;
            // The integer division happens before scaling, e.g. a width of 1080 gives 270 * 0.95,
            // about 256.5, cast to 256.
            final float buttonWidth = layoutBounds.width() / 4 * 0.95f;
            this.createItemWidth(layout, controller.getItemById("dpad"), LEFT, BOTTOM, (int)dpadWidth);
            this.createItemWidth(layout, controller.getItemById("start"), RIGHT_OF_MIDDLE, BOTTOM_OF_MIDDLE, (int)buttonWidth);
            this.createItemWidth(layout, controller.getItemById("select"), LEFT_OF_MIDDLE, BOTTOM_OF_MIDDLE, (int)buttonWidth);
            this.createItemWidth(layout, controller.getItemById("menu"), LEFT, BOTTOM_OF_MIDDLE, (int)buttonWidth);
            this.createItemWidth(layout, controller.getItemById("fastforward"), RIGHT, BOTTOM_OF_MIDDLE, (int)buttonWidth);
        }

        return layout;
    }
}
