/*
 * Translates MOGA controller events into Android key events for an activity. Buttons are passed on
 * with the face buttons swapped, the analog stick becomes d-pad presses and releases, and
 * connection and low-power changes are shown as toasts. The stick handler keeps the last d-pad
 * bitmask in state, so a direction sends one down event when it crosses the threshold and one up
 * event when it leaves it.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

class MogaControllerListener implements ControllerListener {
	public Activity activity;

	/**
	 * Bit flags combined in state and dpadState; each axis sets at most one of its two flags, so
	 * RIGHT/LEFT and UP/DOWN never appear together.
	 */
	final int RIGHT = 1;
	final int LEFT = 2;
	final int UP = 4;
	final int DOWN = 8;
	int state = 0;

	public MogaControllerListener(Activity activity) {
		super();
		
		this.activity = activity;
	}
	
	void sendKeyEvent(int action, int code) {
		android.view.KeyEvent event;
		
		// Builds a bare event with zero times and no meta state and feeds it to the activity's own
		// dispatchKeyEvent.
		event = new android.view.KeyEvent(0, 0, action, code, 0, 0, -1, 0);
		activity.dispatchKeyEvent(event);
	}
	
	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) {
		int key = event.getKeyCode();
		
		// Swap A/B and X/Y
		switch(key) {
			case KeyEvent.KEYCODE_BUTTON_A:
				key = android.view.KeyEvent.KEYCODE_BUTTON_B;
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				key = android.view.KeyEvent.KEYCODE_BUTTON_A;
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				key = android.view.KeyEvent.KEYCODE_BUTTON_Y;
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				key = android.view.KeyEvent.KEYCODE_BUTTON_X;
				break;
		}
		// The action is passed on unchanged, and any key code other than the four above keeps its
		// value.
		sendKeyEvent(event.getAction(), key);
	}

	@Override
	public void onMotionEvent(MotionEvent event) {
		int dpadState = 0;
		int axisVal;
		int dStateChange;
		
		// Scaling by 32 and requiring more than 15 needs a deflection of at least 0.5: 0.6 gives
		// 19 and sets RIGHT, while 0.49 gives 15 and sets nothing.
		axisVal = (int) (event.getAxisValue(MotionEvent.AXIS_X) * 32);
		if (axisVal > 15) {
			dpadState = RIGHT;
		} else if (axisVal < -15) {
			dpadState = LEFT;
		}
		// Positive Y counts as DOWN and negative as UP; the |= keeps the horizontal bit set above.
		axisVal = (int) (event.getAxisValue(MotionEvent.AXIS_Y) * 32);
		if (axisVal > 15) {
			dpadState |= DOWN;
		} else if (axisVal < -15) {
			dpadState |= UP;
		}
		
			
		// XOR keeps only the directions that changed since the last event: state RIGHT (1) and new
		// RIGHT|DOWN (9) give 8, so only a DPAD_DOWN press is sent.
		dStateChange = dpadState ^ state;
		if (dStateChange != 0) {
			if ((dStateChange & RIGHT) != 0) {
				// The difference of the two masked bits is positive only when the bit is newly
				// set, giving a press; otherwise the bit was cleared and a release is sent.
				if (((dpadState & RIGHT) - (state & RIGHT)) > 0) {
					sendKeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
				} else {
					sendKeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
				}
			}
			if ((dStateChange & LEFT) != 0) {
				if (((dpadState & LEFT) - (state & LEFT)) > 0) {
					sendKeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT);
				} else {
					sendKeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_LEFT);
				}
			}
			if ((dStateChange & UP) != 0) {
				if (((dpadState & UP) - (state & UP)) > 0) {
					sendKeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_UP);
				} else {
					sendKeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_UP);
				}
			}
			if ((dStateChange & DOWN) != 0) {
				if (((dpadState & DOWN) - (state & DOWN)) > 0) {
					sendKeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN);
				} else {
					sendKeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_DOWN);
				}
			}
			// The next event compares against this mask, so holding a direction sends no repeated
			// presses.
			state = dpadState;
		}
	}

	@Override
	public void onStateEvent(StateEvent state) {
		// The parameter shadows the state field, so here state is the event, not the d-pad mask;
		// states and actions other than the two below are ignored.
		final int action = state.getAction();
		final int code = state.getState();
		switch (code) {
		case StateEvent.STATE_CONNECTION:
			if (action == StateEvent.ACTION_CONNECTED) {
				Toast.makeText(activity, "MOGA Connected", Toast.LENGTH_LONG).show();
			}
			break;
		case StateEvent.STATE_POWER_LOW:
			if (action == StateEvent.ACTION_TRUE) {
				Toast.makeText(activity, "MOGA power low", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

}
