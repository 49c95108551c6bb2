package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * Represents an XMLDocument in the AMF format.
 */
public class AMFXMLDocument {

    /**
     * The raw XML.
     */
    private String xml;

    /**
     * Constructor. Sets the <code>xml</code> member.
     * @param xml the XML message
     */
    public AMFXMLDocument(String xml) {
        this.xml = xml;
    }

    /**
     * Returns a string describing the type. 
     * @return the type ("XML")
     */
    public String getType() {
        return "XML";
    }

    /**
     * Returns the raw XML as a string.
     * @return the xml
     */
    public String getXml() {
        return xml;
    }
    
    /**
     * Returns the raw XML unchanged, so a null xml makes toString return null.
     */
    public String toString() {
        return this.xml;
    }
}
