/*
 * Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (not served by any registry):
 * one SOAP 1.1 call over HttpURLConnection, XML written and read with the platform's XmlPull
 * (XmlPullParserFactory). POSTs the envelope as UTF-8 with
 * Content-Type: text/xml; charset=utf-8 and SOAPAction: "<action>", using the given timeout (ms)
 * for connecting and for reading; the one-argument constructor uses 20000 ms.
 *
 * An HTTP 200 reply is parsed into the envelope (see SoapSerializationEnvelope). An HTTP 500 reply
 * holding a <soap:Fault> is parsed too, and call() returns normally: the envelope's getResponse()
 * then throws the SoapFault. Any other status, or a 500 without a fault, throws IOException; a 200
 * reply that is not a SOAP envelope throws XmlPullParserException.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope)
			throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		XmlSerializer xml = factory.newSerializer();
		xml.setOutput(body, "UTF-8");
		envelope.write(xml);
		xml.flush();
		byte[] request = body.toByteArray();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request);
			}

			int status = connection.getResponseCode();
			boolean ok = status == HttpURLConnection.HTTP_OK;
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			if (!ok && (status != HttpURLConnection.HTTP_INTERNAL_ERROR || in == null))
				throw new IOException("HTTP request failed, HTTP status: " + status);
			try (InputStream reply = in) {
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(reply, null);
				envelope.parse(parser);
			} catch (XmlPullParserException e) {
				if (ok)
					throw e;
			}
			if (!ok) {
				try {
					envelope.getResponse();
				} catch (SoapFault fault) {
					return;
				}
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
		} finally {
			connection.disconnect();
		}
	}
}
