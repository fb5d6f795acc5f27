/*
 * Runs a Google Cast remote display that shows the game on the cast screen. Each new presentation
 * display replaces the previous presentation, and if it cannot be shown none is left. The
 * presentation starts on the splash layout. setGameView swaps in a black layout holding a centred
 * software surface, and drawFrame asks that surface to render a frame. The public setters and
 * drawFrame do nothing while no presentation exists.
 */
package com.garrirex.retro8;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.SurfaceHolder;
import android.widget.AbsoluteLayout;

import com.google.android.gms.cast.CastPresentation;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

public class PlayGamePresentationService extends CastRemoteDisplayLocalService {

	private GameCastPresentation castPresentation;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onCreatePresentation(Display display) {
		// Dismisses any earlier presentation first so that only one is attached at a time.
		onDismissPresentation();
		castPresentation = new GameCastPresentation(this, display);
		try {
			castPresentation.show();
		} catch (WindowManager.InvalidDisplayException ex) {
			// If the display has gone away, the presentation is dismissed and the field cleared,
			// so later calls become no-ops.
			onDismissPresentation();
		}
	}

	@Override
	public void onDismissPresentation() {
		if (castPresentation != null) {
			castPresentation.dismiss();
			castPresentation = null;
		}
	}

	public void setWaitView ()
	{
		if (castPresentation != null) {
			castPresentation.setWaitView();
		}
	}

	public void setGameView (int screenSize)
	{
		if (castPresentation != null) {
			castPresentation.setGameView(screenSize);
		}
	}

	/**
	 * Uses the surface field that the presentation builds in its onCreate.
	 */
	void drawFrame() {
		if (castPresentation != null)
			castPresentation.surface.drawFrame();
	}

	/**
	 * Holds the cast-screen views; surface and mainlayout are built once in onCreate and reused by
	 * every view switch.
	 */
	class GameCastPresentation extends CastPresentation {
		GameSurfaceView surface;
		AbsoluteLayout mainlayout;
		private ViewGroup decorator;

		public GameCastPresentation(Context context, Display display) {
			super(context, display);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mainlayout = new AbsoluteLayout(getContext()) {
				@SuppressLint("DrawAllocation") @Override
				protected void onLayout(boolean changed, int left, int top, int right, int bottom)
				{
					super.onLayout (changed, left, top, right, bottom);
					// Centres the surface: with a 1280 by 720 area and a surface measured at 960
					// by 720, it is placed at x 160, y 0.
					int w = right - left;
					int h = bottom - top;
					surface.measure(w, h);
					LayoutParams params = new LayoutParams(surface.getMeasuredWidth(), surface.getMeasuredHeight(), (w - surface.getMeasuredWidth()) / 2, (h - surface.getMeasuredHeight()) / 2);
					surface.setLayoutParams(params);
				}
			};

			mainlayout.setBackgroundColor(Color.BLACK);

			surface = new SoftSurfaceView(getContext()) {
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
										   int width, int height) 
				{
					super.surfaceChanged(holder, format, width, height);
				}
			};
			// Starts at screen size 2 until setGameView supplies the caller's value.
			surface.setScreenSize(2);
			mainlayout.addView(surface);
			// Runs before decorator is assigned, so this first switch clears nothing.
			setWaitView();
			// the splash layout's parent is cleared before each content switch
			decorator = (ViewGroup) findViewById(R.id.splash_back).getParent();
		}


		public void setGameView (int screenSize)
		{
			if (decorator != null) {
				decorator.removeAllViews();
			}
			setContentView(mainlayout);
			// The screen size is applied after the layout is shown, to the same surface instance
			// every time.
			surface.setScreenSize(screenSize);
		}

		public void setWaitView ()
		{
			if (decorator != null) {
				decorator.removeAllViews();
			}
			setContentView(R.layout.splash);
		}
	}
}
