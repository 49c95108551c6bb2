/*
 * Rewrites the service launcher script under tomcat/bin. Each _USER_ token becomes the user
 * installer variable, and each line that launches through $INSTALL4J_JAVA_PREFIX has its remaining
 * command quoted as one word. Output goes to a .tmp sibling that replaces the original after the
 * delete, and errors inside the try are logged and give false.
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

public class I4jScript_Internal_913 extends Script {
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

        try
        {
            r = new BufferedReader(new FileReader(in));
            w = new PrintWriter(new FileWriter(out));

            String s;

            while ((s = r.readLine()) != null) {
                // Substitution runs before the quoting check, so a _USER_ inside a launch line is
                // already the real name when it gets quoted.
                if(s.contains("_USER_")) {
                    s = s.replaceAll("_USER_", user);
                }
                // Quotes are escaped first, then a quote is opened after the prefix and closed at
                // the end of the line, so $INSTALL4J_JAVA_PREFIX exec "$J" -x becomes
                // $INSTALL4J_JAVA_PREFIX "exec \"$J\" -x". The test ignores leading indentation,
                // and that indentation is kept in the output.
                if(s.trim().startsWith("$"+"INSTALL4J_JAVA_PREFIX"))
                    s = s.replaceAll("\"", "\\\\\"").replaceAll("INSTALL4J_JAVA_PREFIX"+" ", "INSTALL4J_JAVA_PREFIX"+" \"")+"\"";
                w.println(s);
            }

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
