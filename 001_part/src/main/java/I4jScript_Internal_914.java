/*
 * Reads the instance's reactor.conf and fram.conf and, when both exist, builds an administrator
 * entry link. It takes the user from user.0 and the port from webserver.port, then hashes the user
 * plus the instance URL with MD5 into 32 uppercase hex digits. The results are stored as the
 * installer variables userHash, framPort, framArgs and imURL; framPort is also read by
 * I4jScript_Internal_922. If either file is missing nothing is set, an IOException is only logged,
 * and eval still returns true.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.valbevan.fusionreactor.installer.SetupLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Properties;

public class I4jScript_Internal_914 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        File reactorConf = new File(context.getInstallationDirectory(), "instance/" + context.getCompilerVariable("FRAM_INSTANCE_NAME") + "/conf/reactor.conf");
        File framConf = new File(context.getInstallationDirectory(), "instance/" + context.getCompilerVariable("FRAM_INSTANCE_NAME") + "/conf/fram.conf");

        if(reactorConf.exists() && framConf.exists()) {
            FileInputStream reactorIn = null, framIn = null;
            Properties reactorProps = new Properties(), framProps = new Properties();

            try {
                reactorIn = new FileInputStream(reactorConf);
                framIn = new FileInputStream(framConf);
                reactorProps.load(reactorIn);
                framProps.load(framIn);

                String user = reactorProps.getProperty("user.0");
                if(user != null) {
                    // Only the text after the last comma is kept, trimmed, so "a,b, joe" gives
                    // "joe". With no comma the whole value is used, and a missing user.0 stays
                    // null.
                    int index = user.lastIndexOf(',');
                    if(index != -1) {
                        user = user.substring(index + 1).trim();
                    }
                }
                String port = framProps.getProperty("webserver.port");
                // A missing webserver.port leaves port null, which becomes the text null inside
                // the URL.
                String instanceUrl = "http://127.0.0.1:" + port + "/fusionreactor/finstance.cfm";
                String initialParam = "&initial=";

                // firstInstall gives &initial=scan and any other value gives &initial=update. A
                // missing installType throws a NullPointerException, which the IOException handler
                // does not catch.
                if(context.getVariable("installType").equals("firstInstall"))
                    initialParam += "scan";
                else
                    initialParam += "update";

                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset, and a null user is hashed as the
                // text null.
                md5.update((user + instanceUrl).getBytes());
                byte[] digest = md5.digest();

                final char[] hexDigits = {
                    '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
                };

                StringBuilder sb = new StringBuilder();
                reactorIn.close();
                framIn.close();

                for (byte digestByte : digest) {
                    // Masking before the shift keeps a negative byte from sign-extending into a
                    // bad index: 0xFF (-1) gives indexes 15 and 15, so "FF".
                    sb.append(hexDigits[(digestByte & 0xf0) >>> 4]).append(hexDigits[digestByte & 0x0f]);
                }

                String framArgs = "fredirect.cfm?role=administrator&location=" + instanceUrl + initialParam + "&hash=" + sb.toString();

                context.setVariable("userHash", sb.toString());
                context.setVariable("framPort", port);
                context.setVariable("framArgs", framArgs);
                context.setVariable("imURL", "http://127.0.0.1:" + port + "/fusionreactor/" + framArgs);
            } catch (IOException e) {
                new SetupLogger().logSevere(e);
            } finally {
                if(reactorIn != null) reactorIn.close();
                if(framIn != null) framIn.close();
            }
        }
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
