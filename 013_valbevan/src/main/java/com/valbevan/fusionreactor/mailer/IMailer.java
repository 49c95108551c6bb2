package com.valbevan.fusionreactor.mailer;

/**
 * OSGi service that delivers email over SMTP.
 * <p>
 * A server is given as "[user:password@]host[:port]", e.g. "mail.company.com:587". Where no
 * credentials, SSL or STARTTLS settings are passed, those of the FusionReactor configuration are
 * used ("crashprotection.email.server.user", "crashprotection.email.server.password",
 * "email.enable.ssl", "email.enable.tls").
 */
public interface IMailer {

    /**
     * Sends a plain text email.
     *
     * @param server the mail server
     * @param to the recipients, separated by commas or semicolons
     * @param from the sender's address
     * @param subject the subject
     * @param text the body
     * @param callback told how delivery went; may be null
     * @throws MailException if the email could not be delivered
     */
    public void sendPlainText(String server, String to, String from, String subject, String text, IMailCallback callback)
            throws MailException;

    /**
     * Sends a plain text email with the given credentials and transport security.
     *
     * @param user the SMTP user name; null or empty for none
     * @param password the SMTP password
     * @param ssl true to connect over SSL
     * @param tls true to upgrade the connection with STARTTLS
     * @throws MailException if the email could not be delivered
     */
    public void sendPlainText(String server, String to, String from, String subject, String text, String user, String password,
            boolean ssl, boolean tls, IMailCallback callback) throws MailException;

    /**
     * Sends an email: HTML (with its plain text alternative and attachments) when it has an HTML
     * body, plain text otherwise.
     *
     * @throws MailException if the email could not be delivered
     */
    public void sendEmail(IEmail email) throws MailException;
}
