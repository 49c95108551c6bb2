import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Waits for the local server to answer, polling up to 30 times 200 ms apart, about six seconds.
 */
public class I4jScript_Internal_922 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        String port = (String) context.getVariable("framPort");
        int pollIntervalMs = 200;
        try {
            // i grows by pollIntervalMs each round, so the loop runs 30 times.
            for(int i = 0; i < 30*pollIntervalMs; i += pollIntervalMs) {
                try {
                URL url = new URL("http://127.0.0.1:"+port+"/tomcat.html");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // A refused connection throws and the wait goes on to the next round; every path returns true.
                if(conn.getResponseCode() == 200)
                        return true;
                } catch(Exception e) {}
                try { Thread.sleep(pollIntervalMs); } catch(Exception e) {}
            }
            return true;
        } catch(Exception e) {}
        return true;
    }

    /*===========================================================================*/
    /* Do not change code below */
    /*===========================================================================*/
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallAction)args[1]));
    }

    private static final long serialVersionUID = 1;
}
