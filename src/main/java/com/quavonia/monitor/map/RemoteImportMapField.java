/*
 * One field of an import map: the source element (column) name and the target field name.
 */
package com.quavonia.monitor.map;

public class RemoteImportMapField {

	private final String fElementName;
	private final String fFieldName;

	public RemoteImportMapField(String elementName, String fieldName) {
		fElementName = elementName;
		fFieldName = fieldName;
	}

	public String getElementName() {
		return fElementName;
	}

	public String getFieldName() {
		return fFieldName;
	}
}
