/*
 * Stand-in for the monitored application (not part of the agent): a Jetty 9.4 server with a few servlets and an
 * in-memory H2 database, started with the agent's -javaagent option to give it requests and queries to track.
 *
 *   java -javaagent:<instance>/fusionreactor.jar=name=host,address=8089 -jar stubs/host-app/target/host-app.jar 8090
 *
 * /quick answers at once, /slow?ms=N sleeps N ms (default 30000) writing a byte a second, /error throws,
 * /stream?kb=N streams N KiB (default 1024), /query?sql=...&maxRows=N runs SQL against the H2 database (a table
 * ITEMS with 1000 rows; &rowlimit=N opens its connection with the agent's row limit property), /prepared?id=N runs a
 * prepared statement with a parameter.
 */
package stubs.host;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class HostApp
{
    static final String DB_URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        try (Connection c = DriverManager.getConnection(DB_URL, "sa", ""); Statement s = c.createStatement())
        {
            s.execute("CREATE TABLE ITEMS(ID INT PRIMARY KEY, NAME VARCHAR(40))");
            s.execute("INSERT INTO ITEMS SELECT X, 'item ' || X FROM SYSTEM_RANGE(1, 1000)");
        }
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(Quick.class, "/quick");
        context.addServlet(Slow.class, "/slow");
        context.addServlet(Failing.class, "/error");
        context.addServlet(Streaming.class, "/stream");
        context.addServlet(Query.class, "/query");
        context.addServlet(Prepared.class, "/prepared");
        server.setHandler(context);
        server.start();
        System.out.println("host-app listening on " + port);
        server.join();
    }

    public static class Quick extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            resp.setContentType("text/plain");
            resp.getWriter().println("quick");
        }
    }

    public static class Slow extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            long ms = req.getParameter("ms") == null ? 30000 : Long.parseLong(req.getParameter("ms"));
            resp.setContentType("text/plain");
            OutputStream out = resp.getOutputStream();
            long end = System.currentTimeMillis() + ms;
            try
            {
                while (System.currentTimeMillis() < end)
                {
                    out.write('.');
                    out.flush();
                    Thread.sleep(Math.min(1000, Math.max(1, end - System.currentTimeMillis())));
                }
            }
            catch (InterruptedException e)
            {
                out.write("interrupted\n".getBytes());
                return;
            }
            out.write("\ndone\n".getBytes());
        }
    }

    public static class Failing extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException
        {
            throw new ServletException("failing on purpose");
        }
    }

    public static class Streaming extends HttpServlet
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

    public static class Query extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            String sql = req.getParameter("sql") == null ? "SELECT * FROM ITEMS" : req.getParameter("sql");
            resp.setContentType("text/plain");
            PrintWriter out = resp.getWriter();
            java.util.Properties props = new java.util.Properties();
            props.setProperty("user", "sa");
            props.setProperty("password", "");
            if (req.getParameter("rowlimit") != null)
            {
                props.setProperty("__fusionreactor_rowlimit", req.getParameter("rowlimit"));
            }
            try (Connection c = DriverManager.getConnection(DB_URL, props); Statement s = c.createStatement())
            {
                if (req.getParameter("maxRows") != null)
                {
                    s.setMaxRows(Integer.parseInt(req.getParameter("maxRows")));
                }
                if (s.execute(sql))
                {
                    int rows = 0;
                    try (ResultSet rs = s.getResultSet())
                    {
                        while (rs.next())
                        {
                            rows++;
                        }
                    }
                    out.println("rows=" + rows);
                }
                else
                {
                    out.println("updated=" + s.getUpdateCount());
                }
            }
            catch (SQLException e)
            {
                resp.setStatus(500);
                out.println(e.getMessage());
            }
        }
    }

    public static class Prepared extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            resp.setContentType("text/plain");
            PrintWriter out = resp.getWriter();
            try (Connection c = DriverManager.getConnection(DB_URL, "sa", "");
                 PreparedStatement ps = c.prepareStatement("SELECT NAME FROM ITEMS WHERE ID = ?"))
            {
                ps.setInt(1, Integer.parseInt(req.getParameter("id") == null ? "1" : req.getParameter("id")));
                try (ResultSet rs = ps.executeQuery())
                {
                    out.println(rs.next() ? rs.getString(1) : "none");
                }
            }
            catch (SQLException e)
            {
                resp.setStatus(500);
                out.println(e.getMessage());
            }
        }
    }
}
