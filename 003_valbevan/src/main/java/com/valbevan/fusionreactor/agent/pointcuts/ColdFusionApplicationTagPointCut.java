package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class ColdFusionApplicationTagPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader cl) {
        // A null class name is handled explicitly and does not match.
        if (className != null && className.equals("coldfusion/tagext/lang/ApplicationTag")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr, Class<?> classBeingRedefined, String cName, int access, String mName, String mDesc, String sig, String[] exceptions) {
        // The "()I" descriptor restricts the match to the no-argument overload that returns int.
        return ("doStartTag".equals(mName)) && ("()I".equals(mDesc));
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    super.start(args);
                    // super.start fills the transaction field; when it stays null, nothing is
                    // recorded.
                    if (transaction != null) {
                        // args[1] is the tag instance whose method was entered.
                        Object applicationTag = args[1];

                        // Field names must match the tag class exactly, including case, while the
                        // property keys are normalised separately, for example loginStorage
                        // becomes loginstorage.
                        String name = (String) Reflection.getDeclaredFieldValue("name", applicationTag);
                        transaction.setProperty("name", name);

                        // These properties are set even when the field value is null, unlike the
                        // optional ones further down, which are guarded.
                        transaction.setProperty("clientManagement", Reflection.getDeclaredFieldValue("clientManagement", applicationTag));
                        transaction.setProperty("clientstorage", Reflection.getDeclaredFieldValue("clientstorage", applicationTag));
                        transaction.setProperty("setclientcookies", Reflection.getDeclaredFieldValue("setclientcookies", applicationTag));
                        transaction.setProperty("sessionmanagement", Reflection.getDeclaredFieldValue("sessionmanagement", applicationTag));
                        transaction.setProperty("setdomaincookies", Reflection.getDeclaredFieldValue("setdomaincookies", applicationTag));
                        transaction.setProperty("loginstorage", Reflection.getDeclaredFieldValue("loginStorage", applicationTag));
                        transaction.setProperty("scriptprotect", Reflection.getDeclaredFieldValue("scriptProtect", applicationTag));

                        Object wsVersion = Reflection.getDeclaredFieldValue("wsVersion", applicationTag);
                        if (wsVersion != null) {
                            transaction.setProperty("wsversion", wsVersion);
                        }

                        Object exchangeServerVersion = Reflection.getDeclaredFieldValue("exchangeServerVersion", applicationTag);
                        if (exchangeServerVersion != null) {
                            transaction.setProperty("exchangeserverversion", exchangeServerVersion);
                        }
                        Object datasource = Reflection.getDeclaredFieldValue("datasource", applicationTag);
                        if (datasource != null) {
                            transaction.setProperty("datasource", datasource);
                        }

                        // A timeout is recorded only when its companion Set flag is true, so
                        // values the tag never set are not reported.
                        Boolean sessionTimeoutSet = (Boolean) Reflection.getDeclaredFieldValue("sessionTimeoutSet", applicationTag);
                        if (sessionTimeoutSet != null && sessionTimeoutSet.booleanValue()) {
                            Double sessionTimeout = (Double) Reflection.getDeclaredFieldValue("sessiontimeout", applicationTag);
                            if (sessionTimeout != null) {
                                // Multiplying by 24*60*60 = 86400 treats the stored value as days
                                // and truncates to whole seconds. For example, 0.5 gives 43200,
                                // and 1/48 gives 1800.
                                transaction.setProperty("sessiontimeout", new Integer((int) (sessionTimeout.doubleValue() * 24 * 60 * 60)));
                            }
                        }

                        Boolean applicationTimeoutSet = (Boolean) Reflection.getDeclaredFieldValue("applicationTimeoutSet", applicationTag);
                        if (applicationTimeoutSet != null && applicationTimeoutSet.booleanValue()) {
                            Double applicationTimeout = (Double) Reflection.getDeclaredFieldValue("applicationtimeout", applicationTag);
                            if (applicationTimeout != null) {
                                // Same days-to-seconds conversion as the session timeout: 2.0
                                // gives 172800.
                                transaction.setProperty("applicationtimeout", new Integer((int) (applicationTimeout.doubleValue() * 24 * 60 * 60)));
                            }
                        }

                        Boolean secureJSONSet = (Boolean) Reflection.getDeclaredFieldValue("secureJSONSet", applicationTag);
                        if (secureJSONSet != null && secureJSONSet.booleanValue()) {
                            Boolean isSecureJSON = (Boolean) Reflection.getDeclaredFieldValue("isSecureJSON", applicationTag);
                            // Maps the value onto the shared Boolean.TRUE and Boolean.FALSE
                            // constants.
                            transaction.setProperty("securejson", (isSecureJSON.booleanValue()) ? Boolean.TRUE : Boolean.FALSE);

                            // The prefix is read as a Boolean and recorded only when it is
                            // present.
                            Boolean secureJSONPrefix = (Boolean) Reflection.getDeclaredFieldValue("secureJSONPrefix", applicationTag);
                            if (secureJSONPrefix != null) {
                                transaction.setProperty("securejsonprefix", secureJSONPrefix);
                            }
                        }

                        // The two cookie settings are stored under upper-case keys, unlike the
                        // lower-case keys above.
                        transaction.setProperty("serverSideFormValidation", Reflection.getDeclaredFieldValue("serverSideFormValidation", applicationTag));
                        transaction.setProperty("AUTHCOOKIE", Reflection.getDeclaredFieldValue("authcookie", applicationTag));
                        transaction.setProperty("SESSIONCOOKIE", Reflection.getDeclaredFieldValue("sessioncookie", applicationTag));

                        //Update description
                        transaction.setProperty("description", "name=" + name);
                    }
                } catch (Throwable t) {
                    //Contingency
                    t.printStackTrace();
                }
            }

            @Override
            public boolean isTrackedTransaction(Object[] args) {
                return false;
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "CFAPPLICATION";
            }
        };
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
