package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * Represents an AMF3 XML value (type 0x07), as opposed to the XML document of AMFXMLDocument.
 */
public class AMFXML {

    /**
     * The raw XML.
     */
    private String xml;

    /**
     * @param xml the XML text
     */
    public AMFXML(String xml) {
        this.xml = xml;
    }

    /**
     * @return the raw XML
     */
    public String getXml() {
        return xml;
    }

    /**
     * Returns the raw XML unchanged.
     */
    public String toString() {
        return xml;
    }
}
