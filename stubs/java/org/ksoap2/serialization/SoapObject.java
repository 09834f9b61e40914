// Stand-in for ksoap2 (no registry serves it): a SOAP element with named properties, in order: a
// request (method name and parameters) or a parsed reply element (children are SoapObjects or,
// for text elements, SoapPrimitives).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace, name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public String getPropertyName(int i) {
		return names.get(i);
	}

	public Object getProperty(int i) {
		return values.get(i);
	}

	/** The first property of that name; RuntimeException when there is none. */
	public Object getProperty(String name) {
		int i = names.indexOf(name);
		if (i < 0) throw new RuntimeException("illegal property: " + name);
		return values.get(i);
	}
}
