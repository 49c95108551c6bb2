/*
 * Takes submitted settings from the request parameters, prepares secret values, and applies them
 * to a copy of the current configuration. That copy is validated, written to the configuration
 * file and made the live configuration. The password is encrypted first, masked values are dropped
 * so the stored ones stay unchanged, and keys named in ignore_encrypt get encrypted values.
 * Results and errors go to an AdminPageDispatcher showing the mode named by ignore_mode when that
 * is non-empty, and otherwise to a plain text line.
 */
package com.valbevan.fusionreactor.instancemanager;

import com.valbevan.fusionreactor.config.ConfigFiles;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.ConfigSettings;
import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.AccessLevel;
import com.valbevan.fusionreactor.filter.FusionReactorFilter;
import com.valbevan.fusionreactor.dashboard.AdminPageDispatcher;
import com.valbevan.fusionreactor.licensing.LicenseException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class WriteConfiguration extends AbstractPage {

  public void execute(Object[] args) throws InsufficientPrivilegeException, LicenseException {
    requireAccess(AccessLevel.ADMIN_ACCESS, "Writing Configuration");

    // encrypt the password before saving
    if (params.containsKey("password") && !"********".equals(params.get("password"))) {
      byte[] encrypted;
      // String.getBytes uses the platform default charset. A password still equal to the mask
      // skips this step and is dropped by the loop below.
      encrypted = ConfigFiles.encryptBytes(((String) params.get("password")).getBytes());
      params.put("password", Configuration.encryptPassword(encrypted));
    }

    // ignore_encrypt holds a comma list of parameter names whose values must be encrypted. It is
    // removed before the key loop so it is neither checked nor imported as a setting.
    String scts = (String) params.get("ignore_encrypt");
    Vector ignoreNotEncrypted = parseCommaList(scts);
    params.remove("ignore_encrypt");
    Vector keysToRemove = new Vector();
    Iterator it = params.keySet().iterator();

    // Values still showing the password mask were not edited and are dropped;
    // keys listed in ignore_encrypt get their values encrypted.
    String key;

    while (it.hasNext()) {
      key = (String) it.next();

      if (params.get(key).equals("********")) {
        keysToRemove.add(key);
      } else {
        if (ignoreNotEncrypted.contains(key)) {
          params.put(key, Configuration.encryptValue((String) params.get(key)));
        }
      }
    }
    // Removal waits until iteration ends, because removing from a standard map while its key-set
    // iterator is in use breaks the iteration.
    for (int i = 0; i < keysToRemove.size(); i++) {
      params.remove(keysToRemove.elementAt(i));
    }
    try {
      // Overrides go onto a clone, and Configuration.currentSettings is reassigned only after
      // validation and the file write succeed.
      ConfigSettings config2 = (ConfigSettings) config.clone();
      config2.importOverrides(params);
      saveConfiguration(config2, params, config, "FusionReactor (FConfigure: " + (new Date().toString()) + ")");
    } catch (ConfigurationInvalidException cie) {
      logMessage("FConfiguration:  Configuration invalid - " + cie.toString());
      // Each failure path logs the error first. It then shows the exception on the page named by
      // ignore_mode if that is non-empty, and otherwise writes a plain-text error.
      if (params.containsKey("ignore_mode") && !((String) params.get("ignore_mode")).equals("")) {
        AbstractPage dispatcher = new AdminPageDispatcher();

        params.put("mode", (String) params.get("ignore_mode"));
        dispatcher.init(Configuration.currentSettings, template, params, getSecurityContext());
        dispatcher.execute(new Object[] {cie});
        write(dispatcher.getOutput());
        return;
      } else {
        write("Configuration Invalid: " + cie.getMessage());
      }
      return;
    } catch (FileNotFoundException fnfe) {
      logMessage("FConfiguration:  couldn't save configuration to file: " + config.getFile() + ", " + fnfe.toString());
      if (params.containsKey("ignore_mode") && !((String) params.get("ignore_mode")).equals("")) {
        AbstractPage dispatcher = new AdminPageDispatcher();

        params.put("mode", (String) params.get("ignore_mode"));
        dispatcher.init(Configuration.currentSettings, template, params, getSecurityContext());
        dispatcher.execute(new Object[] {fnfe});
        write(dispatcher.getOutput());
        return;
      } else {
        write("Couldn't save configuration to file: " + config.getFile() + ", " + fnfe.getMessage());
      }
      return;
    } catch (Exception ex) {
      FusionReactorFilter.log(ex);
      logMessage("FConfiguration: other exception: " + ex.toString());
      if (params.containsKey("ignore_mode") && !((String) params.get("ignore_mode")).equals("")) {
        AbstractPage dispatcher = new AdminPageDispatcher();

        params.put("mode", (String) params.get("ignore_mode"));
        dispatcher.init(Configuration.currentSettings, template, params, getSecurityContext());
        dispatcher.execute(new Object[] {ex});
        write(dispatcher.getOutput());
        return;
      } else {
        write("Exception: " + ex.getMessage());
      }
      return;
    }

    if (params.containsKey("ignore_mode") && !((String) params.get("ignore_mode")).equals("")) {
      AbstractPage dispatcher = new AdminPageDispatcher();
      params.put("mode", (String) params.get("ignore_mode"));
      // Only the success path copies a non-empty ignore_checkid to checkid for the dispatcher.
      if (params.containsKey("ignore_checkid") && !((String) params.get("ignore_checkid")).equals("")) {
        params.put("checkid", (String) params.get("ignore_checkid"));
      }
      dispatcher.init(Configuration.currentSettings, template, params, getSecurityContext());
      dispatcher.execute(new Object[] {"Settings Stored."});

      write(dispatcher.getOutput());
    } else {
      write("Configuration successfully updated.");
    }
  }

  /**
   * Stamps the text value with fileMessage, then validates, which throws before anything is
   * written. It then writes to oldSettings' file, swaps Configuration.currentSettings and reloads
   * with false.
   */
  public static void saveConfiguration(ConfigSettings newSettings, Map parameters, ConfigSettings oldSettings,
      String fileMessage) throws ConfigurationInvalidException, FileNotFoundException, IOException {
    newSettings.setValue("text", fileMessage);

    newSettings.validate();

    ConfigFiles.writeFile(newSettings, oldSettings.getFile());

    Configuration.currentSettings = newSettings;

    Configuration.reload(false);
  }

  /**
   * Same steps as saveConfiguration, but without the final Configuration.reload call.
   */
  public static void applyConfiguration(ConfigSettings newSettings, ConfigSettings oldSettings, String fileMessage)
      throws ConfigurationInvalidException, FileNotFoundException, IOException {
    newSettings.setValue("text", fileMessage);

    newSettings.validate();

    ConfigFiles.writeFile(newSettings, oldSettings.getFile());

    Configuration.currentSettings = newSettings;
  }

  /**
   * Splits on commas without trimming, so "a,b" yields [a, b] but "a, b" yields [a, " b"]. A null
   * input yields an empty Vector.
   */
  private static Vector parseCommaList(String s) {
    Vector result = new Vector();

    if (s != null) {
      String[] parts = s.split(",");

      for (int i = 0; i < parts.length; i++) {
        result.add(parts[i]);
      }
    }

    return result;
  }

}
