/*
 * Shows a test-email form that posts back to this same page with a hidden submitted=true flag.
 * When that flag arrives, FSendEmail sends a test message to the entered address using the
 * configured server and from address. The email parameter falls back to the configured to-address.
 * The form is only shown once a server and a from address are configured.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.commands.FSendEmail;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.ValidationEntry;

@SuppressWarnings("unchecked")
public abstract class FHtmlTestEmail {

  public static void testEmail(FHtml fhtml) {
    String email = (String)fhtml.getParameters().get("email");
    String submitted = (String)fhtml.getParameters().get("submitted");
    String statusMessage = "";

    // The configured to-address pre-fills the input on the first visit, before any address has
    // been posted.
    if (email == null) {
      email = fhtml.getConfiguration().getStringValue("crashprotection.email.address.to", "");
    }

    if (submitted != null && submitted.equals("true")) {
      FSendEmail sendCommand = new FSendEmail();
      // The to, from and server values are placed into the request parameters before
      // configure(fhtml) is called, and configure receives that same FHtml.
      fhtml.getParameters().put("to", email);
      fhtml.getParameters().put("from",
          fhtml.getConfiguration().getStringValue("crashprotection.email.address.from", ""));
      fhtml.getParameters().put("server", fhtml.getConfiguration().getStringValue("crashprotection.email.server", ""));
      sendCommand.configure(fhtml);
      // The success text is set before sending and is replaced with the exception text only on
      // MailException; any other exception is not caught here.
      statusMessage = "Settings Stored.";
      try {
        sendCommand.sendTest();
      } catch (MailException e) {
        e.printStackTrace();
        statusMessage = "Error: " + e.toString();
      }
    }

    PageLayoutEngine layout = new PageLayoutEngine();
    layout.setHeaderText("Test Email");
    // This check runs after the send step above, and either empty setting replaces the form with
    // an instruction message.
    if (fhtml.getConfiguration().getStringValue("crashprotection.email.server", "").equals("")
        || fhtml.getConfiguration().getStringValue("crashprotection.email.address.from", "").equals("")) {
      fhtml.write(layout.startLayout()
          + "You must enter a Mail Server and From Address on the FusionReactor settings page before you can send a test email."
          + layout.endLayout());
    } else {
      layout.setForm("testEmail", Layout.frHtml("testEmail"));
      // The submit button appears both above and below the table, and both copies carry
      // statusMessage.
      fhtml.write(layout.startLayout() + Layout.submitButton("Test Email", statusMessage, "Send ", "send a ", "sent")
          + FormTableLayout.tableHeader("Test Email") + FormTableLayout.tableStart()
          + FormTableLayout.tableLongRowStart("email", "Email Address:") + "<input type='hidden' "
          + "name='submitted' value='true'>"
          + FormTableLayout.undecoratedInput("email", email, true, 45) + "<br>Send a test"
          + " email to this email address using the current email settings. (To specifiy multiple"
          + " email adresses use , or ; as the separator.)" + "<br><br>" + FormTableLayout.tableLongRowEnd()
          + FormTableLayout.tableEnd() + "<br>" + Layout.submitButton("Test Email", statusMessage, "Send ", "send a ",
          "sent"));

      // The validation entry uses the email rule on the field named email, the same name as the
      // input above.
      fhtml.write(Layout.writeJavaScriptValidationBlock(new ValidationEntry[] { new ValidationEntry("email",
          "Email Address", "email") }));
      fhtml.write(layout.endLayout());
    }
  }
}
