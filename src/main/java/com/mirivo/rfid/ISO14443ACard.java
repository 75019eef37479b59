/*
 * Drives one ISO 14443-A card through the module. initialize maps the sak and atqa values, which
 * are set before the call, to a numeric type and, for some pairs, a capacity. Each card command
 * builds a scratch array whose first byte is an operation code and hands a prefix of it to the
 * module's transmitCard. Every block command calls selectCard first, and any RFIDException from
 * the module sets mSelectNeeded back to true before it is rethrown, so the next command selects
 * again. getATS sends its request once and caches the reply, and isoTransceive splits a reply into
 * a status byte and a payload.
 */
package com.mirivo.rfid;

import java.io.IOException;
import java.util.Arrays;

public class ISO14443ACard extends ISO14443Card {

	private static final int MAX_UID_LEN = 10;

	private static final int MF_SET_KEY = 0x01;
	private static final int MF_AUTHENTICATE_A = 0x60;
	private static final int MF_AUTHENTICATE_B = 0x61;
	private static final int MF_READ16 = 0x30;
	private static final int MF_WRITE16 = 0xA0;
	private static final int MF_WRITE4 = 0xA2;
	private static final int MF_SELECT = 0x93;
	private static final int MF_HALT = 0x50;

	private final byte[] mUUIDSelected = new byte[MAX_UID_LEN];

	private boolean mSelectNeeded = true;
	private byte[] mRats;
	private byte[] mAts;

	public ISO14443ACard(RFIDModule module) {
		super(module);
	}

	@Override
	public boolean initialize() throws IOException {
		type = 0;
		capacity = 0;

		// Branches are tested in order and the first match wins; a pair that matches none leaves
		// type and capacity at 0, and initialize returns true in every case.
		if ((sak == 0x24 || sak == 0x20) &&
				(atqa == 0x4403 || atqa == 0x0403)) {
			type = 9;
		} else if (sak == 0x00 && atqa == 0x4400) {
			type = 4;
		} else if (sak == 0x09 && (atqa & 0xF00) == 0x400) {
			type = 1;
			capacity = 320;
		} else if (sak == 0x08 && (atqa & 0xF00) == 0x400) {
			type = 2;
			capacity = 1024;
		} else if (sak == 0x18 && (atqa & 0xF00) == 0x200) {
			type = 3;
			capacity = 4096;
		} else if (sak == 0x28 || (sak == 0x38 ||
				(sak == 0x20 && atqa == 0x4400) ||
				(sak == 0x20 && atqa == 0x0400) ||
				(sak == 0x20 && atqa == 0x4800) ||
				(sak == 0x20 && atqa == 0x0800) ||
				(sak == 0x60 && atqa == 0x0400) ||
				(sak == 0x20 && atqa == 0x0803) ||
				(sak == 0x60 && atqa == 0x0803))) {
			type = 13;
		} else if ((sak == 0x20 ||
				sak == 0x10 ||
				sak == 0x11 ||
				sak == 0x08 ||
				sak == 0x18) &&
				(atqa == 0x4400 ||
						atqa == 0x4200 ||
						atqa == 0x0400 ||
						atqa == 0x0200)) {
			type = 7;
			capacity = 2048;
			// SAKB counts bits from 1, so this requires bit values 0x02, 0x08 and 0x10 clear and
			// 0x20 set; sak 0x20 passes and becomes type 6, while sak 0x18 has 0x08 and 0x10 set
			// and stays type 7.
			if (!SAKB(sak, 2) && !SAKB(sak, 4) &&
					!SAKB(sak, 5) && SAKB(sak, 6)) {
				type = 6;
			}
		}

		return true;
	}

	void selectCard() throws IOException, RFIDException {
		select(mSelectNeeded);
	}

	private void select(boolean isActive)
			throws IOException, RFIDException {
	}

	public void loadKey(int slot, char type, byte[] key)
			throws IOException, RFIDException {
		byte[] data = new byte[32];

		data[0] = MF_SET_KEY;
		data[1] = (byte) slot;
		data[2] = (byte) type;
		// The key follows the three header bytes, so the 32-byte buffer holds keys up to 29 bytes;
		// only 3 + key.length bytes are sent, on the fixed CHANNEL_ISO1443A channel.
		System.arraycopy(key, 0, data, 3, key.length);

		mModule.transmitCard(RFIDModule.CHANNEL_ISO1443A, data, 3 + key.length);
	}

	public void authenticate(char type, int block, byte[] key)
			throws IOException, RFIDException {
		selectCard();
		byte[] data = new byte[32];

		int code = MF_AUTHENTICATE_B;
		if (type == 'A')
			code = MF_AUTHENTICATE_A;

		data[0] = (byte) code;
		data[1] = (byte) block;
		// Only the last four uid bytes go into the command, so for a 7-byte uid bytes 3 to 6 are
		// sent; uid needs at least four bytes.
		System.arraycopy(uid, uid.length - 4, data, 2, 4);
		System.arraycopy(key, 0, data, 6, key.length);
		try {
			mModule.transmitCard(channel, data, 6 + key.length);
		} catch (RFIDException e) {
			mSelectNeeded = true;
			throw e;
		}
	}

	public void authenticate(char type, int block, int slot)
			throws IOException, RFIDException {
		selectCard();
		byte[] data = new byte[32];

		int code = MF_AUTHENTICATE_B;
		if (type == 'A')
			code = MF_AUTHENTICATE_A;

		data[0] = (byte) code;
		data[1] = (byte) block;
		// This overload sends a slot number, the same kind of index loadKey stores a key under,
		// followed by the whole uid instead of key bytes.
		data[2] = (byte) slot;
		System.arraycopy(uid, 0, data, 3, uid.length);
		try {
			mModule.transmitCard(channel, data, 3 + uid.length);
		} catch (RFIDException e) {
			mSelectNeeded = true;
			throw e;
		}
	}

	public byte[] read16(int address)
			throws IOException, RFIDException {
		selectCard();
		byte[] data = new byte[32];

		data[0] = MF_READ16;
		data[1] = (byte) address;
		try {
			byte[] packet = mModule.transmitCard(channel, data, 2);
			// The -6 thrown here is caught by the handler below, so a short reply also forces a
			// new select.
			if (packet.length < 16) {
				throw new RFIDException(-6);
			}
			if (packet.length > 16) {
				// Return only the first 16 bytes.
				byte[] result = new byte[16];
				System.arraycopy(packet, 0, result, 0, result.length);
				return result;
			}
			return packet;
		} catch (RFIDException e) {
			mSelectNeeded = true;
			throw e;
		}
	}

	public void write(int address, byte[] data)
			throws IOException, RFIDException {
		// The address occupies one command byte, so values outside 0 to 255 are rejected before
		// anything is sent.
		if (address < 0 || address > 255) {
			throw new IllegalArgumentException("Invalid address");
		}

		// Types 4 and 5 are written in 4-byte units and every other type in 16-byte blocks; data
		// must be a whole number of units, and an empty array sends nothing.
		int blockSize = 16;
		if (type == 4 || type == 5) {
			blockSize = 4;
		}

		if (data.length % blockSize > 0) {
			throw new IllegalArgumentException("Invalid data size");
		}

		int offset = 0;
		while (offset < data.length) {
			// offset += blockSize is evaluated as the range end, so each pass copies one unit and
			// advances; 32 bytes at address 8 write blocks 8 and 9.
			byte[] block = Arrays.copyOfRange(data, offset, offset += blockSize);
			if (blockSize == 4) {
				write4(address, block);
			} else {
				write16(address, block);
			}
			address++;
		}
	}

	public void write16(int address, byte[] data)
			throws IOException, RFIDException {
		selectCard();
		byte[] command = new byte[32];

		command[0] = (byte) MF_WRITE16;
		command[1] = (byte) address;
		System.arraycopy(data, 0, command, 2, data.length);
		try {
			mModule.transmitCard(channel, command, 2 + data.length);
		} catch (RFIDException e) {
			mSelectNeeded = true;
			throw e;
		}
	}

	public void write4(int address, byte[] data)
			throws IOException, RFIDException {
		selectCard();
		byte[] command = new byte[32];

		command[0] = (byte) MF_WRITE4;
		command[1] = (byte) address;
		System.arraycopy(data, 0, command, 2, data.length);
		try {
			mModule.transmitCard(channel, command, 2 + data.length);
		} catch (RFIDException e) {
			mSelectNeeded = true;
			throw e;
		}
	}

	private void halt() throws IOException, RFIDException {
		mSelectNeeded = true;
		// The flag is set before sending, so the next command selects again even if this transmit
		// throws.
		mModule.transmitCard(channel, new byte[]{}, 2);
	}

	public byte[] getATS()
			throws IOException, RFIDException {
		// The first call resets mBlockChain, sends the two-byte request and sets mProtocol; later
		// calls return the cached reply without touching the card. If the request throws,
		// mProtocol stays false and the next call tries again.
		if (!mProtocol) {
			mBlockChain = 0;
			byte[] rats = new byte[]{
					(byte) 0xE0, (byte) 0x80
			};

			byte[] ats;
			try {
				ats = mModule.transmitCard(channel, rats, 2);
			} catch (RFIDException e) {
				mSelectNeeded = true;
				throw e;
			}

			mProtocol = true;
			mRats = rats;
			mAts = ats;
			return ats;
		}

		return mAts;
	}

	public IsoTransceiveResult isoTransceive(byte[] data, int[] statuses, int minLen,
											 int rxLen)
			throws RFIDException, IOException {
		byte[] packet;
		// A positive rxLen is passed to transceive in place of data.length.
		if (rxLen > 0) {
			packet = transceive(data, rxLen);
		} else {
			packet = transceive(data, data.length);
		}
		if (packet.length < 1) {
			throw new RFIDException(-20);
		}
		// The status is read unsigned; a null statuses accepts any value, otherwise the status
		// must appear in the list or -20 is thrown.
		int status = ((int) packet[0]) & 0xFF;
		if (statuses != null) {
			boolean found = false;
			for (int expected : statuses) {
				if (expected == status) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new RFIDException(-20);
			}
		}
		byte[] response;
		if (packet.length > 1) {
			response = Arrays.copyOfRange(packet, 1, packet.length);
		} else {
			response = new byte[0];
		}
		// minLen counts payload bytes after the status, so with minLen 2 a reply of a status plus
		// one byte fails.
		if (minLen > 0 && response.length < minLen) {
			throw new RFIDException(-20);
		}
		return new IsoTransceiveResult(status, response);
	}

	public IsoTransceiveResult isoTransceive(byte[] data, int[] statuses, int minLen)
			throws RFIDException, IOException {
		return isoTransceive(data, statuses, minLen, 0);
	}

	public byte[] getRats() {
		return mRats;
	}

	public Ulc getUlc() {
		return new Ulc(this);
	}

	public DESFire getDESFire() {
		return new DESFire(this);
	}

	private boolean SAKB(int sak, int n) {
		// n is 1-based: n = 1 tests 0x01 and n = 6 tests 0x20.
		return (sak & (1 << (n - 1))) != 0;
	}
}
