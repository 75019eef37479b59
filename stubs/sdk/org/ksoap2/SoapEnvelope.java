/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (not served by any registry): the SOAP
 * version constant the app passes to SoapSerializationEnvelope. Only SOAP 1.1 is spoken here.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public SoapEnvelope(int version) {
		if (version != VER11)
			throw new IllegalArgumentException("Only SOAP 1.1 (VER11) is supported: " + version);
	}
}
