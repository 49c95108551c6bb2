/*
 * Hooks DBPort.runCommand in the MongoDB driver. After the call returns, the advice records the
 * command document as the query property of the thread's active transaction. The command is
 * argument index 1, turned into text by MongoUtils.methodArgsToString within the configured text
 * limit. An existing query property is never overwritten. Nothing happens when tracking is off,
 * the command is null, or there is no transit or active transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * DBPortRunCommand pointcut; records the command as the active transaction's query
 */
public class DBPortRunCommand extends AbstractPointCut {

    @Override
    public boolean classMatches(final String className, final ClassReader classReader,
                                final Class<?> classBeingRedefined, final ClassLoader loader) {
        return "com/mongodb/DBPort".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc, String signature, String[] exceptions) {
        // Both the name and the full descriptor must match, so only the (DB, DBObject, int)
        // overload returning CommandResult is advised.
        return "runCommand".equals(name) && "(Lcom/mongodb/DB;Lcom/mongodb/DBObject;I)Lcom/mongodb/CommandResult;".equals(desc);
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            // Only finish is overridden, so the work happens after runCommand completes. It
            // applies to getActiveTransaction, not to a master transaction.
            @Override
            public void finish(Object[] args) {
                try {
                    if (!MongoUtils.isOn()) {
                        return;
                    }

                    Object obj = PointCutUtil.getMethodArgument(args, 1);
                    if (obj != null) {
                        ITransit transit = AgentImplementationHook.getTransit();
                        if (transit == null) {
                            return;
                        }

                        BaseTransaction txn = transit.getActiveTransaction();
                        if (txn == null) {
                            return;
                        }

                        String methodDescription = MongoUtils.methodArgsToString(
                                null,
                                new Object[]{obj},
                                MongoDBConfig.getTextLimit());
                        Object query = txn.getPropertyUnsafe("query");
                        // Example: if an earlier runCommand in the same active transaction already
                        // stored a query, this command's text is discarded.
                        if (query == null) {
                            txn.setPropertyUnsafe("query", methodDescription);
                        }
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        return MongoDBConfig.advancedMongoPointCutsActive();
    }
}
