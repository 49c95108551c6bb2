/*
 * Wraps another AMFMessage and forwards each method it overrides, including equals, hashCode and
 * toString, to that message, so the wrapper behaves like the message it holds while remaining
 * distinguishable by its type.
 */
package com.valbevan.fusionreactor.plugin.amf;

import com.valbevan.fusionreactor.plugin.amf.types.AMFBody;
import com.valbevan.fusionreactor.plugin.amf.types.AMFHeader;
import com.valbevan.fusionreactor.plugin.amf.types.AMFMessage;

import java.util.List;

public class IncompleteAMFMessage extends AMFMessage{

    /**
     * Every override reads or writes this message, not any state inherited from AMFMessage.
     */
    private final AMFMessage message;

    public IncompleteAMFMessage(AMFMessage message) {
        this.message = message;
    }

    public int getVersion() {return message.getVersion();}

    public List getHeaders() {return message.getHeaders();}

    public void addHeader(AMFHeader hd) {message.addHeader(hd);}

    public void addBody(AMFBody bd) {message.addBody(bd);}

    public boolean equals(Object obj) {return message.equals(obj);}

    public List getBodies() {return message.getBodies();}

    public int hashCode() {return message.hashCode();}

    public void setVersion(int version) {message.setVersion(version);}

    public String toString() {return message.toString();}
    
}
