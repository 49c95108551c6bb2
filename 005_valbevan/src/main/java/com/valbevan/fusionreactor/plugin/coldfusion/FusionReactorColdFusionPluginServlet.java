package com.valbevan.fusionreactor.plugin.coldfusion;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FusionReactorColdFusionPluginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private ServletComponent servletComponent;
	
	public void destroy() {
		servletComponent = null;
	}
	
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	// get the writer for the output of this servlet
        PrintWriter out = response.getWriter();
        
        // print out message
        out.println("FusionReactor ColdFusion Plugin Servlet");
    }
    
    /**
     * Probes for FusionReactor before building the component; a missing FusionReactor API leaves
     * servletComponent null, so the servlet still serves GET but does no monitoring.
     */
    public void init() throws ServletException {
    	
       super.init();
       
       // have started loading
       // check if we have fusionreactor loaded and active
       try
       {
    	   System.out.println( "Starting FusionReactor Extensions for ColdFusion Servlet..." );
    	   // Any Throwable here lands in the catch below; only a missing class, when the FusionReactor
    	   // API is not on the classpath, stops the component from being built.
    	   ServletComponent.isFusionReactorAvailable( );
       }
       catch( Throwable t )
       {
    	   if( t instanceof LinkageError || t instanceof ClassNotFoundException )
    	   {
    		   System.err.println( "FusionReactor ColdFusion Plugin Servlet is unable to find FusionReactor. " );
    		   return;
    	   }
    	   // API present but its instance is not created yet; the component waits for it
       }
       
       // have FusionReactor support
       servletComponent = new ServletComponent( getClass( ).getClassLoader( ) );
    }

}
