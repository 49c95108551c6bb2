/*
 * Sets fr.version in the instance's reactor.conf to the POM_VERSION compiler variable, then stores
 * the resulting property set on the matching instance in etc/conf/instance/instances.xml.
 * reactor.conf is loaded, changed and written back in separate steps. The instance list is decoded
 * from XML, changed in memory and encoded back over the same file. IO errors around reactor.conf
 * are logged, while errors on instances.xml leave eval as exceptions.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.installer.SetupLogger;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class I4jScript_Internal_919 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        Properties full = new Properties();
        SetupLogger log = new SetupLogger();
        File conf = new File(context.getInstallationDirectory(), "instance/" + context.getCompilerVariable("FRAM_INSTANCE_NAME") + "/conf/reactor.conf");
        FileInputStream in = null;
        FileOutputStream out = null;
        boolean loaded = false;

        if(conf.exists()) {
            try {
                in = new FileInputStream(conf);
                full.load(in);
                // Setting the version after the load overrides any fr.version already in the file.
                full.setProperty("fr.version", context.getCompilerVariable("POM_VERSION"));
                loaded = true;
            } catch(IOException e) {
                log.logSevere(e);
            } finally {
                if(in != null)
                    in.close();
            }
            try {
                // Runs only when the load succeeded, so an empty set never overwrites reactor.conf.
                if(loaded) {
                    out = new FileOutputStream(conf);
                    // Properties.store rewrites the whole file, so comments and key order in
                    // reactor.conf are not kept.
                    full.store(out, "");
                }
            } catch(IOException e) {
                log.logSevere(e);
            } finally {
                if(out != null)
                    out.close();
            }
        } else {
            // If reactor.conf is missing, full stays empty; setProperties below merges it into the
            // instance, so its properties in instances.xml stay as they are.
            Util.showErrorMessage("Setup was unable to set "+"fr.version"+" in: \n"+context.getInstallationDirectory() +
                                "/instance/"+context.getCompilerVariable("FRAM_INSTANCE_NAME")+"/conf/reactor.conf");
        }

        File instancedb = new File(context.getInstallationDirectory(), "etc/conf/instance/instances.xml");

        // A missing instances.xml throws FileNotFoundException out of eval, since nothing here
        // catches it.
        XMLDecoder xd = new XMLDecoder(new FileInputStream(instancedb));
        List<FusionReactorInstance> instances = (List<FusionReactorInstance>) xd.readObject();
        // The decoder is closed before the encoder opens the same file, because FileOutputStream
        // truncates the file when it opens it.
        xd.close();
        for(FusionReactorInstance instance : instances) {
            // Names must match exactly, and only the first matching instance is updated; with no
            // match the list is written back unchanged.
            if(instance.getReactorInstanceName().equals(context.getCompilerVariable("FRAM_INSTANCE_NAME").toString())) {
                instance.setProperties(full);
                break;
            }
        }

        XMLEncoder xe = new XMLEncoder(new FileOutputStream(instancedb));
        // The whole list is rewritten, so every instance is re-encoded, not just the changed one.
        xe.writeObject(instances);
        xe.close();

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
