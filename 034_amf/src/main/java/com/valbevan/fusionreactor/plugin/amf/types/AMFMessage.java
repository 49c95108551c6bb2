package com.valbevan.fusionreactor.plugin.amf.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Roughly corresponds to an actual AMFMessage and its bodies/headers
 */
public class AMFMessage {
    /**
     * Stays 0 until setVersion is called.
     */
    private int version;
    
    /**
     * Raw lists: addBody and addHeader keep parse order, and the getters hand out the live lists,
     * not copies.
     */
    private List bodies = new ArrayList();
    private List headers = new ArrayList();
    
    
    /**
     * @return Returns the version.
     */
    public int getVersion() {
        return version;
    }    
    
    /**
     * @param version The version to set.
     */
    public void setVersion(int version) {
        this.version = version;
    }
    
    /**
     * @return Returns the bodies.
     */
    public List getBodies() {
        return bodies;
    }
    
    /**
     * @return Returns the headers.
     */
    public List getHeaders() {
        return headers;
    }
    
    public void addHeader(AMFHeader hd) {
        headers.add(hd);
    }
    
    public void addBody(AMFBody bd) {
        bodies.add(bd);
    }
    
    /**
     * Set when parsing ran out of bytes; everything in bodies and headers up to that point is
     * still kept.
     */
    private boolean truncated = false;

    public void setTruncated() {
        this.truncated = true;
    }
    
    public boolean isTruncated() {
        return truncated;
    }
    
    /**
     * Lets the message be reused for another parse without carrying over the truncated flag.
     */
    public void resetTruncated() {
        this.truncated = false;
    }

    /**
     * Starts empty rather than null, so callers can use it before setInfoString.
     */
    private String infoString = new String();
    
    /**
     * Sets the infoString which contains some useful information.
     * @param string
     */
    public void setInfoString(String string) {
        infoString = string;
    }

    /**
     * @return Returns the infoString.
     */
    public String getInfoString() {
        return infoString;
    }

}
