/*
 * Callback for task progress, given either as a text message or as a bitmap tagged with an integer
 * id.
 */
package com.garrirex.common;

import android.graphics.Bitmap;

public interface ProgressListener {
	
	public abstract void updateProgress(final String _new);
	public abstract void updateProgress(final Bitmap BMP, final int Id);

}
