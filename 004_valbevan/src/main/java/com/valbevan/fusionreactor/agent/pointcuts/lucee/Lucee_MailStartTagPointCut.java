/*
 * Turns each run of doStartTag on Lucee's _Mail tag class into a transaction that describes the
 * mail operation. The start advice first opens the transaction through the superclass. It then
 * reads the tag's settings through the Lucee_MailMixin accessor interface and records a data
 * source, a sub-flavour, per-field properties, a pivot string, a description and sorted extras.
 * The flavour comes from the concrete tag class, CFPOP for Pop and CFIMAP for Imap, and otherwise
 * from the superclass. Any failure is logged, and the transaction is marked with an empty
 * description and the stack trace.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.mixins.fusionreactor.api.lucee.Lucee_MailMixin;
import java.util.Arrays;
import java.util.TreeMap;

public class Lucee_MailStartTagPointCut extends TransactionPointCut {

    /**
     * Only the exact internal class name "lucee/runtime/tag/_Mail" is instrumented. Any method
     * named doStartTag in it matches, whatever its descriptor.
     */
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "lucee/runtime/tag/_Mail".equals(className) ;
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions) {
        return "doStartTag".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // The superclass start must run first because it creates the transaction that
                    // getTransaction returns below. When it yields null, no mail details are
                    // recorded.
                    super.start(args);
                    BaseTransaction transaction = this.getTransaction();

                    if (transaction != null) {
                        Object _mailTag = PointCutUtil.getTarget(args);
                        // The intercepted tag instance is cast to the mixin interface, and the
                        // values below are read through its $fr$ accessors.
                        Lucee_MailMixin.$fr$ILucee_MailMixin mixin = (Lucee_MailMixin.$fr$ILucee_MailMixin) _mailTag;
                        String action = mixin.$fr$getAction();
                        String name = mixin.$fr$getName();
                        int port = mixin.$fr$getPort();
                        String server = mixin.$fr$getServer();
                        String username = mixin.$fr$getUsername();
                        String[] uidArr = mixin.$fr$getUID();
                        String messageNumberArr[] = mixin.$fr$getMessageNumber();
                        Boolean isGenUniqueFileNames =  mixin.$fr$getGenerateUniqueFilenames();
                        boolean secure = mixin.$fr$getSecure();
                        String folder = mixin.$fr$getFolder();
                        String newFolder = mixin.$fr$getNewFolder();
                        Boolean recurse = mixin.$fr$getRecurse();
                        String connection = mixin.$fr$getConnection();

                        // Array values are rendered with Arrays.toString, so a message number
                        // array {"3","7"} becomes "[3, 7]". A null array stays null so it can be
                        // left out later.
                        String messageNumber = null;
                        if (messageNumberArr != null) {
                            messageNumber = Arrays.toString(messageNumberArr);
                        }

                        String uid = null;
                        if (uidArr != null) {
                            uid = Arrays.toString(uidArr);
                        }

                        // A TreeMap is used so the extras passed to addTxnExtras are ordered by
                        // key name.
                        TreeMap<String, Object> props = new TreeMap<String, Object>();

                        PropertyUtil.addPropIfNotNull(props, "Username", username);
                        PropertyUtil.addPropIfNotNull(props, "Folder", folder);
                        PropertyUtil.addPropIfNotNull(props, "New Folder", newFolder);
                        PropertyUtil.addPropIfNotNull(props, "Use SSL", secure);
                        PropertyUtil.addPropIfNotNull(props, "Message Number", messageNumber);
                        PropertyUtil.addPropIfNotNull(props, "Is Generate Unique File Names", isGenUniqueFileNames);
                        PropertyUtil.addPropIfNotNull(props, "Recurse", recurse);


                        // Data source precedence: connection, then server with ":port" appended
                        // unless port is -1, then CFPOP or CFIMAP from the tag's class, then
                        // "Unknown". For example, server "srv" with port 110 and no connection
                        // gives "srv:110".
                        String datasource = "Unknown";
                        if (("lucee.runtime.tag.Pop").equals( _mailTag.getClass().getName())) {
                            datasource = "CFPOP";
                        } else if (("lucee.runtime.tag.Imap").equals( _mailTag.getClass().getName())) {
                            datasource = "CFIMAP";
                        }

                        if (connection != null) {
                            datasource = connection;
                        } else if (server != null) {
                            datasource = server;
                            if (port != -1) {
                                datasource += ":" + port;
                            }
                        }

                        transaction.setInternalProperty("__txn_data_source", datasource);
                        transaction.setInternalProperty("__txn_ds_type", "external");

                        // The action value is used directly, lowercased for the sub-flavour and
                        // uppercased for the "action" property.
                        transaction.setSubFlavour(action.toLowerCase());

                        PropertyUtil.addTransactionPropIfNotNull(transaction, "action", action.toUpperCase());
                        // The pivot starts with a space. When both are present, connection and
                        // server are joined as "connection@server", and name and uid follow, each
                        // after a space.
                        StringBuilder str = new StringBuilder();
                        str.append(" ");
                        if (connection != null) {
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "connection", connection);
                            str.append(connection);
                        }
                        if (server != null) {
                            if (connection != null) {
                                str.append("@");
                            }
                            str.append(server);
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "server", server);
                            if (port != -1) {
                                PropertyUtil.addTransactionPropIfNotNull(transaction, "port", port);
                                str.append(":").append(port);
                            }
                        }
                        if (name != null) {
                            str.append(" ").append(name);
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "name", name);
                        }
                        if (uid != null) {
                            str.append(" ").append(uid);
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "uid", uid);
                        }

                        // The pivot is stored before the action is prefixed. With server "srv",
                        // port 110, name "q" and action "GetAll", the pivot is " srv:110 q" and
                        // the description is "getall srv:110 q".
                        transaction.setInternalProperty("__txn_pivot", str.toString());

                        str.insert(0, action.toLowerCase());

                        transaction.setDescription(str.toString());
                        PropertyUtil.addTxnExtras(transaction, props);

                    }
                } catch (Throwable t) {
                    // On failure the exception is logged, and the transaction gets an empty
                    // description and the stack trace under "__txn_fr_error". A second failure is
                    // swallowed, so start never throws into the tag.
                    PointCutUtil.debugLogException(t.getMessage(), t);
                    try {
                        BaseTransaction transaction = getTransaction();
                        if (transaction != null) {
                            transaction.setDescription("");
                            transaction.setProperty("__txn_fr_error", StringUtils.printStackTraceToString(t));
                        }
                    } catch (Throwable t2) {
                        // swallow
                    }
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                // The same class-name test as the data-source fallback decides the flavour. Tags
                // other than Pop and Imap get the superclass flavour.
                Object _mailTag = PointCutUtil.getTarget(args);
                if (("lucee.runtime.tag.Pop").equals( _mailTag.getClass().getName())) {
                    return "CFPOP";
                } else if (("lucee.runtime.tag.Imap").equals( _mailTag.getClass().getName())) {
                    return "CFIMAP";
                }
                return super.getFlavor(args);
            }

            // Returning false keeps this mail transaction from being nested as a recursive
            // sub-transaction.
            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
    }

}
