/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapFault (not served by any registry): a SOAP 1.1
 * <soap:Fault> read from a reply. SoapSerializationEnvelope.getResponse() throws it; the message is
 * the fault's faultstring.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	public SoapFault(String faultstring) {
		super(faultstring);
	}
}
