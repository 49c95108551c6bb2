/*
 * Rewrites the service launcher script under tomcat/bin. Each line that exactly matches the
 * UNIX_SCRIPT_PLACEHOLDER compiler variable is replaced by a block that exits with status 1 unless
 * id -u reports 0, then sets INSTALL4J_JAVA_PREFIX to run Java through su as the user installer
 * variable. The script is written to a .tmp sibling, the original is deleted and the copy is
 * renamed over it. Failures inside the try are logged and give false.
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

public class I4jScript_Internal_912 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        File in, out;
        BufferedReader r;
        PrintWriter w;
        String cName = context.getCompilerVariable("FRAM_NAME"),
               sName = context.getCompilerVariable("SERVICE_SUFFIX"),
               service = cName + sName;
        String user = (String)context.getVariable("user");

        in = new File((String)context.getVariable("sys.installationDir"), "tomcat/bin/" + service);
        out = new File((String)context.getVariable("sys.installationDir"), "tomcat/bin/" + service + ".tmp");

        // Opening happens before the try, so a missing script throws out of eval rather than being
        // logged.
        r = new BufferedReader(new FileReader(in));
        w = new PrintWriter(new FileWriter(out));

        String s, placeholder = context.getCompilerVariable("UNIX_SCRIPT_PLACEHOLDER");
        // The shell reads this as the value su <user> -c followed by a space, so user web gives
        // "su web -c ". The launch line then appends the command, which I4jScript_Internal_913
        // wraps in quotes so that it reaches -c as one argument.
        String prefix = "INSTALL4J_JAVA_PREFIX=\"su " + user + " -c \"";
        // The comment line keeps the literal _USER_ token; this file puts the real user name only
        // into the prefix line.
        String[] lines = new String[]{"ID=`/usr/xpg4/bin/id -u`",
                      "if [ ! $ID -eq 0 ]; then",
                      "    echo \"You must be root to run this command.\"",
                      "    exit 1",
                      "fi",
                      "# run the FusionReactor daemon as user _USER_ ", prefix};

        try
        {
            while ((s = r.readLine()) != null) {
                if (s.equals(placeholder)) {
                    for (String line : lines) {
                        w.println(line);
                    }
                } else {
                    w.println(s);
                }
            }
            // Closing the writer flushes every line to the .tmp file before it replaces the
            // original.
            w.close();
            r.close();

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
