/*
 * Callback interface with a single method that is handed a Connector.
 */
package com.garrirex.retro8;

interface OnNewButtonPressedListener
{
	void newButtonPressed(Connector c);
}
