/*
 * Connects to a printer over an RFCOMM socket and drives it through the vendor Printer and
 * ProtocolAdapter classes. connect must succeed first: it tries the socket up to three times, then
 * wraps the socket streams either directly or through channel 1 of the ProtocolAdapter, depending
 * on whether the protocol is enabled. printBitmap and flush work on the resulting mPrinter and
 * pace the printer with Thread.sleep delays taken from Common. disconnect tears everything down
 * from the printer back to the socket, each step in its own try so that one failure does not stop
 * the rest. Errors are logged and shown as toasts rather than thrown, except interrupts during
 * disconnect.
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

import com.mirivo.printer.Printer;
import com.mirivo.printer.ProtocolAdapter;
import com.zenlatec.classes.Common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

// ***********************************************************************************
// ***WARNING - ONLY WORKS ON MIRIVO BRAND PRINTERS!*******************************
// ***********************************************************************************
public class MirivoImagePrinter {

    /**
     * The Serial Port Profile UUID; every socket in connect is created from it.
     */
    private static final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Socket, raw streams, adapter and printer are set by connect and closed and nulled by
     * disconnect; a null mPrinter is what printBitmap and flush treat as not connected.
     */
    private BluetoothSocket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private ProtocolAdapter mProtocolAdapter;
    private Printer mPrinter;
    /**
     * Kept from connect for toasts and permission checks; thisActivty is used only to post the
     * retry toasts through runOnUiThread.
     */
    private Context thisContext;
    private Activity thisActivty;

    /**
     * Returns true only once a socket has connected and mPrinter has been built. Any exception
     * outside the inner catch, including an InterruptedException from the retry sleeps, reaches
     * the outer catch, which logs, toasts and returns false.
     */
    public boolean connect(Context context, Activity activity, String macAddress) {
        try {
            Log.d("RouteMobile","Connecting to Bluetooth...");
            thisContext = context;
            thisActivty = activity;

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Log.e("RouteMobile", "Bluetooth is disabled or unavailable");
                Common.ToastMakeText(thisContext, "Bluetooth is disabled or unavailable", Toast.LENGTH_LONG);
                return false;
            }

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);

            // Check for Bluetooth Connect permission on Android 12+
            if (Build.VERSION.SDK_INT >= 31) {
                if (ActivityCompat.checkSelfPermission(thisContext, Manifest.permission.BLUETOOTH_CONNECT) != (PackageManager.PERMISSION_GRANTED)) {
                    Common.ToastMakeText(thisContext, "Bluetooth Connect Permission Denied!", Toast.LENGTH_LONG);
                    return false;
                }
            }

            // This first socket serves attempt 1 only; later attempts replace it, so mSocket ends
            // up holding the last socket tried.
            mSocket = device.createRfcommSocketToServiceRecord(PRINTER_UUID);

            // Retry connecting up to 3 times
            boolean connected = false;
            int attempt = 0;
            // Each retry creates a new socket. Failures 1, 2 and 3 sleep 500, 1000 and 200 ms,
            // so 1.7 s in total when every attempt fails.
            while (!connected && attempt < 3 ) {
                attempt++;
                try {
                    Log.d("RouteMobile","Connecting to Socket...");
                    if (attempt > 1) {
                        mSocket = device.createRfcommSocketToServiceRecord(PRINTER_UUID);
                    }
                    mSocket.connect();
                    connected = true;
                    Log.d("RouteMobile","Connected to Socket Successfully");
                } catch (Exception e) {
                    Log.e("RouteMobile","Failed to connect to socket: " + e.getMessage(), e);
                    // Exactly one branch matches per failure, since attempt runs from 1 to 3; msg
                    // is a class field, so it keeps the last text after connect returns.
                    if (attempt == 1){
                        msg = "First print connection attempt has failed.\nAbout to try again...";
                        Thread.sleep(500);
                    }
                    if (attempt == 2){
                        msg = "Second print connection attempt has failed.\nAbout to try again...";
                        Thread.sleep(1000);
                    }
                    if (attempt == 3){
                        msg = "Third print connection attempt has also failed!\nAborting Print Process!";
                        Thread.sleep(200);
                    }
                    // Posted through runOnUiThread; the Runnable uses a copy of msg taken when
                    // it is posted.
                    final String toastMsg = msg;
                    thisActivty.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Common.ToastMakeText(thisContext, toastMsg, Toast.LENGTH_SHORT);
                        }
                    });
                }
            }

            // The third failure has already posted the abort toast, so none is added here.
            if (!connected) {
                return false;
            }

            Log.d("RouteMobile","Obtaining InputStream, OutputStream, and ProtocolAdapter");
            // Streams are taken only after a successful connect; disconnect later drains and
            // closes these same fields.
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();

            mProtocolAdapter = new ProtocolAdapter(mInputStream, mOutputStream);
            // When the protocol is enabled, the printer talks over channel 1 of the adapter
            // instead of the raw streams; disconnect closes that same channel's streams.
            if (mProtocolAdapter.isProtocolEnabled()) {
                Log.d("RouteMobile","ProtocolEnabled=True, using ProtocolAdapters channels input and output streams.");
                ProtocolAdapter.Channel channel = mProtocolAdapter.getChannel(1);
                mPrinter = new Printer(channel.getInputStream(), channel.getOutputStream());
            } else {
                Log.d("RouteMobile","ProtocolEnabled=false, using Socket Input and Output streams.");
                mPrinter = new Printer(mInputStream, mOutputStream);
            }

            Log.d("RouteMobile", "Bluetooth connection to printer established.");
            return true;

        } catch (Exception e) {
            Log.e("RouteMobile", "Failed to connect to printer: " + e.getMessage(), e);
            Common.ToastMakeText(thisContext, "Error Connecting To Printer:\n" + e.getMessage(), Toast.LENGTH_LONG);
            return false;
        }
    }

    /**
     * Returns false, with a toast, when not connected, when bitmap is null or when any step
     * throws. Otherwise it sends the image, flushes, and then blocks the calling thread for a
     * delay worked out from imageCount.
     */
    public boolean printBitmap(Bitmap bitmap, boolean bCompressed, boolean bLastImage, int imageCount) {
        if (mPrinter == null || bitmap == null) {
            Log.e("RouteMobile", "Printer or Bitmap is null");
            Common.ToastMakeText(thisContext, "Printer or Bitmap is NULL!", Toast.LENGTH_LONG);
            return false;
        }

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // getPixels fills a row-major ARGB array with a stride equal to width, so the array
            // needs width*height entries.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            Log.d("RouteMobile", "Sending bitmap to printer.");
            // bCompressed only chooses which Printer method receives the same pixels and
            // arguments.
            if (bCompressed){
                mPrinter.printCompressedImage(pixels, width, height, 1, true, true);
            }
            else{
                mPrinter.printImage(pixels, width, height, 1, true, true);
            }
            Log.d("RouteMobile", "Bitmap has been sent to printer.");
            mPrinter.flush();

            // Worked example with ImagePrintDelay at 2000: imageCount 25 gives 2000*(25/10)=4000
            // ms, because integer division drops the remainder; imageCount 5 keeps 2000 and is
            // then raised to 3000; imageCount 1 keeps 2000 with no floor.
            long thisDelay = Common.ImagePrintDelay;
            if (imageCount >= 10 ){
                thisDelay = (thisDelay * (long) (imageCount / 10));
            }
            // Add a minimum delay if "ImagePrintDelay" < 3 seconds, if more than 1 image.
            if (thisDelay < 3000 && imageCount > 1){
                thisDelay = 3000;
            }
            Log.d("RouteMobile", "printBitmap full delay = " + thisDelay + " milliseconds.");

            // Feed paper and flush again if it is the last image in batch
            if (bLastImage){
                Log.d("RouteMobile", "Last image of this print job, now feeding paper.");
                mPrinter.feedPaper(Common.ImagePrintLineFeed);
                mPrinter.flush();
                // The last image waits ImagePrintDelay here and then thisDelay below, so with the
                // numbers above and 25 images it blocks for 6000 ms after the feed.
                Thread.sleep(Common.ImagePrintDelay);
            }
            Thread.sleep(thisDelay);
            Log.d("RouteMobile", "printBitmap has completed successfully.");
            return true;

        } catch (Exception e) {
            Log.e("RouteMobile", "Print failed: " + e.getMessage(), e);
            Common.ToastMakeText(thisContext, "Error Printing Image To Printer:\n" + e.getMessage(), Toast.LENGTH_LONG);
            return false;
        }
    }

    /**
     * Flushes, waits ImagePrintDelay, then resets the printer; returns false when connect never
     * succeeded or disconnect has already run, since both leave mPrinter null.
     */
    public boolean flush() {
        if (mPrinter == null) {
            Log.e("RouteMobile", "Printer is null");
            Common.ToastMakeText(thisContext, "Printer is NULL!", Toast.LENGTH_LONG);
            return false;
        }

        try {
            mPrinter.flush();
            Thread.sleep(Common.ImagePrintDelay);
            mPrinter.reset();
            return true;

        } catch (Exception e) {
            Log.e("RouteMobile", "Flush Print failed: " + e.getMessage(), e);
            Common.ToastMakeText(thisContext, "Error Flushing Printer:\n" + e.getMessage(), Toast.LENGTH_LONG);
            return false;
        }
    }

    /**
     * Blocks for at least two ImagePrintDelay waits, plus 500 ms when a socket was open. An
     * InterruptedException from the first sleep or from the socket-close pause escapes to the
     * caller, while one during the post-flush wait is caught and toasted.
     */
    public void disconnect() throws InterruptedException {
        Log.d("RouteMobile","Disconnecting Bluetooth from Printer...");
        // Small delay before disconnecting
        Thread.sleep(Common.ImagePrintDelay);

        // Cancel bluetooth discovery
        ensureCancelDiscovery();

        // Drain any remaining input.
        try {
            // Reads and discards one byte at a time until available reports zero; available is
            // only an estimate, so bytes arriving after the loop stay unread.
            while (mInputStream != null && mInputStream.available() > 0) {
                Log.d("RouteMobile","Bluetooth disconnecting while inputstream available = " + mInputStream.available());
                mInputStream.read();
            }
        } catch (Exception e) {
            Common.ToastMakeText(thisContext, "Error Draining Input Stream:\n" + e.getMessage(), Toast.LENGTH_LONG);
            Log.e("RouteMobile", "Error draining InputStream: " + e.getClass().getName(), e);
        }

        // Flush printer.
        try {
            if (mPrinter != null) {
                mPrinter.flush();
                Thread.sleep(Common.ImagePrintDelay);
            }
        } catch (Exception e) {
            Common.ToastMakeText(thisContext, "Error While Flushing Printer:\n" + e.getMessage(), Toast.LENGTH_LONG);
            Log.e("RouteMobile", "Error Flushing Printer: " + e.getClass().getName(), e);
        }

        // Reset and close the printer.
        try {
            // Reset and close sit in separate try blocks, so a failed reset still lets close run;
            // mPrinter is nulled only when close succeeds.
            if (mPrinter != null) {
                mPrinter.reset();
            }
        } catch (Exception e) {
            Common.ToastMakeText(thisContext, "Error While Resetting Printer:\n" + e.getMessage(), Toast.LENGTH_LONG);
            Log.e("RouteMobile", "Error Resetting Printer: " + e.getClass().getName(), e);
        }
        try {
            if (mPrinter != null) {
                mPrinter.close();
                mPrinter = null;
            }
        } catch (Exception e) {
            Common.ToastMakeText(thisContext, "Error While Closing Printer:\n" + e.getMessage(), Toast.LENGTH_LONG);
            Log.e("RouteMobile", "Error Closing Printer: " + e.getClass().getName(), e);
        }

        // Close the ProtocolAdapter and its channels.
        try {
            if (mProtocolAdapter != null) {
                // Channel 1 is the one connect gave to the Printer; errors closing its streams are
                // only logged, with no toast, and the adapter close still runs.
                if (mProtocolAdapter.isProtocolEnabled()) {
                    try {
                        ProtocolAdapter.Channel printerChannel = mProtocolAdapter.getChannel(1);
                        // Close the channel's streams.
                        printerChannel.getInputStream().close();
                        printerChannel.getOutputStream().close();
                    } catch (Exception e) {
                        Log.e("RouteMobile", "Error closing channel: " + e.getClass().getName(), e);
                    }
                }
                mProtocolAdapter.close();
                mProtocolAdapter = null;
            }
        } catch (Exception e) {
            Log.e("RouteMobile", "Error closing ProtocolAdapter: " + e.getClass().getName(), e);
            Common.ToastMakeText(thisContext, "Error Closing ProtocolAdapter:\n" + e.getMessage(), Toast.LENGTH_LONG);
        }

        // Close InputStream and OutputStream.
        try {
            // The raw streams and the socket close last, after everything built on them; each
            // field is nulled only after its close succeeds, so a second disconnect retries only
            // what failed.
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
        } catch (IOException e) {
            Common.ToastMakeText(thisContext, "Error While Closing Printer InputStream:\n" + e.getMessage(), Toast.LENGTH_LONG);
            Log.e("RouteMobile", "Error while closing printer inputstream: " + e.getClass().getName(), e);
        }
        try {
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
        } catch (IOException e) {
            Common.ToastMakeText(thisContext, "Error While Closing Printer OutputStream:\n" + e.getMessage(), Toast.LENGTH_LONG);
            Log.e("RouteMobile", "Error while closing printer outputstream: " + e.getClass().getName(), e);
        }

        // Finally, close the socket.
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
                Thread.sleep(500);
            }
        } catch (IOException e) {
            Common.ToastMakeText(thisContext, "Error While Closing Socket:\n" + e.getMessage(), Toast.LENGTH_LONG);
            Log.e("RouteMobile", "Error while closing socket: " + e.getClass().getName(), e);
        }
        Log.d("RouteMobile","End of Bluetooth disconnect.");
    }

    /**
     * Called at the start of disconnect; it does nothing when Bluetooth is absent, or on API 31
     * and later when BLUETOOTH_SCAN is not granted, and any exception becomes a log entry and a
     * toast rather than stopping disconnect.
     */
    private void ensureCancelDiscovery() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                // Only cancel discovery if permission is granted on Android 12+
                if (Build.VERSION.SDK_INT < 31 ||
                        ActivityCompat.checkSelfPermission(thisContext, Manifest.permission.BLUETOOTH_SCAN)
                                == PackageManager.PERMISSION_GRANTED) {
                    bluetoothAdapter.cancelDiscovery();
                }
            }
        } catch (Exception e) {
            Common.ToastMakeText(thisContext, "Error ensuring discover cancelled:\n" + e.getMessage(), Toast.LENGTH_LONG);
            Log.e("RouteMobile", "Error while ensuring discovery is cancelled", e);
        }
    }

    /**
     * Holds the toast text chosen by the last failed attempt in connect; it is read only there,
     * copied into toastMsg before posting.
     */
    private String msg;

}
