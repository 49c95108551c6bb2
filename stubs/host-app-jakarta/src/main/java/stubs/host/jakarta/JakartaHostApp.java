/*
 * Stand-in for a monitored jakarta application (not part of the agent): an embedded Tomcat 10.1 with a few servlets,
 * started with the agent's -javaagent option to give it jakarta.servlet requests to track.
 *
 *   java -javaagent:<instance>/fusionreactor.jar=name=host,address=8089 -jar stubs/host-app-jakarta/target/host-app-jakarta.jar 8091
 *
 * /quick answers at once, /slow?ms=N sleeps N ms (default 30000), /error throws, /stream?kb=N streams N KiB (default 1024).
 */
package stubs.host.jakarta;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

public class JakartaHostApp
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("host-app-jakarta").toString());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addContext("", new File(".").getAbsolutePath());
        Tomcat.addServlet(context, "quick", new Quick());
        context.addServletMappingDecoded("/quick", "quick");
        Tomcat.addServlet(context, "slow", new Slow());
        context.addServletMappingDecoded("/slow", "slow");
        Tomcat.addServlet(context, "error", new Failing());
        context.addServletMappingDecoded("/error", "error");
        Tomcat.addServlet(context, "stream", new Streaming());
        context.addServletMappingDecoded("/stream", "stream");
        tomcat.start();
        System.out.println("host-app-jakarta listening on " + port);
        tomcat.getServer().await();
    }

    static class Quick extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            resp.setContentType("text/plain");
            resp.getWriter().println("quick");
        }
    }

    static class Slow extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            long ms = req.getParameter("ms") == null ? 30000 : Long.parseLong(req.getParameter("ms"));
            try
            {
                Thread.sleep(ms);
            }
            catch (InterruptedException e)
            {
                resp.getWriter().println("interrupted");
                return;
            }
            resp.getWriter().println("done");
        }
    }

    static class Failing extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException
        {
            throw new ServletException("failing on purpose");
        }
    }

    static class Streaming extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            int kb = req.getParameter("kb") == null ? 1024 : Integer.parseInt(req.getParameter("kb"));
            resp.setContentType("text/plain");
            PrintWriter out = resp.getWriter();
            char[] line = new char[1023];
            java.util.Arrays.fill(line, 'x');
            for (int i = 0; i < kb; i++)
            {
                out.println(line);
            }
        }
    }
}
