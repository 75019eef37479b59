package com.mirivo.linea;

import com.mirivo.barcode.Barcode;
import com.mirivo.barcode.Intermec;
import com.mirivo.barcode.Newland;
import com.mirivo.rfid.RFIDModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * The LineaPro class provide methods to communicate with the hardware.
 *
 */
public class LineaPro {

    /**
     * Barcode decoding mode: Single scan
     */
    public final static int BARCODE_MODE_SINGLE_SCAN = 0;

    /**
     * Barcode decoding mode: Multi scan
     */
    public final static int BARCODE_MODE_MULTI_SCAN = 1;

    /**
     * Barcode decoding mode: Motion detect
     */
    public final static int BARCODE_MODE_MOTION_DETECT = 2;

    /**
     * Barcode decoding mode: Single scan on release
     */
    public final static int BARCODE_MODE_SINGLE_SCAN_ON_RELEASE = 3;

    /**
     * Barcode decoding mode: Multi scan with no barcode duplicates
     */
    public final static int BARCODE_MODE_MULTI_SCAN_NO_DUPLICATE = 4;

    /*
     * Supported commands
     */
    private final static int CMD_SYSTEM = 0x01;
    private final static int CMD_BAR_SCAN_START = 0x03;
    private final static int CMD_BAR_SCAN_STOP = 0x04;
    private final static int CMD_BAR_SET_TIMEOUT = 0x08;
    private final static int CMD_BAR_SET_MODE = 0x09;
    private final static int CMD_BAR_ENABLE_SCAN_BUTTON = 0x0A;
    private final static int CMD_BAR_SET_BEEP = 0x0B;
    private final static int CMD_GET_BATTERY_VOLTAGE = 0x0D;
    private final static int CMD_BAR_DIRECT_READ = 0x16;
    private final static int CMD_BAR_DIRECT_WRITE = 0x17;
    private final static int CMD_BAR_HOLD_ON = 0x18;
    private final static int CMD_BEEP = 0x0F;
    private final static int CMD_RFID = 0x20;
    private final static int CMD_LED = 0x34;
    private final static int CMD_VIBRATOR = 0x35;
    private final static int CMD_ENABLE_BATTERY_CHARGE = 0x10;
    private final static int CMD_SETTINGS = 0x3A;
    private final static int CMD_BAR_CUSTOM_INIT = 0x23;
    private final static int CMD_BAR_START_FW_DWN = 0x24;
    private final static int CMD_BATTERY_INFO = 0x40;
    private final static int CMD_FW_UPDATE_START = 0xF0;
    private final static int CMD_FW_UPDATE_WRITE = 0xF2;
	private final static int CMD_FW_UPDATE_STOP = 0xF3;
    private final static int CMD_FW_UPDATE_ERASE = 0xF1;
    private final static int CMD_BAR_DEFAULT = 0x33;

    /*
     * Supported event notifications
     */
    private final static int EVN_BAR_DATA = 0x05;
    private final static int EVN_BUTTON_STATE = 0x06;
    private final static int EVN_RFID = 0x1F;

    private final static int PACKET_HEADER_SIZE = 6;
    private final static int PACKET_DATA_SIZE = 2048;
    private final static int MAX_PACKET_SIZE = 2054;

    private final static int PACKET_TIMEOUT = 4000;

    /**
     * The ConnectionListener interface represent a listener for specific hardware events.
     * Provide a way to track connection state.
     *
     * Use {@link LineaPro#setConnectionListener(ConnectionListener)} do register callback implementation.
     */
    public interface ConnectionListener {
        /**
         * The method is called when communication with hardware is broke and the
         * connection is closed.
         * Notice that the method is executed on a special events thread and there is not need for postponing the code in a different thread.
         */
        void onDisconnect();
    }

    /**
     * The BarcodeListener interface represent a listener for specific hardware events.
     * Provide a way to track barcode read state. To receive barcode events it
     * required barcode reader to be turned on by calling the method {@link LineaPro#bcStartScan()}. The reader is automatically turned off after successful barcode scan.
     *
     * Use {@link LineaPro#setBarcodeListener(BarcodeListener)} do register callback implementation.
     */
    public interface BarcodeListener {
        /**
         * The callback method is called when successfully read barcode is comleted.
         */
        void onReadBarcode(Barcode barcode);
    }

    /**
     * The ButtonListener interface represent a listener for specific hardware events.
     * Provide a way to track hardware buttons state (barcode scan button).
     * Use {@link LineaPro#setButtonListener(ButtonListener)} do register callback implementation.
     */
    public interface ButtonListener {
        /**
         * The method is called on button state changed.
         *
         * Notice that the method is executed on a special events thread and there is not need for postponing the code in a different thread.
         *
         * @param buttonType Button type.
         * @param state Button state. Return true if button is pressed.
         */
        void onButtonStateChanged(int buttonType, boolean state);
    }

    private final LinkedList<Byte> mRfidInputBuffer = new LinkedList<Byte>();

    private final List<byte[]> mPacketBuffer;
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;
    private ConnectionListener mConnListener;
    private BarcodeListener mBarcodeListener;
    private ButtonListener mButtonListener;
    private IOException mLastError;
    private int mPacketSequence;
    private final ReceiverThread mReceiverThread;

    private static boolean sDebug;

    public LineaPro(InputStream inputStream, OutputStream outputStream) {
        if (inputStream == null) {
            throw new NullPointerException("The argument 'inputStream' is null");
        }

        if (outputStream == null) {
            throw new NullPointerException("The argument 'outputStream' is null");
        }

        mInputStream = inputStream;
        mOutputStream = outputStream;
        mPacketBuffer = new LinkedList<byte[]>();
        mPacketSequence = 0;
        mReceiverThread = new ReceiverThread();
        mReceiverThread.start();
    }

    /**
     * Close the communication channel with the hardware.
     *
     * @throws IOException In case of IO error during communication.
     */
    public synchronized void close() throws IOException {
        mLastError = new IOException("The object is closed");

        try {
            if (mInputStream != null)
                mInputStream.close();
        }
        catch (IOException e) {
        }

        try {
            if (mOutputStream != null)
                mOutputStream.close();
        }
        catch (IOException e) {
        }
    }

    /**
     * Set debugging messages.
     *
     * @param debug If true all debugging messages are printed to stdout.
     */
    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    /*
     * Debugging utilities
     */
    private static String byteArrayToHexString(byte[] array, int offset, int length) {
        char[] hexArray = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] hexChars = new char[length * 3];
        int pos = 0;

        for (int j = 0; j < length; j++) {
            int v = array[offset + j] & 0xFF;

            hexChars[pos++] = hexArray[(v >> 4) & 0x0F];
            hexChars[pos++] = hexArray[v & 0x0F];
            hexChars[pos++] = ' ';
        }

        return new String(hexChars, 0, pos);
    }

    private static void debug(String msg) {
        if (sDebug) {
            System.out.println(msg);
        }
    }

    private static void debug(Exception e) {
        if (sDebug) {
            e.printStackTrace();
        }
    }

    private static void debug(String prefix, byte[] data, int offset, int length) {
        if (sDebug) {
            String msg = prefix + byteArrayToHexString(data, offset, length) + " (" + length + ")";
            System.out.println(msg);
        }
    }

    /**
     * Set a callback implementation to receive important hardware events.
     * @param listener A listener for connection status events.
     */
    public void setConnectionListener(ConnectionListener listener) {
        mConnListener = listener;
    }

    private void raiseDisconnect() {
        if (mConnListener != null) {
            final ConnectionListener listener = mConnListener;
            Thread thread = new Thread(() -> listener.onDisconnect());
            thread.start();
        }
    }

    /**
     * Set a callback implementation to receive barcode events.
     * @param listener A listener for barcode events.
     */
    public void setBarcodeListener(BarcodeListener listener) {
        mBarcodeListener = listener;
    }

    private void raiseBarcodeRead(Barcode barcode) {
        if (mBarcodeListener != null) {
            final BarcodeListener listener = mBarcodeListener;
            Thread thread = new Thread(() -> listener.onReadBarcode(barcode));
            thread.start();
        }
    }

    /**
     * Set a callback implementation to receive button events.
     * @param listener A listener for button state events.
     */
    public void setButtonListener(ButtonListener listener) {
        mButtonListener = listener;
    }

    private void raiseButtonStateChanged(int buttonType, boolean pressed) {
        if (mButtonListener != null) {
            final ButtonListener listener = mButtonListener;
            Thread thread = new Thread(() -> listener.onButtonStateChanged(buttonType, pressed));
            thread.start();
        }
    }

    private class ReceiverThread extends Thread {
        @Override
        public void run() {
            byte[] buffer = new byte[MAX_PACKET_SIZE];
            int pos = 0;

            try {
                while (mLastError == null) {
                    pos += read(buffer, pos, buffer.length - pos);

                    while (pos >= PACKET_HEADER_SIZE) {
                        int dataPacketLength = ((buffer[1] & 0xFF) << 8) | (buffer[2] & 0xFF);
                        int fullPacketLength = PACKET_HEADER_SIZE + dataPacketLength;

                        if (fullPacketLength > buffer.length)
                            throw new IOException("Invalid packet length");

                        if (pos < fullPacketLength)
                            break;

                        processPacket(buffer, fullPacketLength);

                        pos -= fullPacketLength;

                        System.arraycopy(buffer, fullPacketLength, buffer, 0, pos);

                        if (mLastError != null)
                            break;
                    }
                }
            }
            catch (IOException e) {
                LineaPro.debug(e);
                if (mLastError == null)
                    mLastError = e;
            }
            finally {
                raiseDisconnect();
            }

            LineaPro.debug("Device is disconnected");
        }
    }

    private int read(byte[] buffer, int offset, int length) throws IOException {
        int ret = mInputStream.read(buffer, offset, length);

        if (ret == 0) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            return ret;
        }
        else if (ret < 0) {
            throw new IOException("The end of stream is reached");
        }

        LineaPro.debug("<< ", buffer, offset, ret);

        return ret;
    }

    private void write(byte[] buffer, int offset, int length) throws IOException {
        mOutputStream.write(buffer, offset, length);
        mOutputStream.flush();

        LineaPro.debug(">> ", buffer, offset, length);
    }

    private void processPacket(byte[] buffer, int length) {
        if (length < 8) {
            LineaPro.debug("Packet too short: " + length);
            return;
        }

        switch (buffer[3] & 0xFF) {
        case EVN_BAR_DATA: {
            int dataPacketLength = length - 8;
            byte[] data = new byte[dataPacketLength];
            System.arraycopy(buffer, 8, data, 0, data.length);
            Barcode barcode = Barcode.parse(data);
            raiseBarcodeRead(barcode);
            break;
        }
        case EVN_RFID: {
            synchronized (mRfidInputBuffer) {
                for (int i = 8; i < length; i++) {
                    mRfidInputBuffer.add(buffer[i]);
                }
            }
            break;
        }
        case EVN_BUTTON_STATE: {
            int buttonType = (buffer[8] & 0xFF) >> 1;
            boolean buttonState = (buffer[8] & 0x1) != 0;
            raiseButtonStateChanged(buttonType, buttonState);
            break;
        }
        default: {
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, data.length);

            synchronized (mPacketBuffer) {
                mPacketBuffer.add(data);
            }
            break;
        }
        }
    }

    private void writePacket(int command, byte[] data) throws IOException {
        if (data.length + PACKET_HEADER_SIZE > MAX_PACKET_SIZE)
            throw new IllegalArgumentException("Invalid data length");

        ByteArrayOutputStream os = new ByteArrayOutputStream(data.length + PACKET_HEADER_SIZE);
        os.write(0);
        os.write(data.length >> 8);
        os.write(data.length);
        os.write(command);
        os.write(3);
        os.write(mPacketSequence++);
        os.write(data, 0, data.length);

        byte[] buffer = os.toByteArray();
        write(buffer, 0, buffer.length);
    }

    private byte[] readPacket(int timeout) throws IOException {
        byte[] data = null;

        long endTimeout = System.currentTimeMillis() + timeout;

        do {
            synchronized (mPacketBuffer) {
                if (mPacketBuffer.size() > 0)
                    data = mPacketBuffer.remove(0);
            }
            if (data == null) {
                if (System.currentTimeMillis() > endTimeout)
                    throw new IOException("Receive timeout expired");

                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                }
            }
        }
        while (data == null);

        return data;
    }

    private synchronized byte[] transmit(int command) throws LineaProException, IOException {
        return transmit(command, new byte[0]);
    }

    private synchronized byte[] transmit(int command, byte[] data) throws LineaProException, IOException {
        byte[] result;

        synchronized (mPacketBuffer) {
            mPacketBuffer.clear();
        }

        writePacket(command, data);

        for (;;) {
            result = readPacket(PACKET_TIMEOUT);
            if ((result[3] & 0xFF) == command)
                break;
        }

        int errorCode = result[6] & 0xFF;

        if (errorCode != 0)
            throw new LineaProException(errorCode);

        byte[] dataResult = new byte[result.length - 8];
        System.arraycopy(result, 8, dataResult, 0, dataResult.length);

        return dataResult;
    }

    private synchronized byte[] transmit(int command, int subCommand, byte[] data) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(data.length + 1);
        os.write(subCommand);
        os.write(data, 0, data.length);
        return transmit(command, os.toByteArray());
    }

    private synchronized byte[] transmit(int command, int subCommand) throws IOException {
        return transmit(command, subCommand, new byte[0]);
    }

    /**
     * Turn off the device.
     *
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void turnOff() throws IOException, LineaProException {
        transmit(CMD_SYSTEM, 1);
    }

    /**
     * Save the configures settings to memory.
     *
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void saveSettings() throws IOException, LineaProException {
        transmit(CMD_SYSTEM, 2);
    }

    /**
     * Set the system time in real time clock.
     *
     * @param calendar System time.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void setRTC(Calendar calendar) throws IOException, LineaProException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(6);
        os.write(calendar.get(Calendar.YEAR) - 2000);
        os.write(calendar.get(Calendar.MONTH));
        os.write(calendar.get(Calendar.DAY_OF_MONTH));
        os.write(calendar.get(Calendar.HOUR_OF_DAY));
        os.write(calendar.get(Calendar.MINUTE));
        os.write(calendar.get(Calendar.SECOND));
        transmit(CMD_SYSTEM, 3, os.toByteArray());
    }

    /**
     * Get the internal system time from the real time clock.
     *
     * @return Device time in regional format.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public Calendar getRTC() throws IOException, LineaProException {
        byte[] result = transmit(CMD_SYSTEM, 4);

        int year = 2000 + result[0];
        int month = result[1];
        int day = result[2];
        int hour = result[3];
        int minute = result[4];
        int second = result[5];

        return new GregorianCalendar(year, month, day, hour, minute, second);
    }

    /**
     * Get the hardware information.
     *
     * @return Hardware information.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public LineaProInformation getInformation() throws IOException, LineaProException {
        return LineaProInformation.create(transmit(CMD_SYSTEM, 5));
    }

    /**
     * Get the battery voltage level.
     *
     * @return Battery voltage in volts, 0.1V division.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public float getBatteryVoltage() throws IOException, LineaProException {
        byte[] result = transmit(CMD_GET_BATTERY_VOLTAGE);
        return result[0] / 10f;
    }

    /**
     * Get the battery capacity level.
     *
     * @return Battery capacity level from 0 to 100.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public int getBatteryLevel() throws IOException, LineaProException {
        double baterryVoltage = getBatteryVoltage();

        int batteryLevel = 0;
        if (baterryVoltage >= 3.3)
            batteryLevel = 1;
        if (baterryVoltage >= 3.4)
            batteryLevel = 5;
        if (baterryVoltage >= 3.5)
            batteryLevel = 10;
        if (baterryVoltage >= 3.6)
            batteryLevel = 25;
        if (baterryVoltage >= 3.7)
            batteryLevel = 50;
        if (baterryVoltage >= 3.8)
            batteryLevel = 75;
        if (baterryVoltage >= 3.9)
            batteryLevel = 90;
        if (baterryVoltage >= 4.0)
            batteryLevel = 95;
        if (baterryVoltage >= 4.1)
            batteryLevel = 100;

        return batteryLevel;
    }

    /**
     * Perform a sound effect.
     *
     * @param duration Duration time of the sound in milliseconds.
     * @param toneList Tone array in Hz.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void beep(int duration, int[] toneList) throws IOException, LineaProException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(duration / 2);
        for (int tone : toneList) {
            os.write(tone >> 8);
            os.write(tone);
        }

        transmit(CMD_BEEP, os.toByteArray());
    }

    /**
     * Perform a sound effect.
     *
     * @param duration Duration time of the sound in milliseconds.
     * @param tone1 Tone in Hz.
     * @param tone2 Tone in Hz.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void beep(int duration, int tone1, int tone2) throws IOException, LineaProException {
        beep(duration, new int[] { tone1, tone2 });
    }

    /**
     * Set the automatic turn off time of the device.
     *
     * @param enable If true the automatic turn off is enabled.
     * @param timeMilis Auto off time in milliseconds.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void setAutoOffTime(boolean enable, int timeMilis) throws IOException, LineaProException {
        int timeSec = timeMilis / 1000;
        if (enable)
            transmit(CMD_SETTINGS, new byte[] {  });
        else
            transmit(CMD_SETTINGS, new byte[] {  });
    }

    /**
     * Get the automatic turn off time of the device.
     *
     * @param enabled If true the automatic turn off is enabled.
     * @return Auto turn off time in milliseconds.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public int getAutoOffTime(boolean enabled) throws IOException, LineaProException {
        byte[] result;
        if (enabled)
            result = transmit(CMD_SETTINGS, new byte[] {  });
        else
            result = transmit(CMD_SETTINGS, new byte[] {  });

        return (((result[0] & 0xFF) << 24) | ((result[1] & 0xFF) << 16) | ((result[2] & 0xFF) << 8) | (result[3] & 0xFF)) * 1000;
    }

    /**
     * Get device mode.
     *
     * @return Device mode.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public int getDeviceMode() throws IOException, LineaProException {
        byte[] result = transmit(CMD_SETTINGS, new byte[] {  });
        return result[0] & 0xFF;
    }

    /**
     * Set device mode.
     *
     * @param mode Device mode enum.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void setDeviceMode(int mode) throws IOException, LineaProException {
        transmit(CMD_SETTINGS, new byte[] { 0, 11, (byte) mode });
    }

    /**
     * Start barcode decoding process.
     *
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void bcStartScan() throws IOException, LineaProException {
        transmit(CMD_BAR_SCAN_START);
    }

    /**
     * Stop barcode decoding process.
     *
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void bcStopScan() throws IOException, LineaProException {
        transmit(CMD_BAR_SCAN_STOP);
    }

    /**
     * Set the barcode decoding timeout.
     *
     * @param timeoutMs Timeout before turning off the barcode reader in milliseconds. Maximum value 0xFF seconds (255sec)
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void bcSetTimeout(int timeoutMs) throws IOException, LineaProException {
        transmit(CMD_BAR_SET_TIMEOUT, new byte[] { 0, (byte) (timeoutMs / 1000) });
    }

    /**
     * Get the barcode decoding timeout.
     *
     * @return Barcode timeout in milliseconds.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public int bcGetTimeout() throws IOException, LineaProException {
        return (transmit(CMD_BAR_SET_TIMEOUT, new byte[] {  })[0]) * 1000;
    }

    /**
     * Set the barcode decoding mode.
     *
     * @param mode Barcode decoding mode. See the BARCODE_MODE_* constants.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void bcSetMode(int mode) throws IOException, LineaProException {
        transmit(CMD_BAR_SET_MODE, new byte[] { 0, (byte) mode });
    }

    /**
     * Get the barcode decoding mode.
     *
     * @return Barcode decoding mode. See the BARCODE_MODE_* constants.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public int bcGetMode() throws IOException, LineaProException {
        return transmit(CMD_BAR_SET_MODE, new byte[] {  })[0];
    }

    /**
     * Enable or disable the ability to scan barcodes by pressing the hardware
     * scan button. If the scan button is disabled to read barcodes the
     * barcode reader engine must be activated programmatically.
     *
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     * @see #bcStartScan()
     */
    public void enableScanButton(boolean enabled) throws IOException, LineaProException {
        transmit(CMD_BAR_ENABLE_SCAN_BUTTON, new byte[] {  });
    }

    /**
     * Get the scan button state.
     *
     * @return True if the scan button is enabled for barcode scanning.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public boolean isScanButtonEnabled() throws IOException, LineaProException {
        byte[] result = transmit(CMD_BAR_ENABLE_SCAN_BUTTON, new byte[] {  });
        return result[0] != 0;
    }

    /**
     * Allow battery charge by changer.
     *
     * @param enabled Battery charge enabled flag.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void enableBatteryCharge(boolean enabled) throws IOException, LineaProException {
        transmit(CMD_ENABLE_BATTERY_CHARGE, new byte[] {  });
    }

    /**
     * Get the battery charge state.
     *
     * @return The changer state.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public boolean isBatteryChargeEnabled() throws IOException, LineaProException {
        byte[] result = transmit(CMD_ENABLE_BATTERY_CHARGE, new byte[] {  });
        return result[0] != 0;
    }

    /**
     * Returns a barcode engine object matching the engine reported by the device.
     *
     * @return An Intermec or Newland engine object, or null if no known engine is present.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public Object bcGetEngine() throws IOException, LineaProException {
        LineaProInformation info = getInformation();

        if (info.hasIntermecEngine()) {
            return new Intermec() {
                @Override
                protected void init(byte[] data) throws IOException {
                    bcStopScan();
                    bcVendorInit(data);
                }

                @Override
                protected void write(byte[] data) throws IOException {
                    // Retry up to 10 times while the device returns error code 9
                    for (int i = 0; i < 10; i++) {
                        try {
                            bcWrite(data);
                            break;
                        } catch(LineaProException e) {
                            if(e.getErrorCode() == 9)
                            {
                                try {
                                    Thread.sleep(300);
                                }catch(InterruptedException ex) { /*ignored*/ }
                            }
                            else
                                throw e;
                        }
                    }
                }

                @Override
                protected byte[] read() throws IOException {
                    return bcRead();
                }

                @Override
                protected void updateMode(byte[] data) throws IOException {
                    bcStartUpdateMode(data);
                }
            };
        }

        if (info.hasNewlandEngine()) {
            return new Newland() {
                @Override
                protected void init(byte[] data) throws IOException {
                    // Retry up to 10 times while the device returns error code 9
                    for (int i = 0; i < 10; i++) {
                        try {
                            bcVendorInit(data);
                            break;
                        } catch(LineaProException e) {
                            if(e.getErrorCode() == 9)
                            {
                                try {
                                    Thread.sleep(300);
                                }catch(InterruptedException ex) { /*ignored*/ }
                            }
                            else
                                throw e;
                        }
                    }
                }
            };
        }

        return null;

    }

    /**
     * Set the barcode reader beep sound.
     *
     * @param duration Duration time of the sound in milliseconds.
     * @param toneList Tone array in Hz.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void bcSetBeep(int duration, int[] toneList) throws IOException, LineaProException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(0);
        os.write(1);
        os.write(duration / 2);
        for (int tone : toneList) {
            os.write(tone >> 8);
            os.write(tone);
        }

        transmit(CMD_BAR_SET_BEEP, os.toByteArray());
    }

    /**
     * Stop current beep sound.
     *
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void bcStopBeep() throws IOException, LineaProException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(0);
        os.write(0);

        transmit(CMD_BAR_SET_BEEP, os.toByteArray());
    }

    /**
     * Read a direct response from the barcode engine.
     *
     * @return Data received from the barcode engine.
     * @throws IOException In case of IO error during communication.
     */
    public byte[] bcRead() throws IOException, LineaProException {
        return transmit(CMD_BAR_DIRECT_READ);
    }

    /**
     * Send a direct command to barcode. This method is used for initializing a barcode with vendor SDK.
     *
     * @param data Not null command to the barcode engine.
     * @throws IOException In case of IO error during communication.
     */
    public void bcWrite(byte[] data) throws IOException, LineaProException {
        int off = 0;

        do {
            byte[] buffer = new byte[data.length - off];
            System.arraycopy(data, off, buffer, 0, buffer.length);
            byte[] result = transmit(CMD_BAR_DIRECT_WRITE, buffer);
            off += ((result[0] & 0xFF) << 8) | (result[1] & 0xFF);
        } while (off < data.length);
    }

    /**
     * Enable barcode engine keep alive. The barcode engine timeout is disabled and it stay on until it is switched off by software or by pressing the hardware scan button.
     *
     * @throws IOException In case of IO error during communication.
     */
    public void bcSetKeepAlive(boolean enable) throws IOException, LineaProException {
        transmit(CMD_BAR_HOLD_ON, new byte[] {  });
    }

    /**
     * Initialize a barcode with vendor SDK.
     *
     * @throws IOException In case of IO error during communication.
     */
    public void bcVendorInit(byte[] data) throws IOException, LineaProException {
        transmit(CMD_BAR_CUSTOM_INIT, data);
    }

    /**
     * Start barcode update process. Send initialize firmware packet to the barcode.
     *
     * @throws IOException In case of IO error during communication.
     */
    public void bcStartUpdateMode(byte[] data) throws IOException, LineaProException {
        transmit(CMD_BAR_START_FW_DWN, data);
    }

    /**
     * Send last settings required to restore barcode original setting mode.
     *
     * @throws IOException In case of IO error during communication.
     */
    public void bcRestoreDefaultMode() throws IOException, LineaProException {
        transmit(CMD_BAR_DEFAULT);
    }

    /**
     * Switch on/off red, green and blue channels
     *
     * @param red Red channel state.
     * @param green Green channel state.
     * @param blue Blue channel state.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void setLED(boolean red, boolean green, boolean blue) throws IOException, LineaProException {
        byte[] data = new byte[4];

        data[3] += (red ? 2 : 0);
        data[3] += (green ? 1 : 0);
        data[3] += (blue ? 4 : 0);

        transmit(CMD_LED, data);
    }

    /**
     * Start the vibrator
     *
     * @param durationMs Duration in milliseconds. Max 2^16 (0xFFFF)
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void startVibrator(int durationMs) throws IOException, LineaProException {
        transmit(CMD_VIBRATOR, new byte[] { (byte) (durationMs >> 8), (byte) (durationMs) });
    }

    /**
     * Enable external speaker
     *
     * @param enable If true enable external speaker
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void enableExternalSpeaker(boolean enable) throws IOException, LineaProException {
        transmit(CMD_SETTINGS, new byte[] {  });
    }

    /**
     * Get the external speaker state.
     *
     * @return true if external speaker is enabled.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public boolean isExternalSpeakerEnabled() throws IOException, LineaProException {
        byte[] result = transmit(CMD_SETTINGS, new byte[] {  });
        return result[0] != 0;
    }

    /**
     * Enable or disable buttons controlled by external speaker
     *
     * @param enable If true enable external speaker buttons
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void enableExternalSpeakerButton(boolean enable) throws IOException, LineaProException {
        transmit(CMD_SETTINGS, new byte[] {  });
    }

    /**
     * Get the external speaker buttons state.
     *
     * @return true if external speaker buttons are enabled.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public boolean isExternalSpeakerButtonEnabled() throws IOException, LineaProException {
        byte[] result = transmit(CMD_SETTINGS, new byte[] {  });
        return result[0] != 0;
    }

    /**
     * Enable maximum charge current.
     *
     * @param enable If true enable maximum charge
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void enableMaxCurrent(boolean enable) throws IOException, LineaProException {
        transmit(CMD_SETTINGS, new byte[] {  });
    }

    /**
     * Get the maximum charge current state
     *
     * @return true if maximum charge current is enabled.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public boolean isMaxCurrentEnabled() throws IOException, LineaProException {
        byte[] result = transmit(CMD_SETTINGS, new byte[] {  });
        return result[0] != 0;
    }

    private void delay(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Get information about the battery.
     *
     * @return Battery information data.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public BatteryInfo getBatteryInfo() throws IOException, LineaProException {
        for (;;) {
            try {
                byte[] result = transmit(CMD_BATTERY_INFO);
                return BatteryInfo.create(result);
            }
            catch (LineaProException e) {
                // Retry on error code 9, otherwise throw the exception
                if (e.getErrorCode() != 9)
                    throw e;
                delay(100);
            }
        }
    }

    /**
     * Battery information data.
     */
    public static class BatteryInfo {
        /**
         * Fuel gauge information data.
         */
        public static class Fuelgauge {
            private final int mTemperature;
            private final int mVoltage;
            private final int mNominalAvailableCapacity;
            private final int mFullAvailableCapacity;
            private final int mRemainingCapacity;
            private final int mFullChargeCapacity;
            private final int mAverageCurrent;
            private final int mStandbyCurrent;
            private final int mMaxLoadCurrent;
            private final int mAveragePower;
            private final int mStateOfCharge;
            private final int mInternalTemperature;
            private final int mStateOfHealth;

            private Fuelgauge(byte[] data) {
                mTemperature = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
                mVoltage = (data[3] & 0xFF) << 8 | (data[2] & 0xFF);
                mNominalAvailableCapacity = (data[5] & 0xFF) << 8 | (data[4] & 0xFF);
                mFullAvailableCapacity = (data[7] & 0xFF) << 8 | (data[6] & 0xFF);
                mRemainingCapacity = (data[9] & 0xFF) << 8 | (data[8] & 0xFF);
                mFullChargeCapacity = (data[11] & 0xFF) << 8 | (data[10] & 0xFF);
                mAverageCurrent = (data[13] << 8) | (data[12] & 0xFF);
                mStandbyCurrent = (data[15] << 8) | (data[14] & 0xFF);
                mMaxLoadCurrent = (data[17] << 8) | (data[16] & 0xFF);
                mAveragePower = (data[19] << 8) | (data[18] & 0xFF);
                mStateOfCharge = (data[21] & 0xFF) << 8 | (data[20] & 0xFF);
                mInternalTemperature = (data[23] & 0xFF) << 8 | (data[22] & 0xFF);
                mStateOfHealth = data[24] & 0xFF;
            }

            /**
             * Returns the measured cell-pack temperature.
             * @return Temperature in Celsius.
             */
            public float getTemperature() {
                return mTemperature / 10.0f;
            }

            /**
             * Returns the measured voltage by device.
             * @return Voltage in mV.
             */
            public int getVoltage() {
                return mVoltage;
            }

            /**
             * Returns the amount of charge available for use based on system load immediately after a charge, provided standby current is minimal.
             * @return Capacity in capacity unit.
             */
            public int getNominalAvailableCapacity() {
                return mNominalAvailableCapacity;
            }

            /**
             * Returns the amount of charge available for use based on system load, provided standby current is minimal.
             * @return Capacity in capacity unit.
             */
            public int getFullAvailableCapacity() {
                return mFullAvailableCapacity;
            }

            /**
             * Returns the estimate of charge left in the battery at the present discharge rate.
             * @return Capacity in capacity unit.
             */
            public int getRemainingCapacity() {
                return mRemainingCapacity;
            }

            /**
             * Returns the estimate of charge that the battery is expected to accept in a fully charged state.
             * @return Capacity in capacity unit.
             */
            public int getFullChargeCapacity() {
                return mFullChargeCapacity;
            }

            /**
             * Returns the measured (averaged) current passing through device while charging and discharging.
             * @return Current in capacity unit.
             */
            public int getAverageCurrent() {
                return mAverageCurrent;
            }

            /**
             * Returns the moving-average of the cell-pack current (minimal system current draw or charge acceptance rate) if AverageCurrent() is less than zero.
             * @return Current in capacity unit while discharging or charging.
             */
            public int getStandbyCurrent() {
                return mStandbyCurrent;
            }

            /**
             * Returns the largest current that the FuelGauge expects the device to draw.
             * @return Current in capacity unit.
             */
            public int getMaxLoadCurrent() {
                return mMaxLoadCurrent;
            }

            /**
             * Returns the the actual or predicted power draw based on present conditions.
             * @return Power 10mW units.
             */
            public int getAveragePower() {
                return mAveragePower;
            }

            /**
             * Returns the state of charge of the device as a percentage of FullChargeCapacity().
             * @return Percentage.
             */
            public int getStateOfCharge() {
                return mStateOfCharge;
            }

            /**
             * Returns the measured battery pack temperature or the on-die junction temperature of the device.
             * @return Temperature in Celsius.
             */
            public float getInternalTemperature() {
                return mInternalTemperature / 10.0f;
            }

            /**
             * Returns the state of health as a percentage of the DesignCapacity().
             * @return Percentage.
             */
            public int getStateOfHealth() {
                return mStateOfHealth;
            }
        }

        private final byte[] mData;
        private int mVoltage;
        private int mCapacity;
        private int mHealthLevel;
        private int mInitialCapacity;
        private boolean mChangingState;
        private Fuelgauge mFuelgauge;

        private BatteryInfo(byte[] data) {
            mData = data;

            if (mData.length > 1) {
                mVoltage = (mData[0] & 0xFF) << 8 | (mData[1] & 0xFF);
            }
            if (mData.length > 2) {
                mCapacity = mData[2] & 0xFF;
            }
            if (mData.length > 3) {
                mHealthLevel = mData[3] & 0xFF;
            }
            if (mData.length > 5) {
                mInitialCapacity = (mData[4] & 0xFF) << 8 | (mData[5] & 0xFF);
            }
            if (mData.length > 6) {
                mChangingState = mData[6] == 0 ? false : true;
            }
            if (mData.length > 33) {
                byte[] fuelgaugeData = new byte[2 + 12 + 12];
                System.arraycopy(mData, 8, fuelgaugeData, 0, fuelgaugeData.length);
                mFuelgauge = new Fuelgauge(fuelgaugeData);
            }
        }

        /**
         * Parse binary data received from the device.
         *
         * @param data BatteryInfo data.
         * @return BatteryInfo object.
         */
        public static BatteryInfo create(byte[] data) {
            return new BatteryInfo(data);
        }

        /**
         * Returns the binary data received from the device.
         * @return Binary data.
         */
        public byte[] getData() {
            return mData;
        }

        /**
         * Returns the voltage of the battery.
         * @return Voltage in mV.
         */
        public int getVoltage() {
            return mVoltage;
        }

        /**
         * Returns the battery capacity level.
         * @return Percentage.
         */
        public int getCapacity() {
            return mCapacity;
        }

        /**
         * Returns the current state of health of the battery
         * @return Health level.
         */
        public int getHealthLevel() {
            return mHealthLevel;
        }

        /**
         * Returns the initial capacity of the battery.
         * @return Initial capacity.
         */
        public int getInitialCapacity() {
            return mInitialCapacity;
        }

        /**
         * Returns the charging state of the battery.
         * @return True if the charging state flag is set.
         */
        public boolean isCharging() {
            return mChangingState;
        }

        /**
         * Returns the fuel gauge data.
         * @return Fuel gauge data.
         */
        public Fuelgauge getFuelgauge() {
            return mFuelgauge;
        }
    }

    /*
     * RFID support
     */

    /**
     * Murata RFID reader.
     */
    public final static int RFID_MODULE_MURATA = 0x00;

    /**
     * Generic RFID reader.
     */
    public final static int RFID_MODULE_GENERIC = 0x01;

    /**
     * Send raw command to RFID reader.
     *
     * @param module The RFID reader to send command. See {@link #RFID_MODULE_MURATA} and {@link #RFID_MODULE_GENERIC} definitions.
     * @param data Raw command to be transmitted to the RFID reader.
     * @return Response message from the RFID reader.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public byte[] rfidTransmit(int module, byte[] data) throws IOException, LineaProException {
        if (module != RFID_MODULE_MURATA && module != RFID_MODULE_GENERIC)
            throw new IllegalArgumentException("The parameter 'module' is invalid");

        return transmit(CMD_RFID, module, data);
    }

    private InputStream rfidGetInputStream(final int moduleType) throws IOException, LineaProException {
        return new InputStream() {
            private boolean mActive = true;

            @Override
            public synchronized int available() throws IOException {
                if (!mActive)
                    throw new IOException("Stream is closed");

                if (mLastError != null)
                    throw mLastError;

                synchronized (mRfidInputBuffer) {
                    return mRfidInputBuffer.size();
                }
            }

            @Override
            public void close() throws IOException {
                mActive = false;
            }

            @Override
            public synchronized int read() throws IOException {
                byte[] buffer = new byte[1];

                while (read(buffer) == 0) {
                    if (!mActive)
                        throw new IOException("Stream is closed");
                }

                return buffer[0] & 0xFF;
            }

            @Override
            public synchronized int read(byte[] buffer, int offset, int count) throws IOException {
                while (available() == 0) {
                    delay(10);
                }

                synchronized (mRfidInputBuffer) {
                    int size = Math.min(count, mRfidInputBuffer.size());

                    for (int i = 0; i < size; i++) {
                        buffer[offset + i] = mRfidInputBuffer.remove(0);
                    }

                    return size;
                }
            }

            @Override
            public int read(byte[] buffer) throws IOException {
                return read(buffer, 0, buffer.length);
            }
        };
    }

    private OutputStream rfidGetOutputStream(final int moduleType) throws IOException, LineaProException {
        return new OutputStream() {
            private boolean mActive = true;

            @Override
            public void close() {
                mActive = false;
            }

            @Override
            public void flush() throws IOException {
                if (!mActive)
                    throw new IOException("Stream is closed");

                if (mLastError != null)
                    throw mLastError;
            }

            @Override
            public void write(byte[] buffer, int offset, int count) throws IOException {
                byte[] data = new byte[count];
                System.arraycopy(buffer, offset, data, 0, data.length);
                write(data);
            }

            @Override
            public void write(byte[] buffer) throws IOException {
                byte[] result = rfidTransmit(moduleType, buffer);

                synchronized (mRfidInputBuffer) {
                    for (byte value : result) {
                        mRfidInputBuffer.add(value);
                    }
                }
            }

            @Override
            public void write(int value) throws IOException {
                write(new byte[] { (byte) value });
            }
        };
    }

    /**
     * Return a generic RFID implementation to access the RF module.
     * @return RFIDModule object.
     * @throws IOException In case of IO error during communication.
     */
    public RFIDModule rfidGetModule() throws IOException {
        return new RFIDModule(rfidGetInputStream(RFID_MODULE_GENERIC), rfidGetOutputStream(RFID_MODULE_GENERIC));
    }

    /*
     * Firmware update
     */
    /**
     * Sends start command and wait till the unit is ready to update its firmware.
     *
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void fwStart() throws IOException, LineaProException {
        transmit(CMD_FW_UPDATE_START);

        try {
            Thread.sleep(1500);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Sends erase command and wait till the firmware memory is cleared.
     *
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void fwErase() throws IOException, LineaProException {
        transmit(CMD_FW_UPDATE_ERASE);
    }

    /**
     * Write a chunk of data into firmware memory.
     *
     * @param off Offset to start writing from.
     * @param data Firmware update data.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void fwWrite(int off, byte[] data) throws IOException, LineaProException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(off >> 24);
        os.write(off >> 16);
        os.write(off >> 8);
        os.write(off);
        os.write(data);

        transmit(CMD_FW_UPDATE_WRITE, os.toByteArray());
    }

    /**
     * Sends stop command firmware upload mode.
     *
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
	public void fwStop() throws IOException, LineaProException {
		transmit(CMD_FW_UPDATE_STOP);
	}

    /**
     * Start firmware update procedure.
     *
     * @param data Firmware update data.
     * @throws IOException In case of IO error during communication.
     * @throws LineaProException In case of business logic error.
     */
    public void fwUpdate(byte[] data) throws IOException, LineaProException {
        final int MAX_PACKET_DATA_SIZE = 2044;

        synchronized (LineaPro.this) {
            int size = data.length;
            int offset;

            fwStart();
            fwErase();

            for (offset = 0; offset < size; offset += MAX_PACKET_DATA_SIZE) {
                int count = Math.min(MAX_PACKET_DATA_SIZE, size - offset);
                byte[] buffer = new byte[count];
                System.arraycopy(data, offset, buffer, 0, count);
                fwWrite(offset, buffer);
            }

            fwStop();
        }
    }
}
