package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.codecs.Des;
import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.PageMetrics;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.rest.RestProcessor;
import com.valbevan.fusionreactor.fac.scheduler.DiskSizerMailoutJob;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Stores submitted settings. It hashes or encrypts the marked fields, applies the result to a
 * clone of the current configuration, then saves and activates the clone and renders the outcome.
 */
public class FConfigure extends AbstractCommand {
    public void doCommand(Object[] data) throws InsufficientPrivilegeException, LicenseException {
        assertRoleAtLeast(Role.InstanceAdministrator, "Writing Configuration");

        // The submitted admin password is replaced by its hex digest, so the configuration
        // receives the digest, not the submitted text.
        if (parameters.containsKey("password")) {  // Check to see if this is the admin password
            byte[] hashArray = ConfigurationHandler.getDigest(((String) parameters.get("password")).getBytes());
            parameters.put("password", FusionReactor.byteArrayToHexString(hashArray));
        }

        // Handle fields that are meant to be md5-encrypted
        // (rather than just using the Configuration.KEYTYPE_MD5)

        String encryptFields = (String) parameters.get("ignore_encrypt");

        // ignore_encrypt is a comma-separated list of field names whose values are MD5-hashed.
        // Spaces are kept, so "a, b" lists " b", and an absent value gives an empty list.
        Vector encryptFieldsList = toVector(encryptFields);

        // Control fields are removed so they are not applied as configuration keys.
        parameters.remove("ignore_encrypt");
        parameters.remove("doNothing");

        Vector removals = new Vector();

        Iterator i = parameters.keySet().iterator();

        while (i.hasNext()) {
            String key = (String) i.next();

            // A value of eight asterisks drops that key, so the existing configuration value is
            // left unchanged.
            if (parameters.get(key).equals("********")) {
                // Removal is deferred because removing from the map while its key set is iterated
                // would throw ConcurrentModificationException. The put below only replaces the
                // value of an existing key.
                removals.add(key);
                continue;
            }

            // if we find the key in our list.. encrypt it first.
            if (encryptFieldsList.contains(key)) {
                parameters.put(key, FusionReactor.md5((String) parameters.get(key)));
            }
        }

        for (int j = 0; j < removals.size(); j++) {
            parameters.remove(removals.elementAt(j));
        }

        // *** Write configuration

        try {
            // This changes the live configuration before cloning, so the clone lacks doNothing
            // too.
            configuration.removeKey("doNothing");
            // Changes go into a clone, so the live configuration stays in use until the new one is
            // validated and saved.
            Configuration newConfiguration = (Configuration) configuration.clone();
            // DES encryption runs after the MD5 step, so a field listed in ignore_encrypt that
            // also matches a DES key is hashed, then encrypted.
            doDesEncrypt(parameters);    // do des encryption on the parameters...
            newConfiguration.applyChanges(parameters);

            // Fix up configuration on incoming classes
            // NOTE: If a new configuration parameter requires fixing up, it should
            // be taken into account in one of the methods below.

            LogHandler.fixUpIncomingConfiguration(configuration, newConfiguration);
            Processor.fixUpIncomingConfiguration_Targets(newConfiguration);
            Processor.fixUpIncomingConfiguration_FRAM_Poll(newConfiguration);
            Processor.fixUpIncomingConfiguration_FAC_Mode(newConfiguration);
            Archiver.fixUpIncomingConfiguration(newConfiguration);
            DiskSizerMailoutJob.fixUpIncomingConfiguration(newConfiguration);
            RestProcessor.fixUpIncomingConfiguration(configuration, newConfiguration);

            PageMetrics.fixUpIncomingConfiguration(configuration, newConfiguration);

            // Records this command and the current time in the saved configuration's text key.
            startNewConfiguration(newConfiguration, parameters, configuration, "FusionReactor (FConfigure: " + (new Date()).toString() + ")");
        } catch (ConfigurationInvalidException cie) {
            log("FConfiguration:  Configuration invalid - " + cie.toString());

            // Without a return mode, just dump a simple error
            if (parameters.containsKey("ignore_mode") && !((String) parameters.get("ignore_mode")).equals("")) {
                // With a non-empty ignore_mode, FHtml renders the error in that mode with the
                // exception as its data; otherwise a plain message is written.
                AbstractCommand fhtmlCommand = new FHtml();
                parameters.put("mode", parameters.get("ignore_mode"));
                fhtmlCommand.configure(FusionReactor.configuration, requestHeaders, parameters, getUser());
                fhtmlCommand.doCommand(new Object[]{cie});
                write(fhtmlCommand.getReturnPage());
            } else {
                write("Configuration Invalid: " + cie.getMessage());
            }

            // Returning here keeps the success message from also being written.
            return;
        } catch (FileNotFoundException fnfe) {
            log("FConfiguration:  couldn't save configuration to file: " + configuration.getFile() + ", " + fnfe.toString());

            // Without a return mode, just dump a simple error
            if (parameters.containsKey("ignore_mode") && !((String) parameters.get("ignore_mode")).equals("")) {
                AbstractCommand fhtmlCommand = new FHtml();
                parameters.put("mode", parameters.get("ignore_mode"));
                fhtmlCommand.configure(FusionReactor.configuration, requestHeaders, parameters, getUser());
                fhtmlCommand.doCommand(new Object[]{fnfe});
                write(fhtmlCommand.getReturnPage());
            } else {
                write("Couldn't save configuration to file: " + configuration.getFile() + ", " + fnfe.getMessage());
            }

            return;
        } catch (Exception e) {
            FusionReactorCoreFilter.log(e);
            log("FConfiguration: other exception: " + e.toString());

            // Without a return mode, just dump a simple error
            if (parameters.containsKey("ignore_mode") && !((String) parameters.get("ignore_mode")).equals("")) {
                AbstractCommand fhtmlCommand = new FHtml();
                parameters.put("mode", parameters.get("ignore_mode"));
                fhtmlCommand.configure(FusionReactor.configuration, requestHeaders, parameters, getUser());
                fhtmlCommand.doCommand(new Object[]{e});
                write(fhtmlCommand.getReturnPage());
            } else {
                write("Exception: " + e.getMessage());
            }

            return;
        }

        // Return success message
        if (parameters.containsKey("ignore_mode") && !((String) parameters.get("ignore_mode")).equals("")) {
            AbstractCommand fhtmlCommand = new FHtml();
            parameters.put("mode", parameters.get("ignore_mode"));

            // ignore_ fields carry the return-page settings and are copied to the names FHtml
            // reads.
            if (parameters.containsKey("ignore_backUrl")) {
                parameters.put("backUrl", parameters.get("ignore_backUrl"));
            }

            if (parameters.containsKey("ignore_checkid") && !((String) parameters.get("ignore_checkid")).equals("")) {
                parameters.put("checkid", parameters.get("ignore_checkid"));
            }

            fhtmlCommand.configure(FusionReactor.configuration, requestHeaders, parameters, getUser());
            fhtmlCommand.doCommand(new Object[]{"Settings Stored."});
            write(fhtmlCommand.getReturnPage());
        } else {
            write("Configuration successfully updated.");
        }
    }

    // Check to see which values are des keys, and encrypt the values for them
    private static void doDesEncrypt(Map parameters) {
        // Collects configuration keys of type KEYTYPE_DES. Their names are then used as regular
        // expressions.
        ArrayList desKeys = new ArrayList();

        Iterator i = Configuration.allKeys.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();

            Object value = entry.getValue();

            if ((value instanceof Integer) && ((Integer) value).intValue() == Configuration.KEYTYPE_DES) {
                desKeys.add((String) entry.getKey());
            }
        }

        ArrayList candidateKeys = new ArrayList();

        i = parameters.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            // Form field names use a double underscore for a dot, e.g. a__b is tested as a.b.
            String testkey = key.replaceAll("\\_\\_", ".");

            int j = 0;
            while (j < desKeys.size()) {
                String desKey = (String) desKeys.get(j);

                // The whole name must match the pattern. A companion field named
                // key_DO_NOT_ENCRYPT leaves that key unencrypted.
                if (testkey.matches(desKey) && !parameters.containsKey(key + "_DO_NOT_ENCRYPT")) {
                    candidateKeys.add(key);
                    break;
                }

                j++;
            }
        }

        // Encryption happens in a second pass, after iteration over the map has finished.
        for (int j = 0; j < candidateKeys.size(); j++) {
            String key = (String) candidateKeys.get(j);
            parameters.put(key, Des.enc((String) parameters.get(key)));
        }
    }

    /**
     * Same as the five-argument form with restart true.
     */
    public static void startNewConfiguration(Configuration newConfiguration, Map parameters, Configuration configuration, String source) throws ConfigurationInvalidException, FileNotFoundException, IOException {

        startNewConfiguration(newConfiguration, parameters, configuration, source, true);
    }

    public static void startNewConfiguration(Configuration newConfiguration, Map parameters, Configuration configuration, String source, boolean restart) throws ConfigurationInvalidException, FileNotFoundException, IOException {
        newConfiguration.setValue("text", source);
        // Try to preemptively catch conditions prohibiting restart
        newConfiguration.assertValidity();
        // Write new configuration
        ConfigurationHandler.save(newConfiguration, configuration.getFile());
        // Prevent further inconsistencies by declaring change complete,
        // before signalling change
        FusionReactor.configuration = newConfiguration;
        // With restart false, the configuration is saved and installed, but no change is
        // signalled.
        if (restart) {
            FusionReactor.signalConfigurationChange(false);
        }
    }

    /**
     * Behaves like startNewConfiguration with restart false.
     */
    public static void saveNewConfiguration(Configuration newConfiguration, Configuration oldConfiguration, String source) throws ConfigurationInvalidException, FileNotFoundException, IOException {
        newConfiguration.setValue("text", source);
        newConfiguration.assertValidity();
        // Write new configuration
        ConfigurationHandler.save(newConfiguration, oldConfiguration.getFile());
        FusionReactor.configuration = newConfiguration;
    }

    /* turn a string that has parameters that are separated with
     * commas into a vector of those parameters.
     */
    private static Vector toVector(String csv) {
        Vector returnList = new Vector();
        if (csv != null) {
            // An empty string yields one empty element, so an empty field name ends up in the
            // list.
            String[] elements = csv.split(",");

            for (int i = 0; i < elements.length; i++) {
                returnList.add(elements[i]);
            }
        }
        return returnList;
    }
}
