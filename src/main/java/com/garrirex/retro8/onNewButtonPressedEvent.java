package com.garrirex.retro8;

/**
 * Receives the control that just produced a new press.
 */
interface onNewButtonPressedEvent
{
	void newButtonPressed(Connector c);
}
