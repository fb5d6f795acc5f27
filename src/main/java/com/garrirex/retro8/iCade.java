package com.garrirex.retro8;

import android.view.KeyEvent;

/**
 * Maps iCade letter keys, which come as a pair per button press and release, onto Android key
 * events.
 */
public class iCade
{
	public static boolean isBluetoothNameiCade(String deviceName)
	{
		boolean returnValue = false;
		// The spaces on both sides are required, so a name that starts or ends with the word does
		// not match. A null name throws.
		if (deviceName.contains(" 8-bitty ") || deviceName.contains(" iCade "))
			returnValue = true;

		return returnValue;
	}

	static final int KEY_ACTION_DOWN = 0;
	/**
	 * The action is packed above the low 8 bits. KEY_ACTION_DOWN can be 0 because ACTION_DOWN is
	 * 0.
	 */
	static final int KEY_ACTION_UP = KeyEvent.ACTION_UP << 8;
	static final int KEY_ACTION_SHIFT = 8;
	static final int KEY_NONE = 0;
	static final int KEY_CODE_MASK = 0xFF;

	/**
	 * Returns null to drop the event, a new translated event, or the input unchanged when the key
	 * is not mapped.
	 */
	public static KeyEvent dispatchKeyEvent(KeyEvent keyEvent)
	{
		KeyEvent returnEvent = keyEvent;

		int keyCode = keyEvent.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
		{
			int scanCode = keyEvent.getScanCode();
			// The table covers scan codes 0x10 to 0x32, 35 entries, so the bounds check must match
			// the table length.
			if (scanCode >= 0x10 && scanCode <= 0x32)
			{
				scanCode -= 0x10;
				int dpadKeyCode = scanCodeMap[scanCode];
				if (dpadKeyCode != KEY_NONE)
				{
					int keyAction = keyEvent.getAction();
					if (keyAction == KeyEvent.ACTION_DOWN)
					{
						// Each letter's own down event is swallowed, and only its up produces the
						// single mapped event.
						returnEvent = null;
					}
					else
					{
						// E.g. KEY_ACTION_UP | KEYCODE_DPAD_LEFT yields an ACTION_UP event for
						// DPAD_LEFT from the same device, so its key map applies. Key codes must fit in 8 bits.
						returnEvent = new KeyEvent(keyEvent.getDownTime(), keyEvent.getEventTime(), dpadKeyCode >>> KEY_ACTION_SHIFT, dpadKeyCode & KEY_CODE_MASK, 0, 0, keyEvent.getDeviceId(), 0);
					}
				}
			}
		}
		else
		{
			// KEYCODE_A to KEYCODE_Z are contiguous, so keyCodeMap needs exactly 26 entries in a
			// to z order.
			if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
			{
				keyCode -= KeyEvent.KEYCODE_A;
				int dpadKeyCode = keyCodeMap[keyCode];
				if (dpadKeyCode != KEY_NONE)
				{
					int keyAction = keyEvent.getAction();
					if (keyAction == KeyEvent.ACTION_DOWN)
					{
						returnEvent = null;
					}
					else
					{
						returnEvent = new KeyEvent(keyEvent.getDownTime(), keyEvent.getEventTime(), dpadKeyCode >>> KEY_ACTION_SHIFT, dpadKeyCode & KEY_CODE_MASK, 0, 0, keyEvent.getDeviceId(), 0);
					}
				}
			}
		}

		return returnEvent;
	}

	// Each entry: (action << KEY_ACTION_SHIFT) | key code
	static final int[] scanCodeMap = new int[]
	{
		KEY_ACTION_UP | KeyEvent.KEYCODE_DPAD_LEFT,		// 0x10 - q
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_DPAD_UP,		// 0x11 - w
		KEY_ACTION_UP | KeyEvent.KEYCODE_DPAD_UP,		// 0x12 - e
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_L1,		// 0x13 - r
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_SELECT,	// 0x14 - t
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_SELECT,	// 0x15 - y
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_START,	// 0x16 - u
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_X,		// 0x17 - i
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_A,		// 0x18 - o
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_Y,		// 0x19 - p
		KEY_NONE,						// 0x1A
		KEY_NONE,						// 0x1B
		KEY_NONE,						// 0x1C
		KEY_NONE,						// 0x1D
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_DPAD_LEFT,	// 0x1E - a
		KEY_NONE,						// 0x1F - s
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_DPAD_RIGHT,	// 0x20 - d
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_START,	// 0x21 - f
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_A,		// 0x22 - g
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_L1,	// 0x23 - h
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_R1,	// 0x24 - j
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_Y,		// 0x25 - k
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_B,		// 0x26 - l
		KEY_NONE,						// 0x27
		KEY_NONE,						// 0x28
		KEY_NONE,						// 0x29
		KEY_NONE,						// 0x2A
		KEY_NONE,						// 0x2B
		KEY_ACTION_UP | KeyEvent.KEYCODE_DPAD_DOWN,		// 0x2C - z
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_DPAD_DOWN,	// 0x2D - x
		KEY_ACTION_UP | KeyEvent.KEYCODE_DPAD_RIGHT,		// 0x2E - c
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_B,		// 0x2F - v
		KEY_NONE,						// 0x30 - b
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_R1,		// 0x31 - n
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_X,		// 0x32 - m
	};

	// Each entry: (action << KEY_ACTION_SHIFT) | key code
	static final int[] keyCodeMap = new int[]
	{
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_DPAD_LEFT,	// 29 a
		KEY_NONE,						// 30 b
		KEY_ACTION_UP | KeyEvent.KEYCODE_DPAD_RIGHT,		// 31 c
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_DPAD_RIGHT,	// 32 d
		KEY_ACTION_UP | KeyEvent.KEYCODE_DPAD_UP,		// 33 e
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_START,	// 34 f
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_A,		// 35 g
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_L1,	// 36 h
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_X,		// 37 i
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_R1,	// 38 j
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_Y,		// 39 k
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_B,		// 40 l
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_X,		// 41 m
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_R1,		// 42 n
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_A,		// 43 o
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_Y,		// 44 p
		KEY_ACTION_UP | KeyEvent.KEYCODE_DPAD_LEFT,		// 45 q
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_L1,		// 46 r
		KEY_NONE,						// 47 s
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_SELECT,	// 48 t
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_START,	// 49 u
		KEY_ACTION_UP | KeyEvent.KEYCODE_BUTTON_B,		// 50 v
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_DPAD_UP,		// 51 w
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_DPAD_DOWN,	// 52 x
		KEY_ACTION_DOWN | KeyEvent.KEYCODE_BUTTON_SELECT,	// 53 y
		KEY_ACTION_UP | KeyEvent.KEYCODE_DPAD_DOWN		// 54 z
	};
}
