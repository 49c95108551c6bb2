/*
 * Renders and saves a manager-level settings page that covers mail, web root, internal HTTP/HTTPS,
 * instance name, logging, naming, restrictions, REST access, proxy and error exclusions. doCommand
 * routes each request by the keys in its parameters. A plain request draws the form from
 * configuration, and a submit runs doSubmit, which rewrites masked passwords and proxy fields,
 * checks the status-code exclusions and then hands the request parameters to the configuration.
 * Test-mail requests first open a popup and then send through the optional mailer. The shared
 * parameters map is changed in place before applyChanges, so the order of those edits matters, and
 * the response page is produced as JSON through setPageString.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.mailer.IMailer;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.OptionsField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

/**
 * Registered as an immediate declarative-services component; the runtime supplies its service
 * references through the bind and unbind pairs at the end of the class.
 */
@Component(immediate = true)
public class FRSettings extends PageContributorImpl {

  /**
   * Help text for the REST password section; the modes it mentions are the REST_* values offered
   * by the Enable FR-REST API selector in buildPage.
   */
  private static final String FORM_INFO = "This page allows you to change the FR-REST access password for FusionReactor.<br><br>If the setting 'Enable FR-REST API' is set to require authentication, a valid password must be supplied by REST (HTTP) clients.";
  private static final String OLD_INFO = "Enter the old FR-REST password.";
  private static final String NEW_INFO = "Enter the new FR-REST password.";
  private static final String CONFIRM_INFO = "Type the new FR-REST password again.";
  /**
   * Stored values of rest.enabled. buildPage offers REST_LOCAL_AUTH and REST_AUTH only once a REST
   * password is stored, while REST_LOCAL_NOAUTH and REST_DISABLED are offered in both cases.
   */
  public static final String REST_DISABLED = "disabled";
  public static final String REST_LOCAL_NOAUTH = "localnoauth";
  public static final String REST_LOCAL_AUTH = "localauth";
  public static final String REST_AUTH = "auth";

  /**
   * Mandatory unary references must be satisfied before the component activates, so configuration
   * and log are used in the page code without null checks.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IUserManager userManager;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IFusionLoggerService log;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IODLicenseService iodLicenseService;

  /**
   * Optional and dynamic: the mailer can be absent or swapped while the component runs, so
   * sendTestEmail checks it for null before each send.
   */
  @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
  private IMailer mailer;

  private static final String FROM_ADDRESS_INFO = "Notification emails will be sent from this email address.";
  private static final String TO_ADDRESS_INFO = "This email address will receive notification emails. Multiple recipients can be entered, separated by commas.";
  /**
   * doSubmit trims surrounding spaces from the field this text describes before saving it.
   */
  private static final String MAIL_SERVER_INFO = "Specify the server for sending SMTP mail messages. You can specify an "
		  + "Internet address (for example, mail.company.com) or the IP address of the mail server (for example, 127.0.0.1). "
		  + "If your SMTP server does not use port 25 (default), you can specify :portnumber after the server "
		  + "address/IP address (for example, mail.company.com:587). If your SMTP server requires authentication, "
		  + "you can specify a user name and password in the format user:password@mail.company.com. <br><br>This "
		  + "field must be filled correctly for FusionReactor to send mail. A blank field does NOT use your default mail server.";

  private static final String MAIL_SERVER_USER_INFO = "If your SMTP server requires authentication, you can specify a username here.";
  private static final String MAIL_SERVER_PASSWORD_INFO = "If your SMTP server requires authentication, you can specify a password here.";
  private static final String SSL_ENABLE_INFO = "Enable if the SMTP server uses SSL Authentication.";
  private static final String TLS_ENABLE_INFO = "Enable If the SMTP server uses TLS Authentication.";
  private static final String EMAIL_FORM_INFO = "In order to verify your email settings, please save your changes above "
		  + "and then use the Send Test Email button below.";
  private static final String WEB_ROOT_INFO = "The prefix for FusionReactor requests.";
  /**
   * The {{webroot}} token is replaced in buildPage with the web root minus any trailing slash.
   */
  private static final String URI_INFO = "The rule for which FusionReactor will match URI filters.<ul>"
		  + "    <li><b>StartsWith</b> This will match any URI filter used on the fusionreactor WebRoot</li>"
		  + "    <li><b>Complete</b> This will match only the WebRoot, this will result in FusionReactor not working "
		  + "over IIS or Apache for anything other than UEM.</li>"
		  + "    <li><b>.cfm</b> This will allow FusionReactor to be mapped to a ColdFusion server over IIS or Apache.</li>"
		  + "    <li><b>.jsp</b> This will allow FusionReactor to be mapped to a JSP server over IIS or Apache.</li>"
		  + "    <li><b>Custom</b> You can set your own filter here by typing into the field. This will map FusionReactor to that URI filter through IIS or Apache</li>"
		  + "</ul><br/>If using .cfm/.jsp or similar FusionReactor will only answer requests to that url.<br/><br/><b>Example:</b> "
		  + "If using .cfm FusionReactor will only answer to {{webroot}}.cfm";
  private static final String LOGGING_INFO = "When enabled, log messages will be written to the FusionReactor log file.";
  private static final String VIEW_SIZE_INFO = "The number of KB of log file which will be shown when you select the Log File option from the table of contents.";
  private static final String FILE_SIZE_INFO = "The size in KB of each of the rotated log files used by FusionReactor. You must restart the server after changing this value.";
  private static final String FILE_COUNT_INFO = "The number of rotated log files used by FusionReactor. You must restart the server after changing this value.";
  private static final String FRAPI_FILE_SIZE_INFO = "The size in KB of each of the rotated log files used by FRAPI log clients (including Plugins). You must restart the server after changing this value.";
  private static final String FRAPI_FILE_COUNT_INFO = "The number of rotated log files used by FRAPI log clients (including Plugins). You must restart the server after changing this value.";
  private static final String RESTRICTIONS_INFO = "Use this option to determine whether FusionReactor should ignore requests that match the processing rules, or whether it should Monitor requests that match the rules.";
  private static final String ENABLE_REST_INFO = "Selects whether the FR-REST API is available, and when authentication is required by clients.";
  private static final String REST_USER_INFO = "The user for FR-REST API access to the server.";
  private static final String REST_EXPLANATION = "<b>FR-REST</b> is an HTTP-based API, used to communicate commands "
		  + "and retrieve data from FusionReactor.<br> " + "The FusionAnalytics Connector system uses this API to send "
		  + "logs to FusionReactor Administrator.";
  /**
   * The link opens this page with __selected=restpassword, which buildPage passes to
   * setSelectedTab and which matches the id of the Change FR-REST Password header. The page id
   * inside the string has to stay equal to getPageId. The string is built once, when the class
   * loads.
   */
  private static final String REST_WARNING = "<b>Warning</b>: You have not yet set an initial FR-REST password.  The only available modes will be "
		  + "<b>Disabled</b> and <br> <b>Enabled locally, no authentication</b>.  To enable the authenticated modes, set a password on the "
		  + "<a href='"
		  + Link.reactorCommand( "frSettings&__toc=fusionreactor&__selected=restpassword" )
		  + "' >Change FR-REST Password</a> page.";

  /**
   * An empty host name is dropped in doSubmit instead of being stored, so only a trimmed,
   * non-empty value is applied.
   */
  private static final String EMAIL_HOSTNAME_INFO = "Specify the DNS hostname of this instance to be used to generate URL links "
		  + "in email messages. If not specified, the canonical hostname will be used.<br/>Leave blank to calculate hostname.";

  private static final String AUTO_APPLICATION_NAMING_INFO = "When enabled, the Application Name will be set by searching the following "
		  + "sources in order:<br><ol><li>FRAPI.setTransactionApplicationName</li><li>Request&nbsp;attribute"
		  + "&nbsp;(fr.application.name)</li><li>Middleware&nbsp;server&nbsp;(e.g.CFAPPLICATION)</li>"
		  + "<li>Servlet&nbsp;init&nbsp;parameter&nbsp;(fr.application.name)</li><li>Filter&nbsp;init"
		  + "&nbsp;parameter&nbsp;(fr.application.name)</li><li>Web&nbsp;app&nbsp;context&nbsp;parameter"
		  + "&nbsp;(fr.application.name)</li><li>Web&nbsp;app&nbsp;context&nbsp;name&nbsp;(display-name)"
		  + "</li><li>Web app servlet context path</li><li>The Default Application Name</li></ol>";

  private static final String APPLICATION_NAME_INFO = "The Default Application Name. If Auto Application Naming is disabled, this name "
		  + "will be used for all transactions.";

  private static final String AUTO_TRANSACTION_NAMING_INFO = "When enabled, the Transaction Name will be set by searching the "
		  + "following sources in order:<br><ol><li>FRAPI.setTransactionName</li><li>Request&nbsp;attribute&nbsp;(fr.transaction.name)</li>"
		  + "<li>Supported Framework</li><li>ColdFusion Page Name</li><li>JSP Class Name</li><li>Servlet&nbsp;init&nbsp;parameter&nbsp;(fr.transaction.name)"
		  + "</li><li>Servlet Name</li><li>Filter&nbsp;init&nbsp;parameter&nbsp;(fr.transaction.name)"
		  + "</li><li>Filter Name</li><li>The Default Transaction Name</li></ol>";

  private static final String TRANSACTION_NAME_INFO = "The Default Transaction Name. If Auto Transaction Naming is disabled, "
		  + "this name will be used for all transactions.";

  private static final String PROXY_HOST_INFO = "The hostname or IP address of your configured proxy.";

  private static final String PROXY_PORT_INFO = "The port for your configured proxy. <b>Optional</b>, if left blank, 1080 will be used";

  private static final String PROXY_USER_INFO = "The username required for your configured proxy. <b>Optional</b><br/>"
		  + "This should just be the user name, and should not contain the domain name.";

  private static final String PROXY_PASSWORD_INFO = "The password required for your configured proxy. <b>Optional</b>";

  private static final String PROXY_AUTH_TYPE_INFO = "The authentication scheme being used by your proxy, if applicable. <b>Optional</b>";

  private static final String PROXY_WORKSTATION_INFO = "The workstation name of the client that <b>NTLM</b> authentication will be attempted with.<br/>" +
      "This only applies to <b>NTLM</b> authentication <b>Optional</b>";

  private static final String PROXY_DOMAIN_INFO = "The domain name that will be sent with the <b>NTLM</b> authentication.<br/>" +
      "This only applies to <b>NTLM</b> authentication";

  /**
   * processExclusions checks this format on submit: entries are split on commas and ranges on a
   * hyphen.
   */
  private static final String STATUS_CODE_EXCLUSIONS_INFO = "A comma-separated list of status codes " +
      "you would like excluded as errors from FusionReactor.<br/><br/>You can also provide ranges.<br/><br/>Example of usage:" +
      "<br/>'500-503,505,510'";

  /**
   * Only the client-side isPackageList check applies to this list; doSubmit does not parse it
   * before saving.
   */
  private static final String ERROR_EXCLUSIONS_INFO = "A comma-separated list of exceptions you would like excluded " +
      "from FusionReactor.<br/><br/>Example of usage:<br/>'java.lang.ArithmeticException,java.lang.NullPointerException'";

  @Override
  protected String getPageId() {
    // Used to build the command links back to this page, including the Save button, the test-mail
    // button and the popup submit; REST_WARNING repeats the same id as a literal.
    return "frSettings";
  }

  @Override
  protected String getRequiredUserLevel() {
    // Access level string handed to the base class for this page.
    return "manager";
  }

  /**
   * Routing checks test.email first, so a request that carries both test.email and submit is
   * treated as a test-mail request. The submit key is removed before doSubmit so it is not passed
   * into applyChanges with the other parameters. With no recognised key, the page is drawn with no
   * response banner.
   */
  @Override public void doCommand() throws Exception{
    if( parameters.containsKey( "test.email" ) ){
      if( parameters.containsKey( "test.email.submitted" ) ){
        // Second stage: the popup's button adds test.email.submitted, and the send result is shown
        // as the response banner on the full page.
        buildPage( sendTestEmail() );
      } else{
        // First stage: the Send Test Email button sends test.email without the submitted flag,
        // which opens the popup.
        buildEmailPopup();
      }
    } else if( parameters.containsKey( "submit" ) ){
      parameters.remove( "submit" );
      doSubmit();
    } else{
      buildPage( (ResponsePage)null );
    }
  }

  /**
   * Sends one plain-text message per address, using the mail values carried in the request rather
   * than the saved configuration. Successes and MailException failures are counted separately, and
   * each failure is logged while the loop goes on to the next recipient.
   */
  private ResponsePage sendTestEmail(){

    int success = 0;
    int error = 0;
    String email = parameters.get( "test.email" );
    // A missing or blank address returns an error without touching the mailer.
    if( email != null && email.trim().length() != 0 ){

      // The host name for the message body is the request value when present, else the instance
      // name. An empty request value also falls back, so email.hostname="" gives the configured
      // name.
      String hostName = parameters.get( "email.hostname" ) == null ? configuration.getStringValue( "name" ) : String.valueOf( parameters.get( "email.hostname" ) );
      if( hostName == null || hostName.isEmpty() ){
        hostName = configuration.getStringValue( "name" );
      }

      String defaultText = "Hello, this is FusionReactor at " + hostName + ".  This is a test email to check the configuration of FusionReactor.\n\nFusionReactor";
      // Splits on commas or semicolons, so "a,b;c" yields three recipients; spaces next to a
      // separator stay part of the address.
      String[] toSplit = email.split( "(,|;)" );
      for( String to : toSplit ){
        // With no mailer bound, nothing is sent and both counters stay zero, which reaches the
        // error == 0 branch and reports 0 emails sent.
        if( mailer != null ){
          try{
            // The popup echoes the mask "********" when a password is already stored. In that
            // case, or when no password was sent, the stored encoded password replaces the mask.
            Object password = parameters.get( "email.pass" );
            if( "********".equals( password ) || password == null ){
              password = configuration.getEncodedValue( "crashprotection.email.server.password" );
            }
            // SSL and TLS flags are parsed from request strings, so anything other than "true" in
            // any letter case is false, including a missing value.
            mailer.sendPlainText( String.valueOf( parameters.get( "email.server" ) ), to, String.valueOf( parameters.get( "email.from" ) ), "FusionReactor Test Email",
                                  defaultText, String.valueOf( parameters.get( "email.user" ) ), String.valueOf( password ),
                                  Boolean.valueOf( String.valueOf( parameters.get( "email.ssl" ) ) ), Boolean.valueOf( String.valueOf( parameters.get( "email.tls" ) ) ),
                                  null );
            success++;
          } catch( MailException e ){
            error++;
            log.log( Level.SEVERE, "Failed to send test email", e );
          }
        }
      }
      // Message choice, traced: 0 errors and 1 success gives "Email sent successfully"; 0 errors
      // and 3 successes gives "Sent 3 emails successfully"; 1 error and 2 successes gives "Failed
      // to send an email, 2 sent successfully"; 2 errors and 0 successes gives "Failed to send 2
      // emails"; 2 errors and 1 success falls to the last branch.
      if( error == 0 ){
        //all is fine
        if( success == 1 ){
          return ResponsePage.successResponse( "Email sent successfully" );
        } else {
          return ResponsePage.successResponse( "Sent " + success + " emails successfully" );
        }
      } else if( error == 1 && success == 0 ){
        return ResponsePage.errorResponse( "Failed to send email" );
      } else if( error == 1 && success > 0 ){
        return ResponsePage.errorResponse( "Failed to send an email, " + success + " sent successfully" );
      } else if( error > 1 && success == 0 ){
        return ResponsePage.errorResponse( "Failed to send " + error + " emails" );
      } else {
        return ResponsePage.errorResponse( "Failed to send " + error + " emails, " + success + " sent successfully" );
      }
    } else{
      return ResponsePage.errorResponse( "Please enter an email address" );
    }

  }

  /**
   * Builds the popup that collects recipients and carries the unsaved mail settings from the
   * request in hidden fields, so the follow-up send uses what the user typed rather than what is
   * stored.
   */
  private void buildEmailPopup(){
    String email = parameters.get( "test.email" );

    // Recipient defaults come in order: request test.email, then email.to, then the configured
    // to-address when the value is blank.
    if( email == null ){
      email = String.valueOf( parameters.get( "email.to" ) );
    }

    if( email == null || email.trim().length() == 0 ){
      email = configuration.getStringValue( "crashprotection.email.address.to" );
    }

    PopUpPageBuilder popupBuilder = new PopUpPageBuilder( getPageId(), "Test Email" );

    FormSectionBuilder fsb = popupBuilder.addFormSection( "testEmail", "Send Test Email" );
    fsb.setShowHeader( false );
    TextField field = fsb.addTextField( "test.email", "Email Address", "Enter the email address to send the test email to.", email );
    // isEmail is applied to the whole field text, while sendTestEmail later splits that text on ,
    // or ;.
    field.addKnownValidation( IControl.Validation.isEmail );
    fsb.addDescriptionField( "Send a test email to this email address using the current email settings. " +
        "(To specify multiple email adresses use , or ; as the separator.)" );
    // Each hidden field is read back by sendTestEmail or buildPage under the same name on the next
    // request.
    fsb.addHiddenTextField( "email.server", String.valueOf( parameters.get( "email.server" ) ) );
    fsb.addHiddenTextField( "email.from", String.valueOf( parameters.get( "email.from" ) ) );
    fsb.addHiddenTextField( "email.user", String.valueOf( parameters.get( "email.user" ) ) );
    fsb.addHiddenTextField( "email.pass", String.valueOf( parameters.get( "email.pass" ) ) );
    fsb.addHiddenTextField( "email.ssl", String.valueOf( parameters.get( "email.ssl" ) ) );
    fsb.addHiddenTextField( "email.tls", String.valueOf( parameters.get( "email.tls" ) ) );
    fsb.addHiddenTextField( "email.hostname", String.valueOf( parameters.get( "email.hostname" ) ) );
    // The hidden "x" field also appears on the main form; doSubmit removes "x" before applying
    // changes.
    fsb.addTextField( "x", "", "", "", "", "", null, "popup hide" );
    IControl control = popupBuilder.addBottomButton( "send.test.email", "Send Email", "" );
    // The extra test.email.submitted flag makes doCommand call sendTestEmail on the next request
    // instead of reopening this popup.
    control.setEventFunction( "submitFormStatic", Link.reactorCommand( getPageId(), "&test.email.submitted=true" ) );
    setPageString( popupBuilder.toJSONString() );
  }

  /**
   * Saves the form in one of two modes. If either new REST password field has text, only the
   * password path runs, yet applyChanges still receives every remaining parameter. Otherwise the
   * general path tidies the mail fields and applies everything. The SSL and proxy rewrites and the
   * exclusions check run first in both modes, and a failed exclusions check returns before any
   * change is applied.
   */
  private void doSubmit(){
    ResponsePage responsePage = null;
    processSSLParameters();
    processProxyParameters();
    ResponsePage statusCodeResponse = processExclusions();

    if( statusCodeResponse != null ){
      buildPage( statusCodeResponse );
      return;
    }
    String newPass = parameters.get( "rest__password" );
    String newPassConf = parameters.get( "ignore_password" );
    // Either field being non-empty counts as a password update, for example when only the confirm
    // field is filled.
    if( (newPass != null && !newPass.isEmpty()) || (newPassConf != null && !newPassConf.isEmpty()) ){  /* password update */
      String restPass = configuration.getStringValue( "rest.password" );
      boolean pass = true;
      // An empty stored password means none has been set, so the old password is not checked;
      // buildPage hides the old-password field in the same case.
      if( !restPass.isEmpty() ){
        /* verify old password is correct */
        String oldPass = parameters.get( "rest_old_password" );
        // The stored value is kept encoded and is decoded with Des.dec only for this comparison.
        restPass = Des.dec( restPass );
        if( !restPass.equals( oldPass ) ){
          pass = false;
        }
      }
      // Outcomes, traced: a correct old password with equal new values saves. Unequal new values
      // report a mismatch even when the old password was also wrong. Equal new values with a wrong
      // old password report "The Old password is incorrect."
      if( pass && newPass.equals( newPassConf ) ){
        // The encoded password is stored under rest.password, and the three plain-text fields are
        // removed so none of them reach applyChanges.
        restPass = Des.enc( newPass );
        parameters.put( "rest.password", restPass );
        parameters.remove( "rest__password" );
        parameters.remove( "ignore_password" );
        parameters.remove( "rest_old_password" );
        try{
          configuration.applyChanges( parameters );
          responsePage = ResponsePage.successResponse( "Rest password has been updated." );
        } catch( ConfigurationInvalidException e ){
          responsePage = ResponsePage.errorResponse( "Validation Error", e.getMessage() );
        }
      } else if( !newPass.equals( newPassConf ) ){
        // A mismatch replaces the page with only the error response and returns before buildPage,
        // so no settings are applied.
        setPageString( ResponsePage.errorResponse( "The new passwords do not match" ).toJSONString() );
        return;
      } else{
        responsePage = ResponsePage.errorResponse( "The Old password is incorrect." );
      }
    } else{   /* general config update */

      /* update the email server in case the user added spaces which will be stripped out when saved */
      String newMailServer = parameters.get( "crashprotection__email__server" ).toString().trim();
      parameters.put( "crashprotection__email__server", newMailServer );

      // A blank host name removes the stored email__hostname key and drops it from the parameters;
      // any other value is put back trimmed.
      String newHostname = parameters.get( "email__hostname" );
      newHostname = newHostname.trim();
      if( newHostname.isEmpty() ){
        configuration.removeKey( "email__hostname" );
        parameters.remove( "email__hostname" );
      } else{
        parameters.put( "email__hostname", newHostname );
      }

      try{
        // The REST password fields and the hidden "x" field are removed so they are not passed to
        // applyChanges with the general settings.
        parameters.remove( "rest__password" );
        parameters.remove( "ignore_password" );
        parameters.remove( "rest_old_password" );
        parameters.remove( "x" );

        configuration.applyChanges( parameters );
        responsePage = ResponsePage.successResponse( "Settings Saved" );
      } catch( ConfigurationInvalidException e ){
        responsePage = ResponsePage.errorResponse( "Validation Error", e.getMessage() );
      }
    }
    // Redraws the full form with the success or error banner from whichever branch ran.
    buildPage( responsePage );
  }

  /**
   * Checks the status-code exclusion list before saving. It returns an error response for the
   * first part that is not an integer, or null when the list is missing, empty or fully numeric.
   * Only parsing is checked, so "503-500" passes.
   */
  private ResponsePage processExclusions(){
    Object exclusionsCsvObj = parameters.get( "request.statuscode.exclusions" );
    if( exclusionsCsvObj == null ){
      return null;
    }
    String exclusionsCsv = String.valueOf( exclusionsCsvObj );
    if( exclusionsCsv.isEmpty() ){
      return null;
    }

    // Example: "500-503,505,510" splits into "500-503", "505" and "510". The first is split again
    // into 500 and 503, all parts parse, and null is returned.
    final String[] split = exclusionsCsv.split( "," );
    for( String str : split ){
      // Integer.parseInt does not trim, so "500, 505" fails on " 505" with "Cannot convert  505
      // into int."
      if( str.contains( "-" ) ){
        final String[] strs = str.split( "-" );
        try{
          Integer.parseInt( strs[0] );
        } catch( NumberFormatException nfe ){
          return ResponsePage.errorResponse( "Cannot convert " + strs[0] + " into int." );
        }

        try{
          Integer.parseInt( strs[1] );
        } catch( NumberFormatException nfe ){
          return ResponsePage.errorResponse( "Cannot convert " + strs[1] + " into int." );
        }
      } else{
        try{
          Integer.parseInt( str );
        } catch( NumberFormatException nfe ){
          return ResponsePage.errorResponse( "Cannot convert " + str + " into int." );
        }
      }
    }

    return null;
  }

  /**
   * Puts the __DELETE__ marker in place of proxy credentials that do not fit the chosen
   * authentication type. None marks user, password, domain and workstation. Basic and Digest mark
   * only domain and workstation, which the help texts tie to NTLM. NTLM and any other value leave
   * every field as submitted.
   */
  private void processProxyParameters(){
    Object frHttpProxyAuthType = parameters.get( "fr__http__proxyAuthType" );
    if( frHttpProxyAuthType.equals( "None" ) ){
      parameters.put( "fr__http__proxyUser", "__DELETE__" );
      parameters.put( "fr__http__proxyWorkstation", "__DELETE__" );
      parameters.put( "fr__http__proxyDomain", "__DELETE__" );
      parameters.put( "fr__http__proxyPassword", "__DELETE__" );
    } else if( frHttpProxyAuthType.equals( "Digest" ) || frHttpProxyAuthType.equals( "Basic" ) ){
      parameters.put( "fr__http__proxyWorkstation", "__DELETE__" );
      parameters.put( "fr__http__proxyDomain", "__DELETE__" );
    }
  }

  /**
   * For each of the three HTTPS store passwords, a submitted mask "********" or an empty string is
   * replaced by __DELETE__. As a result, the mask that buildPage writes into these fields is not
   * passed on as a password value.
   */
  private void processSSLParameters(){

    Object password = parameters.get( "org__apache__felix__https__keystore__password" );
    if( "********".equals( password ) || "".equals( password ) ){
      parameters.put( "org__apache__felix__https__keystore__password", "__DELETE__" );
    }
    password = parameters.get( "org__apache__felix__https__keystore__key__password" );
    if( "********".equals( password ) || "".equals( password ) ){
      parameters.put( "org__apache__felix__https__keystore__key__password", "__DELETE__" );
    }
    password = parameters.get( "org__apache__felix__https__truststore__password" );
    if( "********".equals( password ) || "".equals( password ) ){
      parameters.put( "org__apache__felix__https__truststore__password", "__DELETE__" );
    }
  }

  /**
   * Draws the whole settings form as JSON, optionally with a response banner. Mail values prefer
   * request parameters under the popup's names, such as email.from and email.server, and fall back
   * to configuration, so a page redrawn after a test send keeps the values that were tested. Other
   * fields read configuration. Stored passwords are not sent back: each password field gets
   * "********" when a value exists and an empty string otherwise.
   */
  private void buildPage( ResponsePage responsePage ){
    // When loggers.new is true, the log file size and count fields, including the FRAPI ones, are
    // left off the form.
    boolean useNewLogging = configuration.getBooleanValue( "loggers.new" );
    /* email settings */
    String fromAddress = String.valueOf( parameters.get( "email.from" ) == null ?
                                             configuration.getStringValue( "crashprotection.email.address.from", "" ) :
                                             parameters.get( "email.from" ) );

    // The to-address takes the popup's test.email value when present, so recipients typed for a
    // test appear in the To Address field.
    String toAddress = String.valueOf( parameters.get( "test.email" ) == null ?
                                           configuration.getStringValue( "crashprotection.email.address.to", "" ) :
                                           parameters.get( "test.email" ) );

    String mailServer = String.valueOf( parameters.get( "email.server" ) == null ?
                                            configuration.getStringValue( "crashprotection.email.server", "" ) :
                                            parameters.get( "email.server" ) );

    String mailServerUser = String.valueOf( parameters.get( "email.user" ) == null ?
                                                configuration.getStringValue( "crashprotection.email.server.user", "" ) :
                                                parameters.get( "email.user" ) );

    String sslEnable = String.valueOf( parameters.get( "email.ssl" ) == null ?
                                           configuration.getStringValue( "email.enable.ssl", "" ) :
                                           parameters.get( "email.ssl" ) );

    String tlsEnable = String.valueOf( parameters.get( "email.tls" ) == null ?
                                           configuration.getStringValue( "email.enable.tls", "" ) :
                                           parameters.get( "email.tls" ) );

    String emailHost = String.valueOf( parameters.get( "email.hostname" ) == null ?
                                           configuration.getStringValue( "email.hostname", "" ) :
                                           parameters.get( "email.hostname" ) );

    // Nested ternary: a request email.pass wins. Otherwise a stored password shows as "********",
    // and a null one as an empty string.
    String mailServerPassword = String.valueOf( parameters.get( "email.pass" ) == null ?
                                                    configuration.getStringValue( "crashprotection.email.server.password" ) == null ? "" : "********" :
                                                    parameters.get( "email.pass" ) );

    /* web root settings */
    String webRoot = configuration.getStringValue( "j2ee.path" );
    String j2eeSuffix = configuration.getStringValue( "j2ee.command_suffix" );
    /* logging settings */
    String logging = configuration.getStringValue( "reactor.logfile.active" );
    String viewSize = configuration.getStringValue( "logfile.dumpsize" );
    String logSize = configuration.getStringValue( "logfile.size" );
    String logCount = configuration.getStringValue( "logfile.count" );
    String restrictions = configuration.getStringValue( "reactor.watchlist.meaning" );

    String frapiLogSize = configuration.getStringValue( "frapi.logfile.size" );
    String frapiLogCount = configuration.getStringValue( "frapi.logfile.count" );

    /* rest settings */
    String restEnabled = configuration.getStringValue( "rest.enabled" );
    String restUser = configuration.getStringValue( "rest.username" );

    String applicationAutoNamingEnabled  = configuration.getStringValue("application.auto_naming");
    String applicationName = configuration.getStringValue("application.name");

    String transactionAutoNamingEnabled  = configuration.getStringValue("transaction.auto_naming");
    String transactionName = configuration.getStringValue("transaction.name");

    /* instance settings */
    String name = configuration.getStringValue( "name" );

    String felixHost = configuration.getStringValue( "org.apache.felix.http.host" );
    String httpPort = configuration.getStringValue( "org.osgi.service.http.port" );
    String httpsPort = configuration.getStringValue( "org.osgi.service.http.port.secure" );

    String felixKeystore = configuration.getStringValue( "org.apache.felix.https.keystore" );
    // Only whether each stored store password is empty matters here; the mask is chosen again when
    // the fields are filled below.
    String felixKeystorePassword = configuration.getStringValue( "org.apache.felix.https.keystore.password" ).isEmpty() ? "" : "********";
    String felixKeystoreKeyPassword = configuration.getStringValue( "org.apache.felix.https.keystore.key.password" ).isEmpty() ? "" : "********";
    boolean felixHttpsEnable = configuration.getBooleanValue( "org.apache.felix.https.enable" );
    boolean felixHttpEnable = configuration.getBooleanValue( "org.apache.felix.http.enable" );

    String felixTruststore = configuration.getStringValue( "org.apache.felix.https.truststore" );
    String felixTruststorePassword = configuration.getStringValue( "org.apache.felix.https.truststore.password" ).isEmpty() ? "" : "********";
    /* end: instance settings */

    String proxyHost = configuration.getStringValue( "fr.http.proxyHost" );
    String proxyPort = configuration.getStringValue( "fr.http.proxyPort" );
    String proxyUsername = configuration.getStringValue( "fr.http.proxyUser" );
    String proxyPassword = configuration.getStringValue( "fr.http.proxyPassword" );
    String proxyAuthType = configuration.getStringValue( "fr.http.proxyAuthType" );
    String proxyWorkstation = configuration.getStringValue( "fr.http.proxyWorkstation" );
    String proxyDomain = configuration.getStringValue( "fr.http.proxyDomain" );

    String statusCodeExclusions = configuration.getStringValue( "request.statuscode.exclusions" );
    String exceptionExclusions = configuration.getStringValue( "transaction.exception.exclusions" );

    // values is a HashMap, so insertion does not fix option order in these drop-downs. The proxy
    // type list below uses a LinkedHashMap with sorting turned off instead.
    Map<String, String> values = new HashMap<String, String>();
    PageBuilder pageBuilder = new PageBuilder( "fusionreactorsettings", "FusionReactor Settings" );


    if( responsePage != null ){
      pageBuilder.setResponse( responsePage );
    }

    pageBuilder.addJsSource( "js/functions.js" );

    FormSectionBuilder fsb = pageBuilder.addFormSection( "fusionreactorsettings", "FusionReactor Settings" );
    // __selected picks the open tab, as the REST_WARNING link does with restpassword.
    if( parameters.containsKey( "__selected" ) ){
      fsb.setSelectedTab( parameters.get( "__selected" ) );
    }
    fsb.setShowHeader( false );
    // The Save button posts back with &submit, which doCommand routes to doSubmit; doBeforeSubmit
    // and doAfter are names handed to the builder for the button.
    fsb.setSubmitButton( "Save FusionReactor Settings", Link.reactorCommand( getPageId(),
                                                                            "&submit" ), "doBeforeSubmit", "doAfter", FormSectionBuilder.Position.Bottom );

    /* email settings */
    fsb.addHeader( "Email Settings" );
    TextField tf = fsb.addTextField( "crashprotection__email__address__from", "From Address", FROM_ADDRESS_INFO, fromAddress );
    tf.addKnownValidation( IControl.Validation.isEmail );
    tf = fsb.addTextField( "crashprotection__email__address__to", "To Address", TO_ADDRESS_INFO, toAddress );
    tf.addKnownValidation( IControl.Validation.isEmail );
    fsb.addTextField( "crashprotection__email__server", "Mail Server", MAIL_SERVER_INFO, mailServer );
    fsb.addTextField( "crashprotection__email__server__user", "Mail Server Username", MAIL_SERVER_USER_INFO, mailServerUser );

    // Each password field on the form is followed by a hidden ignore_encrypt_des entry naming that
    // field, so the same hidden key repeats once per password field.
    PasswordField password = fsb.addPasswordTextField( "crashprotection__email__server__password", "Mail Server Password", MAIL_SERVER_PASSWORD_INFO );
    password.setValue( mailServerPassword != null && !mailServerPassword.isEmpty() ? mailServerPassword : "" );
    fsb.addHiddenTextField( "ignore_encrypt_des", "crashprotection__email__server__password" );

    // One map serves both the SSL and TLS selectors; later sections assign a new map rather than
    // clearing this one.
    values.put( "true", "Enabled" );
    values.put( "false", "Disabled" );
    fsb.addDropDownSelector( "email__enable__ssl", "SSL Authentication", SSL_ENABLE_INFO, values, sslEnable );
    fsb.addDropDownSelector( "email__enable__tls", "TLS Authentication", TLS_ENABLE_INFO, values, tlsEnable );
    fsb.addTextField("email__hostname", "Host Name", EMAIL_HOSTNAME_INFO, emailHost);
    fsb.addDescriptionField( EMAIL_FORM_INFO, "center" );
    // The button's event sends this page's command with test.email, the first step of the two-step
    // test-mail flow in doCommand.
    ButtonField sendTestButton = fsb.addButtonField( "test.email", "Send Test Email", "", getPageId() );
    sendTestButton.setEventFunction( "sendTestEmail", Link.reactorCommand( getPageId() ) + "&test.email" );
    sendTestButton.setHideButtonLabel( true );
    /* end of email settings */

    /* web root settings */
    fsb.addHeader( "Web Root" );
    tf = fsb.addTextField( "j2ee__path", "Web Root", WEB_ROOT_INFO, webRoot );
    tf.addKnownValidation( IControl.Validation.isRequired );

    /* Set the URI filter */
    Map<String, String> options = new HashMap<String, String>();
    options.put( "StartsWith", "StartsWith" );
    options.put( "Complete", "Complete" );
    options.put( ".cfm", ".cfm" );
    options.put( ".jsp", ".jsp" );
    // A stored suffix outside the four presets is added as its own option, so a custom value such
    // as "/api" still shows as selected.
    if( options.get( j2eeSuffix ) == null ){
      options.put( j2eeSuffix, j2eeSuffix );
    }
    OptionsField optionsField = new OptionsField( "j2ee__command_suffix", "URI Matching", options, j2eeSuffix );

    // The trailing slash is removed only for the help text: "/fr/" becomes "/fr", so the example
    // reads "/fr.cfm".
    if( webRoot.endsWith( "/" ) ){
      webRoot = webRoot.substring( 0, webRoot.length() - 1 );
    }

    optionsField.setInfo( URI_INFO.replace( "{{webroot}}", webRoot ) );
    optionsField.addKnownValidation( IControl.Validation.isRequired );
    // OptionsField is constructed directly and added to the underlying section, unlike the other
    // fields, which come from builder helpers.
    fsb.getSection().addField( optionsField );

    /* end: webroot settings */

    /* start: FusionReactor Internal Web Server */
    fsb.addHeader( "Internal HTTP" );
    fsb.addDescriptionField( "Please ensure that these settings are correct before you save. If these settings " +
        "are not correct you can make FusionReactor inaccessible!", " alert alert-warn" );

    fsb.addBooleanSelector( "org__apache__felix__http__enable", "Enabled", "HTTP server is active.", "Enabled", "Disabled", felixHttpEnable );

    // The HTTP port must be a positive integer and pass isPort; the HTTPS port below is a plain
    // text field without these checks.
    fsb.addNumberField( "org__osgi__service__http__port", "HTTP Port", "The port for the HTTP server to use.", httpPort, true, NumberField.NumberFieldType.POSITIVE_INTEGER )
       .addKnownValidation( IControl.Validation.isPort );

    TextField textField = fsb.addTextField( "org__apache__felix__http__host", "Listen Address", "The address for the HTTP/HTTPS servers to listen on. Use 0.0.0.0 to listen on" +
        " all addresses.", felixHost );
    textField.addKnownValidation( IControl.Validation.isRequired );

    fsb.addHeader( "Internal HTTPS" );
    fsb.addDescriptionField( "Please ensure that these settings are correct before you save. If these settings " +
        "are not correct you can make FusionReactor inaccessible!", " alert alert-warn" );

    fsb.addBooleanSelector( "org__apache__felix__https__enable", "Enabled", "HTTPS server is active.", "Enabled", "Disabled", felixHttpsEnable );

    fsb.addTextField( "org__osgi__service__http__port__secure", "HTTP Port", "The port for the HTTPS server to use.", httpsPort );

    fsb.addTextField( "org__apache__felix__https__keystore", "Key Store", "The path to the keystore to use for the SSL certificate.", felixKeystore );
    PasswordField passwordField = fsb.addPasswordTextField( "org__apache__felix__https__keystore__password", "Key Store Password", "The password for the key store." );
    fsb.addHiddenTextField( "ignore_encrypt_des", "org__apache__felix__https__keystore__password" );
    passwordField.setValue( felixKeystorePassword.isEmpty() ? "" : "********" );

    passwordField = fsb.addPasswordTextField( "org__apache__felix__https__keystore__key__password", "Key Store Key password", "The password for the key within the keystore." );
    fsb.addHiddenTextField( "ignore_encrypt_des", "org__apache__felix__https__keystore__key__password" );
    passwordField.setValue( felixKeystoreKeyPassword.isEmpty() ? "" : "********" );

    fsb.addTextField( "org__apache__felix__https__truststore", "Trust Store", "The path to the trust store to use.", felixTruststore );
    passwordField = fsb.addPasswordTextField( "org__apache__felix__https__truststore__password", "Trust Store password", "The password for the trust store to use." );
    fsb.addHiddenTextField( "ignore_encrypt_des", "org__apache__felix__https__truststore__password" );
    passwordField.setValue( felixTruststorePassword.isEmpty() ? "" : "********" );
    /* end: FusionReactor Internal Web Server */

    /* FusionReactor Instance Name Settings */
    if( !name.equals( "FRAM" ) ){
      fsb.addHeader( "Instance Name" );
      TextField instanceNameField = fsb.addTextField( "name", "Instance Name", "This is the name of this FusionReactor instance, " +
          "as it appears in the UI and Cloud.<br/>Can only contain the following characters A-Za-z0-9_.-", name );
      // A second hidden "x" field; doSubmit removes "x" before applying changes.
      fsb.addTextField( "x", "", "", "", "", "", null, "popup hide" );

      instanceNameField.addKnownValidation( IControl.Validation.isBasicString );
      instanceNameField.addKnownValidation( IControl.Validation.isNotFRAM );
      instanceNameField.addKnownValidation( IControl.Validation.isBetween1and200 );
      instanceNameField.addKnownValidation( IControl.Validation.isRequired );
    }
    /* end: FusionReactor Instance Name Settings */

    /* logging settings */
    fsb.addHeader( "Log File" );

    values = new HashMap<String, String>();
    values.put( "true", "Enabled" );
    values.put( "false", "Disabled" );
    fsb.addDropDownSelector( "reactor__logfile__active", "Reactor Log", LOGGING_INFO, values, logging );

    // The view size is required, must be a positive integer and is also checked for non-zero.
    TextField field = fsb.addNumberField( "logfile__dumpsize", "View Size", VIEW_SIZE_INFO, viewSize, "(KB)", true,
                                          NumberField.NumberFieldType.POSITIVE_INTEGER );
    field.addKnownValidation( IControl.Validation.isNotZero );

    if( !useNewLogging ){
      fsb.addNumberField( "logfile__size", "File Size", FILE_SIZE_INFO, logSize, "(KB)", false, NumberField.NumberFieldType.POSITIVE_INTEGER );
      fsb.addNumberField( "logfile__count", "File Count", FILE_COUNT_INFO, logCount, "", false, NumberField.NumberFieldType.POSITIVE_INTEGER );

      fsb.addHeader( "FusionReactor API (FRAPI) Log Clients - Log File Settings" );
      fsb.addNumberField( "frapi__logfile__size", "File Size", FRAPI_FILE_SIZE_INFO, frapiLogSize, "(KB)", false, NumberField.NumberFieldType.POSITIVE_INTEGER );
      fsb.addNumberField( "frapi__logfile__count", "File Count", FRAPI_FILE_COUNT_INFO, frapiLogCount, false, NumberField.NumberFieldType.POSITIVE_INTEGER );
    }
    /* end: logging settings */

    /* application naming settings */
    fsb.addHeader( "Application Naming" );

    values = new HashMap<String, String>();
    values.put( "true", "Enabled" );
    values.put( "false", "Disabled" );
    // These naming selectors and fields use dotted names rather than the __ form that most other
    // fields on the form use.
    fsb.addDropDownSelector( "application.auto_naming", "Auto Application Naming", AUTO_APPLICATION_NAMING_INFO, values, applicationAutoNamingEnabled );

    field = fsb.addTextField( "application.name", "Default Application Name", APPLICATION_NAME_INFO, applicationName );
    field.addKnownValidation( IControl.Validation.doesNotBeginWithWhiteSpace );
    /* end: application naming settings */

    /* transaction naming settings */
    fsb.addHeader( "Transaction Naming" );

    values = new HashMap<String, String>();
    values.put( "true", "Enabled" );
    values.put( "false", "Disabled" );
    fsb.addDropDownSelector( "transaction.auto_naming", "Auto Transaction Naming", AUTO_TRANSACTION_NAMING_INFO, values, transactionAutoNamingEnabled );

    field = fsb.addTextField( "transaction.name", "Default Transaction Name", TRANSACTION_NAME_INFO, transactionName );
    field.addKnownValidation( IControl.Validation.doesNotBeginWithWhiteSpace );
    /* end: transaction naming settings */

    /* start: restrictions */
    fsb.addHeader( "Restrictions" );
    values = new HashMap<String, String>();
    values.put( "INCLUDE", "Monitor requests that match the rules" );
    values.put( "EXCLUDE", "Ignore requests that match the rules" );
    fsb.addDropDownSelector( "reactor__watchlist__meaning", "Restrictions", RESTRICTIONS_INFO, values, restrictions );

    /* end: restrictions */

    /* FR-REST API settings */

    fsb.addHeader( "FR-REST API Access" );
    fsb.addDescriptionField( REST_EXPLANATION );

    values = new HashMap<String, String>();

    // Without a stored REST password, only the unauthenticated local mode and Disabled are
    // offered, and the warning links to the password section. With a password stored, all four
    // modes are offered.
    if( configuration.getStringValue( "rest.password" ).equals( "" ) ){
      fsb.addDescriptionField( REST_WARNING, "center" );
      values.put( REST_LOCAL_NOAUTH, "Enabled locally, no authentication." );
    } else{
      values.put( REST_LOCAL_NOAUTH, "Enabled locally, no authentication." );
      values.put( REST_LOCAL_AUTH, "Enabled locally, with authentication." );
      values.put( REST_AUTH, "Enabled globally, with authentication." );
    }

    values.put( REST_DISABLED, "Disabled" );

    field = fsb.addTextField( "rest__username", "FR-REST User", REST_USER_INFO, restUser );
    field.addKnownValidation( IControl.Validation.isRequired );
    fsb.addDropDownSelector( "rest__enabled", "Enable FR-REST API", ENABLE_REST_INFO, values, restEnabled );

    fsb.addHeader( "restpassword", "Change FR-REST Password" );
    fsb.addDescriptionField( FORM_INFO );
    String restPass = configuration.getStringValue( "rest.password" );
    // The old-password field appears only when a password is stored, which matches doSubmit
    // checking the old value only in that case.
    if( !restPass.equals( "" ) ){
      passwordField = fsb.addPasswordTextField( "rest_old_password", "Old FR-REST Password", OLD_INFO );
      passwordField.setValue( "" );
    }
    // The confirm field is named ignore_password; doSubmit compares it to rest__password and
    // removes both before saving.
    passwordField = fsb.addPasswordTextField( "rest__password", "New FR-REST password", NEW_INFO );
    passwordField.setValue( "" );
    passwordField = fsb.addPasswordTextField( "ignore_password", "Confirm new FR-REST password", CONFIRM_INFO );
    passwordField.setValue( "" );
    /* end: FR-REST API settings */

    /* proxy settings */
    fsb.addHeader( "proxy", "Proxy Settings" );

    boolean isOverridden = false;
    fsb.addDescriptionField( "By default FusionReactor will use any system properties that are set for HTTP/S connections. So if any of the java system properties for" +
        " proxies are set then they are used even if the 'Proxy Enabled' setting is set to 'Disabled'.<br/><br/>To enable the use of proxy for " +
        Link.reactorCommandHref( "edSettings", "&__selected=proxy", "Enterprise Dashboard" ) + " or " +
        Link.reactorCommandHref( "analyticsSettings", "&__selected=proxy", "FusionAnalytics Settings" ) + " please see their settings pages." );

    boolean proxyEnabled = configuration.getBooleanValue( "fr.http.proxy.enabled" );
    fsb.addBooleanSelector( "fr__http__proxy__enabled", "Enable Proxy", "Use this setting to Enable/Disable the use of the proxy server, " +
        "when enabled all license activations will use these settings to communicate with our license services.", "Enabled", "Disabled", proxyEnabled );

    TextField proxyHostField = fsb.addTextField( "fr__http__proxyHost", "Proxy HostName/IP Address", PROXY_HOST_INFO, proxyHost );
    proxyHostField.addKnownValidation( IControl.Validation.isComputerNameOrIp );
    // Each proxy field is disabled when the matching JVM system property is set, and any such
    // field turns on the override note below. For example, -Dfr.http.proxyPort=8080 disables only
    // the port field and shows the note.
    if( System.getProperty( "fr.http.proxyHost" ) != null ){
      isOverridden = true;
      proxyHostField.setDisabled( true );
    }

    TextField proxyPoryField = fsb.addTextField( "fr__http__proxyPort", "Proxy Port", PROXY_PORT_INFO, proxyPort );
    proxyPoryField.addKnownValidation( IControl.Validation.isPort );
    if( System.getProperty( "fr.http.proxyPort" ) != null ){
      isOverridden = true;
      proxyPoryField.setDisabled( true );
    }

    Map<String, String> proxyValues = new LinkedHashMap<String, String>();
    proxyValues.put( "None", "None" );
    proxyValues.put( "Basic", "Basic" );
    proxyValues.put( "Digest", "Digest" );
    proxyValues.put( "NTLM", "NTLM" );
    // The order None, Basic, Digest, NTLM is kept because sorting is off; proxyAuthChange is the
    // client change event, and the submitted value drives processProxyParameters.
    SelectField proxyAuthSelector = fsb.addDropDownSelector( "fr__http__proxyAuthType", "Proxy Authentication Type", PROXY_AUTH_TYPE_INFO, proxyValues, proxyAuthType );
    proxyAuthSelector.setSort( false );
    proxyAuthSelector.setEventFunction( "proxyAuthChange" );
    if( System.getProperty( "fr.http.proxyAuthType" ) != null ){
      isOverridden = true;
      proxyAuthSelector.setDisabled( true );
    }

    TextField proxyUsernameField = fsb.addTextField( "fr__http__proxyUser", "Proxy Username", PROXY_USER_INFO, proxyUsername );
    if( System.getProperty( "fr.http.proxyUser" ) != null ){
      isOverridden = true;
      proxyUsernameField.setDisabled( true );
    }

    PasswordField proxyPasswordField = fsb.addPasswordTextField( "fr__http__proxyPassword", "Proxy Password", PROXY_PASSWORD_INFO );
    // A stored proxy password is shown as the mask, and an empty or null one as an empty string.
    proxyPasswordField.setValue( proxyPassword == null || proxyPassword.isEmpty() ? "" : "********" );
    fsb.addHiddenTextField( "ignore_encrypt_des", "fr__http__proxyPassword" );
    if( System.getProperty( "fr.http.proxyPassword" ) != null ){
      isOverridden = true;
      proxyPasswordField.setDisabled( true );
    }

    TextField proxyDomainField = fsb.addTextField( "fr__http__proxyDomain", "Proxy Domain", PROXY_DOMAIN_INFO, proxyDomain );
		if (System.getProperty("fr.http.proxyDomain") != null) {
			isOverridden = true;
			proxyDomainField.setDisabled(true);
		}

		TextField proxyWorkStationfield = fsb.addTextField("fr__http__proxyWorkstation", "Proxy Workstation",
				PROXY_WORKSTATION_INFO, proxyWorkstation);
    if( System.getProperty( "fr.http.proxyWorkstation" ) != null ){
      isOverridden = true;
      proxyWorkStationfield.setDisabled( true );
    }

    if( isOverridden ){
      fsb.addDescriptionField( "One or more of the proxy settings above are being overridden via system properties. If you want to change these settings, Please <b>remove</b> them from your system properties" );
    }

    fsb.addDescriptionField( "Use this button to perform a test connection to our license services." );
    ButtonField buttonField = fsb.addButtonField( "fr__http__proxy__test", "Test Proxy", "", "testProxyConnection" );
    buttonField.setHideButtonLabel( true );
    /* end: proxy settings */

    fsb.addHeader( "Error Exclusions" );
    // The client-side isIntegerRangeList check is repeated on the server by processExclusions,
    // which reads the same field name before saving.
    fsb.addTextField( "request.statuscode.exclusions", "Status Code Exclusions", STATUS_CODE_EXCLUSIONS_INFO, statusCodeExclusions )
       .addKnownValidation( IControl.Validation.isIntegerRangeList );
    fsb.addTextField( "transaction.exception.exclusions", "Exception Exclusions", ERROR_EXCLUSIONS_INFO, exceptionExclusions )
       .addKnownValidation( IControl.Validation.isPackageList );

    // The JSON string becomes the page output; doSubmit and doCommand end here on every path
    // except the password-mismatch return and the popup.
    setPageString( pageBuilder.toJSONString() );
  }

  /* bind methods */

  @SuppressWarnings("unused")
  protected void bindUserManager( IUserManager userManager ){
    // The bind and unbind pairs are called by the component runtime as services come and go.
    this.userManager = userManager;
  }

  @SuppressWarnings("unused")
  protected void unbindUserManager( IUserManager manager ){
    // Unbind clears the field only when the departing service is the one held, so a replacement
    // bound before the old one left is kept.
    if( userManager == manager )
      userManager = null;
  }

  @SuppressWarnings("unused")
  protected void bindConfiguration( IConfiguration configuration ){
    this.configuration = configuration;
  }

  @SuppressWarnings("unused")
  protected void unbindConfiguration( IConfiguration configuration ){
    if( this.configuration == configuration ){
      this.configuration = null;
    }
  }

  @SuppressWarnings("unused")
  protected void bindLog( IFusionLoggerService log ){
    this.log = log;
  }

  @SuppressWarnings("unused")
  protected void unbindLog( IFusionLoggerService service ){
    if( log == service )
      log = null;

  }

  @SuppressWarnings("unused")
  protected void bindIodLicenseService( IODLicenseService iodLicenseService ){
    this.iodLicenseService = iodLicenseService;
  }

  @SuppressWarnings("unused")
  protected void unbindIodLicenseService( IODLicenseService service ){
    if( iodLicenseService == service ){
      iodLicenseService = null;
    }
  }

  @SuppressWarnings("unused")
  protected void bindMailer( IMailer mailer ){
    // Under the dynamic policy this can run while the component is active, replacing the mailer
    // that later test sends use.
    this.mailer = mailer;
  }

  @SuppressWarnings("unused")
  protected void unbindMailer( IMailer mailer ){
    // The identity check matters most here, since a dynamic rebind can deliver the new mailer
    // before the old one is unbound.
    if( this.mailer == mailer ){
      this.mailer = null;
    }
  }

}
