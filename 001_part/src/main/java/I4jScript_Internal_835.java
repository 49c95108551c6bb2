/*
 * Runs after install-type detection and prepares the installer for an upgrade. For FR4Update it
 * deselects components 429 and 430 and, outside Windows, copies the numeric owner and group of the
 * existing install into the user and group variables. For FR3Update it deselects 429 and collects
 * the web server ports of configured instances into frPortsInUse. For any upgrade type it then
 * reads the previous version from the old install's jar and builds the previousMsg text. A false
 * result marks either a 2.x jar, which switches installType to PreFR3, or a jar that cannot be
 * opened, which switches it to firstInstall.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.valbevan.fusionreactor.install.FusionReactorInstance;

import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class I4jScript_Internal_835 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
    	
        if (context.getVariable("installType").toString().equals("FR4Update")) {
            // Upgrade from FR 4.x: deselect components 429 and 430
            context.getInstallationComponentById("429").setSelected(false);
            context.getInstallationComponentById("430").setSelected(false);

            // Only non-Windows systems run the ls probe below.
            if (!Util.isWindows()) {	
	            // Query file system owner name of current installation to set same owner for target installation
	            try {
		            // ls -n prints numeric ids; the scanner reads whitespace-separated tokens,
		            // drops the first two, and takes the third and fourth, e.g. output starting
		            // '-rwxr-xr-x 1 501 20' gives user 501 and group 20.
		            final Process p = Runtime.getRuntime().exec("ls -n "+context.getInstallationDirectory().toString()+"/open-fram");
		            Scanner s = new Scanner(p.getInputStream());
		            s.next(); // first field -> drop
		            s.next(); // second field -> drop
		            context.setVariable("user",s.next());
		            context.setVariable("group",s.next());
	            }  
	            catch (Exception e) {
                    // If the command or the token reads fail, a default owner is used: root with
                    // group admin on macOS, root with group root elsewhere.
                    if (Util.isMacOS()) {
                        context.setVariable("user","root");
                        context.setVariable("group","admin");
                    } else {
                        context.setVariable("user","root");
                        context.setVariable("group","root");
                    }
	            }
            }  
        }
        else if (context.getVariable("installType").toString().equals("FR3Update")) {
            // FR 3.x upgrade detected
            context.getInstallationComponentById("429").setSelected(false);

            // Starts empty so that frPortsInUse is set for FR3Update even when instances.xml is
            // missing or unreadable.
            List<String> frPortsInUse = new ArrayList<String>(0);
            try {
                // XMLDecoder reads the top-level object of instances.xml; if it is not a list of
                // instance beans, the cast throws and the catch below swallows it, leaving the
                // list empty.
                List<FusionReactorInstance> instances = (List<FusionReactorInstance>) new XMLDecoder(new FileInputStream(new File(context.getInstallationDirectory(), "etc/conf/instance/instances.xml"))).readObject();
                Util.logInfo(this, "Checking for already configured ports: " + instances);
                if (instances != null) {
                    for (final FusionReactorInstance instance : instances) {
                        Util.logInfo(this, "Checking for ports already configured in instance " + instance.getReactorInstanceName());
                        final String webServerPort = instance.getWebServerPort();
                        // Instances without a web server port are skipped, so the list can be
                        // shorter than the instance count; duplicate ports are kept.
                        if (webServerPort != null) {
                            frPortsInUse.add(webServerPort);
                            Util.logInfo(this, instance.getReactorInstanceName() + " uses port " + webServerPort + " to serve HTTP requests.");
                        }
                    }
                }
            } catch (Exception e) {
                // We're allowed to fail here
            }
            
            context.setVariable("frPortsInUse", frPortsInUse);
        }
        
        if (context.getVariable("installType").toString().equals("FR3Update") || 
        	context.getVariable("installType").toString().equals("FR4Update") ||
        	context.getVariable("installType").toString().equals("PreFR3") ) {
                    
            // FR upgrade has been detected
        	// Read previously installed FR version from its JAR file
        	String fusionreactorJarFileName = context.getInstallationDirectory().toString()+"/etc/lib/fusionreactor.jar";
        	String previousVersion = null;
        	String previousMsg = null;

        	InputStream is = null;
        	JarFile jarFile = null;
        	try {
	        	// Whether the JarFile opens decides the fallback: if the constructor throws,
	        	// jarFile stays null and the catch treats the run as a first install.
	        	jarFile = new JarFile(fusionreactorJarFileName);
	        	Properties applicationProperties = new Properties();
	        	ZipEntry applicationPropertiesZipEntry = jarFile.getEntry("com/valbevan/fusionreactor/application.properties");
	        	is = jarFile.getInputStream(applicationPropertiesZipEntry);
	
				applicationProperties.load(is);
				// With the applicationVersion property present, the exact previous version is
				// passed as-is into the message parameters.
				previousVersion = applicationProperties.getProperty("applicationVersion").toString();
        	} catch (Exception ex) {
        		
        		// Reached when the properties entry or its key cannot be read; with the jar open,
        		// the version comes from the manifest instead.
        		if (jarFile != null) {
        		    // VERSION NUMBER MUST BE RETRIEVED FROM MANIFEST INSTEAD!
            		Properties manifestProperties = new Properties();
        			ZipEntry manifestFileZipEntry = jarFile.getEntry("META-INF/MANIFEST.MF"); 
    	        	is = jarFile.getInputStream(manifestFileZipEntry);

    	        	// Properties.load also accepts a colon as the key separator, so a manifest
    	        	// line 'Implementation-Version: value' is read as that key.
    	        	manifestProperties.load(is);
    	        	String fullVersion = manifestProperties.getProperty("Implementation-Version");
    	        	// Only the first character is taken as the major version, e.g. an
    	        	// Implementation-Version of 3.5.1 gives 3 and 2.1 gives 2.
    	        	String majorVersion = fullVersion.substring(0,1);
                	// Majors of 3 and above report a generic label rather than the exact version:
                	// 3.x.x for FR3Update and 4.x.x for any other type.
                	if (Integer.parseInt(majorVersion) >= 3) {
                		// FR >= 3.x found
                		String majorVersionLabel = null;
                		if (context.getVariable("installType").toString().equals("FR3Update")) {
                			majorVersionLabel = "3.x.x";
                		} else 
                		{
                			majorVersionLabel = "4.x.x";
                		}
                		previousVersion = majorVersionLabel;
                	} else {
                		// Previous FR version is 2.x
                        context.setVariable("installType", "PreFR3");
                        // The 2.x path builds its own message from the full version, the install
                        // directory and the POM_VERSION compiler variable, stores it, and returns
                        // false before the shared message code at the end.
                        previousMsg = context.getMessage("previousversion.fr2.msg",new Object[] {fullVersion,
                                context.getInstallationDirectory(),
                                context.getCompilerVariable("POM_VERSION")});
                        context.setVariable("previousMsg",previousMsg);
                        return false;
                	}
        		} else {
                // With no jar to read, the run is treated as a first install and the condition
                // returns false.
                context.setVariable("installType", "firstInstall");
                return false;
        		}
        	} finally {
        		// The finally block runs on every path, including the early returns above, so the
        		// open stream and jar are closed before the method leaves.
        		if (is!= null) {is.close();}
        		if (jarFile != null) {jarFile.close();}
        	}
        	// The upgrade messages take the previous version, exact or labelled, as parameter 0
        	// and the FRAM_FULL_NAME compiler variable as parameter 1.
        	Object[] params = new Object[] {previousVersion,context.getCompilerVariable("FRAM_FULL_NAME")};
        	// Any type other than FR3Update, including FR4Update and a PreFR3 whose jar gave a
        	// version, uses the fr4 message.
        	if (context.getVariable("installType").toString().equals("FR3Update")) {
        		previousMsg = context.getMessage("previousversion.fr3.msg", params);
        	} else {
        		previousMsg = context.getMessage("previousversion.fr4.msg", params);
        	}
        	context.setVariable("previousMsg", previousMsg);
        }
        return true;
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
