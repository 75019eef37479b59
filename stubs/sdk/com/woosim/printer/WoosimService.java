/*
 * Stand-in for the Woosim printer SDK's com.woosim.printer.WoosimService (not served by any
 * registry): takes the bytes the printer sends back. Its only reply the app handles is card-reader
 * (MSR) track data (Handler message 100 / arg1 2), and the app never asks the printer for a card
 * read, so nothing received here calls for a message: processRcvData consumes the bytes.
 */
package com.woosim.printer;

import android.os.Handler;

public class WoosimService {

	public WoosimService(Handler handler) {
	}

	public void processRcvData(byte[] data, int length) {
	}
}
