/*
 * Frames commands to a contactless reader over a byte stream and turns its replies and unsolicited
 * detection events into card objects. Each outgoing packet is a four-byte header (channel, code,
 * big-endian payload length) followed by the payload. Incoming bytes from onDataReceived
 * accumulate in mPacketBuffer, and readPacket polls that buffer for complete replies. Event
 * packets, marked by the top bit of their first byte, are split off to background threads that
 * build a card through initCard and either pass it to the listener or resume detection. The
 * transmit methods are synchronized, so only one command waits for its reply at a time.
 */
package com.mirivo.rfid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class RFIDModule extends com.mirivo.rfid.RFID {

	public static final int CHANNEL_MAIN = 0;
	public static final int CHANNEL_ISO1443A = 1;
	public static final int CHANNEL_ISO1443B = 2;
	public static final int CHANNEL_ISO15693 = 3;
	public static final int CHANNEL_FELICA = 4;
	public static final int CHANNEL_STSRI = 5;

	private static final int EVENT_BIT = 0x80;

	private static final int PACKET_HEADER_SIZE = 4;
	private static final int PACKET_DATA_MAX_SIZE = 2048;
	private static final int IO_TIMEOUT = 1000;

	private static final int MAIN_INIT = 0x10;

	public interface CardListener {

		public void onCardDetect(ContactlessCard card);
	}

	private static final int COMMAND_CLOSE = 0x01;
	private static final int COMMAND_TRANSCEIVE = 0x02;
	private static final int COMMAND_RESUME = 0x03;
	private static final int COMMAND_DETECT = 0x05;
	private static final int COMMAND_SET_DETECTION_PARAMS = 0x0B;
	/**
	 * Holds received bytes not yet consumed, counted by mPacketLength; the array is also the lock
	 * shared by the receive callback and readPacket.
	 */
	private final byte[] mPacketBuffer;
	/**
	 * Sent as the first two bytes of the enable packet; the two-argument constructor uses -1,
	 * which goes out as 0xFF 0xFF.
	 */
	private final int mSupportedCards;
	private int mPacketLength;
	private CardListener mCardListener;

	public RFIDModule(InputStream in, OutputStream out, int supportedCards) {
		super(in, out);

		mSupportedCards = supportedCards;
		mPacketBuffer = new byte[PACKET_HEADER_SIZE + PACKET_DATA_MAX_SIZE];
	}

	public RFIDModule(InputStream in, OutputStream out) {
		this(in, out, -1);
	}

	private int getPacketLength() {
		int len = mPacketLength;
		if (len < PACKET_HEADER_SIZE) {
			return 0;
		}

		// Bytes 2 and 3 give the payload length big-endian, so header bytes 00 00 01 02 announce a
		// 258-byte payload and a 262-byte packet; 0 is returned until that many bytes have
		// arrived.
		int access = (mPacketBuffer[2] & 0xFF) << 8 | (mPacketBuffer[3] & 0xFF);
		int size = PACKET_HEADER_SIZE + access;
		if (len < size) {
			return 0;
		}

		return size;
	}

	private byte[] getPacketData() {
		int size = getPacketLength();
		int dataSize = size - PACKET_HEADER_SIZE;
		if (dataSize < 0) {
			return null;
		}

		byte[] data = new byte[dataSize];
		System.arraycopy(mPacketBuffer, PACKET_HEADER_SIZE, data, 0, data.length);
		// Removes the packet and shifts the following bytes to the front, so the next packet
		// starts at index 0.
		mPacketLength -= size;
		System.arraycopy(mPacketBuffer, size, mPacketBuffer, 0, mPacketLength);
		return data;
	}

	private void processCardEvent() {
		int size = getPacketLength();
		if (size <= 0) {
			return;
		}

		// Only the packet at the front is examined; a reply is left for readPacket, and any events
		// behind it wait until readPacket takes the reply and calls this method again.
		if ((mPacketBuffer[0] & EVENT_BIT) == 0) {
			return;
		}

		// Channel and payload are captured before the thread starts because the buffer is reused
		// as soon as getPacketData returns.
		final int ch = mPacketBuffer[1] & 0xFF;
		final byte[] data = getPacketData();
		Thread thread = new Thread(() -> {
			ContactlessCard card = initCard(ch, data);
			if (card != null) {
				raiseOnCardDetected(card);
			} else {
				try {
					resume();
				} catch (IOException e) { /* nop */ }
			}
		});
		thread.start();
		// The recursion drains several queued events in one call and stops at the first incomplete
		// or non-event packet.
		processCardEvent();
	}

	@Override
	protected void onDataReceived(byte[] c, int n) {
		synchronized (mPacketBuffer) {
			// Bytes beyond the free space are dropped; with the 2052-byte buffer holding 2000
			// bytes, a 100-byte chunk keeps only 52.
			int size = Math.min(n, mPacketBuffer.length - mPacketLength);
			System.arraycopy(c, 0, mPacketBuffer, mPacketLength, size);
			mPacketLength += size;
			processCardEvent();
		}
	}

	private void raiseOnCardDetected(ContactlessCard card) {
		CardListener l = mCardListener;
		if (l != null) {
			l.onCardDetect(card);
		}
	}

	private byte[] readPacket(int timeout) throws IOException {
		byte[] data;
		long endTime = System.currentTimeMillis() + timeout;
		while (true) {
			// A non-null error from getLastError ends the wait at once as an IOException.
			String errorMsg = getLastError();
			if (errorMsg != null) {
				throw new IOException(errorMsg);
			}
			synchronized (mPacketBuffer) {
				int size = getPacketLength();
				if (size > 0) {
					// For a reply, byte 1 is a status, and any non-zero value becomes a negative
					// RFIDException code, so 0x06 gives -6. The packet is consumed and queued
					// events are handled before the throw.
					int status = -(mPacketBuffer[1] & 0xFF);
					data = getPacketData();
					processCardEvent();
					if (status != 0) {
						throw new RFIDException(status);
					}
					return data;
				}
			}
			// The deadline is checked only after a pass finds no packet, and passes are 10 ms
			// apart, so the timeout holds to about that granularity.
			if (endTime < System.currentTimeMillis()) {
				throw new IOException("Read packet timeout");
			}
			delay();
		}
	}

	private void delay() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) { /* nop */ }
	}

	public synchronized byte[] transmit(byte[] packet, int timeout)
			throws IOException {
		super.writeBlock(packet, packet.length);
		return readPacket(timeout);
	}

	public synchronized byte[] transmit(byte[] packet) throws IOException {
		return transmit(packet, IO_TIMEOUT);
	}

	@Override
	public synchronized byte[] transmit(int ch, int code, byte[] sdu, int timeout)
			throws IOException, RFIDException {
		byte[] packet = new byte[PACKET_HEADER_SIZE + sdu.length];
		packet[0] = (byte) ch;
		packet[1] = (byte) code;
		packet[2] = (byte) (sdu.length >> 8);
		packet[3] = (byte) sdu.length;
		System.arraycopy(sdu, 0, packet, PACKET_HEADER_SIZE, sdu.length);
		return transmit(packet, timeout);
	}

	@Override
	public synchronized byte[] transmit(int ch, int code, byte[] sdu)
			throws IOException, RFIDException {
		return transmit(ch, code, sdu, IO_TIMEOUT);
	}

	public byte[] transmit(int ch, int code) throws IOException, RFIDException {
		return transmit(ch, code, new byte[]{});
	}

	public byte[] transmitCard(int ch, byte[] data, int len, int timeout)
			throws IOException, RFIDException {
		// Only the first len bytes are sent, so callers can pass a larger scratch buffer; when len
		// equals data.length the array is sent as is.
		if (data.length != len) {
			data = Arrays.copyOfRange(data, 0, len);
		}

		byte[] response = transmit(ch, RFIDModule.COMMAND_TRANSCEIVE, data, timeout);
		// FeliCa replies shorter than 9 bytes raise -6, and longer ones lose their first byte, so
		// a 10-byte reply returns 9 bytes.
		if (ch == RFIDModule.CHANNEL_FELICA) {
			// Remove first byte.
			if (response.length < 9) {
				throw new RFIDException(-6);
			}
			int n = response.length - 1;
			byte[] result = new byte[n];
			System.arraycopy(response, 1, result, 0, result.length);
			return result;
		}
		return response;
	}

	public byte[] transmitCard(int ch, byte[] data, int len)
			throws IOException, RFIDException {
		return transmitCard(ch, data, len, IO_TIMEOUT);
	}

	public byte[] transmitCard(int ch, byte[] data) throws IOException, RFIDException {
		return transmitCard(ch, data, data.length);
	}

	private ContactlessCard initCard(int channel, byte[] data) {
		boolean success = false;
		ContactlessCard card = null;

		if (channel == CHANNEL_ISO1443A) {
			try {
				card = new ISO14443ACard(this);
				card.channel = channel;
				// The payload is atqa in two big-endian bytes, then one sak byte, then the uid; a
				// 10-byte payload gives a 7-byte uid.
				card.atqa = (short) ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
				card.sak = (short) (data[2] & 0xFF);
				card.uid = new byte[data.length - 3];
				System.arraycopy(data, 3, card.uid, 0, card.uid.length);
				success = card.initialize();
			} catch (IOException e) { /* nop */ }
		} else if (channel == CHANNEL_ISO1443B) {
			try {
				card = new ISO14443BCard(this);
				card.channel = channel;
				card.type = 17;
				card.uid = new byte[4];
				System.arraycopy(data, 0, card.uid, 0, card.uid.length);
				success = card.initialize();
			} catch (IOException e) { /* nop */ }
		} else if (channel == CHANNEL_ISO15693) {
			try {
				card = new ISO15693Card(this);
				card.channel = channel;
				card.type = 8;
				// Byte 1 is the dsfid and the uid starts at byte 2.
				card.dsfid = data[1];
				card.uid = new byte[data.length - 2];
				System.arraycopy(data, 2, card.uid, 0, card.uid.length);
				success = card.initialize();
			} catch (IOException e) { /* nop */ }
		} else if (channel == CHANNEL_FELICA) {
			try {
				card = new FeliCaCard(this);
				card.channel = channel;
				card.type = 11;
				card.uid = new byte[8];
				// The uid is the eight bytes starting at byte 2.
				System.arraycopy(data, 2, card.uid, 0, card.uid.length);
				success = card.initialize();
			} catch (IOException e) { /* nop */ }
		} else if (channel == CHANNEL_STSRI) {
			try {
				card = new STSRICard(this);
				card.channel = channel;
				card.type = 12;
				card.uid = new byte[8];
				System.arraycopy(data, 0, card.uid, 0, card.uid.length);
				success = card.initialize();
			} catch (IOException e) { /* nop */ }
		}

		// A card is returned only when initialize reports success; an IOException during setup or
		// an unknown channel gives null.
		return success ? card : null;
	}

	public void setCardListener(CardListener listener) {
		mCardListener = listener;
	}

	/**
	 * Enable RFID module. Module start to search for supported cards.
	 *
	 * @throws RFIDException When RFID protocol error is detected.
	 * @throws IOException   When communication error occurs with module.
	 */
	public void enable() throws RFIDException, IOException {
		// The supported-cards mask is sent high byte first, followed by the bytes 0x00 and 0xC8.
		byte[] packet = {
				(byte) (mSupportedCards >> 8), (byte) mSupportedCards,
				(byte) 0x00, (byte) 0xC8
		};
		transmit(CHANNEL_MAIN, MAIN_INIT, packet);
	}

	/**
	 * Enable RFID module with an empty init packet.
	 *
	 * @throws RFIDException When RFID protocol error is detected.
	 * @throws IOException   When communication error occurs with module.
	 */
	public void enable(int speed, boolean play_sound) throws RFIDException, IOException {
		int supported_cards = mSupportedCards;

		byte[] packet = {

		};
		transmit(CHANNEL_MAIN, MAIN_INIT, packet);
	}

	/**
	 * Disable RFID module.
	 *
	 * @throws RFIDException When RFID protocol error is detected.
	 * @throws IOException   When communication error occurs with module.
	 */
	public void disable() throws RFIDException, IOException {
		transmit(CHANNEL_MAIN, COMMAND_CLOSE);
	}

	/**
	 * Resume RFID module.
	 *
	 * @throws RFIDException When RFID protocol error is detected.
	 * @throws IOException   When communication error occurs with module.
	 */
	public void resume() throws RFIDException, IOException {
		transmit(CHANNEL_MAIN, COMMAND_RESUME);
	}

	public void setPollingParams(int felicaInterval, int iso15693Interval,
								 int mifarePauseCount, int iso14443ATimeout,
								 int iso14443BPauseCount)
			throws RFIDException, IOException {
		// The packet starts with 4 and then puts the ISO 15693 interval before the FeliCa
		// interval, so argument order differs from packet order. The two intervals for ISO 14443-A
		// and 14443-B are two bytes each, high first, while mifarePauseCount and felicaInterval
		// are one byte each.
		byte[] packet = new byte[]{
				4,
				(byte) (iso15693Interval >> 8), (byte) iso15693Interval,
				(byte) felicaInterval,
				(byte) mifarePauseCount,
				(byte) (iso14443ATimeout >> 8), (byte) iso14443ATimeout,
				(byte) (iso14443BPauseCount >> 8), (byte) iso14443BPauseCount
		};

		transmit(CHANNEL_MAIN, COMMAND_SET_DETECTION_PARAMS, packet);
	}

	/**
	 * Waits for card in proximity.
	 *
	 * @param channel    Channel value.
	 * @param parameters Channel parameters. Can be <b>null</b>.
	 * @return The detected card or null.
	 * @throws RFIDException When RFID protocol error is detected.
	 * @throws IOException   When communication error occurs with module.
	 */
	public ContactlessCard detectCard(int channel, byte[] parameters)
			throws RFIDException, IOException {
		ByteArrayOutputStream sdu = new ByteArrayOutputStream();
		// ByteArrayOutputStream.write(int) keeps only the low byte of channel; parameters follow
		// when given.
		sdu.write(channel);
		if (parameters != null) {
			sdu.write(parameters);
		}

		byte[] result = transmit(CHANNEL_MAIN, COMMAND_DETECT, sdu.toByteArray());
		// The reply payload is parsed like a detection event, so a failed initialization returns
		// null instead of throwing.
		return initCard(channel, result);
	}
}
