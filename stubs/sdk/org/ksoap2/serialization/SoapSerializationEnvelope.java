/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (not served by
 * any registry): writes the SOAP 1.1 request for a SoapObject and reads the reply.
 *
 * Request (write): <soap:Envelope><soap:Body><Method xmlns="namespace"> with one child element per
 * added property, in order, holding its value as text (String, Integer and Boolean as they print,
 * byte[] as base64 once MarshalBase64 is registered, null as xsi:nil="true"). With dotNet the
 * children are in the method's namespace (what ASP.NET services expect), otherwise in none.
 *
 * Reply (parse): the first child element of the Body's response element (<Method>Result) is the
 * response. getResponse() returns its text as a String; an element holding child elements as a
 * SoapObject named "anyType" (whose toString() is anyType{name=value; ... }); an empty element as
 * an empty "anyType" SoapObject ("anyType{}"); null when the element is missing or xsi:nil. A
 * <soap:Fault> in the Body makes getResponse() throw SoapFault with the faultstring as message.
 */
package org.ksoap2.serialization;

import android.util.Base64;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public boolean dotNet;

	boolean base64Registered;
	private SoapObject request;
	private Object response;
	private SoapFault fault;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		request = soapObject;
	}

	public Object getResponse() throws SoapFault {
		if (fault != null)
			throw fault;
		return response;
	}

	/** Writes the request envelope; used by HttpTransportSE. */
	public void write(XmlSerializer xml) throws IOException {
		String ns = request.namespace;
		String childNs = dotNet ? ns : "";
		xml.startDocument("UTF-8", null);
		xml.setPrefix("soap", ENV);
		xml.setPrefix("xsi", XSI);
		xml.startTag(ENV, "Envelope");
		xml.startTag(ENV, "Body");
		xml.setPrefix(dotNet ? "" : "n0", ns);
		xml.startTag(ns, request.name);
		for (int i = 0; i < request.propertyNames.size(); i++) {
			String name = request.propertyNames.get(i);
			Object value = request.propertyValues.get(i);
			xml.startTag(childNs, name);
			if (value == null) {
				xml.attribute(XSI, "nil", "true");
			} else if (value instanceof byte[]) {
				if (!base64Registered)
					throw new IOException("Cannot serialize byte[] property " + name + " without MarshalBase64");
				xml.text(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
			} else {
				xml.text(value.toString());
			}
			xml.endTag(childNs, name);
		}
		xml.endTag(ns, request.name);
		xml.endTag(ENV, "Body");
		xml.endTag(ENV, "Envelope");
		xml.endDocument();
	}

	/** Reads a reply envelope (namespace-aware parser); used by HttpTransportSE. */
	public void parse(XmlPullParser xml) throws IOException, XmlPullParserException {
		response = null;
		fault = null;
		xml.nextTag();
		xml.require(XmlPullParser.START_TAG, ENV, "Envelope");
		while (xml.nextTag() == XmlPullParser.START_TAG && !"Body".equals(xml.getName()))
			readValue(xml); // skips a soap:Header
		xml.require(XmlPullParser.START_TAG, ENV, "Body");
		if (xml.nextTag() != XmlPullParser.START_TAG)
			return;
		if (ENV.equals(xml.getNamespace()) && "Fault".equals(xml.getName())) {
			String faultstring = null;
			while (xml.nextTag() == XmlPullParser.START_TAG) {
				String name = xml.getName();
				Object value = readValue(xml);
				if ("faultstring".equals(name) && value instanceof String)
					faultstring = (String) value;
			}
			fault = new SoapFault(faultstring);
		} else if (xml.nextTag() == XmlPullParser.START_TAG) {
			response = readValue(xml);
		}
	}

	/** Reads the element the parser is on, up to and including its end tag. */
	private static Object readValue(XmlPullParser xml) throws IOException, XmlPullParserException {
		boolean nil = "true".equals(xml.getAttributeValue(XSI, "nil"));
		String ns = xml.getNamespace();
		SoapObject children = null;
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = xml.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("Unexpected end of document", xml, null);
			if (event == XmlPullParser.START_TAG) {
				if (children == null)
					children = new SoapObject(ns, "anyType");
				String name = xml.getName();
				children.addProperty(name, readValue(xml));
			} else if (event == XmlPullParser.TEXT) {
				text.append(xml.getText());
			}
		}
		if (nil)
			return null;
		if (children != null)
			return children;
		return text.length() == 0 ? new SoapObject(ns, "anyType") : text.toString();
	}
}
