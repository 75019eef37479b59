package com.zenlatec.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Finds nearby Bluetooth devices and opens an RFCOMM (serial port profile) connection to one of
 * them. Every failure is reported as an IOException so that callers can retry or tell the user.
 */
public class BluetoothConnector {

	/**
	 * Receives the results of startDiscovery. The calls may arrive on any thread.
	 */
	public interface OnDiscoveryListener {
		void onDiscoveryStarted();
		void onDiscoveryFinished();
		void onDeviceFound(String name, String address);
		void onDiscoveryError(String error);
	}

	// Serial Port Profile, the service every supported printer offers
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Context mContext;
	private final BluetoothAdapter mAdapter;

	private BluetoothSocket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private BroadcastReceiver mDiscoveryReceiver;

	private BluetoothConnector(Context context, BluetoothAdapter adapter) {
		// The application context outlives the calling activity, so a discovery still running
		// when the activity closes does not hold on to it.
		mContext = context.getApplicationContext();
		mAdapter = adapter;
	}

	public static BluetoothConnector getConnector(Context context) throws IOException {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
		if (adapter == null) {
			throw new IOException("Bluetooth is not supported on this device");
		}
		return new BluetoothConnector(context, adapter);
	}

	/**
	 * Opens the connection to the device with the given MAC address. A connection that is still
	 * open is closed first.
	 */
	public synchronized void connect(String address) throws IOException {
		close();

		BluetoothSocket socket = null;
		try {
			BluetoothDevice device = mAdapter.getRemoteDevice(address);
			cancelRunningDiscovery(mAdapter);
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();

			mInputStream = socket.getInputStream();
			mOutputStream = socket.getOutputStream();
			mSocket = socket;
		} catch (IllegalArgumentException | SecurityException ex) {
			// An invalid address, or the Bluetooth permission has not been granted
			closeSocket(socket);
			throw new IOException(ex.getMessage(), ex);
		} catch (IOException ex) {
			closeSocket(socket);
			throw ex;
		}
	}

	public synchronized void close() throws IOException {
		BluetoothSocket socket = mSocket;
		mSocket = null;
		mInputStream = null;
		mOutputStream = null;
		if (socket != null) {
			socket.close();
		}
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (mInputStream == null) {
			throw new IOException("Bluetooth device is not connected");
		}
		return mInputStream;
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (mOutputStream == null) {
			throw new IOException("Bluetooth device is not connected");
		}
		return mOutputStream;
	}

	/**
	 * Reports onDiscoveryStarted, then every paired device, then each device the scan finds, and
	 * onDiscoveryFinished when the scan ends. A scan already running is restarted.
	 */
	public synchronized void startDiscovery(final OnDiscoveryListener listener) throws IOException {
		if (!mAdapter.isEnabled()) {
			throw new IOException("Bluetooth is turned off");
		}

		stopDiscovery();
		try {
			if (mAdapter.isDiscovering()) {
				mAdapter.cancelDiscovery();
			}
		} catch (SecurityException ex) {
			throw new IOException(ex.getMessage(), ex);
		}

		mDiscoveryReceiver = new BroadcastReceiver() {
			// set once this scan has started; a finish seen before belongs to a cancelled scan
			private boolean mStarted;

			@Override
			public void onReceive(Context context, Intent intent) {
				// a broadcast already on its way when this receiver was unregistered
				if (this != mDiscoveryReceiver) return;

				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device == null) return;
					String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
					try {
						if (name == null) name = device.getName();
					} catch (SecurityException ex) {
						// the name stays unknown without the connect permission
					}
					listener.onDeviceFound(name, device.getAddress());
				} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					mStarted = true;
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					if (!mStarted) return;
					stopDiscovery();
					listener.onDiscoveryFinished();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(mDiscoveryReceiver, filter);

		try {
			if (!mAdapter.startDiscovery()) {
				stopDiscovery();
				throw new IOException("Bluetooth discovery could not be started");
			}

			// Reported here rather than on ACTION_DISCOVERY_STARTED: the paired devices below must
			// follow it, since listeners clear their list when discovery starts.
			listener.onDiscoveryStarted();

			Set<BluetoothDevice> bondedDevices = mAdapter.getBondedDevices();
			if (bondedDevices != null) {
				for (BluetoothDevice device : bondedDevices) {
					listener.onDeviceFound(device.getName(), device.getAddress());
				}
			}
		} catch (SecurityException ex) {
			// The Bluetooth scan or connect permission has not been granted
			stopDiscovery();
			throw new IOException(ex.getMessage(), ex);
		}
	}

	private synchronized void stopDiscovery() {
		if (mDiscoveryReceiver != null) {
			try {
				mContext.unregisterReceiver(mDiscoveryReceiver);
			} catch (IllegalArgumentException ex) {
				// already unregistered
			}
			mDiscoveryReceiver = null;
		}
	}

	/**
	 * A running discovery slows a connection down considerably. Without the scan permission it
	 * cannot be cancelled, and the connection is tried anyway.
	 */
	static void cancelRunningDiscovery(BluetoothAdapter adapter) {
		try {
			adapter.cancelDiscovery();
		} catch (SecurityException ex) {
			// connect regardless
		}
	}

	private static void closeSocket(BluetoothSocket socket) {
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException ex) {
			// the connection failed already; nothing more to release
		}
	}
}
