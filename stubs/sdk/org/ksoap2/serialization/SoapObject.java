/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject (not served by any registry):
 * an element with ordered child properties. As a request it is the web method element; as a reply
 * value it is an element that holds child elements, named "anyType", and toString() renders it as
 * name{child=value; child=value; } (e.g. anyType{int=12; int=34; }, or anyType{} when empty),
 * which is the form the app parses.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	final String namespace;
	final String name;
	final List<String> propertyNames = new ArrayList<String>();
	final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/** Values are written as text: String, Integer and Boolean as they print, byte[] as base64. */
	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < propertyNames.size(); i++)
			sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
		return sb.append('}').toString();
	}
}
