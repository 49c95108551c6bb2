/*
 * Applies a settings change to a named reactor instance, driven by an administrator's request
 * parameters. doCommand loads that instance's reactor.conf and fram.conf into the two fields, then
 * rewrites the shared parameters map: it hashes the password, MD5-hashes fields listed in
 * ignore_encrypt, drops masked values and DES-encrypts keys whose configuration type is DES. It
 * then applies the map to a clone of the instance configuration and runs the Processor and
 * Archiver fix-ups. The outcome is written either as plain text or, when ignore_mode is set, as a
 * page rendered by FHtml from the same parameters.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.codecs.Des;
import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor_Old;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.logging.FusionReactorLogger;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class FConfigureRemotely extends AbstractCommand {
	/**
	 * Both fields are set only when friName names a known instance; otherwise they stay null.
	 */
	private Configuration instanceConfiguration = null;
	private IFRAMDescriptor instanceDescriptor = null;

	public void doCommand(Object[] parameters) throws InsufficientPrivilegeException, LicenseException {
		// The role check runs before any file is read or any parameter is rewritten.
		assertRoleAtLeast(Role.Administrator, "Instance Manager");
		// --------------------------------------------------------------------------
		// Remote configuration changes: look up the reactor instance named by the
		// "friName" parameter.
		// --------------------------------------------------------------------------
		File frHome = new File(FusionReactor.configuration.getStringValue("install_location"));
		File instancesDir = new File(frHome, "instance");
		InstanceManager instMgr = InstanceManager.getManagerInstance(instancesDir, new FusionReactorLogger(),
				FusionReactor.configuration.getAsProperties());
		String friName = (String) this.parameters.get("friName");
		FusionReactorInstance fri = instMgr.getInstance(friName);
		if (fri != null) {
			// --------------------------------------------------------------------------
			// Load the configuration files of that instance
			// --------------------------------------------------------------------------
			File confFolder = new File(fri.getFusionReactorHome() + "/instance/" + fri.getReactorInstanceName() + "/conf");
			File reactorConf = new File(confFolder, "reactor.conf");
			File framConf = new File(confFolder, "fram.conf");
			this.instanceConfiguration = new Configuration(fri.getProperties(), reactorConf);
			this.instanceDescriptor = new FRAMDescriptor_Old(framConf);
			this.instanceDescriptor.setBypassLock(true); // ignore the lock on fram.conf
		}

		if (this.parameters.containsKey("password")) {
			String pass = (String) this.parameters.get("password");
			byte[] hashArray = ConfigurationHandler.getDigest(pass.getBytes()); // These are returned in binary form.
			this.parameters.put("password", FusionReactor.byteArrayToHexString(hashArray));
		}
		// ignore_encrypt is a comma-separated list of parameter names, for example "a,b", giving
		// the vector [a, b]; it is removed so the loop below never treats it as a setting.
		String encryptFields = (String) this.parameters.get("ignore_encrypt");
		Vector encryptFieldsList = toVector(encryptFields);
		this.parameters.remove("ignore_encrypt");

		// Masked keys are collected and removed after the loop, because removing through the map
		// while its key set is being iterated would break the iterator.
		Vector removals = new Vector();

		Iterator i = this.parameters.keySet().iterator();

		while (i.hasNext()) {
			String key = (String) i.next();

			// A value of exactly eight asterisks is the masked placeholder, so the stored setting
			// is left as it is.
			if (this.parameters.get(key).equals("********")) {
				removals.add(key); // masked value is unchanged, ignore it
			} else if (encryptFieldsList.contains(key)) {
				this.parameters.put(key, FusionReactor.md5((String) this.parameters.get(key)));
			}
		}

		for (int j = 0; j < removals.size(); j++) {
			this.parameters.remove(removals.elementAt(j));
		}

		try {
			// create a new configuration object
			Configuration newConfiguration = (Configuration) this.instanceConfiguration.clone();
			doDesEncrypt(this.parameters);
			newConfiguration.applyChanges(this.parameters);
			Processor.fixUpIncomingConfiguration_Targets(newConfiguration, this.instanceDescriptor);
			Processor.fixUpIncomingConfiguration_FRAM_Poll(newConfiguration, this.instanceDescriptor);
			Processor.fixUpIncomingConfiguration_FAC_Locked(newConfiguration, this.instanceDescriptor);
			Processor.fixUpIncomingConfiguration_FAC_Mode(newConfiguration, this.instanceDescriptor);
			Archiver.fixUpIncomingConfiguration(newConfiguration);

		} catch (ConfigurationInvalidException cie) {
			log("FConfigureRemotely:  Configuration invalid - " + cie.toString());
			if (this.parameters.containsKey("ignore_mode") && !((String) this.parameters.get("ignore_mode")).equals("")) {
				AbstractCommand fhtmlCommand = new FHtml();
				this.parameters.put("mode", this.parameters.get("ignore_mode"));
				// fconfigure is "false" on failure and "true" on success, and FHtml receives the
				// exception in place of the status message.
				this.parameters.put("fconfigure", "false");
				fhtmlCommand.configure(FusionReactor.configuration, this.requestHeaders, this.parameters, this.getUser());
				fhtmlCommand.doCommand(new Object[] { cie });
				write(fhtmlCommand.getReturnPage());
			} else {
				write("Configuration Invalid: " + cie.getMessage());
			}
			return;
		} catch (Exception e) {
			FusionReactorCoreFilter.log(e);
			log("FConfigureRemotely: other exception: " + e.toString());
			if (this.parameters.containsKey("ignore_mode") && !((String) this.parameters.get("ignore_mode")).equals("")) {
				AbstractCommand fhtmlCommand = new FHtml();
				this.parameters.put("mode", this.parameters.get("ignore_mode"));
				this.parameters.put("fconfigure", "false");
				fhtmlCommand.configure(FusionReactor.configuration, this.requestHeaders, this.parameters, this.getUser());
				fhtmlCommand.doCommand(new Object[] { e });
				write(fhtmlCommand.getReturnPage());
			} else {
				write("Exception: " + e.getMessage());
			}
			return;
		}
		if (this.parameters.containsKey("ignore_mode") && !((String) this.parameters.get("ignore_mode")).equals("")) {
			AbstractCommand fhtmlCommand = new FHtml();
			this.parameters.put("mode", this.parameters.get("ignore_mode"));
			this.parameters.put("fconfigure", "true");
			// checkid is copied from ignore_checkid only on success, and only when it is present
			// and non-empty.
			if (this.parameters.containsKey("ignore_checkid") && !((String) this.parameters.get("ignore_checkid")).equals("")) {
				this.parameters.put("checkid", this.parameters.get("ignore_checkid"));
			}
			fhtmlCommand.configure(FusionReactor.configuration, this.requestHeaders, this.parameters, this.getUser());
			fhtmlCommand.doCommand(new Object[] { "Settings Stored." });
			write(fhtmlCommand.getReturnPage());
		} else {
			write("Configuration successfully updated.");
		}
	}

	/**
	 * Encrypts, in place, every parameter whose dotted name matches a configuration key of type
	 * KEYTYPE_DES, unless a companion parameter named <key>_DO_NOT_ENCRYPT is present.
	 */
	private static void doDesEncrypt(Map parameters) {
		ArrayList desKeys = new ArrayList();

		// Only entries whose type value is an Integer are compared, so values of other types in
		// allKeys are skipped.
		for (Iterator i = Configuration.allKeys.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Object value = entry.getValue();
			if (value instanceof Integer) {
				if (((Integer) value).intValue() == Configuration.KEYTYPE_DES) {
					desKeys.add((String) entry.getKey());
				}
			}
		}

		ArrayList candidateKeys = new ArrayList();

		for (Iterator i = parameters.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			// Parameter names use "__" in place of "."; for example "a__b__c" becomes "a.b.c"
			// before matching. Each DES key is used as a regular expression by matches, not as a
			// literal name.
			String testkey = key.replaceAll("\\_\\_", "."); // change names back to foo.bar.baf etc

			for (int j = 0; j < desKeys.size(); j++) {
				String desKey = (String) desKeys.get(j);
				if (testkey.matches(desKey)) {
					if (!parameters.containsKey(key + "_DO_NOT_ENCRYPT")) {
						candidateKeys.add(key);
						// The break adds each parameter at most once even when several DES
						// patterns match it, so it is never encrypted twice.
						break; // out of inner loop
					}
				}
			}

		}

		// Encryption happens in a second pass, after the entry-set iteration has finished, so the
		// map is not written while it is being iterated.
		for (int j = 0; j < candidateKeys.size(); j++) {
			String key = (String) candidateKeys.get(j);
			parameters.put(key, Des.enc((String) parameters.get(key)));
		}
	}

	/**
	 * Splits on commas with no trimming. A null input gives an empty vector, an empty string gives
	 * a vector holding one empty string, and trailing empty elements such as in "a,," are dropped
	 * by split.
	 */
	private static Vector toVector(String csv) {
		Vector returnList = new Vector();
		if (csv != null) {
			String[] elements = csv.split(",");
			for (int i = 0; i < elements.length; i++) {
				returnList.add(elements[i]);
			}
		}
		return returnList;
	}
}
