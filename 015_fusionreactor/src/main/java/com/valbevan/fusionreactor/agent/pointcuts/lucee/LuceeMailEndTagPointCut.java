/*
 * Times Lucee's Mail tag when its doEndTag runs and describes the send as an external call.
 * classMatches and matches select only lucee/runtime/tag/Mail.doEndTag, and getAdvice returns a
 * TransactionAdvice whose start first lets the base class open the transaction. It then reads the
 * tag's settings through the LuceeMailMixin interface the tag object is cast to. Those settings
 * become the data source name, transaction properties, sorted extras and a one-line description
 * built with CFMailEndTagPointCut.append. A failure while describing the send is logged and
 * recorded on the transaction instead of being thrown.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.CFMailEndTagPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.mixins.fusionreactor.api.lucee.LuceeMailMixin;
import java.util.TreeMap;

/**
 * This is used to monitor the sending of CFMAIL tags.
 */
public class LuceeMailEndTagPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
        return "lucee/runtime/tag/Mail".equals(className);
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access,
                           final String name, final String desc, final String signature, final String[] exceptions) {
        return "doEndTag".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(final Object[] args) {
        return new TransactionAdvice(args) {

            // Keeps null as null instead of String.valueOf's "null", so the null-skipping helpers
            // below can leave out unset addresses.
            private String objectToString(Object object) {
                return (object != null) ? String.valueOf(object) : null;
            }

            @Override
            public void start(final Object[] args) {
                try {
                    // The base start must run first, since the transaction read next comes from
                    // it; a null transaction skips all the reads below.
                    super.start(args);
                    BaseTransaction t = getTransaction();
                    if (t != null) {
                        Object cfMailTag = PointCutUtil.getTarget(args);
                        // The tag object must implement the mixin interface; if it does not, the
                        // cast throws and the catch block records the error on the transaction.
                        LuceeMailMixin.$fr$ILuceeMailMixin cfmail = (LuceeMailMixin.$fr$ILuceeMailMixin) cfMailTag;

                        String toAddress = objectToString(cfmail.$fr$getTo());
                        String bcc = objectToString(cfmail.$fr$getBcc());
                        String cc = objectToString(cfmail.$fr$getCc());
                        String server = cfmail.$fr$getServer();
                        // The port is parsed from its text form whatever its type, with -1 meaning
                        // unset; text that is not a whole number throws NumberFormatException,
                        // which lands in the catch below.
                        int port = (cfmail.$fr$getPort() == null) ? -1 : Integer.valueOf(String.valueOf(cfmail.$fr$getPort()));
                        String fromAddress = objectToString(cfmail.$fr$getFrom());
                        String subject = cfmail.$fr$getSubject();

                        String username = cfmail.$fr$getUsername();
                        String priority = cfmail.$fr$getPriority();
                        String charset = cfmail.$fr$getCharset();
                        String mailerId = cfmail.$fr$getMailerId();

                        // A TreeMap keeps the extras sorted by key, and each addPropIfNotNull
                        // leaves out settings that are null.
                        TreeMap<String, Object> props = new TreeMap<>();
                        PropertyUtil.addPropIfNotNull(props, "username", username);
                        PropertyUtil.addPropIfNotNull(props, "mailer id", mailerId);
                        PropertyUtil.addPropIfNotNull(props, "charset", charset);
                        PropertyUtil.addPropIfNotNull(props, "priority", priority);

                        // The data source defaults to CFMAIL, becomes the server name when one is
                        // set, and gains the port when known: server mailhost with port 25 gives
                        // mailhost:25.
                        String datasource = "CFMAIL";
                        if (server != null) {
                            datasource = server;
                            if (port != -1) {
                                datasource += ":" + port;
                            }
                        }
                        t.setInternalProperty("__txn_data_source", datasource);
                        t.setInternalProperty("__txn_ds_type", "external");
                        t.setSubFlavour("send");
                        PropertyUtil.addTransactionPropIfNotNull(t, "method", "SEND");
                        // The description starts with a space, and each append call receives the
                        // builder, its labels, the field value and the transaction; the port text
                        // goes directly after whatever the server call wrote.
                        StringBuilder mailStringBuilder = new StringBuilder();
                        mailStringBuilder.append(" ");

                        if (server != null) {
                            CFMailEndTagPointCut.append(mailStringBuilder, "server", "server", server, t);
                            if (port != -1) {
                                PropertyUtil.addTransactionPropIfNotNull(t, "port", port);
                                mailStringBuilder.append(":").append(port);
                            }
                        }

                        CFMailEndTagPointCut.append(mailStringBuilder, "from", "from", fromAddress, t);
                        CFMailEndTagPointCut.append(mailStringBuilder, "to", "to", toAddress, t);
                        CFMailEndTagPointCut.append(mailStringBuilder, "cc", "cc", cc, t);
                        CFMailEndTagPointCut.append(mailStringBuilder, "bcc", "bcc", bcc, t);
                        CFMailEndTagPointCut.append(mailStringBuilder, "subject", "subject", subject, t);

                        String mailString = mailStringBuilder.toString();
                        // Pivot and description are both set from the finished string, so they
                        // always carry the same text.
                        t.setInternalProperty("__txn_pivot", mailString);
                        t.setDescription(mailString);
                        PropertyUtil.addTxnExtras(t, props);
                    }
                } catch (Throwable t) {
                    // On failure the description is blanked and the stack trace stored as a
                    // property; the inner catch discards errors from this recovery too, so start
                    // never throws into the mail tag.
                    PointCutUtil.debugLogException(t.getMessage(), t);
                    try {
                        BaseTransaction txn = this.getTransaction();
                        if (txn != null) {
                            txn.setDescription("");
                            txn.setProperty("__txn_fr_error", StringUtils.printStackTraceToString(t));
                        }
                    } catch (Throwable ignored) {}
                }
            }

            @Override
            public String getFlavor(final Object[] args) {
                return "CFMAIL";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
    }
}
