package com.valbevan.fusionreactor.mailer;

import java.util.Collection;
import java.util.List;

/**
 * An email ready to be handed to {@link IMailer#sendEmail(IEmail)}.
 */
public interface IEmail {

    public String getSubject();

    /**
     * @return the recipients' addresses
     */
    public Collection<String> getRecipients();

    public String getFrom();

    /**
     * @return the mail server, as "[user:password@]host[:port]"
     */
    public String getServer();

    /**
     * @return the plain text body, or null
     */
    public String getPlainText();

    /**
     * @return the HTML body, or null for a plain text email
     */
    public String getHtml();

    /**
     * @return the files carried by the email; never null
     */
    public List<EmailAttachment> getAttachments();

    /**
     * @return the callback told how delivery went, or null
     */
    public IMailCallback getCallback();
}
