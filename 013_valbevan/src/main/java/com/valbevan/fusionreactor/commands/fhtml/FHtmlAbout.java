/*
 * Renders the HTML About page through FHtml.write, showing edition, expiry, serial and licensee
 * details, activation status, an upload form and a footer. versionAbout drives the page and calls
 * getLicenseExpiryInfo for the expiry line. Both that method and the footer call
 * getVersionUpdateLink to build the update or renewal link from the same license Properties.
 * Writes are emitted in order into one open table cell and row, so the sequence of fhtml.write
 * calls determines valid markup. An unlicensed install gets a short separate page and returns
 * early.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.licensing.FusionLicenseManager;
import com.valbevan.fusionreactor.licensing.FusionReactorLicenseManager;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public abstract class FHtmlAbout {

	/**
	 * Milliseconds in one day (86,400,000). It is used to add 30 days to an expiry and to turn
	 * remaining activation time into whole days.
	 */
	private static final long DAYS = 60*60*24*1000;
	
	/**
	 * Reads the expiry either from the SubscriptionDate text, for maintenance-style product codes,
	 * or from NotAfter epoch milliseconds. It then appends a renewal link when the current time
	 * falls in the renewal window. Any parse error is logged, and the result may be empty.
	 */
	public static String getLicenseExpiryInfo(String productType, Properties properties) {
		DateFormat from = new SimpleDateFormat("EEE MMM dd H:m:s z yyyy", Locale.US);
		DateFormat to = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
		DateFormat shortDate = new SimpleDateFormat("MM-dd-yyyy");
		
		String subExpDate = "";
		String result = "";
		Date subscriptionDate = null;
		try {
			// For example, FR4S1X matches (FR, 4, S1), while FR400TST does not, because the
			// character after FR4 must start S1, S2, U1 or U2.
			if (productType.matches("FR(S|2|3|4)(S1|S2|U1|U2).*")) {
				subscriptionDate = from.parse(properties.getProperty("SubscriptionDate"));
				String date = to.format(subscriptionDate);
				subExpDate = shortDate.format(subscriptionDate);
				result = "Maintenance Expiry Date: " + date;
			} else if (properties.containsKey("NotAfter")) {
				// NotAfter is expected to hold epoch milliseconds. A non-numeric value throws,
				// which is caught below, leaving result empty.
				long notAfter = Long.parseLong(properties.getProperty("NotAfter"));
				
				subscriptionDate = new Date(notAfter);
				
				String expiryDate = to.format(new Date(notAfter));
				result = "<br>License Expiry Date: " + expiryDate;
			}
		} catch (Exception e) {
			FusionReactor.log("An error occurred while retrieving license expiry information", e);
		}
				
		try {
			// The subscriptionDate checked here may come from either branch above. This pattern
			// also accepts Y1 and Y2 codes, so it can add a renewal link after a NotAfter expiry.
			if (subscriptionDate != null && productType.matches("FR(S|2|3|4)(U|S|Y)(1|2).*")) {				
				Calendar cal = Calendar.getInstance();
				cal.setTime(subscriptionDate);
				// Subtracts three calendar months, not 90 days. The link therefore shows from
				// three months before expiry D through D plus 30 days.
				cal.add(Calendar.MONTH, -3);
				
				long threeMonthBeforeExpiry = cal.getTime().getTime();
				long thirtyDaysAfterExpiry  = subscriptionDate.getTime() + 30 * DAYS;
				long now = new Date().getTime();
				
				if (now >= (threeMonthBeforeExpiry) && now <= (thirtyDaysAfterExpiry)) {
					result += "<br>";
					result += getVersionUpdateLink("Renew License Maintenance", properties);
				}				
			}
		} catch (Exception e) {
			FusionReactor.log("An error occurred while building license renewal URL", e);
		}
		
		return result;
	}
	
	/**
	 * Builds an anchor to the update page. The query carries version, serial, quantity (default
	 * "1") and an expiry date formatted as dd-MM-yyyy.
	 */
	public static String getVersionUpdateLink(String linkLabel, Properties properties) {
		String quantity = properties.getProperty("Quantity");
		if(quantity==null){
			quantity="1";
		}

		String serialNumber = properties.getProperty("SerialNumber");
		String version = FusionReactor.getVersionString();
		
		// The base URL can be overridden with the fusionreactor.update.URL system property.
		String url = System.getProperty("fusionreactor.update.URL", "http://www.product.example/fr/update.cfm");
		
		String subscriptionDate = properties.getProperty("SubscriptionDate");
		String notAfter = properties.getProperty("NotAfter");
		
		String expDate = "";
		
		try {
			if (subscriptionDate != null) {
				DateFormat df = new SimpleDateFormat("EEE MMM dd H:m:s z yyyy", Locale.US);
				expDate = new SimpleDateFormat("dd-MM-yyyy").format(df.parse(subscriptionDate));
			}
			// When both properties exist, NotAfter overwrites the date taken from
			// SubscriptionDate. If parsing SubscriptionDate throws, this step is skipped and exp
			// stays empty.
			if (notAfter != null) {
				expDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date(Long.parseLong(notAfter)));
			}
		} catch (Exception ex) {
			FusionReactor.log("Unexpected error in method getVersionUpdateLink: " + ex.getMessage());
		}
		
		url += "?version=";
		url += version;
		url += "&ser=";
		url += serialNumber;
		url += "&qty=";
		url += quantity;
		url += "&exp=";
		url += expDate;
		return "<a href='" + url + "' target='_blank'>" + linkLabel + "</a>";
	}
	
	/**
	 * The upload form is shown only to administrators on non-beta builds, whatever the caller
	 * passes in showUpload.
	 */
	public static void versionAbout(FHtml fhtml, boolean showUpload) throws LicenseException {
		if(!fhtml.getUser().getRole().isSufficientToAccess(Role.Administrator)) {
			showUpload = false;
		}

		if (FusionReactor.licMgr.isBeta()) {
			showUpload = false;
		}
		
		FusionLicenseManager licMgr=FusionReactorLicenseManager.getInstance();

		
		Properties properties = licMgr.getLicenseProperties();
		// A missing ProgramId falls back to FR400TST, which the checks below treat as a trial.
		String progId = properties.getProperty("ProgramId", "FR400TST"); 
		
		if(!licMgr.isLicensed()){
			PageLayoutEngine layout=new PageLayoutEngine();
			layout.setForm("file",Layout.frLink("fUploadLicense", "?licenseform=true"));
			layout.setMultipartFormData();
			layout.noFormValidation();
			// This standalone page ends with a script that redirects the top window to the login
			// page when it is rendered inside a frame.
			fhtml.write(layout.startLayout()+
						"<div align=\"center\" class='aboutText'>"+
						"<img src=\""+Layout.frServe(Layout.getLogoName())+"\" alt=\"FusionReactor\" title=\"FusionReactor\" >"+
						"<br>"+
						"<br><!-- LICENSE_EXPIRED -->"+
						"<br>"+
						Layout.formBlockStart()+
	                    "<div align='center'>"+
						"<br>"+
						"<b>Your FusionReactor beta has expired.</b><br><br>"+
						Layout.formBlockEnd()+
						"<div align=\"center\" class='aboutText'>"+
						"<br>"+
						"<a href=\"http://www.product.example\" target=\"_blank\">http://www.product.example</a><br>"+
						"<div class='aboutLinkInfo'>(Link opens in new window)</div>"+
						"<br>"+
						"</div>"+
						"<script language='javascript'>if(top.document!=document){top.document.location='"+Layout.frHtml("login")+"';}</script>"+
						layout.endLayout());
			return;
		}
		
		// The multipart form wraps the whole page body, so the file input written near the end is
		// posted to fUploadLicense.
		PageLayoutEngine layout=new PageLayoutEngine();
		if(showUpload) {
			layout.setMultipartFormData();
			layout.setForm("file",Layout.frLink("fUploadLicense", "?licenseform=true"));
		}

		// This opens the table and the Edition cell. The expiry info and beta or trial notes below
		// are appended inside that same cell, which is closed only after them.
		fhtml.write(	layout.startLayout()+
						"<div align=\"center\" class='aboutText'>"+
						"<img src=\""+Layout.frServe(Layout.getLogoName())+"\" alt=\"FusionReactor\" title=\"FusionReactor\"><br>"+
						"<br>"+
						"<br>"+
						Layout.formBlockStart()+
	                    "<div align='center'>"+
						"<br>"+
						"<table cellspacing='8' cellpadding='0' border='0'>"+
						"<tr><td valign='top'>Edition:</td><td>"+properties.getProperty("ProgramVersion", "FusionReactor Trial Version")+"<br>"
						);

		fhtml.write(getLicenseExpiryInfo(progId, properties));
		
		if (FusionReactor.licMgr.isBeta()) {
			if (FusionReactor.isEnterpriseMonitor()) {
				fhtml.write("<br>Beta Software (FusionReactor Administration Manager - Does Not Expire)");
			} else {
				fhtml.write("<br>Beta Software (Expires: " + FusionReactor.licMgr.getBetaExpiry() + ")");
			}
		} else if (progId.equals("FR400TST")) { 
			// Trials show the ExpiryDate.daysLeft property as given.
			fhtml.write("<br>"+properties.getProperty("ExpiryDate.daysLeft")+" days left.");
		}
        // Builds ending in DEV, and any beta build, are marked as not for production.
        if(progId.endsWith("DEV") || FusionReactor.licMgr.isBeta()) {
			fhtml.write("<br>NOT FOR PRODUCTION USE");
		}		

				
		fhtml.write("</td></tr>");
		
		// Serial and licensee rows are written only for non-trial program ids.
		if(!progId.equals("FR400TST")){
			fhtml.write("<tr>" +
							"<td valign='top'>" +
								"Serial Number:" +
							"</td>");
			
			fhtml.write(	"<td>" +
									properties.getProperty("SerialNumber") );
			
			// Any quantity other than "1" is shown after the serial as a license count.
			if(!properties.getProperty("Quantity").equals("1")){
				fhtml.write(" ("+properties.getProperty("Quantity")+" licenses)");
			}
			
			StringBuffer msg=new StringBuffer();
			
			
			msg.append( "</td>" +
							"</tr>" +
							""+
							"<tr>" +
								"<td valign='top'>" +
									"Licensee:" +
								"</td>" +
								"<td>" );
			
			String company = properties.getProperty("Company");
			// The company line is omitted when it is null or empty. Name and address are always
			// written.
			if (company != null && company.length() > 0)
				msg.append(company+"<br>");
			
			msg.append( properties.getProperty("Name")+"<br>" );
			msg.append(	properties.getProperty("Address")+"<br>" );
			// A missing EMail prints as an empty string rather than "null".
			msg.append(	properties.getProperty("EMail","")+
										"</td>" +
							"</tr>" );

			
			fhtml.write(msg.toString());
		}
		
		fhtml.write("</table><br>");
		
		// Activation messages apply only to ids not ending in TST.
		if(!progId.endsWith("TST")){
			if(!licMgr.isActivated()){
				//Info on activation:
				long atr=licMgr.getActivationTimeRemaining();
				if(atr>0){
					// Integer division truncates, so 2.5 days remaining (216,000,000 ms) is shown
					// as 2 days.
					fhtml.write( "You have "+(atr/DAYS)+" days left " +
									 "to activate your FusionReactor license.<br>" +
									 "Once the activation period has expired, " +
									 "FusionReactor will be disabled."+
									 "<br><br>");
				}else{
					fhtml.write(	"<b><span style='color:#FF6677'>Your activation period has expired. You can unlock this version at<br>" +
									 	"any time by activating the license as user 'Administrator'.<br><br>" );
									 	
					fhtml.write(	 "Please note that if you have recently activated the license using another<br>" +
									 	"instance on this server, this instance should unlock within the next few seconds.</span></b>" +
									 	"<br><br>" );
				}
				// The activation link and optional auto-prompt are shown only to administrators.
				// Other users get an instruction to log in.
				if (fhtml.getUser().getRole().isSufficientToAccess(Role.Administrator)) {
					fhtml.write( "<a href='"+Layout.frLink("factivate")+"'>Activate current license</a>.<br><br>");
					if(licMgr.remindActivation()){
						// The one-millisecond timeout runs the confirm prompt after the page
						// script loads. Accepting it navigates to the activation page.
						fhtml.write( "<script language='javascript'>" +
									 "function doPrompt(){" +
									 "var userSaidOk=confirm('Your FusionReactor license needs to be activated.\\nDo you want to do this now?');" +
									 "if(userSaidOk){" +
									 "document.location='"+Layout.frLink("factivate")+"';" +
									 "}" +
									 "}\n" +
									 "setTimeout('doPrompt()',1);" +
									 "</script>");
					}
				}
				else {
					fhtml.write( "You need to login as user 'Administrator' to be able to activate a license.<br><br>");
				}
			}else{
				fhtml.write("License has been activated.<br><br>");
			}
		}
		
		if(progId.endsWith("TST")){
			fhtml.write( "<a href='http://www.product.example/buy.html' target='_blank'>Buy FusionReactor</a><br><br>");
		}
		
		// The input named license posts inside the form set up above only when showUpload survived
		// the role and beta checks.
		if(showUpload){ // admin
			fhtml.write("<input type=\"file\" name=\"license\">" +
					"<br>"+
					"<input type=\"submit\" value=\"Upload New License File\">" +
					"<br><br>");
		}
		
		// Closes the centered div and form block opened in the header write, then adds the site
		// and update links.
		fhtml.write("</div>" +
						Layout.formBlockEnd()+
						
						"<div align=\"center\" class='aboutText'>"+
						"<br>"+
						"Why not visit <a href=\"http://www.product.example\" target=\"_blank\">product.example</a> or " + 
						getVersionUpdateLink("check for FusionReactor updates", properties) + "<br>"+
						"<div class='aboutLinkInfo'>(Links open in new window)</div>"+
						"<br>"+
						"</div>");
		
		properties.getProperty("ProgramId", "FR400TST"); 

		fhtml.write("<table cellspacing='0' cellpadding='0' border='0' align='center'><tbody><tr><td style='vertical-align: middle; text-align: left; border-right-style: solid; border-right-width: 1px; padding-right: 10px'>");
		fhtml.write("<a href='http://www.vendor.example' target='_blank'>" +
				    "<img src='"+Layout.frServe("intergral.gif")+"' border='0'/>" +
				    "</a>");
		fhtml.write("</td><td>");

		
		fhtml.write("<div style='font: 9px verdana, arial, helvetica, sans-serif; margin-left: 10px; color: #666'>");		
		fhtml.write("Revision: "+FusionReactor.getVersionString()+", Build: "+FusionReactor.getBuildString()+"<br>");

		fhtml.write( "<br>"+Layout.licenses+"<br><br>"+
				Layout.tradeMarkString+"<br>"+
				Layout.copyrightHtmlString+"</td></tr></tbody></table>"+
						layout.endLayout());
	}
	
}
