/*
 * Read-only HttpServletResponse that holds the final state of a finished response. The encoding,
 * buffer size, committed flag and locale are read from the given response once, at construction.
 * The cookies, header list and status come from the caller. Getters return this stored state,
 * containsHeader queries the shared header list, the encode methods return null, and every method
 * that would write, reset or change the response throws IllegalStateException.
 */
package com.valbevan.fusionreactor.j2ee.filter.surrogate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ShadowServletResponse implements HttpServletResponse {

    private final String characterEncoding;
    private final int bufferSize;
    private final boolean isCommitted;
    private final Locale locale;
    private final Cookie[] cookies;
    private final HeaderHandler headerHandler;
    private final int status;
    private final String statusString;

    /**
     * One message is shared by every rejected call.
     */
    private static final String ISE = "This method is not valid on a closed response.";

    /**
     * The cookie array and header handler are kept by reference. The source response must report a
     * non-null character encoding, since new String(null) throws NullPointerException.
     */
    public ShadowServletResponse(HttpServletResponse responseToCopy, Cookie[] cookies, HeaderHandler headerHandler,
            int status, String statusString) {
        this.cookies = cookies;
        this.headerHandler = headerHandler;
        this.status = status;
        this.statusString = statusString;

        this.characterEncoding = new String(responseToCopy.getCharacterEncoding());
        this.bufferSize = responseToCopy.getBufferSize();
        // Captured once, so this reports whether the response was committed at the moment the
        // shadow was built.
        this.isCommitted = responseToCopy.isCommitted();
        this.locale = responseToCopy.getLocale();

    }

    // HttpServletResponse Impl
    // =========================================================================

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /**
     * Throws IllegalStateException, not the declared IOException, so catch blocks written for
     * IOException will not see it.
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // This will never work.
        throw new IllegalStateException(ISE);
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // This will never work.
        throw new IllegalStateException(ISE);
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public void flushBuffer() throws IOException {
        throw new IllegalStateException(ISE);
    }

    @Override
    public boolean isCommitted() {
        return isCommitted;
    }

    @Override
    public void reset() {
        throw new IllegalStateException(ISE);
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void resetBuffer() {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void setContentLength(int len) {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void setContentType(String type) {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void setBufferSize(int size) {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void setLocale(Locale loc) {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void addCookie(Cookie cookie) {
        throw new IllegalStateException(ISE);
    }

    /**
     * The lookup uses the handler shared with the response proxy, so it matches names with exact
     * case.
     */
    @Override
    public boolean containsHeader(String name) {
        return headerHandler.contains(name);
    }

    /**
     * Returns null instead of the URL, so callers must not expect the input back.
     */
    @Override
    public String encodeURL(String url) {
        return null;
    }

    @Override
    public String encodeRedirectURL(String url) {
        return null;
    }

    /**
     * The lowercase-url variants behave the same as the methods above.
     */
    public String encodeUrl(String url) {
        return null;
    }

    public String encodeRedirectUrl(String url) {
        return null;
    }

    /**
     * Both sendError forms reject the call whatever status code is given.
     */
    @Override
    public void sendError(int sc, String msg) throws IOException {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void sendError(int sc) throws IOException {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        throw new IllegalStateException(ISE);
    }

    /**
     * Every header mutator below throws; headers can only be read through containsHeader.
     */
    @Override
    public void setDateHeader(String name, long date) {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void addDateHeader(String name, long date) {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void setHeader(String name, String value) {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void addHeader(String name, String value) {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void setIntHeader(String name, int value) {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void addIntHeader(String name, int value) {
        throw new IllegalStateException(ISE);
    }

    /**
     * The status stored at construction cannot be changed by either setStatus form.
     */
    @Override
    public void setStatus(int sc) {
        throw new IllegalStateException(ISE);
    }

    @Override
    public void setStatus(int sc, String sm) {
        throw new IllegalStateException(ISE);
    }

}
