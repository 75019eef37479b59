/*
 * Opens an RFCOMM socket to a printer, found either by MAC address or by matching the name of a
 * bonded device, and then writes raw bytes to it. Each connect method stores the Context and
 * Activity, checks the adapter, and hands the chosen device to connectToSocket. That method sets
 * the socket and outputStream fields that printImage, printText and close rely on. Images are
 * turned into a raster command by ESC_POS_ImageHelper before being written, so a connect call must
 * return true before anything is printed.
 */
package com.zenlatec.bluetooth.imageprinter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zenlatec.classes.Common;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothImagePrinter {

    /**
     * The standard Serial Port Profile UUID, used for the service-record lookup when the RFCOMM
     * socket is created.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;
    private OutputStream outputStream;
    Context thisContext;
    Activity thisActivity;

    public boolean connectToPrinterByMacAddress(Context context, Activity activity, String macAddress) {
        thisContext = context;
        thisActivity = activity;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false both when the device has no Bluetooth adapter and when Bluetooth is off;
        // the connect permission is checked later, inside connectToSocket.
        if (adapter == null || !adapter.isEnabled()) return false;
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        return connectToSocket(device);
    }

    public boolean connectToPrinterByName(Context context, Activity activity, String printerName) {
        thisContext = context;
        thisActivity = activity;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return false;

        // Check for Bluetooth Connect permission on Android 12+
        if (Build.VERSION.SDK_INT >= 31) {
            if (ActivityCompat.checkSelfPermission(thisContext, Manifest.permission.BLUETOOTH_CONNECT) != (PackageManager.PERMISSION_GRANTED)) {
                Common.ToastMakeText(thisContext, "Bluetooth Connect Permission Denied!", Toast.LENGTH_LONG);
                return false;
            }
        }

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        // The first bonded device whose name equals printerName ignoring case wins; unnamed
        // devices are skipped, and no match returns false without any socket being created.
        for (BluetoothDevice device : pairedDevices) {
            if (device.getName() != null && device.getName().equalsIgnoreCase(printerName)) {
                return connectToSocket(device);
            }
        }
        return false;
    }

    /**
     * Both connect paths end here, so the permission check is repeated to cover the MAC address
     * path. Any IOException from socket creation or connect is logged and returned as false.
     */
    private boolean connectToSocket(BluetoothDevice device) {
        try {
            // Check for Bluetooth Connect permission on Android 12+
            if (Build.VERSION.SDK_INT >= 31) {
                if (ActivityCompat.checkSelfPermission(thisContext, Manifest.permission.BLUETOOTH_CONNECT) != (PackageManager.PERMISSION_GRANTED)) {
                    Common.ToastMakeText(thisContext, "Bluetooth Connect Permission Denied!", Toast.LENGTH_LONG);
                    return false;
                }
            }

            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("RouteMobile", "Error in BluetoothImagePrint.connectToSocket", e);
            return false;
        }
    }

    /**
     * Needs a successful connect first, because outputStream is only set there; the whole raster
     * command is written in one call and then flushed.
     */
    public void printImage(Bitmap image) throws IOException {
        byte[] command = convertBitmapToESC_POS(image);
        outputStream.write(command);
        outputStream.flush();
    }

    public void printText(String text) throws IOException {
        // Each call sends the text as ASCII bytes followed by one line feed, then flushes.
        outputStream.write((text + "\n").getBytes("ASCII"));
        outputStream.flush();
    }

    public void close() {
        try {
            if (outputStream != null) outputStream.close();
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte[] convertBitmapToESC_POS(Bitmap bmp) {
        return ESC_POS_ImageHelper.bitmapToRaster(bmp);
    }
}
