package com.valbevan.fusionreactor.http;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a servlet request that reaches the core from the monitored application. The request's class
 * comes from the application server's class loader (a javax.servlet or a jakarta.servlet request), so
 * it is called by reflection, by method name.
 */
public class HttpServletRequestProxy {

    private final Object request;

    /**
     * Methods already looked up, by name.
     */
    private final Map<String, Method> methods = new HashMap<String, Method>();

    /**
     * @param request an HttpServletRequest of either servlet API
     */
    public HttpServletRequestProxy(Object request) {
        if (request == null) {
            throw new IllegalArgumentException("No request given");
        }
        this.request = request;
    }

    public Object getAttribute(String name) {
        return call("getAttribute", new Class[]{String.class}, name);
    }

    public String getRemoteAddr() {
        return (String) call("getRemoteAddr", new Class[0]);
    }

    public String getMethod() {
        return (String) call("getMethod", new Class[0]);
    }

    public String getRequestURI() {
        return (String) call("getRequestURI", new Class[0]);
    }

    /**
     * @return parameter names mapped to String arrays of their values
     */
    public Map getParameterMap() {
        return (Map) call("getParameterMap", new Class[0]);
    }

    public String getParameter(String name) {
        return (String) call("getParameter", new Class[]{String.class}, name);
    }

    public String getContentType() {
        return (String) call("getContentType", new Class[0]);
    }

    /**
     * @return the request body
     */
    public InputStream getInputStream() {
        return (InputStream) call("getInputStream", new Class[0]);
    }

    public Enumeration getHeaderNames() {
        return (Enumeration) call("getHeaderNames", new Class[0]);
    }

    public String getHeader(String name) {
        return (String) call("getHeader", new Class[]{String.class}, name);
    }

    /**
     * @throws UnsupportedEncodingException when the encoding is not known
     */
    public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
        try {
            invoke("setCharacterEncoding", new Class[]{String.class}, encoding);
        } catch (InvocationTargetException ite) {
            if (ite.getCause() instanceof UnsupportedEncodingException) {
                throw (UnsupportedEncodingException) ite.getCause();
            }
            throw unchecked(ite);
        }
    }

    private Object call(String name, Class[] types, Object... args) {
        try {
            return invoke(name, types, args);
        } catch (InvocationTargetException ite) {
            throw unchecked(ite);
        }
    }

    private Object invoke(String name, Class[] types, Object... args) throws InvocationTargetException {
        try {
            Method method = methods.get(name);
            if (method == null) {
                method = request.getClass().getMethod(name, types);
                // the implementing class itself need not be public
                method.setAccessible(true);
                methods.put(name, method);
            }
            return method.invoke(request, args);
        } catch (NoSuchMethodException nsme) {
            throw new IllegalStateException("Not a servlet request: " + request.getClass().getName(), nsme);
        } catch (IllegalAccessException iae) {
            throw new IllegalStateException("Cannot call " + name + " on " + request.getClass().getName(), iae);
        }
    }

    static RuntimeException unchecked(InvocationTargetException ite) {
        Throwable cause = ite.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new IllegalStateException(cause);
    }
}
