package com.valbevan.fusionreactor.mailer;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * The {@link IMailer} service: delivers email synchronously over SMTP, then tells the email's
 * callback how it went.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class Mailer implements IMailer {

    private static final String CK_USER = "crashprotection.email.server.user";
    private static final String CK_PASSWORD = "crashprotection.email.server.password";
    private static final String CK_SSL = "email.enable.ssl";
    private static final String CK_TLS = "email.enable.tls";

    /** Connect and read timeout, in milliseconds. */
    private static final String TIMEOUT = "60000";

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IConfiguration configuration;

    public void sendPlainText(String server, String to, String from, String subject, String text, IMailCallback callback)
            throws MailException {
        HTMLEMail email = new HTMLEMail(subject, HTMLEMail.splitEmailAddresses(to), from, server, text, null,
                new ArrayList<EmailAttachment>(), callback);
        sendEmail(email);
    }

    public void sendPlainText(String server, String to, String from, String subject, String text, String user, String password,
            boolean ssl, boolean tls, IMailCallback callback) throws MailException {
        HTMLEMail email = new HTMLEMail(subject, HTMLEMail.splitEmailAddresses(to), from, server, text, null,
                new ArrayList<EmailAttachment>(), callback);
        send(email, user, password, ssl, tls);
    }

    public void sendEmail(IEmail email) throws MailException {
        IConfiguration config = this.configuration;
        String user = null;
        String password = null;
        boolean ssl = false;
        boolean tls = false;
        if (config != null) {
            user = config.getStringValue(CK_USER);
            password = config.getEncodedValue(CK_PASSWORD);
            ssl = Boolean.parseBoolean(config.getStringValue(CK_SSL));
            tls = Boolean.parseBoolean(config.getStringValue(CK_TLS));
        }
        send(email, user, password, ssl, tls);
    }

    private void send(IEmail email, String user, String password, boolean ssl, boolean tls) throws MailException {
        IMailCallback callback = email.getCallback();
        try {
            deliver(email, user, password, ssl, tls);
        } catch (MailException e) {
            if (callback != null) {
                callback.mailFailed(email, e);
            }
            throw e;
        }
        if (callback != null) {
            callback.mailSent(email);
        }
    }

    /**
     * Connects to the server named by the email and hands the message over.
     */
    private void deliver(IEmail email, String user, String password, boolean ssl, boolean tls) throws MailException {
        String server = email.getServer();
        if (server == null || server.trim().length() == 0) {
            throw new MailException("No mail server is configured.");
        }
        if (email.getRecipients().isEmpty()) {
            throw new MailException("The email has no recipients.");
        }
        server = server.trim();

        // Credentials given in the server string take precedence: "user:password@host:port".
        int at = server.lastIndexOf('@');
        if (at >= 0) {
            String credentials = server.substring(0, at);
            server = server.substring(at + 1);
            int colon = credentials.indexOf(':');
            user = colon >= 0 ? credentials.substring(0, colon) : credentials;
            password = colon >= 0 ? credentials.substring(colon + 1) : null;
        }
        String host = server;
        int port = ssl ? 465 : 25;
        int colon = server.lastIndexOf(':');
        if (colon >= 0 && server.indexOf(']') < colon) {
            host = server.substring(0, colon);
            try {
                port = Integer.parseInt(server.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                throw new MailException("The mail server port in '" + email.getServer() + "' is not a number.");
            }
        }
        boolean authenticate = user != null && user.length() > 0 && !"null".equals(user);

        String protocol = ssl ? "smtps" : "smtp";
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", protocol);
        props.setProperty("mail." + protocol + ".host", host);
        props.setProperty("mail." + protocol + ".port", String.valueOf(port));
        props.setProperty("mail." + protocol + ".auth", String.valueOf(authenticate));
        props.setProperty("mail." + protocol + ".connectiontimeout", TIMEOUT);
        props.setProperty("mail." + protocol + ".timeout", TIMEOUT);
        props.setProperty("mail." + protocol + ".writetimeout", TIMEOUT);
        if (ssl) {
            props.setProperty("mail.smtps.ssl.enable", "true");
        }
        if (tls) {
            props.setProperty("mail." + protocol + ".starttls.enable", "true");
            props.setProperty("mail." + protocol + ".starttls.required", "true");
        }

        // The mail library finds its providers through the context class loader, which in OSGi
        // is not this bundle's loader.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(Mailer.class.getClassLoader());
        Transport transport = null;
        try {
            Session session = Session.getInstance(props);
            MimeMessage message = buildMessage(session, email);
            transport = session.getTransport(protocol);
            if (authenticate) {
                transport.connect(host, port, user, password);
            } else {
                transport.connect(host, port, null, null);
            }
            transport.sendMessage(message, message.getAllRecipients());
        } catch (MessagingException e) {
            throw new MailException("Could not send mail through " + host + ":" + port + ": " + e.getMessage(), e);
        } finally {
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    // the message was already handed over or failed
                }
            }
            thread.setContextClassLoader(previous);
        }
    }

    private MimeMessage buildMessage(Session session, IEmail email) throws MessagingException, MailException {
        MimeMessage message = new MimeMessage(session);
        try {
            message.setFrom(new InternetAddress(email.getFrom(), true));
            List<InternetAddress> to = new ArrayList<InternetAddress>();
            for (String recipient : email.getRecipients()) {
                to.add(new InternetAddress(recipient.trim(), true));
            }
            message.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[to.size()]));
        } catch (AddressException e) {
            throw new MailException("Invalid email address '" + e.getRef() + "': " + e.getMessage(), e);
        }
        message.setSubject(email.getSubject(), "UTF-8");
        message.setSentDate(new Date());

        String plain = email.getPlainText() == null ? "" : email.getPlainText();
        if (email.getHtml() == null) {
            message.setText(plain, "UTF-8");
        } else {
            MimeMultipart alternative = new MimeMultipart("alternative");
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(plain, "UTF-8");
            alternative.addBodyPart(textPart);
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setText(email.getHtml(), "UTF-8", "html");
            alternative.addBodyPart(htmlPart);

            MimeMultipart related = new MimeMultipart("related");
            MimeBodyPart body = new MimeBodyPart();
            body.setContent(alternative);
            related.addBodyPart(body);
            for (EmailAttachment attachment : email.getAttachments()) {
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getData(), attachment.getMimeType())));
                part.setContentID("<" + attachment.getContentId() + ">");
                part.setDisposition(Part.INLINE);
                part.setFileName(attachment.getFileName());
                related.addBodyPart(part);
            }
            message.setContent(related);
        }
        message.saveChanges();
        return message;
    }
}
