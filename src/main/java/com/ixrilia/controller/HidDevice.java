package com.ixrilia.controller;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.ixrilia.app.AppContextHolder;
import com.ixrilia.zc.mapping.ButtonConfig;
import com.ixrilia.zc.mapping.ControllerProfile;
import com.ixrilia.zc.mapping.DeviceConfigLoader;
import com.ixrilia.zc.mapping.GameActionMapping;
import com.ixrilia.zc.mapping.JoystickState;
import com.ixrilia.zc.mapping.ProfileHolder;
import com.ixrilia.zc.ui.android.ArcadeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

class HidDevice extends AbstractConnection implements Connection {
    private static final String TAG = "f";
	/**
	 * The type resolved for the most recently opened URL, shared by all instances and guarded by
	 * lock. Reopening that same keyboard URL reuses it instead of asking ArcadeDetector again.
	 */
	private static String lastUrl;
	private static int lastDeviceType;

	/**
	 * open() writes these same numbers into ValueTable.deviceType. The deviceType field stays -1
	 * when the URL prefix is not recognised.
	 */
	private static final int DEVICE_TYPE_GAMEPAD = 0;
	private static final int DEVICE_TYPE_KEYBOARD = 1;
	private static final int DEVICE_TYPE_ARCADE = 2;

	/**
	 * Android key codes for the gamepad buttons, read by lookupKeyCode in the static block below.
	 * Each is 0 when its constant cannot be read.
	 */
	private static final int buttonA;
	private static final int buttonB;
	private static final int buttonC;
	private static final int buttonX;
	private static final int buttonY;
	private static final int buttonZ;
	private static final int buttonL1;
	private static final int buttonR1;
	private static final int buttonL2;
	private static final int buttonR2;
	private static final int buttonThumbL;
	private static final int buttonThumbR;
	private static final int buttonStart;
	private static final int buttonSelect;
	private static final int buttonMode;
	private static final int button1;
	private static final int button2;
	private static final int button3;
	private static final int button4;
	private static final int button5;
	private static final int button6;
	private static final int button7;
	private static final int button8;
	private static final int button9;
	private static final int button10;
	private static final int button11;
	private static final int button12;
	private static final int button13;
	private static final int button14;
	private static final int button15;
	private static final int button16;

    private static final Logger LOG = Logger.getLogger(TAG);
	/**
	 * ProfileHolder.getInstance() must return a DeviceRegistry here, or class initialisation fails
	 * with ClassCastException.
	 */
	private static final DeviceRegistry registry = (DeviceRegistry) ProfileHolder.getInstance();
    static {
    	LOG.setParent(Logger.getLogger("global"));
    	// A null level makes this logger take its effective level from its parent, the global
    	// logger.
    	LOG.setLevel(null);
    	buttonA = lookupKeyCode("KEYCODE_BUTTON_A");
    	buttonB = lookupKeyCode("KEYCODE_BUTTON_B");
    	buttonC = lookupKeyCode("KEYCODE_BUTTON_C");
    	buttonX = lookupKeyCode("KEYCODE_BUTTON_X");
    	buttonY = lookupKeyCode("KEYCODE_BUTTON_Y");
    	buttonZ = lookupKeyCode("KEYCODE_BUTTON_Z");
    	buttonL1 = lookupKeyCode("KEYCODE_BUTTON_L1");
    	buttonR1 = lookupKeyCode("KEYCODE_BUTTON_R1");
    	buttonL2 = lookupKeyCode("KEYCODE_BUTTON_L2");
    	buttonR2 = lookupKeyCode("KEYCODE_BUTTON_R2");
    	buttonThumbL = lookupKeyCode("KEYCODE_BUTTON_THUMBL");
    	buttonThumbR = lookupKeyCode("KEYCODE_BUTTON_THUMBR");
    	buttonStart = lookupKeyCode("KEYCODE_BUTTON_START");
    	buttonSelect = lookupKeyCode("KEYCODE_BUTTON_SELECT");
    	buttonMode = lookupKeyCode("KEYCODE_BUTTON_MODE");
    	lookupKeyCode("KEYCODE_ESCAPE");
    	button1 = lookupKeyCode("KEYCODE_BUTTON_1");
    	button2 = lookupKeyCode("KEYCODE_BUTTON_2");
    	button3 = lookupKeyCode("KEYCODE_BUTTON_3");
    	button4 = lookupKeyCode("KEYCODE_BUTTON_4");
    	button5 = lookupKeyCode("KEYCODE_BUTTON_5");
    	button6 = lookupKeyCode("KEYCODE_BUTTON_6");
    	button7 = lookupKeyCode("KEYCODE_BUTTON_7");
    	button8 = lookupKeyCode("KEYCODE_BUTTON_8");
    	button9 = lookupKeyCode("KEYCODE_BUTTON_9");
    	button10 = lookupKeyCode("KEYCODE_BUTTON_10");
    	button11 = lookupKeyCode("KEYCODE_BUTTON_11");
    	button12 = lookupKeyCode("KEYCODE_BUTTON_12");
    	button13 = lookupKeyCode("KEYCODE_BUTTON_13");
    	button14 = lookupKeyCode("KEYCODE_BUTTON_14");
    	button15 = lookupKeyCode("KEYCODE_BUTTON_15");
    	button16 = lookupKeyCode("KEYCODE_BUTTON_16");

    }
    /**
     * Reads the public static KeyEvent field of that name by reflection, so a constant missing on
     * the running platform does not break class loading. Below HONEYCOMB_MR1, or when the lookup
     * throws, the result is 0.
     */
    private static int lookupKeyCode(String name) {
    	int code = 0;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
    		try {
        		code = KeyEvent.class.getField(name).getInt(null);
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return code;
    }
    private static final Handler handler;
    static {
    	// Bound to the main looper, so the retries DisconnectTask posts run on the main thread.
    	handler = new Handler(Looper.getMainLooper());
    }
    /**
     * A single shared task: DetachReceiver resets its tryCount and runs it on each detach
     * broadcast.
     */
    static final DisconnectTask disconnectTask = new DisconnectTask();
    static {
    	// Registration happens once, at class initialisation. It needs HONEYCOMB_MR1 or later and
    	// an Application from AppContextHolder; otherwise no detach broadcast reaches
    	// disconnectTask.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
    		LOG.info("<stinit>");
    		IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    		
			Application appContext = AppContextHolder.getApplication();
			if (appContext != null) {
				DetachReceiver receiver = new DetachReceiver();
				appContext.registerReceiver(receiver, intentFilter);
			}
    	}
    }

    static Connection createInstance(final String url, final String friendlyname) {
        LOG.info("createInstance() " + url + "," + friendlyname);
        if (!url.startsWith("hid://gamepad/") && !url.startsWith("hid://keyboard/")) {
        	return null;
        }
        int deviceId = 0;
        if (url.startsWith("hid://gamepad/")) {
        	deviceId = Integer.valueOf(url.substring("hid://gamepad/".length()));
        } else {
        	deviceId = Integer.valueOf(url.substring("hid://keyboard/".length()));
        }
        return new HidDevice(url, deviceId, friendlyname);
    }

                
    private ControllerProfile profile;
    private final int deviceId;
    private Vector<JoystickBinding> joystickBindings = null;
    /**
     * Stays -1 until the constructor recognises the URL prefix; open() may later change a keyboard
     * to arcade.
     */
    private int deviceType = -1;
    private final String name, url;
    HidDevice(final int deviceId, final String name, final String urlPrefix) {
        this(urlPrefix + deviceId, deviceId, name);
        if (!isDevicePresent(deviceId)) {
        	throw new IllegalArgumentException("device not found for id:"+deviceId);
        }
    }   

    /**
     * Only the URL prefix sets deviceType; any other prefix leaves it at -1, which open() rejects.
     */
    private HidDevice(final String url, final int deviceId, final String name) {
    	this.url = url;
        this.deviceId = deviceId;
        this.name = name;
    	if(this.url.startsWith("hid://gamepad/")){
    		Log.d(TAG, "HID GAMEPAD :"+ this.name);
    		deviceType = DEVICE_TYPE_GAMEPAD;
    	}
    	else if(this.url.startsWith("hid://keyboard/")){
    		Log.d(TAG, "HID KEYBOARD :"+ this.name);
    		deviceType = DEVICE_TYPE_KEYBOARD;
    	}
    }

    /**
     * Linear scan of the ids InputDeviceCompat currently reports; used at construction and by the
     * detach check.
     */
    private static boolean isDevicePresent(int deviceId) {
        for (int id : InputDeviceCompat.getDeviceIds()) {
        	if (id == deviceId) {
        		return true;
        	}
        }
        return false;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getUrl() {
        return url;
    }

    /**
     * Set by attach(), required by open() and cleared by close(), so each reopen needs a new
     * attach().
     */
    private Controller controller;

	/**
	 * Guards lastUrl and lastDeviceType across all instances.
	 */
	private static final Object lock = new Object();
	private static boolean enabled;
	
    @Override
    final void attach(Controller controller) {
        this.controller = controller;
    }

    private final byte[] readBuffer = new byte[253];

    /**
     * Maps an Android key code to a button slot in the ValueTable. It is sized so any code up to
     * KeyEvent.getMaxKeyCode() indexes it. After clearMappings(), 254 marks an unused code.
     */
    private final short[] buttonIndexByKeyCode = new short[KeyEvent.getMaxKeyCode() + 1];
    /**
     * Maps an arcade id or game action, 0 to 12, to a button slot; 254 marks an unused entry.
     */
    private final short[] arcadeButtonIndex = new short[13];
    
    @Override
    public final void open() throws IOException {
        LOG.info("connect() " + url + ", " + deviceId + ", " + name);
        if (this.controller == null) {
            throw new IllegalStateException("must set controller before connecting");
        }
        // Uses the same monitor as close() and DisconnectTask. A second HidDevice for an id
        // already registered is refused with IOException.
        synchronized (registry.connectionsView) {
        	for (Connection c : registry.connectionsView) {
        		if (c instanceof HidDevice) {
        			if (((HidDevice)c).deviceId == this.deviceId) {
        				throw new IOException("id("+this.deviceId+") is using");
        			}
        		}
        	}
        }
        // Presence is checked again because the device may have gone since construction.
        InputDeviceCompat device = InputDeviceCompat.getDevice(deviceId);
        if (device == null) {
        	throw new IOException("device not found for id:"+this.deviceId);
        }
        // This is the device's own reported name, not the friendly name field; it selects the
        // profile and becomes controllerName.
        String name = device.getName();
        
        
        
        // Only keyboards can become arcade devices. A new URL asks ArcadeDetector, while the URL
        // opened last reuses its cached type, which may already be arcade.
        synchronized (lock) {
            if (deviceType == DEVICE_TYPE_KEYBOARD) {
            	if(!url.equals(lastUrl)){
					if(ArcadeDetector.isArcade(deviceId)){
						deviceType = DEVICE_TYPE_ARCADE;
					}
            	}else{
            		deviceType = lastDeviceType;
            	}
            }
            Log.d(TAG, "HID DEVICE TYPE: " + (deviceType == DEVICE_TYPE_GAMEPAD ? "GAMEPAD" : (deviceType == DEVICE_TYPE_KEYBOARD ? "KEYBOARD" : (deviceType == DEVICE_TYPE_ARCADE ? "ARCADE" : "UNKNOWN"))));
            // Reached only when the URL prefix was not recognised at construction.
            if (deviceType == -1) {
                throw new IOException("unknown device type");
            }
            // Updated for every type, so opening a gamepad in between makes the next keyboard open
            // ask ArcadeDetector again.
            lastUrl = url;
            lastDeviceType = deviceType;
        }



		// A failed load is only logged; the profile lookups below still run.
		boolean config = DeviceConfigLoader.loadDefaultConfiguration();
        if(!config){
        	Log.w(TAG, "loadDefaultConfigureation() return false.");
        }
		
		// Tries the device name first, then the "default" profile for the same type. When both are
		// null, the built-in mappings are used.
		profile = DeviceConfigLoader.findConfig(name, deviceType); 
		if(profile == null){
			profile = DeviceConfigLoader.findConfig("default",deviceType); 
		}
		
        
        ValueTable t = new ValueTable();
        
        if(profile != null){
        	//there was a configuration file for name
            Log.i(TAG, "Found Setting "+profile.getNames());
            
            // A profile's buttons fill the table in list order, so slot i is the i-th
            // ButtonConfig. Keyboard and gamepad entries map keyCode to i; arcade entries map
            // gameAction to i.
            if(profile.getButtons() != null && profile.getButtons().size() > 0){
                Log.i(TAG, "ButtonList size = "+profile.getButtons().size() +" > 0"); 
                t.allocateNames(profile.getButtons().size());
                
                List<ButtonConfig> bl = profile.getButtons();
                //clear mapping
                clearMappings();
                for(int i = 0; i < bl.size(); i++){
                	ButtonConfig bc = bl.get(i);
                	t.ids[i] = bc.id;
                	t.names[i] = bc.name;
                	switch(deviceType) {
                		case DEVICE_TYPE_KEYBOARD:
                		case DEVICE_TYPE_GAMEPAD: {
                            // The slot's id and name are already set above, so a skipped key code
                            // leaves a named button that no key reaches.
                            if (bc.keyCode > buttonIndexByKeyCode.length - 1) {
                                // key code lies outside the lookup table
                            	continue;
                            }
            				// When two entries share a key code, the later slot wins.
            				buttonIndexByKeyCode[bc.keyCode] = (short)i; 
            			}
            				break;
            			case DEVICE_TYPE_ARCADE: {
            				if (bc instanceof GameActionMapping) {
            					// gameAction must lie between 0 and 12, or this throws
            					// ArrayIndexOutOfBoundsException.
            					arcadeButtonIndex[((GameActionMapping)bc).gameAction] = (short)i;
            				} else {
                                Log.e(TAG, "connect(): HidButton class can not be used when deviceType is DEVICE_TYPE_ARCADE. This button setting will be ignored.");
            				}
            				break;
            			}
            			default: {
                            Log.e(TAG, "connect(): deviceType is invalid.");
            				break;
            			}
                	}
                }
            }
            else {
                // An empty or missing button list falls back to the same built-in mapping and
                // names used when no profile exists.
                Log.i(TAG, "ButtonList size = "+(profile.getButtons() == null ? 0 : profile.getButtons().size()) +" <= 0"); 
            	
            	// set default mapping 
            	setDefaultMappings();
            	
            	
                configureButtons(t);
            }
            
            
            // Each profile joystick becomes a binding whose index is its list position, and the
            // table gets one entry per joystick.
            if(profile.getJoysticks() != null && profile.getJoysticks().size() > 0){
                Log.i(TAG, "JoystickList size = "+profile.getJoysticks().size() +" > 0"); 
            	joystickBindings = new Vector<JoystickBinding>();
            	List<JoystickState> snl = profile.getJoysticks();
            	for(int i = 0; i < snl.size(); i++){
            		JoystickState sn = snl.get(i);
        			joystickBindings.add(new JoystickBinding(i,sn));
            	}
            	t.allocateEntries(profile.getJoysticks().size());
            }
            else {
                Log.i(TAG, "JoystickList size = "+(profile.getJoysticks() == null ? 0 : profile.getJoysticks().size()) +" <= 0"); 
                // Without profile joysticks, the bindings are derived from the device's motion
                // ranges.
                configureJoysticks(t, device);
            }
        }
        else {
            Log.i(TAG, "Not found configuration.");
            
        	// set default mapping 
        	setDefaultMappings();
            
            configureButtons(t);
			
            configureJoysticks(t, device);
        }
        t.controllerName = name;

        // entryCount comes from the allocateEntries call in whichever joystick branch ran; every
        // entry receives setEntry(i, 8).
        for (int i = t.entryCount - 1; i >= 0; --i) {
            t.setEntry(i, 8);
        }

        // 240 << 8 is 61440.
        t.height = 240 << 8;
        // deviceType is one of the three types here, since -1 was rejected above, and the table
        // receives the same number.
        switch (deviceType) {
        case DEVICE_TYPE_KEYBOARD:
            t.deviceType = 1;
            break;
        case DEVICE_TYPE_ARCADE:
            t.deviceType = 2;
            break;
        case DEVICE_TYPE_GAMEPAD:
            t.deviceType = 0;
            break;
        }

        String version = Controller.getVersion();
        // The version must have at least three dot-separated integers. For example, "1.4.2" gives
        // versionMajor 1, versionMinor 4 and versionPatch 2. Fewer parts or a non-number throws at runtime.
        String[] versionParts = version.split("\\.");
        t.versionMajor = Integer.valueOf(versionParts[0]);
        t.versionMinor = Integer.valueOf(versionParts[1]);
        t.versionPatch = Integer.valueOf(versionParts[2]);
        t.offset = 1;
        t.limit = 2;
        t.width = 1;
        t.batteryWarning = 0xffff;
        t.batteryMinimum = 0;
        t.batteryMaximum = 0;
        // The table, the connected flag and the registry entry are all in place before
        // controller.notifyConnected() runs.
        controller.table = t;
        connected = true;
        synchronized (registry.connectionsView) {
        	registry.connections.add(this);
        }
        controller.notifyConnected();
    }

    /**
     * Writes built-in button ids and names in slot order. Keyboard and arcade slots line up one to
     * one with setDefaultMappings(). In the gamepad list, slots 6, 7 and 22 (G, H, POWER) get no
     * key from it.
     */
    private void configureButtons(ValueTable t) {
        switch (deviceType) {
        case DEVICE_TYPE_KEYBOARD:
        {
            // 25 slots: letter keys on ids 5–12 and 1–4, arrows reusing ids 1–4, then ids 102–110.
            t.allocateNames(25);
            int i = 0;
            setButton(t, i++, 5, "X");
            setButton(t, i++, 6, "C");
            setButton(t, i++, 7, "S");
            setButton(t, i++, 8, "D");
            setButton(t, i++, 9, "F");
            setButton(t, i++, 10, "V");
            setButton(t, i++, 11, "G");
            setButton(t, i++, 12, "B");
            setButton(t, i++, 1, "I");
            setButton(t, i++, 2, "K");
            setButton(t, i++, 3, "J");
            setButton(t, i++, 4, "L");
            setButton(t, i++, 1, "UP");
            setButton(t, i++, 2, "DOWN");
            setButton(t, i++, 3, "LEFT");
            setButton(t, i++, 4, "RIGHT");
            setButton(t, i++, 102, "1");
            setButton(t, i++, 103, "2");
            setButton(t, i++, 104, "3");
            setButton(t, i++, 105, "4");
            setButton(t, i++, 106, "LALT");
            setButton(t, i++, 107, "RALT");
            setButton(t, i++, 108, "ENTER");
            setButton(t, i++, 109, "SPACE");
            setButton(t, i++, 110, "TAB");
        }
        break;
        case DEVICE_TYPE_ARCADE:
        {
            t.allocateNames(12);
            int i = 0;
            // Arcade ids 5 to 12 and then 1 to 4 are the numbers arcadeButtonIndex is keyed by.
            setButton(t, i++, 5, "A");
            setButton(t, i++, 6, "B");
            setButton(t, i++, 7, "C");
            setButton(t, i++, 8, "D");
            setButton(t, i++, 9, "E");
            setButton(t, i++, 10, "F");
            setButton(t, i++, 11, "G");
            setButton(t, i++, 12, "H");
            setButton(t, i++, 1, "UP");
            setButton(t, i++, 2, "DOWN");
            setButton(t, i++, 3, "LEFT");
            setButton(t, i++, 4, "RIGHT");
        }
        break;
        default:
        {
            // The default branch serves gamepads with 39 slots. Ids 5–12 and 1–4 cover the face
            // and direction buttons, followed by the center, shoulder, stick, system and numbered
            // buttons.
            t.allocateNames(39);
            int i = 0;
            setButton(t, i++, 5, "A");
            setButton(t, i++, 6, "B");
            setButton(t, i++, 7, "C");
            setButton(t, i++, 8, "D");
            setButton(t, i++, 9, "E");
            setButton(t, i++, 10, "F");
            setButton(t, i++, 11, "G");
            setButton(t, i++, 12, "H");
            setButton(t, i++, 1, "UP");
            setButton(t, i++, 2, "DOWN");
            setButton(t, i++, 3, "LEFT");
            setButton(t, i++, 4, "RIGHT");
            setButton(t, i++, 31, "CENTER");
            setButton(t, i++, 102, "L1");
            setButton(t, i++, 103, "R1");
            setButton(t, i++, 104, "L2");
            setButton(t, i++, 105, "R2");
            setButton(t, i++, 106, "THUMBL");
            setButton(t, i++, 107, "THUMBR");
            setButton(t, i++, 108, "START");
            setButton(t, i++, 109, "SELECT");
            setButton(t, i++, 110, "MODE");
            setButton(t, i++, 111, "POWER");
            setButton(t, i++, 188, "1");
            setButton(t, i++, 189, "2");
            setButton(t, i++, 190, "3");
            setButton(t, i++, 191, "4");
            setButton(t, i++, 192, "5");
            setButton(t, i++, 193, "6");
            setButton(t, i++, 194, "7");
            setButton(t, i++, 195, "8");
            setButton(t, i++, 196, "9");
            setButton(t, i++, 197, "10");
            setButton(t, i++, 198, "11");
            setButton(t, i++, 199, "12");
            setButton(t, i++, 200, "13");
            setButton(t, i++, 201, "14");
            setButton(t, i++, 202, "15");
            setButton(t, i++, 203, "16");
        }
        break;
        }
    }
	
    /**
     * Pairs X/Y, Z/RZ and HAT_X/HAT_Y, then each trigger alone, advancing the index only when a
     * group matched. Every range still unmatched becomes its own binding. Example: a device with
     * X, Y, Z, RZ and one other axis gets indices 0 and 1 for the pairs and 2 for the extra, so
     * three entries are allocated.
     */
    private void configureJoysticks(ValueTable t, InputDeviceCompat device) {
		List<InputDeviceCompat.MotionRange> motionRanges = device
            .getMotionRanges();
    	joystickBindings = new Vector<JoystickBinding>();
        int i = 0;
        if (matchJoystickAxes(i,
                              motionRanges, MotionAxes.AXIS_X, MotionAxes.AXIS_Y)) {
            ++i;
        }
        if (matchJoystickAxes(i,
                              motionRanges, MotionAxes.AXIS_Z, MotionAxes.AXIS_RZ)) {
            ++i;
        }
        if (matchJoystickAxes(i,
                              motionRanges, MotionAxes.AXIS_HAT_X, MotionAxes.AXIS_HAT_Y)) {
            ++i;
        }
        if (matchJoystickAxes(i,
        			motionRanges, MotionAxes.AXIS_LTRIGGER, -1)) {
        	++i;
        }
        if (matchJoystickAxes(i,
        			motionRanges, MotionAxes.AXIS_RTRIGGER, -1)) {
        	++i;
        }
        for (InputDeviceCompat.MotionRange motionRange : motionRanges) {
            JoystickState sn = new JoystickState(motionRange.getAxis(),
                motionRange.getMax(), motionRange.getMin(),
                motionRange.getFlat(), -1, 0, 0, 0);
            JoystickBinding binding = new JoystickBinding(i,sn);
            joystickBindings.add(binding);
            ++i;
        }
        t.allocateEntries(i);
    }

    /**
     * Matches on either the state's x axis or its y axis.
     */
    private JoystickBinding findJoystickBinding(final int axis) {
    	for (JoystickBinding binding : joystickBindings) {
        	if (binding.state.xAxis == axis || binding.state.yAxis == axis) {
        		return binding;
        	}
        }
        return null;
	}
    
    /**
     * Binds the motion ranges of the given axis pair to a joystick and removes
     * them from the list; returns whether any of the axes was found.
     */
    private boolean matchJoystickAxes(final int i,
        final List<InputDeviceCompat.MotionRange> motionRanges, final int x,
        final int y) {
        boolean res = false;
        InputDeviceCompat.MotionRange xm = null, ym = null;
        for (InputDeviceCompat.MotionRange motionRange : motionRanges) {
            // For a pair, whichever axis is seen first creates the binding. Its partner, found
            // later in the same scan, is added to it through findJoystickBinding, so a complete
            // pair gives one binding.
            if (motionRange.getAxis() == x) {
            	if (y == -1) {
                    JoystickState sn = new JoystickState();
                    sn.setXAxis(motionRange.getAxis(), motionRange
                        .getMax(), motionRange.getMin(), motionRange.getFlat());
                    JoystickBinding binding = new JoystickBinding(i,sn);
                    joystickBindings.add(binding);
            	} else {
            		
            		JoystickBinding binding = findJoystickBinding(y);
            		if (binding != null) {
                		binding.state.setXAxis(motionRange.getAxis(), motionRange
                                .getMax(), motionRange.getMin(), motionRange.getFlat());
            		}
            		else {
                        JoystickState sn = new JoystickState();
                        sn.setXAxis(motionRange.getAxis(), motionRange
                            .getMax(), motionRange.getMin(), motionRange.getFlat());
                        binding = new JoystickBinding(i, sn);
                        joystickBindings.add(binding);
            		}
            	}
                xm = motionRange;
                res = true;
            }
            else if (motionRange.getAxis() == y) {
            	if (x == -1) {
                    JoystickState sn = new JoystickState();
                    sn.setYAxis(motionRange.getAxis(), motionRange
                            .getMax(), motionRange.getMin(), motionRange.getFlat());
                        JoystickBinding binding = new JoystickBinding(i,sn);
                        joystickBindings.add(binding);
            	} else {
            		
            		JoystickBinding binding = findJoystickBinding(x);
            		if (binding != null) {
                        binding.state.setYAxis(motionRange.getAxis(), motionRange
                                .getMax(), motionRange.getMin(), motionRange.getFlat());
            		}
            		else {
                        JoystickState sn = new JoystickState();
                        sn.setYAxis(motionRange.getAxis(), motionRange
                            .getMax(), motionRange.getMin(), motionRange.getFlat());
                        binding = new JoystickBinding(i, sn);
                        joystickBindings.add(binding);
            		}
            	}
                ym = motionRange;
                res = true;
            }
        }
        // Removal waits until the loop ends so the for-each iteration is not disturbed. Removed
        // ranges are then skipped by the leftover pass in configureJoysticks.
        if (xm != null) {
        	motionRanges.remove(xm);
        }
        if (ym != null) {
        	motionRanges.remove(ym);
        }
        return res;
    }

    /**
     * Every mapping path in open() runs this, so a reopened instance keeps nothing from its
     * previous mapping.
     */
    private void clearMappings() {
    	for(int i=0; i<buttonIndexByKeyCode.length; i++){
    		buttonIndexByKeyCode[i] = 254;//Set 254 - Not used.
    	}
    	for(int i=0; i<arcadeButtonIndex.length; i++){
    		arcadeButtonIndex[i] = 254;//Set 254 - Not used.
    	}
    }
    
    /**
     * Starts from cleared tables; the slot numbers match the order configureButtons() writes names
     * in. open() calls this only after rejecting -1.
     */
    private void setDefaultMappings() {
        clearMappings();
        
    	switch(deviceType){
    		case DEVICE_TYPE_KEYBOARD:{
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_X] = (short)0;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_C] = (short)1;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_S] = (short)2;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_D] = (short)3;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_F] = (short)4;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_V] = (short)5;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_G] = (short)6;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_B] = (short)7;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_I] = (short)8;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_K] = (short)9;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_J] = (short)10;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_L] = (short)11;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_DPAD_UP] = (short)12;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_DPAD_DOWN] = (short)13;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_DPAD_LEFT] = (short)14;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_DPAD_RIGHT] = (short)15;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_1] = (short)16;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_2] = (short)17;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_3] = (short)18;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_4] = (short)19;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_ALT_LEFT] = (short)20;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_ALT_RIGHT] = (short)21;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_ENTER] = (short)22;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_SPACE] = (short)23;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_TAB] = (short)24;
    		}
    			break;
    		case DEVICE_TYPE_GAMEPAD: {
    			//all GAMEPAD mapping goes here
    			buttonIndexByKeyCode[buttonA] = (short)0;
    			buttonIndexByKeyCode[buttonB] = (short)1;
    			buttonIndexByKeyCode[buttonC] = (short)2;
    			buttonIndexByKeyCode[buttonX] = (short)3;
    			buttonIndexByKeyCode[buttonY] = (short)4;
    			buttonIndexByKeyCode[buttonZ] = (short)5;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_DPAD_UP] = (short)8;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_DPAD_DOWN] = (short)9;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_DPAD_LEFT] = (short)10;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_DPAD_RIGHT] = (short)11;
    			buttonIndexByKeyCode[KeyEvent.KEYCODE_DPAD_CENTER] = (short)12;
    			buttonIndexByKeyCode[buttonL1] = (short)13;
    			buttonIndexByKeyCode[buttonR1] = (short)14;
    			buttonIndexByKeyCode[buttonL2] = (short)15;
    			buttonIndexByKeyCode[buttonR2] = (short)16;
    			buttonIndexByKeyCode[buttonThumbL] = (short)17;
    			buttonIndexByKeyCode[buttonThumbR] = (short)18;
    			buttonIndexByKeyCode[buttonStart] = (short)19;
    			buttonIndexByKeyCode[buttonSelect] = (short)20;
    			buttonIndexByKeyCode[buttonMode] = (short)21;
    			buttonIndexByKeyCode[button1] = (short)23;
    			buttonIndexByKeyCode[button2] = (short)24;
    			buttonIndexByKeyCode[button3] = (short)25;
    			buttonIndexByKeyCode[button4] = (short)26;
    			buttonIndexByKeyCode[button5] = (short)27;
    			buttonIndexByKeyCode[button6] = (short)28;
    			buttonIndexByKeyCode[button7] = (short)29;
    			buttonIndexByKeyCode[button8] = (short)30;
    			buttonIndexByKeyCode[button9] = (short)31;
    			buttonIndexByKeyCode[button10] = (short)32;
    			buttonIndexByKeyCode[button11] = (short)33;
    			buttonIndexByKeyCode[button12] = (short)34;
    			buttonIndexByKeyCode[button13] = (short)35;
    			buttonIndexByKeyCode[button14] = (short)36;
    			buttonIndexByKeyCode[button15] = (short)37;
    			buttonIndexByKeyCode[button16] = (short)38;
    		}
    			break;
    		case DEVICE_TYPE_ARCADE: {
    			
    			// Keyed by the arcade ids from configureButtons(): 5–12 go to slots 0–7, and 1–4
    			// go to slots 8–11.
    			arcadeButtonIndex[5] = (short)0;
    			arcadeButtonIndex[6] = (short)1;
    			arcadeButtonIndex[7] = (short)2;
    			arcadeButtonIndex[8] = (short)3;
    			arcadeButtonIndex[9] = (short)4;
    			arcadeButtonIndex[10] = (short)5;
    			arcadeButtonIndex[11] = (short)6;
    			arcadeButtonIndex[12] = (short)7;
    			arcadeButtonIndex[1] = (short)8;
    			arcadeButtonIndex[2] = (short)9;
    			arcadeButtonIndex[3] = (short)10;
    			arcadeButtonIndex[4] = (short)11;
    			break;
    		}
    		default: {
    			throw new RuntimeException("unknown DEVICE_TYPE");
    		}
    	}

    }

    @Override
    public final byte[] read(byte[] b) { throw new UnsupportedOperationException(); }

    @Override
    public final void write(byte[] b) { throw new UnsupportedOperationException(); }

    /**
     * Set by open() once everything is registered. close() checks it, so only the first close
     * after an open does any work.
     */
    private boolean connected;
    
    @Override
    public final boolean isOpen() {
        return connected;
    }

    @Override
    public final void close() {
        LOG.fine("disconnect() isConnected=" + connected);
        if (connected) {
        	synchronized (registry.connectionsView) {
        		registry.connections.remove(this);
        	}
            connected = false;
            controller.notifyDisconnected();
            // Dropping the controller makes open() throw until attach() is called again.
            controller = null;
        }
    }

    @Override
    public final boolean isSecure() {
        return false;
    }

    public final boolean supportsAsyncReading() {
        LOG.info("supportsAsyncReading()");
        return false;
    }



    @Override
	public String toString() {
		return getClass().getSimpleName()+"["+url+","+name+"]";
	}

	/**
	 * Ties a JoystickState to the table entry index assigned when bindings are built.
	 */
	static final class JoystickBinding {
    	final JoystickState state;
    	private final int index;
    	private float offsetX = 0;
    	private float offsetY = 0;
		public JoystickBinding(final int index,final JoystickState state) {
			super();
			this.state = state;
			this.index = index;
		}
    }
    
    /**
     * Runs for both USB detach and Bluetooth ACL disconnect broadcasts. It closes the device and
     * returns true only when the id is no longer listed; otherwise it returns false and leaves the
     * device open.
     */
    final boolean notifyUsbDetached() {
    	LOG.fine("notifyUsbDeviceDetached() id="+this.deviceId);
    	if (isDevicePresent(this.deviceId)) {
    		return false;
    	}
    	else {
    		this.close();
    		return true;
    	}
    }

	/**
	 * buttonNo must be below the size passed to allocateNames, since ids and names are indexed
	 * directly.
	 */
	private static void setButton(final ValueTable t, final int buttonNo, final int id, final String name) {
		t.ids[buttonNo] = id;
		t.names[buttonNo] = name;
	}
	/**
	 * Closes every registered HidDevice whose id has vanished. When a pass closes none and tries
	 * remain, it reposts itself after 250 ms. Five tries thus allow up to five more passes over
	 * 1.25 s. An empty registry ends it at once without reposting.
	 */
	final static class DisconnectTask implements Runnable
    {
    	private final List<Connection> connections;
    	int tryCount;
    	private DisconnectTask(){
    		// Holds the registry's read-only view, which is also the monitor open() and close()
    		// lock.
    		this.connections = HidDevice.registry.connectionsView;
    	}
    	@Override
    	public final void run() {
    		boolean handled = false;
			// close() re-enters this same monitor to remove the device, which Java's reentrant
			// monitors allow.
			synchronized (connections) {
    			if (connections.size() == 0) {
    				return;
    			}
    			// iterate over a copy: closing a device removes it from the list
    			for (Connection connection : new ArrayList<Connection>(connections)) {
        			if (connection instanceof HidDevice) {
            			handled |= ((HidDevice)connection).notifyUsbDetached();
            		}
        		}
    		}
    		// Stops after the first pass that closes something, or once tryCount reaches 0.
    		if (!handled && tryCount > 0) {
        		Log.d(TAG, "tring to disconnect. trycnt="+tryCount);
        		--tryCount;
        		handler.postDelayed(this, 250);
    		}
    	}
    }
}
