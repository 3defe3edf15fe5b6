/*
 * Robolectric tests of the Bluetooth link to the tester, run against a stub device through the
 * SurfoxDevice shadow, plus the ReadingHelper parsing and averaging rules. The link tests either
 * start a LoginActivity and hand it an Events listener, or drive the app's BluetoothManager
 * directly with start and stop. They then wait until the listener has seen the expected callbacks
 * and the manager reports the expected state. The stub's connection count shows whether a restart
 * opened a new link or kept the old one.
 */
package com.talvezo.surfox.managers;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.SurfoxApp;
import com.talvezo.surfox.activities.LoginActivity;
import com.talvezo.surfox.helpers.ReadingHelper;
import com.talvezo.surfox.interfaces.ReceiveDataListener;
import com.talvezo.surfox.stubs.SurfoxDeviceStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the device link, from the login screen that starts it; the manager's states and the reading rules. */
@Config(shadows = SurfoxDeviceStub.ShadowSurfoxDevice.class)
public class DeviceTest extends AppTestBase {

    /** A screen's listener that notes what reaches it. */
    static class Events implements ReceiveDataListener {
        /**
         * A copy-on-write list, so it can be read while callbacks are still adding to it.
         */
        final List<String> list = new CopyOnWriteArrayList<>();
        public void onDeviceConnected() { list.add("connected"); }
        public void onDeviceDisconnected() { list.add("disconnected"); }
        public void onSerialReceived(Long serial) { list.add("serial " + serial); }
        /**
         * Battery values arrive as Float, so they appear as, for example, "battery 3870.0".
         */
        public void onBatteryInfoReceived(Float batt) { list.add("battery " + batt); }
        public void onMeasureReceived(Float measure) { list.add("measure " + measure); }
    }

    private static BluetoothManager manager() {
        // The manager belongs to the app instance, so the activity and these tests act on the same
        // manager.
        return SurfoxApp.getInstance().getBluetoothManager();
    }

    @Test
    public void pairedTesterConnectsHandsReadingsAndReconnectsAfterDrop() throws Exception {
        SurfoxDeviceStub device = new SurfoxDeviceStub();
        device.bond();
        device.setSerial(12345);
        device.setBattery(3870);
        device.setMeasure(5.5f);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Events events = new Events();
        activity.setBluetoothDelegate(events);

        waitFor(() -> events.list.contains("serial 12345") && events.list.contains("battery 3870.0")
                && events.list.contains("measure 5.5"));
        assertEquals(BluetoothManager.State.STATE_CONNECTED, manager().getState());

        // Cleared so that only events after the drop are checked.
        events.list.clear();
        device.dropLink();
        // After the drop the manager reconnects on its own: the first event is disconnected, then
        // connected, and then readings arrive again.
        waitFor(() -> events.list.contains("connected") && manager().getState() == BluetoothManager.State.STATE_CONNECTED);
        assertEquals("disconnected", events.list.get(0));
        waitFor(() -> events.list.contains("measure 5.5"));
    }

    @Test
    public void unpairedTesterIsFoundByDiscoveryAndConnected() throws Exception {
        // The stub is not bonded, so it can only be reached by discovery.
        SurfoxDeviceStub device = new SurfoxDeviceStub();
        device.setSerial(777);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Events events = new Events();
        activity.setBluetoothDelegate(events);

        waitFor(() -> events.list.contains("serial 777"));
        assertEquals(BluetoothManager.State.STATE_CONNECTED, manager().getState());
        // The adapter still has no bonded devices, so connecting did not pair the tester.
        assertTrue(activity.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter().getBondedDevices().isEmpty());
    }

    @Test
    public void managerSearchesWithBluetoothOffAndKeepsAnOpenLinkOnRestart() throws Exception {
        BluetoothManager manager = manager();
        Events first = new Events();
        // With no tester present, the manager goes to searching and tells the listener it is
        // disconnected.
        manager.start(first);
        assertEquals(BluetoothManager.State.STATE_SEARCHING, manager.getState());
        assertEquals(Arrays.asList("disconnected"), first.list);

        // Once a bonded stub exists, starting again connects.
        new SurfoxDeviceStub().bond();
        manager.start(first);
        waitFor(() -> manager.getState() == BluetoothManager.State.STATE_CONNECTED && first.list.contains("connected"));
        Events second = new Events();
        // Starting with a new listener while connected keeps the link and swaps the delegate,
        // without sending the new listener any event.
        manager.start(second);
        assertEquals(BluetoothManager.State.STATE_CONNECTED, manager.getState());
        assertSame(second, manager.getDelegate());
        assertTrue(second.list.isEmpty());

        // stop resets the state to none and clears the delegate.
        manager.stop();
        assertEquals(BluetoothManager.State.STATE_NONE, manager.getState());
        assertNull(manager.getDelegate());
    }

    /** Lets the link settle for a while, then checks it is still the tester's one link. */
    private static void assertOneLinkAfterAWhile(SurfoxDeviceStub device, int links) throws Exception {
        // Waits 800 ms of wall time through waitFor, then checks that the link is still up and how
        // many connections the stub has seen.
        long end = System.currentTimeMillis() + 800;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(BluetoothManager.State.STATE_CONNECTED, manager().getState());
        assertEquals(links, device.connections());
    }

    @Test
    public void bondChangeOfAnotherDeviceLeavesTheTesterLinkAlone() throws Exception {
        SurfoxDeviceStub device = new SurfoxDeviceStub();
        device.bond();
        device.setSerial(12345);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Events events = new Events();
        activity.setBluetoothDelegate(events);
        waitFor(() -> events.list.contains("serial 12345"));
        events.list.clear();

        // A bonded headset unrelated to the tester; its bond broadcast must leave the tester's
        // link at one connection, with no disconnect event.
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(headset).setName("Headset");
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        assertOneLinkAfterAWhile(device, 1);
        assertFalse(events.list.contains("disconnected"));
    }

    @Test
    public void startWhileConnectingHandsTheNewAttemptToTheNewListener() throws Exception {
        SurfoxDeviceStub device = new SurfoxDeviceStub();
        device.bond();
        device.setSerial(12345);
        // start without a listener and then with one leaves the manager in the connecting state.
        manager().start();
        manager().start(new Events());
        assertEquals(BluetoothManager.State.STATE_CONNECTING, manager().getState());
        Events events = new Events();
        // A third start during the connect hands the attempt to this listener; the stub sees two
        // connections in all.
        manager().start(events);

        assertSame(events, manager().getDelegate());
        waitFor(() -> events.list.contains("serial 12345"));
        assertOneLinkAfterAWhile(device, 2);
    }


    @Test
    public void readingsWithTheKeyFirstOrUnfinishedOrNotNumbersAreRejected() {
        // Each reading is rejected in three ways: with no opening tag before the key, with no
        // closing "/>", and with a value that is not a number.
        assertNull(ReadingHelper.getSerial("serialNumber=12345/>"));
        assertNull(ReadingHelper.getBatteryValue("battery=\"3870\"/>"));
        assertNull(ReadingHelper.getMeasure("surfox=\"5.0\"/>"));
        assertNull(ReadingHelper.getSerial("<info serialNumber=12345"));
        assertNull(ReadingHelper.getBatteryValue("<info battery=\"3870"));
        assertNull(ReadingHelper.getMeasure("<info surfox=\"5.0"));
        assertNull(ReadingHelper.getSerial("<info serialNumber=A1/>"));
        assertNull(ReadingHelper.getBatteryValue("<info battery=\"full\"/>"));
        assertNull(ReadingHelper.getMeasure("<info surfox=\"\"/>"));
    }

    @Test
    public void readingAverageIsRoundedAndZeroWithoutReadings() {
        // (1.2 + 2.0 + 2.4) / 3 = 1.87, which rounds to 2; an empty list gives 0 rather than
        // failing.
        assertEquals(2, ReadingHelper.getReadingAverage(Arrays.asList(1.2f, 2.0f, 2.4f)));
        assertEquals(0, ReadingHelper.getReadingAverage(new ArrayList<Float>()));
    }
}
