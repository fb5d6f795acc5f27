/*
 * Shows a scrolling list of rows, one per emulated controller input or emulator action, and lets
 * the user bind a hardware key to each. Clicking a row opens an input dialog; the next key release
 * is stored in SharedPreferences under that row's key name, and focus moves to the next row. The
 * key can be a real key, an iCade-translated key, or a trigger axis turned into a key by
 * dispatchGenericMotionEvent. A key may drive only one row, so binding it clears any other row
 * holding it, and custom rows then ask which NES buttons to combine into a bit mask. Optional Moga
 * and Ixrilia controllers are set up from the device descriptor and follow the activity's pause,
 * resume and destroy calls.
 */
package com.garrirex.retro8;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrilia.controller.Controller;
import com.ixrilia.zc.ui.android.ControllerAndroidUi;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class ControllerKeys extends BaseActivity implements DialogInterface.OnKeyListener,
		View.OnClickListener, View.OnFocusChangeListener, InputDialog.OnGenericMotionListener {
	/**
	 * Each NES button owns one bit, so one byte holds the whole pad state; Select is 4 and Start
	 * is 8, the reverse of their order in the lists below.
	 */
	static final int NES_A_MASK = 1;
	static final int NES_B_MASK = 2;
	static final int NES_START_MASK = 8;
	static final int NES_SELECT_MASK = 4;
	static final int NES_UP_MASK = 16;
	static final int NES_DOWN_MASK = 32;
	static final int NES_LEFT_MASK = 64;
	static final int NES_RIGHT_MASK = 128;
	/**
	 * Indices into ActionKeyLabelList: save slots 1 to 3 use the keys l1 to l3 and load slots use
	 * s1 to s3, followed by turbo (6), turbo toggle (7), menu (8) and cheat (9).
	 */
	static final int ACTION_SAVE1 = 0;
	static final int ACTION_SAVE2 = 1;
	static final int ACTION_SAVE3 = 2;
	static final int ACTION_LOAD1 = 3;
	static final int ACTION_LOAD2 = 4;
	static final int ACTION_LOAD3 = 5;
	static final int ACTION_TURBO = 6;
	static final int ACTION_TURBO_TOGGLE = 7;
	static final int ACTION_MENU = 8;
	static final int ACTION_CHEAT = 9;
	static final int SaveStateException = 2001;

	/**
	 * These are bit values that can be ORed together. For example, A plus the up-left entry gives
	 * 1 | 16 | 64 = 81. The entry 0 ("nothing") sets no bits.
	 */
	public static final int[] ControllerMasks = new int[] {
		NES_A_MASK,
		NES_B_MASK,
		NES_START_MASK,
		NES_SELECT_MASK,
		NES_DOWN_MASK,
		NES_UP_MASK,
		NES_LEFT_MASK,
		NES_RIGHT_MASK,
		0,
		NES_UP_MASK | NES_LEFT_MASK,
		NES_UP_MASK | NES_RIGHT_MASK,
		NES_DOWN_MASK | NES_LEFT_MASK,
		NES_DOWN_MASK | NES_RIGHT_MASK};

	/**
	 * Base preference key names; for the first thirteen, index i lines up with ControllerMasks[i],
	 * so "upleft" at index 9 pairs with 16 | 64 = 80.
	 */
	static final String[] KeyLabelList = { "abutton", "bbutton", "start",
		"select", "down", "up", "left", "right",
		"nothing",
		"upleft", "upright", "downleft", "downright",
		"custom1:", "custom2:", "custom3:", "custom4:" };

	static final String[] ActionKeyLabelList = { 
		"l1", "l2", "l3",
		"s1", "s2", "s3",
		"turbo", "turbo_toggle", 
		"menu", "cheat" };

	/* Pairs of (motion axis, key code): analog triggers are reported as key presses */
	static final int[] motion_axis_key_map = {
		MotionEvent.AXIS_LTRIGGER, KeyEvent.KEYCODE_BUTTON_L2,
		MotionEvent.AXIS_RTRIGGER, KeyEvent.KEYCODE_BUTTON_R2,
		MotionEvent.AXIS_GAS,      KeyEvent.KEYCODE_BUTTON_R2,
		MotionEvent.AXIS_BRAKE,    KeyEvent.KEYCODE_BUTTON_L2 };

	/**
	 * Labels for the multi-choice list in mapCustom, in ControllerMasks order so a clicked item
	 * index selects the matching mask bit; built in onCreate because the direction labels come
	 * from string resources.
	 */
	String[] KeyDisplayList;

	/**
	 * Player number from the "option" extra, default 1; the value 2 adds "2" to the button key
	 * names built in onCreate.
	 */
	private int controlType;

	SharedPreferences settings;

	/**
	 * Row that last gained focus; key capture, the unset button and unmapKey all act on this row
	 * rather than on the clicked view.
	 */
	MappingRow currentRow;

	protected LinearLayout listview;
	/**
	 * Set in onCreate when any bonded Bluetooth device has an iCade name; dispatchKeyEvent then
	 * passes captured keys through iCade translation first.
	 */
	boolean icade_enabled = false;

	private com.bda.controller.Controller controllerMoga = null;
    private Controller zController = null;
    /**
     * Read by onPause to decide whether to disconnect the Ixrilia controller, and toggled in
     * onResume.
     */
    private boolean zControllerKeepConnection = false;
	private ControllerAndroidUi zControllerAndroidUi;

	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		externalDevices = getExternalDevices();
		KeyDisplayList = new String[] {
				"A",
				"B",
				"Start",
				"Select",
				getString(R.string.down),
				getString(R.string.up),
				getString(R.string.left),
				getString(R.string.right),
		};

		controlType = this.getIntent().getIntExtra("option", 1);
		final String profile = this.getIntent().getStringExtra("Profile");
		// Each profile has its own preferences file, with "Main" used when no profile extra is
		// given, so bindings for different profiles never overwrite each other.
		settings = getSharedPreferences(profile == null ? "Main" : profile, MODE_PRIVATE);
		this.setTitle(String.format(getString(R.string.controller_),
				controlType));
		this.deviceDescriptor = this.getIntent().getStringExtra("deviceDescriptor");

		// Build the list of keys
		final String player = (controlType == 2) ? "2" : "";
		// Button keys get the player number and the descriptor, while action keys get only the
		// descriptor, so turbo, menu, cheat and slot bindings are shared by both players on one
		// device. With player 2 and descriptor "abc", A is stored as "abutton2:abc" but turbo as
		// "turbo:abc".
		final String suffix = this.deviceDescriptor != null ? (":" + this.deviceDescriptor) : "";
		final String psuffix = player + suffix;

		// Pairs of (shown label, preference key): 27 pairs, 54 entries, read two at a time by the
		// row loop below, which also fixes the on-screen order.
		final String[] mappings = new String[] { "A",    "abutton" + psuffix,
												 "B",    "bbutton" + psuffix,
												 "Start","start" + psuffix,
												 "Select",  "select" + psuffix,
												 getString(R.string.up),    "up" + psuffix,
												 getString(R.string.down),  "down" + psuffix,
												 getString(R.string.left),  "left" + psuffix,
												 getString(R.string.right), "right" + psuffix,
												 getString(R.string.turbo), "turbo" + suffix,
				                                 getString(R.string.turbo_toggle), "turbo_toggle" + suffix,
				                                 getString(R.string.menu), "menu" + suffix,
				                                 getString(R.string.cheats), "cheat" + suffix,
												 String.format(getString(R.string.save_slot_),1),  "l1" + suffix,
												 String.format(getString(R.string.save_slot_),2),  "l2" + suffix,
												 String.format(getString(R.string.save_slot_),3),  "l3" + suffix,
												 String.format(getString(R.string.load_slot_),1),  "s1"+suffix,
												 String.format(getString(R.string.load_slot_),2),  "s2"+suffix,
												 String.format(getString(R.string.load_slot_),3),  "s3"+suffix,
												 String.format(getString(R.string.custom_),1),  "custom1:" + psuffix,
												 String.format(getString(R.string.custom_),2),  "custom2:" + psuffix,
												 String.format(getString(R.string.custom_),3),  "custom3:" + psuffix,
												 String.format(getString(R.string.custom_),4),  "custom4:" + psuffix,
												 (getString(R.string.up) + " + " + getString(R.string.left)),  "upleft" + psuffix,
												 (getString(R.string.up) + " + " + getString(R.string.right)),  "upright" + psuffix,
												 (getString(R.string.down) + " + " + getString(R.string.left)),  "downleft" + psuffix,
												 (getString(R.string.down) + " + " + getString(R.string.right)),  "downright" + psuffix,
												 getString(R.string.nothing), "nothing" + psuffix};



		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Any bonded device with a non-null iCade name is enough to turn iCade translation on;
		// devices with a null name are skipped.
		if(btAdapter != null){
			final Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
			if(devices != null && devices.size() > 0){
				for(final BluetoothDevice btDev : devices){
					if(btDev.getName() == null)
						continue;
					
					if (iCade.isBluetoothNameiCade(btDev.getName()))
						icade_enabled = true;
				}
			}
		}

		// Integer.toHexString(-1) is the descriptor that getInputDeviceDescriptor returns for the
		// pseudo device with id -1, so only that descriptor starts the Moga controller and its
		// listener.
		if (deviceDescriptor != null &&
		    deviceDescriptor.equals(Integer.toHexString(-1))) {
			controllerMoga = com.bda.controller.Controller.getInstance(this);
			MogaHack.init(controllerMoga,this);
			controllerMoga.setListener(new MogaControllerListener(this), new Handler());
		}

		// Integer.toHexString(-2) is "fffffffe"; this descriptor selects the Ixrilia controller
		// path.
		if (deviceDescriptor != null &&
		    deviceDescriptor.equals(Integer.toHexString(-2))) {
            /* Initialize the Ixrilia device */
			zController = new Controller(1, 1);
			IxriliaListener listener = new IxriliaListener(this);
			zController.addStatusListener(listener);
			zController.addButtonListener(listener);
			zController.addJoystickListener(listener);

			zControllerAndroidUi = new ControllerAndroidUi(this, zController);
		}

		// The LinearLayout sits inside a ScrollView so all 27 rows can be reached on small
		// screens.
		final ScrollView sv = new ScrollView(this);
		sv.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT ) );
		listview = new LinearLayout(this);
		listview.setOrientation(LinearLayout.VERTICAL);
		listview.setLayoutParams( new LinearLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT ) );
		sv.addView(listview);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		MappingRow row;
		// The bound 54 must equal the length of mappings; a shorter array would throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 54; i += 2) {
			row = new MappingRow(this, settings, mappings[i], mappings[i + 1]);
			row.setOnClickListener(this);
			row.setOnFocusChangeListener(this);
			listview.addView(row, params);
		}

		setContentView(sv);
    }

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only mapping rows are tracked; focus changes on other views leave currentRow unchanged.
		if (!(v instanceof MappingRow)) {
			return;
		}
		if (hasFocus) {
			currentRow = (MappingRow) v;
		}
		// The system list selector highlights the focused row, and resource 0 clears the highlight
		// when focus leaves.
		v.setBackgroundResource(hasFocus ? android.R.drawable.list_selector_background
				: 0);
	}

	@Override
	public void onClick(View v) {
		// While a capture dialog is open, further clicks are ignored, so only one dialog exists at
		// a time.
		if (dialog != null) {
			return;
		}

		InputDialog.Builder builder = new InputDialog.Builder(this,
                R.style.Theme_Retro8_Dialog);
		builder.setTitle(getString(R.string.key_map));
		builder.setMessage(getString(R.string.select_button));
		// Unset deletes the row's binding and, for custom rows, its stored mask too, so no orphan
		// mask stays in the preferences.
		builder.setNeutralButton(R.string.unset,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						SharedPreferences.Editor editor = settings.edit();
						if (currentRow.isCustom) {
							editor.remove("mask:" + currentRow.KeyName);
						}
						editor.remove(currentRow.KeyName);
						editor.commit();
						currentRow.textKey
								.setText(getString(R.string.unset));
					}

				});
		builder.setPositiveButton(android.R.string.cancel, null);
		dialog = builder.createInputDialog();
		// Clearing dialog on dismiss is what lets onClick open a new dialog and returns
		// dispatchKeyEvent to its normal path.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				dialog = null;
			}
		});
		// The dialog's key and motion events are routed back to this activity, so keys pressed
		// while the dialog has focus reach the capture code.
		dialog.setOnKeyListener(this);
		dialog.setOnGenericMotionListener(this);
		dialog.show();
	}

	@Override
	public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		// Sends dialog key events through the same path as activity key events, so both are
		// captured the same way.
		return dispatchKeyEvent(event);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		final String inputDescriptor = getInputDeviceDescriptor(event.getDevice());

		// Capture is active only while the dialog is open; otherwise keys are handled normally.
		if (dialog != null){
			if (icade_enabled)
				event = iCade.dispatchKeyEvent(event);

			// A null result from iCade translation means the event was used up, so it is consumed
			// without being mapped.
			if(event == null)
				return true;
			
			if (currentRow != null) {
				int action = event.getAction();
				// Down and repeat events are swallowed, and the binding is made on release, so one
				// full press maps exactly one key.
				switch (action) {
				case KeyEvent.ACTION_DOWN:
					return true;
				case KeyEvent.ACTION_UP:
					mapKey(event, currentRow);
					gotoNextListItem(currentRow);
					return true;
				case KeyEvent.ACTION_MULTIPLE:
					return true;
				}
			}

			// When no row has focus, events go to normal handling even while the dialog is open.
			return super.dispatchKeyEvent(event);
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	void mapKey(KeyEvent event, MappingRow currentRow) {
		// The dialog is dismissed first, which sets dialog to null through its dismiss listener,
		// so later events are no longer captured.
		dialog.dismiss();
		// Clears the same key from every other row before storing it, keeping one row per key
		// code.
		unmapKey(event.getKeyCode());
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(currentRow.KeyName, event.getKeyCode());
		editor.commit();

		currentRow.textKey.setText(getKeyName(event.getKeyCode()));
		currentRow.keycode = event.getKeyCode();
		// Custom rows need a button mask as well as a key, so binding one opens the mask chooser
		// straight away.
		if (currentRow.isCustom) {
			mapCustom(currentRow.KeyName);
		}
	}

	private void unmapKey(int keyCode) {
		for (int i = 0; i < listview.getChildCount(); i++) {
			MappingRow row = (MappingRow) listview.getChildAt(i);
			if (row.keycode == keyCode) {
				// The row being bound is skipped so its own display is not reset to unset just
				// before the new binding is written.
				if (row != currentRow) {
					SharedPreferences.Editor editor = settings.edit();
					if (row.isCustom) {
						editor.remove("mask:" + row.KeyName);
					}
					editor.remove(row.KeyName);
					editor.commit();
					row.textKey
							.setText(getString(R.string.unset));
				}
			}
		}
	}

	private void gotoNextListItem(View currentRow) {
		// Moving focus down triggers onFocusChange, which makes the next row currentRow, so the
		// user can bind rows one after another; at the last row nothing moves.
		final View nextRow = FocusFinder.getInstance().findNextFocus(listview,
				currentRow, View.FOCUS_DOWN);
		if (nextRow != null) {
			nextRow.requestFocus();
		}
	}

	/**
	 * Kept as a field because the anonymous click listeners in mapCustom must change it, and Java
	 * only lets them capture effectively final locals.
	 */
	int custom_vals;

	private void mapCustom(final String keyName) {
		// Starts from the saved mask, or 0 if none is saved. For example, a stored 17 is 1 | 16,
		// so A and Up start ticked.
		custom_vals = settings.getInt("mask:" + keyName, 0);

		boolean[] checked = new boolean[12];
		for (int i = 0; i < checked.length; i++) {
			checked[i] = (custom_vals & ControllerMasks[i]) != 0;
		}

		new AlertDialog.Builder(this,R.style.Theme_Retro8_Dialog)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.choose_buttons))
				.setMultiChoiceItems(KeyDisplayList, checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton, boolean isChecked) {
								if (isChecked) {
									// Ticking sets the item's bit and unticking clears it: from
									// 17, unticking Up gives 17 & ~16 = 1.
									custom_vals |= ControllerMasks[whichButton];
								} else {
									custom_vals &= ~ControllerMasks[whichButton];
								}
							}
						})
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								SharedPreferences.Editor editor = settings.edit();
								// The mask is saved only on OK, so closing the chooser any other
								// way keeps the previously stored mask.
								editor.putInt("mask:" + keyName, custom_vals);
								editor.commit();
							}
						}).create().show();
	}

	/**
	 * Non-null exactly while the capture dialog is open; onClick and dispatchKeyEvent both test
	 * it.
	 */
	InputDialog dialog = null;

	public static String getKeyName(int keyCode) {
		// KEYCODE_UNKNOWN is also the default MappingRow reads for a missing preference, so rows
		// with no binding show "Unset".
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
			return "Unset";
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			return "Select";
		case KeyEvent.KEYCODE_BUTTON_START:
			return "Start";
		case KeyEvent.KEYCODE_BUTTON_MODE:
			return "Mode";
		case KeyEvent.KEYCODE_BUTTON_A:
			return "Button A";
		case KeyEvent.KEYCODE_BUTTON_B:
			return "Button B";
		case KeyEvent.KEYCODE_BUTTON_X:
			return "Button X";
		case KeyEvent.KEYCODE_BUTTON_Y:
			return "Button Y";

		case KeyEvent.KEYCODE_BUTTON_C:
			return "Button C";
		case KeyEvent.KEYCODE_BUTTON_Z:
			return "Button Z";
		case KeyEvent.KEYCODE_BUTTON_1:
			return "Button 1";
		case KeyEvent.KEYCODE_BUTTON_2:
			return "Button 2";
		case KeyEvent.KEYCODE_BUTTON_3:
			return "Button 3";
		case KeyEvent.KEYCODE_BUTTON_4:
			return "Button 4";
		case KeyEvent.KEYCODE_BUTTON_5:
			return "Button 5";
		case KeyEvent.KEYCODE_BUTTON_6:
			return "Button 6";
		case KeyEvent.KEYCODE_BUTTON_7:
			return "Button 7";
		case KeyEvent.KEYCODE_BUTTON_8:
			return "Button 8";
		case KeyEvent.KEYCODE_BUTTON_9:
			return "Button 9";
		case KeyEvent.KEYCODE_BUTTON_10:
			return "Button 10";
		case KeyEvent.KEYCODE_BUTTON_11:
			return "Button 11";
		case KeyEvent.KEYCODE_BUTTON_12:
			return "Button 12";
		case KeyEvent.KEYCODE_BUTTON_13:
			return "Button 13";
		case KeyEvent.KEYCODE_BUTTON_14:
			return "Button 14";
		case KeyEvent.KEYCODE_BUTTON_15:
			return "Button 15";
		case KeyEvent.KEYCODE_BUTTON_16:
			return "Button 16";
		case KeyEvent.KEYCODE_BUTTON_L1:
			return "L Trigger";
		case KeyEvent.KEYCODE_BUTTON_R1:
			return "R Trigger";
		case KeyEvent.KEYCODE_BUTTON_L2:
			return "L Trigger 2";
		case KeyEvent.KEYCODE_BUTTON_R2:
			return "R Trigger 2";
		case KeyEvent.KEYCODE_BUTTON_THUMBL:
			return "Thumb Left";
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			return "Thumb Right";
		case KeyEvent.KEYCODE_SPACE:
			return "Space";
		case KeyEvent.KEYCODE_DEL:
			return "Del";
		case KeyEvent.KEYCODE_ENTER:
			return "Enter";
		case KeyEvent.KEYCODE_ALT_LEFT:
			return "Alt (left)";
		case KeyEvent.KEYCODE_ALT_RIGHT:
			return "Alt (right)";
		case KeyEvent.KEYCODE_AT:
			return "@";
		case KeyEvent.KEYCODE_BACK:
			return "Back";
		case KeyEvent.KEYCODE_CALL:
			return "Call";
		case KeyEvent.KEYCODE_COMMA:
			return ",";
		case KeyEvent.KEYCODE_CAMERA:
			return "Camera";
		case KeyEvent.KEYCODE_ENDCALL:
			return "End Call";
		case KeyEvent.KEYCODE_FOCUS:
			return "Focus";
		case KeyEvent.KEYCODE_MENU:
			return "Menu";
		case KeyEvent.KEYCODE_PERIOD:
			return ".";
		case KeyEvent.KEYCODE_SEARCH:
			return "Search";
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			return "Shift (left)";
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			return "Shift (right)";
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return "Volume Down";
		case KeyEvent.KEYCODE_VOLUME_UP:
			return "Volume Up";
		case KeyEvent.KEYCODE_DPAD_UP:
			return "DPAD Up";
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return "DPAD Down";
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return "DPAD Left";
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return "DPAD Right";
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return "DPAD Center";
		}
		// Keys not listed above are named by their display label as a single uppercase character.
		return Character.toString(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
				.getDisplayLabel()).toUpperCase();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Every non-down trackball event is consumed here; only down events are passed on.
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			return true;
		}
		return false;
	}

	/**
	 * Returns an identifier for the device: its descriptor on API 16+, otherwise a
	 * hex hash of its keyboard type, sources, name and (API 12+) motion ranges.
	 *
	 * @param device the input device, may be null
	 * @return the identifier, or "" for a null device
	 */
	@SuppressLint("NewApi")
	public static String getInputDeviceDescriptor(InputDevice device){
		if(device == null)
			return "";

        /* Pseudo devices */
        if (device.getId() == -1 || device.getId() == -2)
            return Integer.toHexString(device.getId());

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			return device.getDescriptor();

		// Before API 16 there is no descriptor, so one is built by summing device properties. The
		// int sum can wrap around, and a negative total still prints as eight hex digits, because
		// toHexString shows the two's complement bits.
		int desc = 0;
		desc += device.getKeyboardType();
		desc += device.getSources();
		desc += device.getName().hashCode();

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ){
			desc += device.getMotionRanges().size();
		}

		return Integer.toHexString(desc);
	}

	/**
	 * Filled in onCreate from getExternalDevices.
	 */
	private InputDevice[] externalDevices = null;
	/**
	 * One pressed flag per axis pair in motion_axis_key_map, four in all, so each axis sends a
	 * press or release only when it crosses the threshold.
	 */
	boolean[] motion_key_states = new boolean[motion_axis_key_map.length/2];
	private String deviceDescriptor;

	@TargetApi(9)
	public static InputDevice[] getExternalDevices(){
		/* Use InputDevice.isExternal() when it can be found by reflection,
		 * otherwise guess.
		 */
	    Method isExternalMethod = null;
		try {
			// Lookup by reflection avoids a hard dependency on isExternal, so the code still runs
			// where that method does not exist.
			isExternalMethod = InputDevice.class.getMethod("isExternal");
		}
		catch (NoSuchMethodException e) {}

		int[] deviceIds = InputDevice.getDeviceIds();
		ArrayList<InputDevice> externalDevices = new ArrayList<InputDevice>();

		for(int i = 0; i < deviceIds.length; i++){
			InputDevice device = InputDevice.getDevice(deviceIds[i]);

		    if (isExternalMethod != null) {
				try {
					// A device whose check throws is left out rather than stopping the scan.
					if((Boolean) isExternalMethod.invoke(device))
						externalDevices.add(device);
				} catch (Exception e) {
				}
			} else {
				 /* We have to try and guess... */
				 if (isInputDeviceExternal(device))
				     externalDevices.add(device);
			}
		}

		return externalDevices.toArray(new InputDevice[externalDevices.size()]);
	}


	@TargetApi(12)
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event){
		// Steps over the map in pairs; i >> 1 turns the pair offset into the index in
		// motion_key_states, so offset 4 (AXIS_GAS) uses flag 2.
		for (int i=0;i<motion_axis_key_map.length;i+=2){
			float value = event.getAxisValue(motion_axis_key_map[i]);
			// An axis counts as pressed above half travel. Left trigger at 0.7 with its flag false
			// sends a down for L2; falling back to 0.3 sends an up, and that up binds L2 while the
			// capture dialog is open.
			boolean pressed = (value > 0.5f);
			boolean previous_state = motion_key_states[i>>1];

			if (pressed == true && previous_state == false)
			{
				dispatchKeyEvent(new KeyEvent( 0,
						0,
						KeyEvent.ACTION_DOWN,
						motion_axis_key_map[i+1],
						0 ,
						0,
						event.getDeviceId(),
						0));
				motion_key_states[i>>1] = true;
				// Returns after the first axis that changes, so another axis crossing in the same
				// event is handled on a later event.
				return true;
			}
			else if (pressed == false && previous_state == true)
			{
				dispatchKeyEvent(new KeyEvent( 0,
						0,
						KeyEvent.ACTION_UP,
						motion_axis_key_map[i+1],
						0 ,
						0,
						event.getDeviceId(),
						0));
				motion_key_states[i>>1] = false;
				return true;
			}
		}
		// Events with no threshold crossing go to default handling.
		return super.dispatchGenericMotionEvent(event);
	}

    /**
     * Heuristic: returns true if the supplied device looks external to the
     * host device.
     * @param device The input device to test
     * @return true if the supplied device is considered external
     */
	@TargetApi(9)
	private static boolean isInputDeviceExternal(InputDevice device) {
		// A device passes the source test if it reports any one of these four sources.
		int input_sources = 0
	     | InputDevice.SOURCE_KEYBOARD
	     | InputDevice.SOURCE_DPAD
	     | InputDevice.SOURCE_GAMEPAD
	     | InputDevice.SOURCE_JOYSTICK;

        /* Name must end in " HID" */
		if (device.getName().endsWith(" HID") != true)  return (false);

        /* Must be a keyboard, dpad, gamepad or joystick source */
		if ((device.getSources() & input_sources) == 0  )  return (false);

        /* ID must be greater than 1 */
		if (device.getId()       <= 1                )  return (false);

		return (true);
	}

	@Override
	public void onPause() {
		// Moga is told about pause and resume so that it follows the activity's life cycle.
		super.onPause();

		if (controllerMoga != null)
			controllerMoga.onPause();

		if (zController != null && !zControllerKeepConnection) {
			try {
				// An IOException from disconnect() is ignored and the activity pauses anyway.
				zController.disconnect();
			}
			catch (IOException e) { }
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (controllerMoga != null)
			controllerMoga.onResume();

		if (zController != null) {
			// The flag alternates on each resume: when it is false, startConnectFlow() runs and it becomes true,
			// so the next onPause skips disconnect(). The resume after that clears it again, so the
			// following pause calls disconnect().
			if (!zControllerKeepConnection) {
				zControllerAndroidUi.startConnectFlow();
				zControllerKeepConnection = true;
			}
			else
				zControllerKeepConnection = false;
 		}
	}

	@Override
	public void onDestroy() {
		// The Moga controller is released before the activity is torn down.
		if (controllerMoga != null)
			controllerMoga.exit();

	    super.onDestroy();
	}

    /* A row showing an action and the key mapped to it */
	class MappingRow extends LinearLayout {
		String DisplayName;
		String KeyName;
		int keycode;
		SharedPreferences settings;
		boolean isCustom;
		TextView textLabel;
		TextView textKey;

		public MappingRow(Context context, SharedPreferences settings, String display,
				String key) {
			super(context);
			this.DisplayName = display;
			this.KeyName = key;
			this.settings = settings;
			setClickable(true);
			setOrientation(HORIZONTAL);
			setFocusable(true);
			setFocusableInTouchMode(true);
			// Rows whose key name starts with "custom" also store a "mask:" entry, which
			// mapCustom, unmapKey and the unset button read or remove.
			isCustom = key.startsWith("custom");

			textLabel = new TextView(context);
			textLabel.setPadding(10, 10, 10, 10);
			textLabel.setTextSize(24f);
			textLabel.setText(display);
			textLabel.setShadowLayer(0.01f, 2.0f, 2.0f, Color.BLACK);
			textKey = new TextView(context);
			textKey.setGravity(Gravity.RIGHT);
			textKey.setPadding(10, 10, 10, 10);
			textKey.setShadowLayer(0.01f, 2.0f, 2.0f, Color.BLACK);

			// Loads the saved key code so the row shows its current binding and unmapKey can
			// compare it with a newly pressed key.
			keycode = settings.getInt(key, KeyEvent.KEYCODE_UNKNOWN);

			textKey.setText(getKeyName(keycode));

			addView(textLabel);
			addView(textKey, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
