/*
 * Per-controller hub that creates, caches and switches the UI states and remembers the chosen
 * device and auto-connect flag. forController keeps one manager per controller in a static table,
 * and the constructor enters the start state at once. Most states are built lazily and reused, so
 * fields set on them, such as the select state's device, persist between uses. transition checks
 * that the caller is the pending state, runs the target's execute, then records the target as
 * pending. Reads and writes of the device and flag go to the ConnectionRegistry when one was given
 * and to local defaults otherwise.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.controller.AppGlobals;
import com.ixrilia.strings.ResourceStrings;
import com.ixrilia.controller.Connection;
import com.ixrilia.controller.ConnectionManager;
import com.ixrilia.controller.ConnectionRegistry;
import com.ixrilia.controller.Controller;

import java.util.Hashtable;
import java.util.Vector;

public final class UiManager
{
  // Instances of UiManager, indexed by Controller object
  private static Hashtable<Controller, UiManager> instances = new Hashtable<Controller, UiManager>(1);

  public Controller controller;
  private ConnectionRegistry store;
  /**
   * Set by setAvailable and used to choose where the stopper leads. It is separate from the
   * auto-connect flag that isEnabled reads.
   */
  boolean enabled = true;
  /**
   * Device chosen for connection. The mode-1 run sets it and setAvailable clears it; non-null
   * means isSelecting.
   */
  Connection device = null;
  private boolean defaultEnabled = true;
  private Connection defaultDevice = null;
  boolean deviceChanged = false;

  DeviceSearchState stopSearchState;
  DeviceSearchState disconnectState;
  private ConnectionManager searcher;

  /**
   * State most recently entered through transition; transition requires its caller to pass this
   * state as src.
   */
  public UiState pending;

  private StartState startState;
  private ActionState scanState;
  private ActionState pairState;
  private ActionState helpState;
  private DeviceSearchState searchState;
  private ActionState deviceListState;
  private DeviceSearchState selectState;

  private UiManager(Controller controller, ConnectionRegistry store)
  {
    this.controller = controller;
    this.store = store;
    // Both src and pending are null here, so the first transition passes the check.
    transition(null, getStartState());
  }

  public final void setAvailable(boolean enabled)
  {
    this.enabled = enabled;
    this.device = null;
  }

  boolean isSelecting()
  {
    return this.device != null;
  }

  public static UiManager forController(Controller controller, ConnectionRegistry store) {
    UiManager man = instances.get(controller);
    if (man == null) {
      man = new UiManager(controller, store);
      instances.put(controller, man);
    }
    return man;
  }

  /**
   * Obtain a ConnectionManager for searching.
   */
  final ConnectionManager getSearcher()
  {
    if (this.searcher == null)
      this.searcher = AppGlobals.getConnectionManager();
    return this.searcher;
  }
  /**
   * Returns the stored flag, or the local default when there is no store.
   */
  public final boolean isEnabled()  {
    if(store != null){
      return store.isEnabled();
    }

    return defaultEnabled;
  }

  public final void setAutoConnect(boolean enabled) {
    if(store != null){
      store.setEnabled(enabled);
    }else{
      this.defaultEnabled = enabled;
    }

  }
  /**
   * Returns the device remembered for this controller.
   */
  final Connection getDevice() {
    if (store != null)
      return store.getConnection(this.controller.reportMode);
    return this.defaultDevice;
  }
  /**
   * Remembers the device for this controller.
   * @param dev
   */
  final void setDevice(Connection dev) {
    Connection old = null;
    if (store != null) {
      old = store.getConnection(controller.reportMode);
      store.setConnection(controller.reportMode, dev);
    } else {
      old = defaultDevice;
      defaultDevice = dev;
    }
    // deviceChanged becomes true only when auto-connect was off and there was no old device or its URL
    // differs, ignoring case. Auto-connect is then switched on. dev must be non-null on that path.
    this.deviceChanged = false;
    if (!isEnabled())
    {
      // Example: with auto-connect off, an old URL "a" and a new "A" leave the flag off and
      // deviceChanged false; a new URL "b" turns the flag on and sets deviceChanged.
      if ((old == null) || (!old.getUrl().equalsIgnoreCase(dev.getUrl()))) {
        setAutoConnect(true);
        this.deviceChanged = true;
      }
    }
  }

  /**
   * Tells whether a device is remembered for this controller.
   * @return
   */
  public final boolean hasDevice() {
    return getDevice() != null;
  }
  /**
   * Lists the stored devices, or null when there is no store.
   * @return
   */
  final Vector<Connection> getDevices() {
    if (this.store != null) {
      return this.store.listConnections();
    }
    return null;
  }

  public final boolean hasDevices() {
    Vector<?> devices = getDevices();
    // Having no store and having an empty list both give false.
    return (devices != null) && (devices.size() > 0);
  }

  /**
   * Returns the start state.
   */
  public final UiState getStartState()
  {
    if (this.startState == null)
      this.startState = new StartState(this);
    return this.startState;
  }

  public final UiState getScanState()
  {
    if (this.scanState == null)
      this.scanState = new ActionState(this, 1);
    return this.scanState;
  }

  public final UiState getPairState()
  {
    if (this.pairState == null)
      this.pairState = new ActionState(this, 0);
    return this.pairState;
  }

  public final UiState getHelpState()
  {
    if (this.helpState == null)
      this.helpState = new ActionState(this, 3);
    return this.helpState;
  }

  public final UiState getSearchState()
  {
    // A mode-3 DeviceSearchState; building it also creates stopSearchState.
    if (this.searchState == null)
      this.searchState = new DeviceSearchState(this, 3);
    return this.searchState;
  }

  final UiState getDeviceListState()
  {
    if (this.deviceListState == null)
      this.deviceListState = new ActionState(this, 2);
    return this.deviceListState;
  }

  public final UiState getAutoConnectState()
  {
    // Connects to the remembered device, with the scan state as where error dialogs lead back;
    // getDevice can return null when nothing is remembered.
    return getSelectState(getDevice(), getScanState());
  }


  public final UiState transition(UiState src, UiState dst)
  {
    // Rejects any src other than the pending state, so a stale state object cannot move the UI.
    // execute runs before pending changes, so if it throws, the old state stays pending.
    if (src != this.pending)
    {
      throw new IllegalStateException();
    }
    dst.execute();
    this.pending = dst;
    return dst;
  }

  final UiState getSelectState(Connection device, UiState previous)
  {
    if (this.selectState == null)
      this.selectState = new DeviceSearchState(this, 1);
    DeviceSearchState sel = this.selectState;
    sel.previous = previous;
    sel.device = device;
    return sel;
  }

  final UiState errorWith(Throwable thr, UiState next)
  {
    DialogState dialog = new DialogState(this);
    dialog.delay = -1;
    dialog.type2 = 1;
    dialog.label = ResourceStrings.getInstance().format(0, null);
    // A SecurityException picks message 27; anything else, including a null thr, picks 12.
    dialog.message = (thr instanceof SecurityException ? ResourceStrings.getInstance().format(27, null) : ResourceStrings.getInstance().format(12, null));
    dialog.next = next;
    return dialog;
  }

  final UiState errorFrom(Throwable thr)
  {
    DialogState dialog = new DialogState(this);
    dialog.delay = -1;
    dialog.type2 = 1;
    dialog.label = ResourceStrings.getInstance().format(0, null);
    dialog.next = getScanState();
    // Same choice with 26 and 25, but this dialog always leads back to the scan state.
    dialog.message = (thr instanceof SecurityException ? ResourceStrings.getInstance().format(26, null) : ResourceStrings.getInstance().format(25, null));
    return dialog;
  }

  public final UiState messageState(String txt, UiState next)
  {
    // Same shape as the error dialogs except that type2 is 0 and the caller supplies the message
    // text.
    DialogState dialog = new DialogState(this);
    dialog.delay = -1;
    dialog.type2 = 0;
    dialog.label = ResourceStrings.getInstance().format(0, null);
    dialog.message = txt;
    dialog.next = next;
    return dialog;

  }

  /**
   * Auto-connect on shows message 21, off shows 22.
   */
  final UiState confirmState(boolean autoConnect, UiState next)
  {
    if (autoConnect) {
      return messageState(ResourceStrings.getInstance().format(21, null), next);
    }
    return messageState(ResourceStrings.getInstance().format(22, null), next);
  }
}
