/*
 * Rewrites the service launcher script in tomcat/bin under the installation directory. Each line
 * equal to the UNIX_SCRIPT_PLACEHOLDER compiler variable is swapped for two lines: a comment, and
 * an INSTALL4J_JAVA_PREFIX assignment that runs Java through sudo -u _USER_. Lines are copied into
 * a sibling .tmp file, the original is deleted and the copy is renamed over it. The _USER_ token
 * stays as is; I4jScript_Internal_910 and _913 replace it in the same file.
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

public class I4jScript_Internal_909 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        File in, out;
        BufferedReader r;
        PrintWriter w;
        // The name is FRAM_NAME and SERVICE_SUFFIX joined with nothing between them, so "a" and
        // "b" give tomcat/bin/ab.
        String cName = context.getCompilerVariable("FRAM_NAME"),
               sName = context.getCompilerVariable("SERVICE_SUFFIX"),
               service = cName + sName;

        in = new File((String)context.getVariable("sys.installationDir"), "tomcat/bin/" + service);
        out = new File((String)context.getVariable("sys.installationDir"), "tomcat/bin/" + service + ".tmp");
        // Both files are opened before the try, so a missing script throws out of eval instead of
        // being logged and returning false.
        r = new BufferedReader(new FileReader(in));
        w = new PrintWriter(new FileWriter(out));

        String s, placeholder = context.getCompilerVariable("UNIX_SCRIPT_PLACEHOLDER");
        String[] lines = new String[]{"# run the FusionReactor daemon as user _USER_ ",
                                  "INSTALL4J_JAVA_PREFIX" + "=\"sudo -u _USER_ \""};

        try
        {
            while ((s = r.readLine()) != null) {
                // Only an exact whole-line match counts, so a placeholder with extra spaces around
                // it is copied through unchanged.
                if (s.equals(placeholder)) {
                    for (String line : lines) {
                        w.println(line);
                    }
                } else {
                    w.println(s);
                }
            }
            // The writer is closed first so every buffered line reaches the .tmp file before that
            // file replaces the original.
            w.close();
            r.close();

            boolean delete = in.delete();
            boolean success = out.renameTo(in);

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
