package com.valbevan.fusionreactor.filter;

import com.valbevan.fusionreactor.agent.frameworkhostmanager.FrameworkHostManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Servlet filter that delegates to the "servletFilter" framework object
 * provided by the FrameworkHostManager, or passes requests straight down the
 * chain when none is available or initialization failed.
 */

public class FusionReactorFilter implements Filter {

    /** do we believe our initialization failed? */
    private boolean failed = false;

    /**
     * intercept Servlet container filter init
     *
     * @param filterConfig
     *            the filter config
     * @throws ServletException
     *             the servlet exception
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        // Another filter instance may already have initialized the shared manager; in that case
        // this instance neither reads its own config nor marks itself failed, so it still
        // delegates to the framework filter.
        if (FrameworkHostManager.getInstance().isInitialized())
            return;
        // Routes the manager's log output into the servlet container log, one context.log call per
        // write.
        PrintWriter logAdapter =
                        new PrintWriter(new ServletContextLogAdapter(filterConfig.getServletContext()));
        try {
            // A missing "config" init parameter makes the File constructor throw, which the catch
            // below turns into bypass mode rather than a failed deployment.
            File cfgFile = new File(filterConfig.getInitParameter("config"));
            if (!cfgFile.exists() || !cfgFile.isFile() || !cfgFile.canRead())
                throw new ServletException("FusionReactor can't start because it's configuration file must exist and be readable." + " ("
                                + cfgFile.getPath() + ")");
            // Runs only after the file is known to exist, be a regular file and be readable.
            FrameworkHostManager.getInstance().init(cfgFile.getPath(), logAdapter);
        } catch (Exception e) {
            // Any failure, including the ServletException thrown just above, is swallowed so the
            // web application still starts; every request then bypasses the framework.
            failed = true;
            System.err.println("FusionReactor is in bypass mode because it failed to " + "initialize: " + e.getMessage());
        }
    }

    /**
     * internal class supporting the init method
     */
    private static class ServletContextLogAdapter extends Writer {
        ServletContext context;

        /**
         * Instantiates a new servlet context log adapter.
         *
         * @param context
         *            the context
         */
        public ServletContextLogAdapter(ServletContext context) {
            this.context = context;
        }

        /**
         * Close.
         * 
         * @throws IOException
         *             Signals that an I/O exception has occurred.
         *
         */
        public void close() throws IOException {
        }

        /**
         * Flush.
         * 
         * @throws IOException
         *             Signals that an I/O exception has occurred.
         *
         */
        public void flush() throws IOException {
        }

        /**
         * Write.
         * 
         * @param cbuf
         *            the cbuf
         * @param off
         *            the off
         * @param len
         *            the len
         * @throws IOException
         *             Signals that an I/O exception has occurred.
         *
         */
        public void write(char cbuf[], int off, int len) throws IOException {
            // Each write call becomes a separate log entry, so a line printed in several pieces
            // appears as several entries.
            context.log(new String(cbuf, off, len));
        }
    }

    /**
     * Logs through the core's log.
     *
     * @see FusionReactorCoreFilter#log(String, Throwable)
     */
    public static void log(String message, Throwable t) {
        FusionReactorCoreFilter.log(message, t);
    }

    /**
     * @see FusionReactorCoreFilter#log(Throwable)
     */
    public static void log(Throwable t) {
        FusionReactorCoreFilter.log(t);
    }

    /**
     * Do filter.
     * 
     * @param request
     *            the request
     * @param response
     *            the response
     * @param chain
     *            the chain
     * @throws ServletException
     *             the servlet exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     *
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
        // In bypass mode the request goes straight down the chain without touching the manager.
        if (failed) {
            chain.doFilter(request, response);
            return;
        }
        // Looked up on every request rather than cached, so a framework object registered or
        // removed later takes effect immediately.
        Filter f = (Filter) FrameworkHostManager.getInstance().getFrameworkObject("servletFilter");
        if (f != null)
            f.doFilter(request, response, chain);
        else
            chain.doFilter(request, response);
    }

    /**
     * Destroy.
     *
     */
    public void destroy() {
        // Shutdown is skipped after a failed init, so a manager that never started is not told to
        // stop.
        if (failed || FrameworkHostManager.getInstance() == null)
            return;
        FrameworkHostManager.getInstance().shutdown();
    }

}
