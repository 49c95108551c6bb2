package com.valbevan.fusionreactor.mailer;

/**
 * Told by the {@link IMailer} how the delivery of an email went.
 */
public interface IMailCallback {

    /**
     * The email was accepted by the mail server.
     */
    public void mailSent(IEmail email);

    /**
     * The email could not be delivered; the same exception is also thrown to the sender.
     */
    public void mailFailed(IEmail email, MailException e);
}
