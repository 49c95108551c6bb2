/*
 * Turns compiled CFML functions into transactions when their metadata asks for it. It advises
 * runFunction in classes whose internal names start with "cf" and contain "$func". The advice
 * calls getMetadata on the target and starts a transaction only if the map holds one of three
 * transaction keys; that key's value becomes the flavour, and only the TrackedTransaction key
 * makes the transaction tracked. This state lives in fields of the advice instance, which
 * getAdvice creates anew on each call. isActive returns false, so it is off by default.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.ObjectMethodInvoker;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Map;

public class ColdFusionFunctionPointCut extends TransactionPointCut {

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {


            // Stays null when no key matched; getFlavor then falls back to the inherited flavour.
            String flavor = null;
            boolean trackedTransaction = false;

            @Override
            public void start(Object[] args) {
                try {
                    String clazz = (String) args[0];
                    Object target = args[1];
                    String method = (String) args[2];
                    String desc = (String) args[3];

                    // Passing null arguments makes this a no-argument call to getMetadata on the
                    // function object.
                    ObjectMethodInvoker omi = new ObjectMethodInvoker(target, "getMetadata", null);
                    Map metaData = (Map) omi.invoke(null);

                    // The keys are checked in order and the first match wins: a map holding both
                    // the Transaction and TrackedTransaction keys gives an untracked transaction
                    // with the Transaction key's flavour. With none of the three keys, super.start
                    // is not called and no transaction starts.
                    if (metaData.containsKey("com.valbevan.apm.transit.txn.Transaction")) {
                        flavor = (String) metaData.get("com.valbevan.apm.transit.txn.Transaction");
                        trackedTransaction = false;
                        super.start(args);
                    } else if (metaData.containsKey("com.valbevan.apm.transit.txn.BaseTransaction")) {
                        flavor = (String) metaData.get("com.valbevan.apm.transit.txn.BaseTransaction");
                        trackedTransaction = false;
                        super.start(args);
                    } else if (metaData.containsKey("com.valbevan.apm.transit.txn.TrackedTransaction")) {
                        flavor = (String) metaData.get("com.valbevan.apm.transit.txn.TrackedTransaction");
                        trackedTransaction = true;
                        super.start(args);
                    }
                } catch (Throwable t) {
                    //contingency
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                // Uses the metadata value when one was found, otherwise the inherited flavour.
                return (flavor != null) ? flavor : super.getFlavor(args);
            }

            @Override
            public boolean isTrackedTransaction(Object[] args) {
                return trackedTransaction;
            }
        };
    }


    @Override
    public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader cl) {
        // Any internal name that begins with "cf" and contains "$func" anywhere matches, for
        // example "cfabc$funcX".
        if (className != null && className.startsWith("cf") && className.contains("$func")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr, Class<?> classBeingRedefined, String cName, int access, String mName, String mDesc, String sig, String[] exceptions) {
        return ("runFunction".equals(mName));
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
