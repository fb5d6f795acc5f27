package com.garrirex.retro8;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Base view for emulator frames. Takes key focus and keeps the screen on while the surface is
 * shown.
 */
abstract class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	protected SurfaceHolder sHolder;
	protected int screenSize;
	
	public GameSurfaceView(Context context) {
		super(context);
		
		setId(1);

		setFocusable(true); // make sure we get key events
		setFocusableInTouchMode(true);

		// get the handle to the surfaceholder and register ourselves as a callback
		// this ensures that methods in this class will be called once the surface
		// is ready
		sHolder = getHolder();
		sHolder.addCallback(this);  
		sHolder.setKeepScreenOn(true);    		
	}
	
    public void setScreenSize(int screenSize) {
    	this.screenSize = screenSize;
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		   
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		int ww;
		int	width = 256;
		int height = 224;
		
		// screenSize sets the aspect: 2 is 256:224, 3 fills the space, 4 is 398:224, 5 is 4:3. Any
		// other value measures a fixed 256x224.
		switch (screenSize) {
		case 2:
			//256:224
			ww = (h << 8) / 224;
  	
			if (ww > w) {
				width = w;
				height = (w * 224) / 256;	
			} else {
				width = ww;
				height = h;
			}
			break;		
		case 3:
			// fill the available space
			width = w;
			height = h;
			break;		
		case 4:
			//398:224
			ww = (h * 398) / 224;
			if (ww > w) {
				width = w;
				height = (w * 224) / 398;	
			} else {
				width = ww;
				height = h;
			}
			break;		
		case 5:
			//4:3
			ww = (h << 2) / 3;
			if (ww > w) {
				width = w;
				height = (w * 3) / 4;	
			} else {
				width = ww;
				height = h;
			}
			break;		
		}
		
		setMeasuredDimension(width, height);		    
	}	
	
	abstract void drawFrame();
	
	abstract void drawPreview(Bitmap b);

	void onSurfaceException(Exception e) {
	}
}
