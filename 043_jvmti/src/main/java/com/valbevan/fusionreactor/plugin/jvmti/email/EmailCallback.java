package com.valbevan.fusionreactor.plugin.jvmti.email;

import com.valbevan.fusionreactor.mailer.IEmail;
import com.valbevan.fusionreactor.mailer.IMailCallback;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

/**
 * Logs how the delivery of a debugger alert went.
 */
public class EmailCallback implements IMailCallback {

    @Override
    public void mailSent(IEmail email) {
        Log.logInfo("Production Debugger alert sent: " + email.getSubject());
    }

    @Override
    public void mailFailed(IEmail email, MailException e) {
        Log.logError("Production Debugger alert could not be sent: " + email.getSubject(), e);
    }
}
