package com.ibm.tspaces;

/**
 * A field that holds an XML document as its bytes; as a template field it matches a field of
 * the same bytes.
 */
public class XMLField extends Field {

    public XMLField(byte[] document) {
        super(byte[].class, document);
    }

    public String toString() {
        // The bytes are decoded with the platform default charset, so the printed text depends on
        // the JVM's encoding.
        return (getValue() == null) ? super.toString() : "XML:" + new String((byte[]) getValue());
    }
}
