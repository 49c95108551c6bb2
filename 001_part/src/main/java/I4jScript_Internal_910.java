/*
 * Replaces every _USER_ token in the service launcher script under tomcat/bin with the value of
 * the user installer variable. The script is copied line by line into a .tmp sibling with the
 * substitution applied, then the original is deleted and the .tmp file is renamed into its place.
 * Errors inside the try are logged and make eval return false.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class I4jScript_Internal_910 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        String user = (String)context.getVariable("user");
        File in, out;
        BufferedReader r;
        PrintWriter w;
        String cName = context.getCompilerVariable("FRAM_NAME"),
               sName = context.getCompilerVariable("SERVICE_SUFFIX"),
               service = cName + sName;

        in = new File((String)context.getVariable("sys.installationDir"), "tomcat/bin/" + service);
        out = new File((String)context.getVariable("sys.installationDir"), "tomcat/bin/" + service + ".tmp");

        try
        {
            // Opening is inside the try, so a missing script is logged and eval returns false
            // instead of throwing.
            r = new BufferedReader(new FileReader(in));
            w = new PrintWriter(new FileWriter(out));

            String s;

            while ((s = r.readLine()) != null) {
                // replaceAll takes a regular expression, but _USER_ has no special characters, so
                // each literal occurrence is replaced; for example, "run as _USER_" with user
                // "web" becomes "run as web".
                if(s.contains("_USER_")) {
                    s = s.replaceAll("_USER_", user);
                }
                w.println(s);
            }
            w.close();
            r.close();

            // The delete runs before the rename in this declaration, so the original name is free
            // when the .tmp file moves onto it.
            boolean delete = in.delete(), success = out.renameTo(in);

            if(!delete)
                Util.logError(null, "The original service launcher script could not be deleted.");
            if(!success)
                Util.logError(null, "The updated service launcher script could not be renamed.");
            Util.logInfo(null, "service launcher script " + out + " updated.");
            return true;
        } catch(Exception e) {
            Util.logError(null, e.getMessage() + "");
            return false;
        }
    }

    /*===========================================================================*/
    /* Do not change code below */
    /*===========================================================================*/
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallAction)args[1]));
    }

    private static final long serialVersionUID = 1;
}
