/*
 * Reports whether a named service is running by launching the sc query command with the stored
 * name and parsing its text output. An unknown service and any other failure surface as two
 * separate checked exceptions. The name comes from the constructor, where null becomes an empty
 * string, or from setServiceName.
 */
package com.valbevan.fusionreactor.install;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class ServiceControl {
    private final static String STATE_RUNNING = "RUNNING";
    private String serviceName;
    private boolean running = false;
    
    public ServiceControl() {
        this.serviceName = "";
    }
    
    public ServiceControl(String serviceName) {
        if(serviceName == null)
            serviceName = "";
        this.serviceName = serviceName;
    }
    
    public String getServiceName() {
        return serviceName;
    }
    
    public boolean isRunning() throws ServiceControlException, NoSuchServiceException {
        boolean running = false;
        try {
            String[] commands = { "sc", "query", serviceName };
            Process child = Runtime.getRuntime().exec(commands);
            StringBuffer buf = new StringBuffer();
            int c;
            InputStream in = child.getInputStream();
            // Reads the child's standard output to end of stream before any parsing.
            while((c = in.read()) != -1)
                buf.append((char)c);
            in.close();
            String response = buf.toString().trim();
            // Output not starting with SERVICE_NAME is an error: text containing the OpenService
            // 1060 failure maps to NoSuchServiceException, anything else becomes the message.
            if(!response.startsWith("SERVICE_NAME")) {
                if(response.indexOf("EnumQueryServicesStatus:OpenService FAILED 1060") != -1)
                    throw new NoSuchServiceException(serviceName);
                throw new ServiceControlException(response);
            }
            StringTokenizer st = new StringTokenizer(response, "\n\r");
            if(st.hasMoreTokens()) {
                // skip the service name and type lines
                st.nextToken();
                st.nextToken();
                String state = st.nextToken();
                state = state.trim();
                // Keeps the text after the last space, so a third line ending in ' RUNNING' yields
                // RUNNING and true.
                state = state.substring(state.lastIndexOf(' '));
                state = state.trim();
                running = (state != null && state.compareTo(STATE_RUNNING) == 0);
            }
        } catch(IOException e) {
            throw new ServiceControlException(e);
        }
        return running;
    }
    
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
