/*
 * Sends alert emails, either as plain text or as HTML with inline image resources, and limits how
 * often alerts may go out. Both send paths read the sender, server and default recipients from the
 * reactor configuration. They then replace those recipients with the plugin's own address list
 * whenever that list is not blank. canSend sends nothing itself; it only decides whether an alert
 * is allowed now and records the time of each allowed one. The five mandatory references arrive
 * through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugin.jvmti.email;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.mailer.HTMLEMail;
import com.valbevan.fusionreactor.mailer.IMailer;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.plugin.jvmti.conf.IEmailConfig;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IEmailSender.class)
public class EmailSender implements IEmailSender {
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IEmailConfig config;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IConfiguration reactorConfig;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IMailer mailer;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected LogService log;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IHTMLProvider provider;
  protected final EmailCallback emailCallback = new EmailCallback();

  @Override
  public void send(String plainText) {
    String emailFrom = reactorConfig.getStringValue("crashprotection.email.address.from");
    String emailServer = reactorConfig.getStringValue("crashprotection.email.server");
    String emailTo = reactorConfig.getStringValue("crashprotection.email.address.to");

    String jvmtiEmailAddresses = config.getEmailAddresses();
    // Trimming makes a whitespace-only list count as empty, so the reactor's recipients stay in
    // use; the list itself must not be null.
    if (!jvmtiEmailAddresses.trim().isEmpty()) {
      emailTo = jvmtiEmailAddresses;
    }

    try {
      mailer.sendPlainText(emailServer, emailTo, emailFrom,
          "FusionReactor Production Debugger Alert", plainText, emailCallback);
    } catch (MailException ex) {
      // Failures are logged and not rethrown, so an alert that fails to send never breaks the
      // caller.
      log.log(LogService.LOG_ERROR, "Failed to send email", ex);
    }
  }

  @Override
  public boolean isEnabled() {
    return config.isEnabled();
  }

  /**
   * Static, so the time of the last allowed send is shared by every instance in this class loader;
   * 0 means nothing has been allowed yet.
   */
  private static final AtomicLong lastSent = new AtomicLong(0);

  @Override
  public boolean canSend() {
    int intervalS = config.getEmailInterval();
    // An interval of zero turns throttling off and leaves lastSent untouched.
    if (intervalS == 0) {
      return true;
    }
    long interval = intervalS * 1000;
    long now = System.currentTimeMillis();
    long lastTs = lastSent.get();
    // Example: interval 30 s gives 30000 ms; with lastTs 10000, now 35000 fails (35000 > 40000 is
    // false) and returns false, while now 40001 passes.
    while (0L == lastTs || now > lastTs + interval) {
      // Compare-and-set lets only one of several racing threads claim this slot.
      if (lastSent.compareAndSet(lastTs, now)) {
        return true;
      }
      // Another thread won the race, so reread both values; its fresh timestamp normally ends the
      // loop with false.
      lastTs = lastSent.get();
      now = System.currentTimeMillis();
    }
    return false;
  }

  @Override
  public void sendHtml(String htmlContent, String plainTextContent) {
    String emailFrom = reactorConfig.getStringValue("crashprotection.email.address.from");
    String emailServer = reactorConfig.getStringValue("crashprotection.email.server");
    String emailTo = reactorConfig.getStringValue("crashprotection.email.address.to");

    String jvmtiEmailAddresses = config.getEmailAddresses();
    if (!jvmtiEmailAddresses.trim().isEmpty()) {
      emailTo = jvmtiEmailAddresses;
    }

    // The keys name the images and the values are resource paths loaded through provider as
    // attachments.
    Map<String, String> resources = new HashMap<String, String>();
    resources.put("logo", "img/email/frlogo.png");
    resources.put("help", "img/email/question-circle_ffffff_16.png");

    // With no recipient left, nothing is sent and nothing is logged.
    if (!emailTo.trim().isEmpty()) {
      try {
        Map<String, byte[]> attachments = HTMLEMail.getFileResources(provider, resources);
        HTMLEMail email = new HTMLEMail(
            "FusionReactor Production Debugger Alert",
            HTMLEMail.splitEmailAddresses(emailTo), emailFrom,
            emailServer, plainTextContent, htmlContent,
            attachments,
            emailCallback
        );
        mailer.sendEmail(email);
      } catch (Exception e) {
        // This catches every exception, including failures while loading the image resources, not
        // only mail errors.
        Log.logError("Cannot send email", e);
      }
    }
  }

  protected void bindConfig(IEmailConfig config) {
    this.config = config;
  }

  protected void unbindConfig(IEmailConfig config) {
    // Clearing only on a matching instance keeps a newly bound replacement in place if the old one
    // is unbound afterwards.
    if (this.config == config) {
      this.config = null;
    }
  }

  protected void bindReactorConfig(IConfiguration reactorConfig) {
    this.reactorConfig = reactorConfig;
  }

  protected void unbindReactorConfig(IConfiguration configuration) {
    if (this.reactorConfig == configuration) {
      this.reactorConfig = null;
    }
  }

  protected void bindMailer(IMailer mailer) {
    this.mailer = mailer;
  }

  protected void unbindMailer(IMailer mailer) {
    if (this.mailer == mailer) {
      this.mailer = null;
    }
  }

  protected void bindLog(LogService log) {
    this.log = log;
  }

  protected void unbindLog(LogService log) {
    if (this.log == log) {
      this.log = null;
    }
  }

  protected void bindProvider(IHTMLProvider provider) {
    this.provider = provider;
  }

  protected void unbindProvider(IHTMLProvider provider) {
    if (this.provider == provider) {
      this.provider = null;
    }
  }
}
