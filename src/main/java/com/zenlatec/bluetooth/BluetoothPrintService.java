package com.zenlatec.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Keeps one serial port (RFCOMM) connection to a printer. Connecting and reading run on their
 * own threads; the connected device's name and every block of bytes the printer sends back are
 * posted to the Handler given to the constructor.
 */
public class BluetoothPrintService {

	// Connection states returned by getState()
	public static final int STATE_NONE = 0;			// stopped
	public static final int STATE_READY = 1;		// started, waiting for connect()
	public static final int STATE_CONNECTING = 2;	// connection attempt running
	public static final int STATE_CONNECTED = 3;	// connected, write() sends data

	// Message codes posted to the Handler, the same values PrinterActivity_ImagePrint reads
	public static final int MESSAGE_DEVICE_NAME = 1;	// data: DEVICE_NAME
	public static final int MESSAGE_READ = 3;			// obj: the bytes read, arg1: their count
	public static final String DEVICE_NAME = "device_name";

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothPrintService(Context context, Handler handler) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = (manager == null) ? null : manager.getAdapter();
		mHandler = handler;
		mState = STATE_NONE;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Drops any earlier connection so that the next connect() starts from a clean state.
	 */
	public synchronized void start() {
		cancelThreads();
		mState = STATE_READY;
	}

	/**
	 * Connects in the background; getState() gives STATE_CONNECTED once the link is up and goes
	 * back to STATE_READY if the attempt fails.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelThreads();
		mConnectThread = new ConnectThread(device, secure);
		mState = STATE_CONNECTING;
		mConnectThread.start();
	}

	public synchronized void stop() {
		cancelThreads();
		mState = STATE_NONE;
	}

	/**
	 * Sends the bytes while connected; otherwise they are dropped.
	 */
	public void write(byte[] out) {
		ConnectedThread connection;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			connection = mConnectedThread;
		}
		connection.write(out);
	}

	private synchronized void connected(ConnectThread attempt, BluetoothSocket socket, BluetoothDevice device) {
		if (mConnectThread != attempt) {
			// stopped or replaced while connecting
			closeQuietly(socket);
			return;
		}
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		mState = STATE_CONNECTED;

		String name;
		try {
			name = device.getName();
		} catch (SecurityException ex) {
			name = device.getAddress();
		}
		Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(DEVICE_NAME, name);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Called by a connect attempt that failed or a connection that was lost; only the current one
	 * changes the state.
	 */
	private synchronized void connectionEnded(Thread which) {
		if (which == mConnectThread) {
			mConnectThread = null;
			mState = STATE_READY;
		} else if (which == mConnectedThread) {
			mConnectedThread = null;
			mState = STATE_READY;
		}
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private static void closeQuietly(BluetoothSocket socket) {
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException ex) {
			// nothing more to release
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private final boolean mmSecure;
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			mmSecure = secure;
		}

		@Override
		public void run() {
			try {
				if (mAdapter != null) BluetoothConnector.cancelRunningDiscovery(mAdapter);
				mmSocket = mmSecure
						? mmDevice.createRfcommSocketToServiceRecord(BluetoothConnector.SPP_UUID)
						: mmDevice.createInsecureRfcommSocketToServiceRecord(BluetoothConnector.SPP_UUID);
				mmSocket.connect();
			} catch (IOException | SecurityException ex) {
				closeQuietly(mmSocket);
				connectionEnded(this);
				return;
			}
			connected(this, mmSocket, mmDevice);
		}

		void cancel() {
			closeQuietly(mmSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mmSocket.getInputStream();
				while (true) {
					int count = in.read(buffer);
					if (count < 0) break;
					// a copy, since the buffer is reused before the Handler gets to the message
					mHandler.obtainMessage(MESSAGE_READ, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
				}
			} catch (IOException ex) {
				// connection closed or lost
			}
			connectionEnded(this);
		}

		void write(byte[] buffer) {
			try {
				OutputStream out = mmSocket.getOutputStream();
				out.write(buffer);
			} catch (IOException ex) {
				closeQuietly(mmSocket);
				connectionEnded(this);
			}
		}

		void cancel() {
			closeQuietly(mmSocket);
			// a read blocked on a stream that closing the socket does not end stops here
			interrupt();
		}
	}
}
