package com.valbevan.fusionreactor.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes a {@link Response} to a servlet response of the monitored application. Like
 * {@link HttpServletRequestProxy} it calls the response by reflection, as its class comes from the
 * application server's class loader.
 */
public class HttpServletResponseProxy {

    private final Object response;

    /**
     * @param response an HttpServletResponse of either servlet API
     */
    public HttpServletResponseProxy(Object response) {
        if (response == null) {
            throw new IllegalArgumentException("No response given");
        }
        this.response = response;
    }

    /**
     * Sends the status, the Content-Type, the headers and the body, then closes the body stream.
     * The status is the number that leads the status line, for example 404 for "404 Not Found".
     *
     * @throws UncheckedIOException when the client cannot be written to
     */
    public void pushResponse(Response r) {
        try {
            call("setStatus", new Class[]{int.class}, Integer.valueOf(r.status.trim().split(" ")[0]));
            if (r.mimeType != null) {
                call("setContentType", new Class[]{String.class}, r.mimeType);
            }
            for (Iterator i = r.header.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry header = (Map.Entry) i.next();
                call("setHeader", new Class[]{String.class, String.class}, String.valueOf(header.getKey()),
                    String.valueOf(header.getValue()));
            }

            if (r.data != null) {
                OutputStream out = (OutputStream) call("getOutputStream", new Class[0]);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = r.data.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.flush();
            }
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        } finally {
            if (r.data != null) {
                try {
                    r.data.close();
                } catch (IOException ioe) {
                    // nothing left to read
                }
            }
        }
    }

    private Object call(String name, Class[] types, Object... args) throws IOException {
        try {
            Method method = response.getClass().getMethod(name, types);
            // the implementing class itself need not be public
            method.setAccessible(true);
            return method.invoke(response, args);
        } catch (InvocationTargetException ite) {
            if (ite.getCause() instanceof IOException) {
                throw (IOException) ite.getCause();
            }
            throw HttpServletRequestProxy.unchecked(ite);
        } catch (NoSuchMethodException nsme) {
            throw new IllegalStateException("Not a servlet response: " + response.getClass().getName(), nsme);
        } catch (IllegalAccessException iae) {
            throw new IllegalStateException("Cannot call " + name + " on " + response.getClass().getName(), iae);
        }
    }
}
