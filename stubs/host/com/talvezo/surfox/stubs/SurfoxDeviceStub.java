package com.talvezo.surfox.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * A plain stand-in of the Surfox tester under Robolectric's Bluetooth shadows, used by the tests in
 * place of the real tester device and its Bluetooth link. It switches the adapter on and is a
 * device named with "Walter Surfox", bonded ({@link #bond()}) or only in range, in which case a
 * discovery the app starts finds it (the ACTION_FOUND broadcast Android would send). Once the
 * app's RFCOMM socket connects it writes its readings into that socket, one reading a read, in the
 * device's tag form that ReadingHelper parses: {@code <info serialNumber=12345/>},
 * {@code <info battery="3870"/>} (mV) and {@code <info surfox="5.0"/>} (mV); the tester repeats
 * them every {@link #PERIOD} ms with the values a test gives. {@link #dropLink()} ends the link as
 * a tester switched off or out of range would.
 * <p>
 * Robolectric's own device shadow hands every caller one kept socket, and closing a socket does
 * not end a read on it. {@link ShadowSurfoxDevice} (register it with
 * {@code @Config(shadows = SurfoxDeviceStub.ShadowSurfoxDevice.class)}) gives a new socket to each
 * call as Android does, and the stand-in ends the reads of a socket the app has closed.
 */
public class SurfoxDeviceStub {

    public static final String NAME = "Walter Surfox 01";
    public static final long PERIOD = 100;
    /** How long the tester takes to accept a connection, in ms. */
    public static final long CONNECT_TIME = 200;

    /** Android's part: a new RFCOMM socket for each call, as on a device, that takes a while to connect. */
    @Implements(BluetoothDevice.class)
    public static class ShadowSurfoxDevice extends ShadowBluetoothDevice {
        final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<>();
        final Map<BluetoothSocket, Long> connecting = new ConcurrentHashMap<>();

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            shadowOf(socket).blockConnect();
            connecting.put(socket, System.currentTimeMillis());
            sockets.add(socket);
            return socket;
        }
    }

    private final Application mApp;
    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private Long mSerial;
    private Integer mBattery;
    private Float mMeasure;
    private boolean mDrop;

    /** Switches the adapter on and puts the tester in range; {@link #bond()} pairs it. */
    public SurfoxDeviceStub() {
        mApp = RuntimeEnvironment.getApplication();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setEnabled(true);
        mDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(mDevice).setName(NAME);
        Thread thread = new Thread(this::run, "SurfoxDeviceStub");
        thread.setDaemon(true);
        thread.start();
    }

    public void bond() {
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(mDevice));
    }

    public synchronized void setSerial(long serial) {
        mSerial = serial;
    }

    public synchronized void setBattery(int millivolts) {
        mBattery = millivolts;
    }

    public synchronized void setMeasure(float millivolts) {
        mMeasure = millivolts;
    }

    /** Ends the current link; the tester stays in range for the app's next connection. */
    public synchronized void dropLink() {
        mDrop = true;
    }

    /** How many links the app has opened to this tester. */
    public int connections() {
        return sockets().size();
    }

    private List<BluetoothSocket> sockets() {
        return ((ShadowSurfoxDevice) shadowOf(mDevice)).sockets;
    }

    private void run() {
        boolean found = false;
        try {
            while (true) {
                // A later test has its own application: this tester then idles, alive, so that
                // reads still pending on its sockets just wait.
                if (RuntimeEnvironment.getApplication() != mApp) {
                    Thread.sleep(1000);
                    continue;
                }
                if (!mAdapter.isDiscovering()) {
                    found = false;
                } else if (!found) {
                    found = true;
                    final Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
                    new Handler(Looper.getMainLooper()).post(() -> mApp.sendBroadcast(intent));
                }
                Map<BluetoothSocket, Long> connecting = ((ShadowSurfoxDevice) shadowOf(mDevice)).connecting;
                for (Map.Entry<BluetoothSocket, Long> socket : connecting.entrySet()) {
                    if (System.currentTimeMillis() - socket.getValue() >= CONNECT_TIME) {
                        connecting.remove(socket.getKey());
                        shadowOf(socket.getKey()).unblockConnect();
                    }
                }
                for (BluetoothSocket socket : sockets()) {
                    if (socket.isConnected() && !connecting.containsKey(socket)) {
                        feed(socket);
                    }
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            // Stopped.
        }
    }

    /** Writes the readings while the app keeps the socket open, then ends reads on it. */
    private void feed(BluetoothSocket socket) throws InterruptedException {
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        try {
            while (socket.isConnected()) {
                Long serial;
                Integer battery;
                Float measure;
                synchronized (this) {
                    if (mDrop) {
                        mDrop = false;
                        break;
                    }
                    serial = mSerial;
                    battery = mBattery;
                    measure = mMeasure;
                }
                if (serial != null) {
                    write(socket, feeder, "<info serialNumber=" + serial + "/>");
                }
                if (battery != null) {
                    write(socket, feeder, "<info battery=\"" + battery + "\"/>");
                }
                if (measure != null) {
                    write(socket, feeder, "<info surfox=\"" + measure + "\"/>");
                }
                Thread.sleep(PERIOD);
            }
        } catch (IOException e) {
            // The app's reader is gone.
        }
        try {
            feeder.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    /** Waits until the app has read the previous reading, so each one arrives in a read of its own. */
    private static void write(BluetoothSocket socket, OutputStream feeder, String reading) throws IOException, InterruptedException {
        while (socket.getInputStream().available() > 0 && socket.isConnected()) {
            Thread.sleep(5);
        }
        feeder.write(reading.getBytes(StandardCharsets.US_ASCII));
        feeder.flush();
    }
}
