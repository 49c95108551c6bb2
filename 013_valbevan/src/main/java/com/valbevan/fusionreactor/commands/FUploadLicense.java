/*
 * Handles a posted license upload: it saves the uploaded bytes to a fixed file under the install
 * location, installs that file through the license manager, restarts licensing, signals a
 * configuration change and informs each registered framework license callback. Output is built by
 * write calls into the command's return page, which is then copied into response.data as bytes, so
 * every rendering path ends by setting that field. After a successful install the work is handed
 * to a redirect command when a location parameter is present, otherwise to the HTML command in
 * login mode. An empty upload or a failed install yields a failure page, and a request without
 * license data falls through to the login page.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.licensing.FusionLicenseManager;
import com.valbevan.fusionreactor.licensing.FusionReactorLicenseManager;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.licensing.LicenseInstallationException;
import com.valbevan.fusionreactor.nanohttpd.Response;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class FUploadLicense extends AbstractCommand {

	/**
	 * Expects objects[0] to be the request parameters as Properties and objects[1] the Response to
	 * fill; objects[2] is read only on the redirect path, where it is forwarded to the redirect
	 * command.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void doCommand(Object[] objects)
		throws InsufficientPrivilegeException, LicenseException {

		// The Administrator role check applies only when a license is already in effect, so an
		// unlicensed installation accepts an upload without it.
		if ( FusionReactorLicenseManager.getInstance().isLicensed() ) {
			assertRoleAtLeast(Role.Administrator, "Upload New License");
		}

		Response response = null;

		Properties params = (Properties) objects[0];
		response = (Response) objects[1];

		// Only process when license data was posted
		if ( params.size() > 0 && params.containsKey("license") ) {

			// The license value must already be the raw file bytes; any other type stored under
			// this key fails the cast with a ClassCastException.
			byte[] license = (byte[]) params.get("license");

			if ( license == null || license.length <= 0 ) {

				// The user did not supply a license before clicking upload
				// button
				PageLayoutEngine layout = new PageLayoutEngine();
				layout.setBackUrl(Layout.frHtml("about"));
				layout.setHeaderText("License Upload Failure");
				write(layout.startLayout());
				write("Please specify a license file before clicking the 'Upload New License' button.");
				write(layout.endLayout());
				response.data = new ByteArrayInputStream(getReturnPage().getBytes());
				return;
			}

			// write the license out
			File licFile = writeLicense(license);
			if ( licFile == null ) {
				return;
			}

			FusionLicenseManager licMgr = FusionReactorLicenseManager.getInstance();

			// install it, show license results page
			try {
				// Licensing is restarted right after installing so the new file takes effect, and
				// the framework callbacks are notified last so that getPlatformType reads the
				// properties of the license just installed.
				licMgr.installLicense(licFile.getAbsolutePath());
				licMgr.restartLicensing();
				FusionReactor.signalConfigurationChange(false);
				notifyFramework();

				// if a location was given, redirect there
				if ( params.getProperty("location") != null ) {

					// The redirect gets every request parameter, including location, except the
					// license bytes and the license form entry.
					Map passParams = new HashMap();
					passParams.putAll(params);
					passParams.remove("license");
					passParams.remove("licenseform");

					AbstractCommand commandUnit = new FRedirect();
					commandUnit.configure(FusionReactor.configuration, requestHeaders, passParams,
						getUser());
					commandUnit.doCommand(new Object[]{objects[2], response});
					write(commandUnit.getReturnPage());
				} else {
					AbstractCommand commandUnit = new FHtml();
					Properties p = new Properties();
					p.setProperty("mode", "login");
					commandUnit.configure(FusionReactor.configuration, requestHeaders, p, getUser());
					commandUnit.doCommand(new Object[]{});
					write(commandUnit.getReturnPage());
				}

				// The return page now holds the page written by the delegated command, since write
				// appended it above.
				response.data = new ByteArrayInputStream(getReturnPage().getBytes());
				return;

			} catch ( LicenseInstallationException liEx ) {

				// The exception message is both logged and shown to the user, with a back link to
				// the about page.
				FusionReactor.log("License upload failed: " + liEx.getMessage(), liEx);

				PageLayoutEngine layout = new PageLayoutEngine();
				layout.setBackUrl(Layout.frHtml("about"));
				layout.setHeaderText("License Upload Failure");
				write(layout.startLayout());
				write(liEx.getMessage());
				write(layout.endLayout());
				response.data = new ByteArrayInputStream(getReturnPage().getBytes());
				return;
			}

		}

		// No license data posted: show the login page
		AbstractCommand commandUnit = new FHtml();
		Properties p = new Properties();
		p.setProperty("mode", "login");
		commandUnit.configure(FusionReactor.configuration, requestHeaders, p, getUser());
		commandUnit.doCommand(new Object[]{});
		write(commandUnit.getReturnPage());
		response.data = new ByteArrayInputStream(getReturnPage().getBytes());
	}

	/**
	 * Always writes to license.lic inside a license directory under install_location, so each
	 * upload replaces the previous file; an IOException is logged and the File object is still
	 * returned.
	 */
	private File writeLicense(byte[] buf) {

		// figure out where to write the new file
		String home = FusionReactor.configuration.getStringValue("install_location");
		File licDir = new File(home, "license");
		// mkdirs returns true only when it actually created the directory, so the debug line
		// appears only when the directory was missing.
		if ( licDir.mkdirs() ) {
			FusionReactor.debug("Recreated missing directory " + licDir);
		}

		File licFile = null;

		try {
			licFile = new File(licDir, "license.lic");
			FileOutputStream out = new FileOutputStream(licFile);
			out.write(buf);
			out.close();
		} catch ( IOException ioEx ) {
			FusionReactor.log("The uploaded license could not be saved to file " + licFile, ioEx);
		}

		return licFile;
	}

	private void notifyFramework() {
		ServiceReference[] srs = null;
		try {
			// A null filter matches every service registered under the callback interface name;
			// the call returns null rather than an empty array when none exist, which the check
			// below handles.
			srs = FusionReactor.bundleContext.getServiceReferences(IFrameworkLicenseCallback.class.getName(), null);
		} catch ( InvalidSyntaxException e ) {
		}
		// no registered callbacks
		if ( srs == null ) {
			return;
		}
		for ( ServiceReference sr : srs ) {

			IFrameworkLicenseCallback callback = (IFrameworkLicenseCallback) FusionReactor.bundleContext.getService(sr);

			FusionLicenseManager lm = null;
			try {
				lm = FusionReactorLicenseManager.getInstance();
			} catch ( LicenseException e ) {
				e.printStackTrace();
			}
			// The platform type is recomputed for each callback from the current license manager.
			int type = getPlatformType(lm);
			// an uploaded licence file is an on-premise licence
			callback.licenseChanged(type, IBundlePlatformTypes.EBundleEditions.Prem);
		}
	}

	/**
	 * Returns 0 when the configured name is "FRAM"; otherwise 1 for a beta license or a ProgramId
	 * ending in ENT, ENI or TST, and 2 for anything else. For example, a non-beta license with
	 * ProgramId "XYZENT" gives 1, while "XYZSTD" gives 2; the beta test comes first, so a beta
	 * license gives 1 whatever its ProgramId.
	 */
	public static int getPlatformType(FusionLicenseManager lm) {
		if ( FusionReactor.configuration.getStringValue("name").equals("FRAM") ) {
			return 0;
		}
		String version = lm.getLicenseProperties().getProperty("ProgramId");
		if ( lm.isBeta() ) {
			return 1;
		} else if ( version.endsWith("ENT") || version.endsWith("ENI") || version.endsWith("TST") ) {
			return 1;
		}
		return 2;
	}

}
