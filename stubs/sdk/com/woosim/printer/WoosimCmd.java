/*
 * Stand-in for the Woosim printer SDK's com.woosim.printer.WoosimCmd (not served by any registry):
 * the printer commands the app sends, as plain ESC/POS bytes (hex):
 *   initPrinter()     ESC @   1B 40   initialize
 *   setPageMode()     ESC L   1B 4C   select page mode
 *   PM_deleteData()   CAN     18      delete the page-mode data
 *   PM_setStdMode()   FF      0C      print the page and return to standard mode
 */
package com.woosim.printer;

public class WoosimCmd {

	public static byte[] initPrinter() {
		return new byte[] { 0x1B, 0x40 };
	}

	public static byte[] setPageMode() {
		return new byte[] { 0x1B, 0x4C };
	}

	public static byte[] PM_deleteData() {
		return new byte[] { 0x18 };
	}

	public static byte[] PM_setStdMode() {
		return new byte[] { 0x0C };
	}
}
