/*
 * Wraps ColdFusion's PopTag.doStartTag in a transaction of flavor CFPOP. Once the base advice has
 * started it, the code reads the tag's attributes through the CFPOPMixin interface to label that
 * transaction. Server and port become the data source, the host and port properties, and part of
 * the pivot and description. The action sets the sub-flavour and the upper-case method property,
 * and the optional attributes go into a sorted extras map. If anything fails, the error is logged
 * at debug level, the description is left empty and the stack trace is stored as a property.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.mixins.fusionreactor.api.coldfusion.CFPOPMixin;
import java.util.TreeMap;

public class CFPOPStartTagPointCut extends TransactionPointCut {

    @Override public boolean classMatches(String className, ClassReader classReader,
            Class<?> classBeingRedefined, ClassLoader loader) {
        // className arrives in internal JVM form with slashes, so only this exact class matches.
        return "coldfusion/tagext/net/PopTag".equals(className);
    }

    @Override public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
            String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Any method named doStartTag matches, whatever its descriptor.
        return "doStartTag".equals(name);
    }

    @Override public TransactionAdvice getAdvice(Object[] args) {
        // return an advice to capture CFPOP
        return new TransactionAdvice(args) {

            @Override public void start(Object[] args) {
                try {
                    // The base start runs before getTransaction is read; when that yields null the
                    // tag is left unlabelled.
                    super.start(args);
                    BaseTransaction transaction = getTransaction();
                    if (transaction != null) {
                        // as we have a transaction we can get the `popTag`
                        // The `popTag` object at this point should have all the
                        // runtime data we need.
                        Object popTag = PointCutUtil.getTarget(args);
                        // This is a direct cast, so a target that does not implement the mixin
                        // throws ClassCastException, which goes to the outer catch and the
                        // error-property path.
                        CFPOPMixin.$fr$ICFPOPMixin cfpop = ((CFPOPMixin.$fr$ICFPOPMixin) popTag);

                        String method = cfpop.getAction();
                        String name = cfpop.getName();
                        Integer port = cfpop.getPort();
                        String server = cfpop.getServer();
                        String username = cfpop.getUsername();

                        String UID = cfpop.getUID();
                        String messageNumber = cfpop.getMessagenumber();
                        // This is a primitive boolean, so after boxing it is never null and the
                        // flag is always handed to the extras.
                        boolean isGenUniqueFileNames = cfpop.isGenerateuniquefilenames();

                        Boolean useSSL = null;
                        try {
                            // This call has its own guard: any Throwable, such as the absent
                            // method the comment below mentions, leaves useSSL null instead of
                            // reaching the outer catch.
                            useSSL = cfpop.isUseSSL();
                        } catch (Throwable ignored) {
                            // method doesnt exists issue
                        }

                        // create a map to store props for the popup data
                        TreeMap<String, Object> props = new TreeMap<>();

                        // add the props if they have something
                        PropertyUtil.addPropIfNotNull(props, "Username", username);
                        // useSSL stays null when the guarded call failed; props is a TreeMap, so
                        // these keys are held in alphabetical order whatever the insertion order.
                        PropertyUtil.addPropIfNotNull(props, "Use SSL", useSSL);
                        PropertyUtil.addPropIfNotNull(props, "UID", UID);
                        PropertyUtil.addPropIfNotNull(props, "Message Number", messageNumber);
                        PropertyUtil.addPropIfNotNull(props, "Is Generate Unique File Names", isGenUniqueFileNames);

                        // set the data source. If server or port are not populated we should have something
                        // to key data off
                        String datasource = "CFPOP";
                        // For example, server "pop.local" with port 110 gives "pop.local:110", and
                        // port -1 gives "pop.local"; a null server keeps "CFPOP" whatever the
                        // port.
                        if (server != null) {
                            datasource = server;
                            if (port != -1) {
                                datasource += ":" + port;
                            }
                        }
                        transaction.setInternalProperty("__txn_data_source", datasource);
                        transaction.setInternalProperty("__txn_ds_type", "external");
                        // For example, action "getHeaderOnly" gives sub-flavour "getheaderonly"
                        // and, just below, method property "GETHEADERONLY".
                        transaction.setSubFlavour(method.toLowerCase());

                        // set the method as provided
                        PropertyUtil.addTransactionPropIfNotNull(transaction, "method", method.toUpperCase());

                        StringBuilder str = new StringBuilder();
                        // The leading space separates the pivot from the lower-case action, which
                        // is inserted in front of it only after the pivot has been stored.
                        str.append(" ");
                        if (server != null) {
                            str.append(server);
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "host", server);
                            if (port != -1) {
                                str.append(":").append(port);
                                // The port is recorded only when a server is also set, the same
                                // rule used for the data source.
                                PropertyUtil.addTransactionPropIfNotNull(transaction, "port", port);
                            }
                        }

                        if (name != null) {
                            str.append(" ").append(name);
                            // set the name on the Transaction
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "name", name);
                        }
                        // Worked example: server "pop.local", port 110 and name "msgs" give pivot
                        // " pop.local:110 msgs", then description "getheaderonly pop.local:110
                        // msgs"; with no server and no name the pivot is just " ".
                        transaction.setInternalProperty("__txn_pivot", str.toString());
                        str.insert(0, method.toLowerCase());
                        transaction.setDescription(str.toString());

                        PropertyUtil.addTxnExtras(transaction, props);
                    }
                } catch (Throwable t) {
                    // Any Throwable from the labelling above ends here, after some properties may
                    // already have been set on the transaction.
                    PointCutUtil.debugLogException(t.getMessage(), t);
                    try {
                        BaseTransaction transaction = getTransaction();
                        if (transaction != null) {
                            // This clears any partly built description and stores the stack trace
                            // text on the transaction; the inner catch stops this recovery from
                            // throwing out of the advice.
                            transaction.setDescription("");
                            transaction.setProperty("__txn_fr_error", StringUtils.printStackTraceToString(t));
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            @Override public String getFlavor(Object[] args) {
                return "CFPOP";
            }

            @Override public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
    }
}
