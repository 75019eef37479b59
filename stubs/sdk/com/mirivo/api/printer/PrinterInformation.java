/*
 * Stand-in for the Mirivo printer SDK's com.mirivo.api.printer.PrinterInformation (not served by
 * any registry): the model name that Printer.getInformation() read from the printer.
 */
package com.mirivo.api.printer;

public class PrinterInformation {

	private final String name;

	PrinterInformation(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
