package com.valbevan.fusionreactor.plugin.amf.types;

import java.util.List;
import java.util.Map;

/**
 * A body of an AMF message: the target (for an AMF0 remoting call "service.method", for Flex
 * messaging the text "null"), the response URI (e.g. "/1") and the data.
 * <p>
 * The service, method and destination are read from the target for an AMF0 call, and from the
 * Flex message that forms the data (the first element of the data list, a typed or externalizable
 * object with the members "destination", "source" and "operation") for Flex messaging.
 */
public class AMFBody {

    private String target;
    private String response;
    private Object data;

    /**
     * @param target the target
     * @param response the response URI
     * @param data the data (for a call, the list of arguments)
     */
    public AMFBody(String target, String response, Object data) {
        this.target = target;
        this.response = response;
        this.data = data;
    }

    /**
     * @return the target
     */
    public String getTarget() {
        return target;
    }

    /**
     * @return the response URI
     */
    public String getResponse() {
        return response;
    }

    /**
     * @return the data
     */
    public Object getData() {
        return data;
    }

    /**
     * @return the value carried by this body (its data)
     */
    public Object getValue() {
        return data;
    }

    /**
     * @return the destination of a Flex message, else null
     */
    public String getDestination() {
        return messageValue("destination");
    }

    /**
     * @return the service: the source of a Flex message (its destination when it has no source),
     *         else the target up to its last dot; null when there is none
     */
    public String getServiceName() {
        Object message = getFlexMessage();
        if (message != null) {
            String source = messageValue("source");
            return source != null && source.length() > 0 ? source : getDestination();
        }
        if (!hasTarget()) {
            return null;
        }
        int dot = target.lastIndexOf('.');
        return dot > 0 ? target.substring(0, dot) : null;
    }

    /**
     * @return the method: the operation of a Flex message, else the target after its last dot;
     *         null when there is none
     */
    public String getServiceMethodName() {
        if (getFlexMessage() != null) {
            return messageValue("operation");
        }
        if (!hasTarget()) {
            return null;
        }
        int dot = target.lastIndexOf('.');
        return dot >= 0 ? target.substring(dot + 1) : target;
    }

    /**
     * A short text of the request for logs and lists, e.g. "CustomerService.findAll"; the
     * service or method alone when only one is known, else the target.
     */
    public String getRequestString() {
        String service = getServiceName();
        String method = getServiceMethodName();
        if (service != null && method != null) {
            return service + "." + method;
        }
        if (method != null) {
            return method;
        }
        if (service != null) {
            return service;
        }
        return String.valueOf(target);
    }

    public String toString() {
        return getRequestString();
    }

    private boolean hasTarget() {
        return target != null && target.length() > 0 && !target.equals("null");
    }

    /**
     * The Flex message of this body: the data, or the first element of a data list, when it is a
     * typed or externalizable object; else null.
     */
    private Object getFlexMessage() {
        Object message = data;
        if (message instanceof List && !((List) message).isEmpty()) {
            message = ((List) message).get(0);
        }
        if (message instanceof AMFObjectReference) {
            message = ((AMFObjectReference) message).getReferencee();
        }
        if (message instanceof AMFObjectWithClassInstance || message instanceof AMFExternalObject) {
            return message;
        }
        return null;
    }

    /**
     * A member of the Flex message as text, looked up in the message and, for an externalizable
     * message, in its decoded data; null when absent.
     */
    private String messageValue(String key) {
        Object message = getFlexMessage();
        if (message == null) {
            return null;
        }
        Object value = ((Map) message).get(key);
        if (value == null && message instanceof AMFExternalObject) {
            Object inner = ((AMFExternalObject) message).getData();
            if (inner instanceof Map) {
                value = ((Map) inner).get(key);
            }
        }
        return value == null ? null : String.valueOf(value);
    }
}
