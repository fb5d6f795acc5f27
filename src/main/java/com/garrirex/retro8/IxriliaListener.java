/*
 * Turns events from a game controller library into Android key events for the activity. Presses
 * and releases map codes 5 to 8 onto gamepad A, B, X and Y and pass other codes through unchanged.
 * Joystick positions become D-pad keys through a bitmask of held directions kept in state, so each
 * direction gets one down and one later up. Every key event goes through sendKeyEvent and a
 * Handler, which calls dispatchKeyEvent on the thread whose looper the Handler is bound to.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ButtonListener;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.ControllerListener2;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.JoystickEvent;
import com.ixrilia.zc.event.JoystickListener;

class IxriliaListener implements ControllerListener2, ButtonListener, JoystickListener
{
	Activity				activity;
	/**
	 * The direction bits are ORed into state, and RANGE is the dead zone that each axis must pass,
	 * in either sign.
	 */
	final int				RIGHT		= 1;
	final int				LEFT		= 2;
	final int				UP			= 4;
	final int				DOWN		= 8;
	final int				RANGE		= 50;
	/**
	 * Directions held after the previous joystick event; it starts empty, so the first push sends
	 * only downs.
	 */
	int						state		= 0;

	public IxriliaListener(Activity activity)
	{
		this.activity = activity;
	}

	void sendKeyEvent(int action, int code)
	{
		// The arguments are down time, event time, action, key code, repeat, meta state, device id
		// -2 and scan code, and both times are zero.
		keyEventHandler.sendMessage(keyEventHandler.obtainMessage(0, new KeyEvent(0, 0, action, code, 0, 0, -2, 0)));
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that creates this listener, so
	 * dispatchKeyEvent runs there and not on the controller's callback thread.
	 */
	Handler				keyEventHandler	= new Handler()
										{
											@Override
											public void handleMessage(Message msg)
											{
												activity.dispatchKeyEvent((KeyEvent) msg.obj);
											}
										};

	@Override
	public void disconnected(DisconnectEvent e)
	{
	}

	@Override
	public void batteryUpdate(BatteryEvent e)
	{
	}

	@Override
	public void connected(ControllerEvent e)
	{
	}

	@Override
	public void buttonPressed(ButtonEvent e)
	{
		int code = e.gameAction;
		// Codes 5 to 8 become A, B, X and Y; others pass through. Press and release must map alike so
		// every down gets its matching up.
		switch (e.gameAction)
		{
			case 5:
				code = KeyEvent.KEYCODE_BUTTON_A;
				break;
			case 6:
				code = KeyEvent.KEYCODE_BUTTON_B;
				break;
			case 7:
				code = KeyEvent.KEYCODE_BUTTON_X;
				break;
			case 8:
				code = KeyEvent.KEYCODE_BUTTON_Y;
				break;
		}
		sendKeyEvent(KeyEvent.ACTION_DOWN, code);
	}

	@Override
	public void buttonReleased(ButtonEvent e)
	{
		int code = e.gameAction;
		switch (e.gameAction)
		{
			case 5:
				code = KeyEvent.KEYCODE_BUTTON_A;
				break;
			case 6:
				code = KeyEvent.KEYCODE_BUTTON_B;
				break;
			case 7:
				code = KeyEvent.KEYCODE_BUTTON_X;
				break;
			case 8:
				code = KeyEvent.KEYCODE_BUTTON_Y;
				break;
		}
		sendKeyEvent(KeyEvent.ACTION_UP, code);
	}

	@Override
	public void joystickMoved(JoystickEvent e)
	{
		// Each axis sets at most one of its two bits, and a value of exactly 50 or -50 counts as
		// centred.
		int x = e.x, y = e.y, newstate = 0;
		if (x > RANGE)
			newstate |= RIGHT;
		else if (x < -RANGE)
			newstate |= LEFT;
		if (y > RANGE)
			newstate |= DOWN;
		else if (y < -RANGE)
			newstate |= UP;

		// The XOR finds the bits that changed, and a positive difference means newly set, so key
		// down, otherwise key up. For example, x going from 70 to -70 in one event sends RIGHT up,
		// then LEFT down.
		if (((newstate ^ state) & RIGHT) != 0)
		{
			if ((newstate & RIGHT) - (state & RIGHT) > 0)
				sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
			else
				sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		if (((newstate ^ state) & LEFT) != 0)
		{
			if ((newstate & LEFT) - (state & LEFT) > 0)
				sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
			else
				sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		}
		if (((newstate ^ state) & UP) != 0)
		{
			if ((newstate & UP) - (state & UP) > 0)
				sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
			else
				sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
		}
		if (((newstate ^ state) & DOWN) != 0)
		{
			if ((newstate & DOWN) - (state & DOWN) > 0)
				sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
			else
				sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
		}
		// Saving the bits lets the next event send only the changes.
		state = newstate;
	}
}
