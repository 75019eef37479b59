/*
 * Builds command frames for a contactless card, runs mutual authentication to derive a session
 * key, and then wraps later commands in MAC checks or response decryption. The authenticate
 * methods fill sessionKey, set authenticationMode and lastKeyType, and zero lastIV. executeCommand
 * reads that state to choose how to protect each exchange. When a caller passes null modes, it
 * falls back to the per-command entries in CommandModeD40 or CommandModeEV1EV2. The file helpers
 * encode their parameters little-endian and route through executeCommand, while selectApplication
 * clears authenticationMode, so protected exchanges need a new authentication after every select.
 */
package com.mirivo.rfid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;

public class DESFire {
    /**
     * Transport for every exchange; fixed at construction, and its uid also feeds
     * authenticateDiversifyKey.
     */
    private final ISO14443ACard mISO14443ACard;
    private final static boolean NATIVE_3DES = false;
    private final static boolean SIMULATE = false;

    /**
     * Null means unauthenticated, and executeCommand then sends frames unprotected. The
     * authenticate methods set it and selectApplication resets it to null.
     */
    public DESFireAuthenticationMode authenticationMode;
    public DESFireKeyType authenticationKeyType;
    /**
     * Defaults used only by the D40Mac branch of executeCommand when the caller passes a null
     * mode. A command missing from this table, or a null entry, falls back to Plain.
     */
    public final java.util.HashMap<DESFireCommand, DESFireCommMode[]> CommandModeD40 = new java.util.HashMap<DESFireCommand, DESFireCommMode[]>() {{
        //                                       {command mode, response mode}
        put(DESFireCommand.ReadDataNativeChaining, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.ReadDataISOChaining, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.WriteDataNativeChaining, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.WriteDataISOChaining, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.GetValue, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.Credit, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.Debit, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.LimitedCredit, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.ReadRecordsNativeChaining, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.ReadRecordsISOChaining, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.WriteRecordNativeChaining, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.WriteRecordISOChaining, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.UpdateRecordNativeChaining, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.UpdateRecordISOChaining, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.InitializeKeySet, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.FinalizeKeySet, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.RollKeySet, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
        put(DESFireCommand.CommitReaderID, new DESFireCommMode[] { DESFireCommMode.Mac, DESFireCommMode.Plain });
    }};
    /**
     * Defaults used by the EV1Mac branch only. A Full response mode makes executeCommand decrypt
     * the reply and check its CRC, and a Mac response mode strips and verifies a trailing MAC.
     */
    public final java.util.HashMap<DESFireCommand, DESFireCommMode[]> CommandModeEV1EV2 = new java.util.HashMap<DESFireCommand, DESFireCommMode[]>() {{
        //                                             {command mode, response mode}
        put(DESFireCommand.AbortTransaction, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        // A null response entry is treated as Plain unless the caller passes an explicit rspmode.
        put(DESFireCommand.Authenticate, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.AuthenticateAES, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.AuthenticateEV2First, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.AuthenticateEV2NonFirst, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.AuthenticateISO, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.ChangeFileSettings, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Full/*'Encrypted'*/ });
        put(DESFireCommand.ChangeKey, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.ChangeKeyEV2, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.ChangeKeySettings, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Full/*'Encrypted'*/ });
        put(DESFireCommand.ClearRecordFile, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.CommitReaderID, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.CommitTransaction, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.CreateApplication, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.CreateBackupDataFile, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.CreateCyclicRecordFile, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.CreateDelegatedApplication, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.CreateLinearRecordFile, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.CreateStdDataFile, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.CreateTransactionMACFile, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Full/*'Encrypted'*/ });
        put(DESFireCommand.CreateValueFile, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.Credit, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.Debit, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.DeleteApplication, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.DeleteFile, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.FinalizeKeySet, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.Format, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.FreeMem, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.GetApplicationIDs, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.GetCardUID, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Full/*'Encrypted'*/ });
        put(DESFireCommand.GetDFNames, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.GetDelegatedInfo, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.GetFileIDs, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.GetFileSettings, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.GetISOFileIDs, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.GetKeySettings, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.GetKeyVersion, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.GetValue, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.GetVersion, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.InitializeKeySet, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.LimitedCredit, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.ReadDataNativeChaining, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.ReadDataISOChaining, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.ReadRecordsNativeChaining, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.ReadRecordsISOChaining, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.RollKeySet, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Mac });
        put(DESFireCommand.SelectApplication, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Plain });
        put(DESFireCommand.SetConfiguration, new DESFireCommMode[] { DESFireCommMode.Plain, DESFireCommMode.Full/*'Encrypted'*/ });
        put(DESFireCommand.UpdateRecordNativeChaining, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.UpdateRecordISOChaining, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.WriteDataNativeChaining, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.WriteDataISOChaining, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.WriteRecordNativeChaining, new DESFireCommMode[] { DESFireCommMode.Plain, null });
        put(DESFireCommand.WriteRecordISOChaining, new DESFireCommMode[] { DESFireCommMode.Plain, null });
    }};

    /**
     * Stores the transport only; no protected exchange is possible until an authenticate method
     * has filled sessionKey.
     */
    DESFire(ISO14443ACard isoDep) {
        this.mISO14443ACard = isoDep;
    }

    /**
     * Rebuilt by reset and write in each authenticate method to 16 bytes taken from rnda and rndb;
     * toByteArray is called at each use to get the key bytes.
     */
    public ByteArrayOutputStream sessionKey = new ByteArrayOutputStream();
    /**
     * Running IV for EV1 CMACs and Full-mode decryption; each authentication replaces it with a
     * zeroed array of the cipher's block size (8 or 16 bytes).
     */
    private byte[] lastIV = new byte[8];
    /**
     * Chooses AES or 3DES when decrypting Full-mode responses; native authentication sets Des, and
     * ISO authentication copies the key type it used.
     */
    private DESFireKeyType lastKeyType = DESFireKeyType.Aes;

    /**
     * Returns the same array when its length is already a multiple of blocksize, including an
     * empty one. Otherwise it zero-fills up to the next multiple, e.g. 5 bytes with blocksize 8
     * become 8 bytes, with 0x80 at index 5 when addDataPadding is set.
     */
    private static byte[] paddedToBlock(byte[] input, int blocksize, boolean addDataPadding) {
        int pads = input.length % blocksize;
        if (pads == 0) return input;
        byte[] output = new byte[input.length + (blocksize - pads)];
        System.arraycopy(input, 0, output, 0, input.length);
        if (addDataPadding) output[input.length] = (byte)0x80;
        return output;
    }

    /**
     * Cuts input into consecutive chunks of blocksize; only the last may be shorter, and an empty
     * input gives an empty list.
     */
    private static LinkedList<byte[]> splitToBlocks(byte[] input, int blocksize) {
        LinkedList<byte[]> output = new LinkedList<byte[]>();
        for (int i = 0; i < input.length; i += blocksize) {
            int block_size = Math.min(blocksize, input.length - i);
            byte[] block = new byte[block_size];
            System.arraycopy(input, i, block, 0, block_size);
            output.add(block);
        }
        return output;
    }

    /**
     * Ceiling division, e.g. 17 bytes in 16-byte blocks gives 2.
     */
    private static int numBlocks(byte[] data, int blocksize) {
        return (data.length + blocksize - 1) / blocksize;
    }

    private static final byte[] Zero = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * XORed into a shifted subkey whenever the bit shifted out of the top byte was set, as in CMAC
     * subkey generation.
     */
    private static final byte[] Rb = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0x87 };
    /**
     * Keeps the first half of the 16-byte AES CMAC, so EV1 MACs are 8 bytes; a non-null result
     * still receives the untruncated value through cryptoCMACAES.
     */
    private static byte[] cardCMAC(byte[] key, byte[] iv, byte[] data, byte[] result) {
        byte[] data_hash_1 = cryptoCMACAES(key, iv, data, result);
        return Arrays.copyOfRange(data_hash_1, 0, data_hash_1.length / 2);
    }
    /**
     * Data must be non-empty: an empty array yields no blocks, and removeLast would fail. Every
     * caller in this class passes at least a command or status byte.
     */
    private static byte[] cryptoCMACAES(byte[] key, byte[] iv, byte[] data, byte[] result) {
        byte[] zero_iv = new byte[16];
        // L is the encryption of an all-zero block under key with a zero IV; K1 and K2 are derived
        // from it by one-bit left shifts.
        byte[] l = Util.encryptCBCAES(key, zero_iv, new byte[16], zero_iv);
        byte[] k1 = Util.leftShiftOneBit(l);
        if ((l[0] & 0x80) != 0)
            k1 = Util.xor(Rb, k1);
        byte[] k2 = Util.leftShiftOneBit(k1);
        if ((k1[0] & 0x80) != 0)
            k2 = Util.xor(Rb, k2);
        // True only for non-empty data whose length is a multiple of 16. Such a last block is
        // masked with K1 unpadded; otherwise it is 0x80-padded and masked with K2. For example, 32
        // bytes use K1, while 20 bytes become 32 with 0x80 at index 20 and use K2.
        boolean lastblock_complete = (data.length + 15) / 16 != 0 && data.length % 16 == 0;
        LinkedList<byte[]> blocks = splitToBlocks(paddedToBlock(data, 16, true), 16);
        byte[] lastblock = blocks.removeLast();
        byte[] placeholder = lastblock_complete ? Util.xor(lastblock, k1) : Util.xor(lastblock, k2);
        byte[] iv_proc = new byte[16];
        // Each earlier block is XORed with the running value and encrypted with a fresh clone of
        // iv. The output is XORed with iv to give the next running value, so this loop never hands
        // the caller's iv array to Util.
        for (byte[] b : blocks) {
            byte[] a = Util.xor(b, iv_proc);
            byte[] iv_temp = iv.clone();
            iv_proc = Util.xor(Util.encryptCBCAES(key, iv_temp, a, iv_temp), iv);
        }
        byte[] last_a = Util.xor(placeholder, iv_proc);
        // Rebinds iv to a copy for the final block, so the caller's array is not passed to
        // encryptCBCAES here either.
        iv = iv.clone();
        byte[] result2 = Util.encryptCBCAES(key, iv, last_a, iv);
        // Copies the first result.length bytes of the full CMAC into result, so result may be at
        // most 16 bytes. This is how a passed lastIV picks up the new chaining value.
        if (result != null)
            System.arraycopy(result2, 0, result, 0, result.length);
        return result2;
    }

    /**
     * Sends the command byte plus parameters. An explicit commode or rspmode overrides the table
     * entry, and with neither the mode is Plain. Any failed length, MAC or CRC check throws
     * RFIDException(-20). The returned result has any verified MAC removed, or holds the decrypted
     * payload without its CRC and padding.
     */
    public IsoTransceiveResult executeCommand(
        DESFireCommand cmd,
        byte[] parameters,
        DESFireCommMode commode,
        DESFireCommMode rspmode,
        int[] acceptable,
        int timeout
    ) throws RFIDException, IOException {
        ByteArrayOutputStream cmd_buffer = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so cmd.value is sent as a
        // single byte.
        cmd_buffer.write((byte) cmd.value);
        if (parameters != null)
            cmd_buffer.write(parameters);
        // With no authentication the switch is skipped and the frame goes out through the
        // four-argument transceive at the end.
        if (authenticationMode != null)
            switch (authenticationMode) {
                case D40Mac: {
                    // Resolution order: the caller's mode, then a non-null table entry, then
                    // Plain. readFile, for instance, forces Plain here but passes its own response
                    // mode.
                    DESFireCommMode real_commode = DESFireCommMode.Plain;
                    if (commode != null)
                        real_commode = commode;
                    else if (CommandModeD40.containsKey(cmd))
                        if (CommandModeD40.get(cmd)[0] != null)
                            real_commode = CommandModeD40.get(cmd)[0];
                    DESFireCommMode real_rspmode = DESFireCommMode.Plain;
                    if (rspmode != null)
                        real_rspmode = rspmode;
                    else if (CommandModeD40.containsKey(cmd))
                        if (CommandModeD40.get(cmd)[1] != null)
                            real_rspmode = CommandModeD40.get(cmd)[1];
                    // The D40 MAC is a 3DES CBC pass over the frame with a zero IV. It keeps
                    // ciphertext bytes from length-8 up to length-4, i.e. the first four bytes of
                    // the last 8-byte block.
                    byte[] iv = new byte[8];
                    byte[] cmac_full = Util.encryptCBC3DES(sessionKey.toByteArray(), iv, cmd_buffer.toByteArray(), iv);
                    byte[] cmac = Arrays.copyOfRange(cmac_full, cmac_full.length - 8, cmac_full.length - 4);
                    // The MAC is always computed but is appended to the frame only when the
                    // effective command mode is Mac.
                    if (real_commode == DESFireCommMode.Mac)
                        cmd_buffer.write(cmac);
                    IsoTransceiveResult rsp = mISO14443ACard.isoTransceive(cmd_buffer.toByteArray(), acceptable, timeout);
                    if (real_rspmode == DESFireCommMode.Mac) {
                        // A reply shorter than the MAC cannot carry one, so it is rejected before
                        // slicing.
                        if (rsp.data == null || rsp.data.length < cmac.length)
                            throw new RFIDException(-20);
                        byte[] received_cmac = Arrays.copyOfRange(rsp.data, rsp.data.length - cmac.length, rsp.data.length);
                        // The response is rebuilt without its trailing MAC; the check below covers
                        // the data only, not the status byte.
                        rsp = new IsoTransceiveResult(rsp.status, Arrays.copyOfRange(rsp.data, 0, rsp.data.length - cmac.length));
                        byte[] iv2 = new byte[8];
                        byte[] computed_cmac_full = Util.encryptCBC3DES(sessionKey.toByteArray(), iv2, rsp.data, iv2);
                        byte[] computed_cmac = Arrays.copyOfRange(computed_cmac_full, computed_cmac_full.length - 8, computed_cmac_full.length - 4);
                        if (!Arrays.equals(computed_cmac, received_cmac))
                            throw new RFIDException(-20);
                    }
                    // Full mode: the reply is decrypted with lastIV, and the cipher follows
                    // lastKeyType.
                    if (real_rspmode == DESFireCommMode.Full) {
                        byte[] actual_data;
                        if (lastKeyType == DESFireKeyType.Aes)
                            actual_data = Util.decryptCBCAES(sessionKey.toByteArray(), lastIV, rsp.data, lastIV);
                        else
                            actual_data = Util.decryptCBC3DES(sessionKey.toByteArray(), lastIV, rsp.data, lastIV);
                        // The index Util.findLastIndexOf gives for 0x80 is taken as the padding
                        // marker, and the four bytes before it as a little-endian CRC. For
                        // example, marker at 11 means payload 0..6 and CRC at 7..10. An index
                        // under 4 leaves no room for the CRC and is rejected.
                        int padpos = Util.findLastIndexOf(actual_data, (byte) 0x80);
                        if (padpos < 4) throw new RFIDException(-20);
                        padpos -= 4;
                        rsp = new IsoTransceiveResult(rsp.status, Arrays.copyOfRange(actual_data, 0, padpos));
                        int crc = Util.littleEndianBytesToInt(actual_data, padpos, 4);
                        // The CRC covers the payload followed by the status byte, cast to one
                        // byte.
                        byte[] crc_bytes = Util.concatByteArrays(rsp.data, new byte[]{(byte)rsp.status});
                        int computed_crc = Util.calcJAMCRC(crc_bytes);
                        if (crc != computed_crc)
                            throw new RFIDException(-20);
                    }
                    return rsp;
                }
                case EV1Mac: {
                    DESFireCommMode real_commode = DESFireCommMode.Plain;
                    if (commode != null)
                        real_commode = commode;
                    else if (CommandModeEV1EV2.containsKey(cmd))
                        if (CommandModeEV1EV2.get(cmd)[0] != null)
                            real_commode = CommandModeEV1EV2.get(cmd)[0];
                    DESFireCommMode real_rspmode = DESFireCommMode.Plain;
                    if (rspmode != null)
                        real_rspmode = rspmode;
                    else if (CommandModeEV1EV2.containsKey(cmd))
                        if (CommandModeEV1EV2.get(cmd)[1] != null)
                            real_rspmode = CommandModeEV1EV2.get(cmd)[1];
                    // The CMAC is computed over every frame, even a Plain one, and lastIV is
                    // passed as the result buffer. lastIV therefore advances on each command
                    // whether or not the MAC is sent.
                    byte[] cmac = cardCMAC(sessionKey.toByteArray(), lastIV, cmd_buffer.toByteArray(), lastIV);
                    if (real_commode == DESFireCommMode.Mac) {
                        cmd_buffer.write(cmac);
                    }
                    IsoTransceiveResult rsp = mISO14443ACard.isoTransceive(cmd_buffer.toByteArray(), acceptable, timeout);
                    // Here the MAC length is 8 bytes, the truncated CMAC length. Its recomputation
                    // covers data plus status and again updates lastIV.
                    if (real_rspmode == DESFireCommMode.Mac) {
                        if (rsp.data == null || rsp.data.length < cmac.length)
                            throw new RFIDException(-20);
                        byte[] received_cmac = Arrays.copyOfRange(rsp.data, rsp.data.length - cmac.length, rsp.data.length);
                        rsp = new IsoTransceiveResult(rsp.status, Arrays.copyOfRange(rsp.data, 0, rsp.data.length - cmac.length));
                        byte[] computed_cmac_full = cardCMAC(sessionKey.toByteArray(), lastIV, Util.concatByteArrays(rsp.data, new byte[]{(byte) rsp.status}), lastIV);
                        byte[] computed_cmac = computed_cmac_full;//don't use part
                        if (!Arrays.equals(computed_cmac, received_cmac))
                            throw new RFIDException(-20);
                    }
                    if (real_rspmode == DESFireCommMode.Full) {
                        byte[] actual_data;
                        if (lastKeyType == DESFireKeyType.Aes)
                            actual_data = Util.decryptCBCAES(sessionKey.toByteArray(), lastIV, rsp.data, lastIV);
                        else
                            actual_data = Util.decryptCBC3DES(sessionKey.toByteArray(), lastIV, rsp.data, lastIV);
                        // Walks back over trailing zero bytes. If the byte reached is 0x80, padpos
                        // points at it; otherwise padpos moves one past the last non-zero byte.
                        // For example, payload 0..2, CRC 3..6, 0x80 at 7 and zeros after give
                        // padpos 7 and then 3.
                        int padpos = actual_data.length - 1;
                        while (padpos >= 0) {
                            if (actual_data[padpos] != 0)
                                break;
                            padpos--;
                        }
                        // All-zero data ends at index 0, which is not 0x80, so padpos becomes 1
                        // and fails the length check below.
                        if (padpos < 0) padpos = 0;
                        if (actual_data[padpos] != (byte) 0x80)
                            padpos++;
                        if (padpos < 4) throw new RFIDException(-20);
                        padpos -= 4;
                        rsp = new IsoTransceiveResult(rsp.status, Arrays.copyOfRange(actual_data, 0, padpos));
                        int crc = Util.littleEndianBytesToInt(actual_data, padpos, 4);
                        byte[] crc_bytes = Util.concatByteArrays(rsp.data, new byte[]{(byte) rsp.status});
                        int computed_crc = Util.calcJAMCRC(crc_bytes);
                        if (crc != computed_crc)
                            throw new RFIDException(-20);
                    }
                    return rsp;
                }
                // EV2Full sends the frame as built, with no MAC or decryption, through the
                // three-argument transceive.
                case EV2Full:
                    return mISO14443ACard.isoTransceive(cmd_buffer.toByteArray(), acceptable, timeout);
                // Reached only for an authenticationMode value with no case above.
                default:
                    throw new IllegalArgumentException("Invalid authentication mode");
            }
        return mISO14443ACard.isoTransceive(cmd_buffer.toByteArray(), acceptable, 0, timeout);
    }

    /**
     * The frame is 0x5a, the three low AID bytes little-endian (0x123456 becomes 56 34 12), then
     * three more bytes when unknown is non-null. It goes straight to the transport without MAC
     * handling and accepts only status 0x00. Clearing authenticationMode afterwards makes later
     * commands unprotected until a new authentication.
     */
    public void selectApplication(int aid, Integer unknown) throws RFIDException, IOException {
        ByteArrayOutputStream u_header = new ByteArrayOutputStream();
        u_header.write(0x5a);
        u_header.write(aid & 0xff);
        u_header.write((aid >> 8) & 0xff);
        u_header.write((aid >> 16) & 0xff);
        if (unknown != null) {
            u_header.write(unknown & 0xff);
            u_header.write((unknown >> 8) & 0xff);
            u_header.write((unknown >> 16) & 0xff);
        }
        mISO14443ACard.isoTransceive(u_header.toByteArray(), new int[]{ 0x00 }, 0);
        authenticationMode = null;
    }
    public void selectApplication(int aid) throws RFIDException, IOException {
        selectApplication(aid, null);
    }

    /**
     * Header layout: file number with 0x80 ORed in for Secondary, then offset and length, each as
     * three little-endian bytes. For example, file 2, offset 0x10, length 0x20, Secondary gives 82
     * 10 00 00 20 00 00. Bits above 24 are dropped. The command goes Plain and commode is used as
     * the response mode, which has no effect while unauthenticated.
     */
    public byte[] readFile (
        int no,
        int offset,
        int length,
        DESFireCommMode commode,
        DESFireApplication application
    ) throws RFIDException, IOException {
        ByteArrayOutputStream u_header = new ByteArrayOutputStream();
        u_header.write(no | (application == DESFireApplication.Secondary ? 0x80 : 0x00));
        u_header.write(offset & 0xff);
        u_header.write((offset >> 8) & 0xff);
        u_header.write((offset >> 16) & 0xff);
        u_header.write(length & 0xff);
        u_header.write((length >> 8) & 0xff);
        u_header.write((length >> 16) & 0xff);
        IsoTransceiveResult rsp = executeCommand(DESFireCommand.ReadDataISOChaining, u_header.toByteArray(), DESFireCommMode.Plain, commode, new int[] { 0x00 }, 0);
        return rsp.data;
    }
    public byte[] readFile (
        int no,
        int offset,
        int length,
        DESFireCommMode commode
    ) throws RFIDException, IOException {
        return readFile(no, offset, length, commode, DESFireApplication.Primary);
    }

    /**
     * Always writes from offset zero, with the length taken from data.length as three
     * little-endian bytes and the data appended. As in readFile, the caller's commode is applied
     * to the response side only.
     */
    public void writeFile (
        int no,
        byte[] data,
        DESFireCommMode commode,
        DESFireApplication application
    ) throws RFIDException, IOException {
        ByteArrayOutputStream u_header = new ByteArrayOutputStream();
        u_header.write(no | (application == DESFireApplication.Secondary ? 0x80 : 0x00));
        u_header.write(0);
        u_header.write(0);
        u_header.write(0);
        int length = data.length;
        u_header.write(length & 0xff);
        u_header.write((length >> 8) & 0xff);
        u_header.write((length >> 16) & 0xff);
        u_header.write(data);
        executeCommand(DESFireCommand.WriteDataISOChaining, u_header.toByteArray(), DESFireCommMode.Plain, commode, new int[] { 0x00 }, 0);
    }

    /**
     * Layout: file number (plus 0x80 for Secondary), an optional two-byte ISO id, a settings byte,
     * optional two-byte access rights, then a three-byte size; a size of 256 encodes as 00 01 00.
     * The settings byte is commode.value with 0x80 set when access_rights is supplied. Both
     * exchange modes are forced to Plain.
     */
    private void createDataFile (
        int file_no,
        int file_size,
        Integer iso_file_id,
        DESFireCommMode commode,
        Integer access_rights,
        DESFireApplication application
    ) throws RFIDException, IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(file_no | (application == DESFireApplication.Secondary ? 0x80 : 0x00));
        if (iso_file_id != null) {
            data.write(iso_file_id & 0xff);
            data.write((iso_file_id >> 8) & 0xff);
        }
        data.write((int)commode.value | (access_rights == null ? 0x00 : 0x80));
        if (access_rights != null) {
            data.write(access_rights & 0xff);
            data.write((access_rights >> 8) & 0xff);
        }
        data.write(file_size & 0xff);
        data.write((file_size >> 8) & 0xff);
        data.write((file_size >> 16) & 0xff);
        executeCommand(DESFireCommand.CreateStdDataFile, data.toByteArray(), DESFireCommMode.Plain, DESFireCommMode.Plain, new int[] { 0x00 }, 0);
    }

    public int[] getFileIDs () throws RFIDException, IOException {
        // Null modes let the tables decide: under EV1Mac the reply's MAC is verified and stripped,
        // while D40Mac has no entry and treats it as Plain.
        IsoTransceiveResult rsp = executeCommand(DESFireCommand.GetFileIDs, null, null, null, new int[] { 0x00 }, 0);
        int file_amount = rsp.data.length; int[] file_nums = new int[file_amount];
        // Each reply byte is one file number, read unsigned, so 0x81 becomes 129; an empty reply
        // gives an empty array.
        for (int c = 0; c < file_amount; c++)
            file_nums[c] = ((int)rsp.data[c]) & 0xff;
        return file_nums;
    }

    public byte[] getRealUID() throws RFIDException, IOException {
        // The response is forced to Full, so under D40Mac or EV1Mac it is decrypted and
        // CRC-checked; unauthenticated, the raw bytes come back.
        IsoTransceiveResult rsp = executeCommand(DESFireCommand.GetCardUID, new byte[]{ }, DESFireCommMode.Plain, DESFireCommMode.Full, new int[] { 0x00 }, 0);
        return rsp.data;
    }

    public DESFireFileInfo getFileInfo(int no, DESFireApplication application) throws RFIDException, IOException {
        ByteArrayOutputStream u_header = new ByteArrayOutputStream();
        u_header.write(no | (application == DESFireApplication.Secondary ? 0x80 : 0x00));
        IsoTransceiveResult rsp = executeCommand(DESFireCommand.GetFileSettings, u_header.toByteArray(), null, null, new int[]{ 0x00 }, 0);
        // fromData receives the caller's file number without the 0x80 Secondary bit that was sent
        // on the wire.
        return DESFireFileInfo.fromData(no, rsp.data);
    }
    public DESFireFileInfo getFileInfo(int no) throws RFIDException, IOException {
        return getFileInfo(no, DESFireApplication.Primary);
    }

    /**
     * The IV is 0x88 followed by the card uid, and the key is encrypted with itself under that IV
     * using 3DES for Des and AES otherwise. Every output byte then has its low bit set, e.g. 0x42
     * becomes 0x43.
     */
    public byte[] authenticateDiversifyKey(byte[] key, DESFireKeyType keyType) throws RFIDException, IOException {
        ByteArrayOutputStream source_data = new ByteArrayOutputStream();
        source_data.write(0x88);
        source_data.write(mISO14443ACard.uid);
        byte[] iv = source_data.toByteArray();
        byte[] data = keyType == DESFireKeyType.Des ? Util.encryptCBC3DES(key, iv, key, iv)
                : Util.encryptCBCAES(key, iv, key, iv);
        for (int c = 0; c < data.length; c++)
            data[c] = (byte)((data[c] & 0xff) | 1);
        return data;
    }

    /**
     * The opening frame is 0x0a plus the key number (with 0x80 for Secondary) and must return
     * status 0xaf. The reply is processed with the key, zero IV and Util.rol, and the answer sent
     * back is prefixed with 0xaf and must return 0x00. That final reply, passed through Util.ror,
     * has to equal rnda or RFIDException(-20) is thrown, and only then is session state replaced.
     */
    public void authenticateNativeWithFixedKey(byte[] key, int keyno, DESFireApplication application)
            throws RFIDException, IOException {
        byte[] data = new byte[]
        {
            0x0a,
            (byte) (keyno | (application == DESFireApplication.Secondary ? 0x80 : 0x00))
        };
        IsoTransceiveResult rsp = mISO14443ACard.isoTransceive(data, new int[]{ 0xaf }, 0, 0);
        byte[] encrypted_rndb = rsp.data;
        byte[] iv = new byte[8];
        byte[] rndb = Util.decryptCBC3DES(key, iv, encrypted_rndb, iv);
        byte[] rndb_shifted = rndb.clone();
        Util.rol(rndb_shifted, rndb_shifted.length);
        byte[] rnda = new byte[8];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(rnda);
        Util.concatByteArrays(rnda, rndb_shifted);
        // Each cipher call here starts from a fresh zero IV rather than chaining one IV through
        // the exchange.
        iv = new byte[8];
        encrypted_rndb = Util.decryptCBC3DES(key, iv, rnda, iv);
        iv = new byte[8];
        byte[] xor_rndb = Util.xor(rndb_shifted, encrypted_rndb);
        xor_rndb = Util.decryptCBC3DES(key, iv, xor_rndb, iv);
        byte[] response_data = Util.concatByteArrays(encrypted_rndb, xor_rndb);
        ByteArrayOutputStream cmd_buffer = new ByteArrayOutputStream();
        cmd_buffer.write(0xaf);
        cmd_buffer.write(response_data);
        rsp = mISO14443ACard.isoTransceive(cmd_buffer.toByteArray(), new int[] { 0x00 }, 0, 0);
        encrypted_rndb = rsp.data;
        iv = new byte[8];
        byte[] rndb_dec = Util.decryptCBC3DES(key, iv, encrypted_rndb, iv);
        byte[] rndb_shifted_received = rndb_dec.clone();
        Util.ror(rndb_shifted_received, rndb_shifted_received.length);
        if (!Arrays.equals(rnda, rndb_shifted_received))
            throw new RFIDException(-20);
        // Session key: rnda[0..4] and rndb[0..4], followed either by the same eight bytes again
        // when both key halves match, or by rnda[4..8] and rndb[4..8].
        sessionKey.reset();
        sessionKey.write(Arrays.copyOfRange(rnda, 0, 4));
        sessionKey.write(Arrays.copyOfRange(rndb, 0, 4));
        if (Arrays.equals(Arrays.copyOfRange(key, 0, 8), Arrays.copyOfRange(key, 8, 16))) {
            //DES session key
            sessionKey.write(Arrays.copyOfRange(rnda, 0, 4));
            sessionKey.write(Arrays.copyOfRange(rndb, 0, 4));
        } else {
            //3DES session key
            sessionKey.write(Arrays.copyOfRange(rnda, 4, 8));
            sessionKey.write(Arrays.copyOfRange(rndb, 4, 8));
        }
        // These three assignments set the state executeCommand reads: the D40 MAC path, 3DES
        // decryption, and a zeroed 8-byte IV.
        authenticationMode = DESFireAuthenticationMode.D40Mac;
        lastKeyType = DESFireKeyType.Des;
        lastIV = new byte[8];
    }
    public void authenticateNativeWithFixedKey(byte[] key, int keyno) throws RFIDException, IOException {
        authenticateNativeWithFixedKey(key, keyno, DESFireApplication.Primary);
    }

    /**
     * The block size is 8 for Des and 16 otherwise, and it sets the rnda length, the IV length and
     * the session-key offsets. The opener is 0x1a for Des or 0xaa otherwise, plus the key number,
     * and must return status 0xaf. The second exchange must return 0x00, and a reply that does not
     * match rnda after Util.ror throws RFIDException(-20).
     */
    public void authenticateISOWithFixedKey(DESFireKeyType keyType, byte[] key, int keyno, DESFireApplication application)
            throws RFIDException, IOException {
        int blocksize = keyType == DESFireKeyType.Des ? 8 : 16;
        IsoTransceiveResult rsp;
        byte[] encrypted_rndb;
        if (keyType == DESFireKeyType.Des) {
            byte[] data = new byte[]{
                0x1a,
                (byte) (keyno | (application == DESFireApplication.Secondary ? 0x80 : 0x00))
            };
            rsp = mISO14443ACard.isoTransceive(data, new int[]{0xaf}, 0, 0);
        }
        else {
            byte[] data = new byte[]{
                (byte)0xaa,
                (byte)(keyno | (application == DESFireApplication.Secondary ? 0x80 : 0x00))
            };
            rsp = mISO14443ACard.isoTransceive(data, new int[]{0xaf}, 0, 0);
        }
        encrypted_rndb = rsp.data;
        // the IV is chained through all steps of the exchange
        byte[] iv = new byte[blocksize];
        byte[] rndb;
        if (keyType == DESFireKeyType.Des)
            rndb = Util.decryptCBC3DES(key, iv, encrypted_rndb, iv);
        else
            rndb = Util.decryptCBCAES(key, iv, encrypted_rndb, iv);
        byte[] rndb_shifted = rndb.clone();
        Util.rol(rndb_shifted, rndb_shifted.length);
        //rnda is 16 bytes for AES
        byte[] rnda = new byte[blocksize];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(rnda);
        // rnda is sent ahead of rndb after Util.rol, both encrypted in one call with the same iv
        // array used for the earlier decryption.
        byte[] data2 = Util.concatByteArrays(rnda, rndb_shifted);
        if (keyType == DESFireKeyType.Des)
            encrypted_rndb = Util.encryptCBC3DES(key, iv, data2, iv);
        else
            encrypted_rndb = Util.encryptCBCAES(key, iv, data2, iv);
        byte[] data3 = Util.concatByteArrays(new byte[]{ (byte)0xaf }, encrypted_rndb);
        rsp = mISO14443ACard.isoTransceive(data3, new int[] { 0x00 }, 0, 0);
        encrypted_rndb = rsp.data;
        byte[] rndb_dec;
        if (keyType == DESFireKeyType.Des)
            rndb_dec = Util.decryptCBC3DES(key, iv, encrypted_rndb, iv);
        else
            rndb_dec = Util.decryptCBCAES(key, iv, encrypted_rndb, iv);
        byte[] rndb_shifted_received = rndb_dec.clone();
        Util.ror(rndb_shifted_received, rndb_shifted_received.length);
        if (!Arrays.equals(rnda, rndb_shifted_received))
            throw new RFIDException(-20);
        // Session key: rnda[0..4], rndb[0..4], then the last four bytes of each. For AES these are
        // rnda[12..16] and rndb[12..16], for 16 bytes in total.
        sessionKey.reset();
        sessionKey.write(Arrays.copyOfRange(rnda, 0, 4));
        sessionKey.write(Arrays.copyOfRange(rndb, 0, 4));
        sessionKey.write(Arrays.copyOfRange(rnda, blocksize - 4, blocksize));
        sessionKey.write(Arrays.copyOfRange(rndb, blocksize - 4, blocksize));
        // Selects the EV1 CMAC path in executeCommand, records the cipher for Full-mode
        // decryption, and restarts the IV as a zeroed array of blocksize.
        authenticationMode = DESFireAuthenticationMode.EV1Mac;
        lastKeyType = keyType;
        lastIV = new byte[blocksize];
    }
}
