package com.talvezo.surfox.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.talvezo.surfox.helpers.ReadingHelper;
import com.talvezo.surfox.interfaces.ReceiveDataListener;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread for connecting with a
 * device, and a thread for receiving data when connected.
 * 
 * 
 * Allows to discover and pair with devices Allows Start/Stop collecting data
 * Allows to retrieve then send the data to delegate.
 * 
 * 
 */
public class BluetoothManager {

  public enum State {
    STATE_NONE, STATE_SEARCHING, STATE_CONNECTING, STATE_CONNECTED, STATE_BOUNDING
  }

  public static final int REQUEST_ENABLE_BT = 87;

  public interface BluetoothDelegate {
    public void setBluetoothDelegate(ReceiveDataListener delegate);

    public void start();
  }

  private static final String TAG = BluetoothManager.class.getSimpleName();

  private final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private BluetoothAdapter mBluetoothAdapter;

  private Context mContext;

  private ConnectThread mConnectThread;
  private DataCollectionThread mDataCollectionThread;

  private State mState;
  private ReceiveDataListener mDelegate;

  private BluetoothDevice mDevice;

  public BluetoothManager(Context context) {
    this.mContext = context;
    this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    this.mState = State.STATE_NONE;
  }

  public synchronized ReceiveDataListener getDelegate() {
    return mDelegate;
  }

  public synchronized void setDelegate(ReceiveDataListener delegate) {
    this.mDelegate = delegate;
  }

  /**
   * False when the device has no Bluetooth adapter at all, or it is switched off.
   */
  public boolean bluetoothEnabled() {
    return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
  }

  /**
   * While connected, only the listener is swapped so the open link survives; otherwise everything
   * is torn down and the search restarts, paired devices first.
   */
  public synchronized void start(ReceiveDataListener listener) {
    if (getState() != State.STATE_CONNECTED) {
      start(listener, true);
    } else {
      setDelegate(listener);
    }
  }

  /**
   * Discovery results and bond changes reach connectDevice only after this registration; stop()
   * undoes it.
   */
  public synchronized void start() {
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    mContext.registerReceiver(mReceiver, filter);
  }

  /**
   * Threads are stopped before searching so only one socket is ever in use; the delegate set by
   * lookingForDevice is then told the device is disconnected.
   */
  private synchronized void start(ReceiveDataListener listener, boolean prioritizePairedDevices) {
    Log.i(TAG, "start " + hashCode());
    stop(false);
    lookingForDevice(listener, prioritizePairedDevices);
    if (getDelegate() != null) {
      getDelegate().onDeviceDisconnected();
    }
  }

  /**
   * Clears the delegate; unregistering twice throws IllegalArgumentException, which is only
   * logged.
   */
  public synchronized void stop() {
    stop(true);
    try {
      mContext.unregisterReceiver(mReceiver);
    } catch (IllegalArgumentException e) {
      Log.i(TAG, "Allready unregistered", e);
    }
  }

  private synchronized void stop(boolean destroyListener) {
    Log.i(TAG, "stop " + hashCode() + " " + destroyListener);
    stopConnecting();
    stopCollecting();
    setState(State.STATE_NONE);
    if (destroyListener) {
      setDelegate(null);
    }
  }

  public synchronized State getState() {
    return mState;
  }

  private synchronized void setState(State state) {
    Log.i(TAG, "setState() " + mState.name() + " -> " + state.name());
    mState = state;
  }

  /**
   * Does nothing without a listener or while connecting/connected. A paired device whose name
   * contains "Walter Surfox" wins; otherwise discovery runs and ACTION_FOUND picks the device.
   * With Bluetooth off the state stays SEARCHING and nothing more happens.
   */
  private synchronized void lookingForDevice(ReceiveDataListener listener, boolean prioritizePairedDevices) {
    if (listener == null) {
      Log.i(TAG, "no listener, no chocolate.");
      return;
    }

    if (getState() == State.STATE_CONNECTING || getState() == State.STATE_CONNECTED) {
      Log.i(TAG, "Bluetooth adapter busy");
      return;
    }

    Log.i(TAG, "Looking for devices...");
    setState(State.STATE_SEARCHING);

    setDelegate(listener);

    if (!bluetoothEnabled()) {
      Log.e(TAG, "This device does not support bluetooth");
    } else {
      Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
      if (prioritizePairedDevices && pairedDevices != null && !pairedDevices.isEmpty()) {
        Log.i(TAG, "Paired devices found : " + pairedDevices.size() + "devices");
        Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
        while (iterator.hasNext()) {
          BluetoothDevice device = iterator.next();
          if (device.getName() != null && device.getName().contains("Walter Surfox")) {
            Log.i(TAG, "Paired device found : " + device.getName());
            connectDevice(device);
            return;
          }
        }
      }
      Log.i(TAG, "No matching device found, try to discovery");
      mBluetoothAdapter.startDiscovery();
    }
  }

  private synchronized void connectDevice(BluetoothDevice device) {
    Log.d(TAG, "connecting to: " + device);
    if (mState == State.STATE_CONNECTING) {
      stopConnecting();
    }
    // Any running reader is closed first so two sockets never feed the delegate.
    stopCollecting();

    // Start the thread to connect with the given device; a running attempt was cancelled above.
    mConnectThread = new ConnectThread(device);
    mConnectThread.start();
    setState(State.STATE_CONNECTING);
  }

  /**
   * Not synchronized itself: every caller here already holds the manager lock.
   */
  private void stopConnecting() {
    if (mConnectThread != null) {
      mConnectThread.cancel();
      mConnectThread = null;
    }
  }

  private void stopCollecting() {
    if (mDataCollectionThread != null) {
      mDataCollectionThread.cancel();
      mDataCollectionThread = null;
    }
  }

  /**
   * State becomes CONNECTED before onDeviceConnected, so the listener sees the new state.
   */
  private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
    Log.d(TAG, "connected to: " + device.getName());

    stopConnecting();
    stopCollecting();

    mDataCollectionThread = new DataCollectionThread(socket);
    mDataCollectionThread.start();

    setState(State.STATE_CONNECTED);

    if (getDelegate() != null) {
      getDelegate().onDeviceConnected();
    }
  }

  /**
   * SEARCHING rather than NONE or CONNECTING, so the following lookingForDevice call is not
   * rejected as busy.
   */
  private void connectionFailed() {
    setState(State.STATE_SEARCHING);
    if (getDelegate() != null) {
      getDelegate().onDeviceDisconnected();
    }
  }

  private void connectionLost() {
    setState(State.STATE_SEARCHING);
    if (getDelegate() != null) {
      getDelegate().onDeviceDisconnected();
    }
  }

  /**
   * This thread runs during a connection with a remote device. It handles all
   * incoming transmissions.
   */
  private class DataCollectionThread extends Thread {
    private BluetoothSocket mSocket;

    public DataCollectionThread(BluetoothSocket socket) {
      mSocket = socket;
    }

    @Override
    public void run() {
      // Each read is parsed on its own; nothing is carried over, so a message split across two
      // reads arrives as two separate pieces.
      byte[] buffer = new byte[128];
      int bytes;

      // Keep listening to the InputStream while connected
      while (true) {
        try {
          Log.v(TAG, "Reading...");
          // Read from the InputStream

          bytes = mSocket.getInputStream().read(buffer);
          if (bytes < 0) {
            // End of stream: the remote device closed the connection
            throw new IOException("End of stream");
          }
          byte[] newBuffer = new byte[bytes];

          System.arraycopy(buffer, 0, newBuffer, 0, bytes);
          // Decoded with the platform default charset.
          String data = new String(newBuffer);

          
          Long serialID = ReadingHelper.getSerial(data);
          Float batt = ReadingHelper.getBatteryValue(data);
          Float measure = ReadingHelper.getMeasure(data);


          // Values are independent, so one chunk can trigger none, some or all three callbacks.
          if (serialID != null && getDelegate() != null) {
            getDelegate().onSerialReceived(serialID);
          }
          
          if (batt != null && getDelegate() != null) {
            getDelegate().onBatteryInfoReceived(batt);
          }
          
          if (measure != null && getDelegate() != null) {
            getDelegate().onMeasureReceived(measure);
          }

        } catch (IOException e) {
          // Close the socket and look for the device again

          try {
            mSocket.close();
          } catch (IOException e1) {
            Log.e(TAG, "close() of connect socket failed", e1);
          }

          BluetoothManager.this.connectionLost();
          lookingForDevice(getDelegate(), true);
          break;
        }
      }
    }

    public void cancel() {
      try {
        mSocket.close();
      } catch (IOException e) {
        Log.e(TAG, "Could not close the connect socket", e);
      }
    }
  }

  /**
   * This thread runs while attempting to make an outgoing connection with a
   * device. It runs straight through; the connection either succeeds or fails.
   */
  private class ConnectThread extends Thread {
    private final BluetoothSocket mmSocket;
    private final BluetoothDevice mmDevice;

    public ConnectThread(BluetoothDevice device) {
      // Use a temporary object that is later assigned to mmSocket,
      // because mmSocket is final
      BluetoothSocket tmp = null;
      mmDevice = device;

      // Get a BluetoothSocket for a connection with the
      // given BluetoothDevice
      try {
        tmp = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
      } catch (IOException e) {
        Log.e(TAG, "create() failed", e);
      }
      mmSocket = tmp;
    }

    @Override
    public void run() {
      Log.i(TAG, "BEGIN mConnectThread");
      setName("ConnectThread");

      // Cancel discovery
      mBluetoothAdapter.cancelDiscovery();

      // Make a connection to the BluetoothSocket
      try {
        // This is a blocking call and will only return on a
        // successful connection or an exception
        mmSocket.connect();
      } catch (IOException e) {
        Log.e(TAG, "Conenxionfailed", e);
        // An attempt cancelled through stopConnecting was stopped or replaced on purpose: it
        // neither reports a failure nor searches again.
        synchronized (BluetoothManager.this) {
          if (mConnectThread != this) {
            return;
          }
        }
        connectionFailed();
        // Close the socket
        try {
          mmSocket.close();
        } catch (IOException e2) {
          Log.e(TAG, "unable to close() socket during connection failure", e2);
        }
        // Paired devices are skipped here so a failing paired device is not retried in a loop;
        // discovery runs instead.
        lookingForDevice(getDelegate(), false);
        return;
      }

      // Reset the ConnectThread because we're done
      synchronized (BluetoothManager.this) {
        // Cleared before connected(), so its stopConnecting() does not close mmSocket, which now
        // carries the link.
        mConnectThread = null;
      }

      // Start the connected thread
      connected(mmSocket, mmDevice);
    }

    public void cancel() {
      try {
        mmSocket.close();
      } catch (IOException e) {
        Log.e(TAG, "close() of connect socket failed", e);
      }
    }
  }

  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // When discovery finds a device
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // Get the BluetoothDevice object from the Intent
        BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.i(TAG, foundDevice.getName() + "\n" + foundDevice.getAddress());

        // Broader match than the paired-device check, which requires "Walter Surfox".
        if (foundDevice.getName() != null && foundDevice.getName().contains("Walter")) {
          if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
          }
          Log.i(TAG, "ACTION_FOUND triggered connectDevice");
          connectDevice(foundDevice);
        }

        // When discovery is finished, restart the search
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        // Discovery restarts each time it ends, until a device connects or stop() is called.
        if (getState() != State.STATE_CONNECTED && getState() != State.STATE_CONNECTING) {
          setState(State.STATE_NONE);
          lookingForDevice(getDelegate(), true);
        }
      } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
        // Only the tester's bond changes count, and only while no link is open or being opened.
        // Then both an unbonded and a freshly bonded tester trigger a connect; the bonding state
        // only waits for the next change.
        BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (bondDevice.getName() == null || !bondDevice.getName().contains("Walter Surfox")
            || getState() == State.STATE_CONNECTED || getState() == State.STATE_CONNECTING) {
          return;
        }
        setState(State.STATE_BOUNDING);
        mDevice = bondDevice;
        switch (mDevice.getBondState()) {
        case BluetoothDevice.BOND_NONE:
          Log.i(TAG, "BOND_NONE triggered connectDevice");
          connectDevice(mDevice);
          break;
        case BluetoothDevice.BOND_BONDED:
          Log.i(TAG, "BOND_BONDED triggered connectDevice");
          connectDevice(mDevice);
          break;
        case BluetoothDevice.BOND_BONDING:
          Log.i(TAG, "BOND_BONDING");
          break;

        default:
          break;
        }
      }

    }
  };
}
