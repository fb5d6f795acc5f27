/*
 * Robolectric test of UiManager's connect flow, from the scan menu through a device search. setUp
 * clears the library's static Bluetooth state, grants the connect and scan permissions and enables
 * the shadow adapter. search() moves from the manager's pending state to the scan menu, picks item
 * 0, and waits for the search worker's ready callback by idling the main looper. It then advances
 * to the result state. The test checks that, with no pad present, the result is a dialog showing
 * resource string 9 whose next state is the scan state.
 */
package com.ixrilia.zc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import com.ixrilia.controller.Controller;
import com.ixrilia.controller.PadFrames;
import com.ixrilia.controller.PreferenceConnectorStorage;
import com.ixrilia.strings.ResourceStrings;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The connect state machine from the scan menu through a device search. */
@RunWith(RobolectricTestRunner.class)
public class UiManagerTest {
    Application app;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Runs first because the library keeps its adapter, factory and connect times in static
        // fields, which would otherwise carry over from an earlier test in the same JVM.
        PadFrames.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** Scan menu, "Search", then what the search state leads to once its worker is done. */
    UiState search() throws InterruptedException {
        UiManager m = UiManager.forController(new Controller(1, 1), PreferenceConnectorStorage.getInstance(app));
        SelectionState scan = (SelectionState) m.transition(m.pending, m.getScanState());
        assertEquals("Search for controllers", scan.labels[0]);
        AsyncState searching = (AsyncState) m.transition(scan, scan.getItem(0));
        assertEquals("Searching for controllers...", searching.status);
        final AtomicBoolean ready = new AtomicBoolean();
        searching.setListener(new StatusListener() {
            public void onStatusChanged(String status) {}
            public void onReady() { ready.set(true); }
        });
        // The worker waits on tasks posted to the main looper, so the looper must be idled or
        // onReady never fires; 2000 rounds of 10 ms give about 20 s, after which advanceToResult
        // runs whether or not ready was set.
        for (int i = 0; i < 2000 && !ready.get(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return searching.advanceToResult();
    }

    @Test
    public void searchWithoutPadSaysNoneFound() throws Exception {
        DialogState none = (DialogState) search();
        assertEquals(ResourceStrings.getInstance().getString(9), none.message);
        // assertSame checks that the dialog leads back to the very scan state object the manager
        // hands out, not just an equal one.
        assertSame(none.manager.getScanState(), none.next);
    }
}
