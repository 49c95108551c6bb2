package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

/**
 * AbstractCommand is the base class from which all commands should derive.
 * Derived classes should implement the doCommand(...) method.
 */
public abstract class AbstractCommand {
    protected Configuration configuration;
    protected String prefixPath;
    protected String suffix;
    protected Map requestHeaders;
    protected Map parameters;
    protected String mimeType = null;
    /**
     * Set by the first write call; after that setBufferSize refuses to replace the buffer, so
     * output already written is not discarded by a resize.
     */
    private boolean usesWrite = false;
    private StringBuffer writeBuffer = new StringBuffer(4096);
    protected User user = null;
    protected String method;
    protected String uri;

    public synchronized StringBuffer getWriteBuffer() {
        return writeBuffer;
    }

    protected synchronized void setUser(User user) {
        this.user = user;
    }

    public synchronized void clearWriteBuffer() {
        // Starts a fresh buffer but leaves usesWrite set, so setBufferSize still throws after a
        // clear.
        writeBuffer = new StringBuffer(4096);
    }

    public synchronized void configure(Configuration configuration, Map requestHeaders, Map parameters, User user) {
        this.configuration = configuration;
        this.requestHeaders = requestHeaders;
        this.parameters = parameters;
        this.user = user;
        // prefixPath defaults to "/" and suffix to an empty string when these keys are absent.
        prefixPath = configuration.getStringValue("j2ee.path", "/");
        suffix = configuration.getStringValue("j2ee.command_suffix", "");
    }

    /**
     * Headers and params arrive as Properties, which are Maps, and are passed to the four-argument
     * overload; uri and method are set only by this overload.
     */
    public void configure(final Configuration configuration, final Properties headers, final Properties params, final User user, final String method, final String uri) {
        this.configure(configuration, headers, params, user);
        this.uri = uri;
        this.method = method;
    }

    /**
     * Copies configuration, headers, parameters and user from another command, sharing the same
     * map objects; method and uri are not copied.
     */
    public synchronized void configure(AbstractCommand ac) {
        configure(ac.configuration, ac.requestHeaders, ac.parameters, ac.user);
    }

    public synchronized void setBufferSize(int sz) {
        if (usesWrite) {
            throw new IllegalStateException("Buffer size can't be set after write(..).");
        }

        writeBuffer = new StringBuffer(sz);
    }

    public synchronized void write(String string) {
        usesWrite = true;
        writeBuffer.append(string);
    }

    public synchronized void write(Throwable t) {
        usesWrite = true;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The full stack trace becomes page output, in the same buffer as write(String).
        t.printStackTrace(pw);
        write(sw.toString());
    }

    protected synchronized String getFile(String filename) {
        StringBuffer fileContents = new StringBuffer();
        try {
            // Prepend default html path to the filename
            String prefixed = (new StringBuffer().append(configuration.getStringValue("html_path")).append(filename.startsWith("/") ? filename.substring(1) : filename)).toString();
            File file = new File(prefixed);
            FileReader fr = new FileReader(file);
            char[] cbuff = new char[4096];
            int read;
            while ((read = fr.read(cbuff)) > 0) {
                fileContents.append(cbuff, 0, read);
            }
            fr.close();
        } catch (Exception e) {
            log(new StringBuffer("AbstractFormatter::getFile() exception: ").append(e.getMessage()).toString());
            FusionReactorCoreFilter.log(e);
            // Any failure, including a missing file, is logged and returned as null rather than
            // thrown, so callers must check for null.
            return null;
        }

        return fileContents.toString();
    }

    protected synchronized void log(String message) {
        FusionReactor.log(message);
    }

    protected synchronized void debug(String message) {
        FusionReactor.debug(message);
    }

    public synchronized String getMimeType() {
        return mimeType;
    }

    protected synchronized void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public synchronized User getUser() {
        return user;
    }

    public synchronized String getReturnPage() {
        // Returns everything written since the last clear or buffer resize.
        return writeBuffer.toString();
    }

    /**
     * Assert that the current user is at least a particular role
     *
     * @param role         - the role we require the user to have
     * @param resourceName - name of the resource being accessed
     * @throws InsufficientPrivilegeException
     */
    protected synchronized void assertRoleAtLeast(Role role, String resourceName) throws InsufficientPrivilegeException {
        if ((user != null) && !user.getRole().isSufficientToAccess(role)) {
            throw new InsufficientPrivilegeException("User " + user.getLogin() + ", role " + user.getRole().getFriendlyName() + ", is " + "not sufficiently privileged to aceess " + resourceName + ", which requires at least " + "role " + role.getFriendlyName(), resourceName, role, user);
        }
    }

    /**
     * Test whether the current user is at least a particular role
     */
    protected synchronized boolean roleAtLeast(Role role) {
        // Precondition: a user has been configured, since its role is read directly.
        return user.getRole().isSufficientToAccess(role);
    }

    /**
     * data carries command-specific arguments; FAjax, for example, expects a Response at index 0.
     */
    public abstract void doCommand(Object[] data) throws com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException, LicenseException;

    public synchronized Configuration getConfiguration() {
        return configuration;
    }

    public synchronized Map getParameters() {
        return parameters;
    }

    /**
     * Empty hook; subclasses may override it to act once the response has been served.
     */
    public synchronized void signalResponseServed() {
    }

    public void genTableHeader(String titles[], StringBuffer buffer) {
        buffer.append("<tr class='tableHeader'>");
        for (int i = 0; i < titles.length; i++) {
            buffer.append("<td>" + titles[i] + "</td>");
        }
        buffer.append("</tr>");
    }

    /**
     * pct needs at least as many entries as titles; each value becomes a percentage width, e.g. 25
     * gives width='25%'.
     */
    public void genTableHeader(String titles[], int pct[], StringBuffer buffer) {
        buffer.append("<tr>");
        for (int i = 0; i < titles.length; i++) {
            buffer.append("<th width='" + pct[i] + "%'>" + titles[i] + "</th>");
        }
        buffer.append("</tr>");
    }

    public void genTableHeaderWithTD(String titles[], int pct[], StringBuffer buffer) {
        buffer.append("<tr class='tableHeader'>");
        for (int i = 0; i < titles.length; i++) {
            buffer.append("<td width='" + pct[i] + "%'>" + titles[i] + "</td>");
        }
        buffer.append("</tr>");
    }

    /**
     * Reads a resource from the thread's context class loader as UTF-8. Every line gets a trailing
     * "\n", even the last. A missing resource gives an empty string; a read error returns whatever
     * was read before it.
     */
    public String getJarResource(String name) {
        InputStream is;
        StringBuilder sb = new StringBuilder();
        is = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);

        if (is != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }
        return "";
    }

    public String getUri() {
        return uri;
    }
}
