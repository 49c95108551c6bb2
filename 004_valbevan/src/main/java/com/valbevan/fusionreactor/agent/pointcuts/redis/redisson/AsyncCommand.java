/*
 * Records each call to async on Redisson's CommandAsyncService as a Redis transaction. The start
 * advice opens the transaction through the superclass. Then it reads the node address from
 * argument 1, the command name from argument 3 and the parameter array from argument 4. The pivot
 * comes from the thread-local key that ReadAsyncCommand sets around readAsync and evalWriteAsync
 * on the same thread. When async runs outside those calls, the pivot is null.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.redisson;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.redisson.NodeSource;
import java.mixins.fusionreactor.api.redisson.RedisCommand;
import java.util.Arrays;
import java.util.logging.Level;

public class AsyncCommand extends TransactionPointCut {


    /**
     * This class matches the same Redisson class as ReadAsyncCommand but only its async method.
     */
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "org/redisson/command/CommandAsyncService".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions) {
        return "async".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    // The superclass start creates the transaction. Without one there is nothing
                    // to annotate.
                    super.start(args);

                    BaseTransaction transaction = this.getTransaction();
                    if (transaction == null) {
                        return;
                    }
                    Object node = PointCutUtil.getMethodArgument(args, 1);
                    // Argument 1 must implement the NodeSource mixin interface to yield an
                    // address. Otherwise processing stops and the transaction keeps only what the
                    // superclass set.
                    if (!(node instanceof NodeSource.INodeSource)) {
                        return;
                    }
                    String getAddress = ((NodeSource.INodeSource) node).$fr$getAddress();

                    // The address is stored before the command check, so it is kept even when
                    // argument 3 is not a RedisCommand.
                    transaction.setPropertyUnsafe("address", getAddress);

                    Object command = PointCutUtil.getMethodArgument(args, 3);
                    if (!(command instanceof RedisCommand)) {
                        return;
                    }

                    String commandName = ((RedisCommand) command).$fr$getName();

                    transaction.setSubFlavour(commandName);

                    // The parameters are rendered with Arrays.toString, so a command "GET" with
                    // params {"k1"} gives the description "GET: [k1]".
                    Object[] params = ((Object[]) PointCutUtil.getMethodArgument(args, 4));

                    String paramsAsString = Arrays.toString(params);

                    transaction.setDescription(commandName + ": " + paramsAsString);
                    transaction.setInternalProperty("__txn_data_source", getAddress);

                    // This reads the thread-local key left by ReadAsyncCommand's advice on this
                    // thread. It is null unless a readAsync or evalWriteAsync call is in progress
                    // here.
                    String key = ReadAsyncCommand.KEY_THREAD_LOCAL.get();
                    transaction.setInternalProperty("__txn_pivot", key);
                    transaction.setInternalProperty("__txn_ds_type", "framework");
                } catch (Exception e) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing pointcut.", e);
                }
            }

            // Every transaction from this pointcut reports the flavour "Redis", and the command
            // name is kept as the sub-flavour.
            @Override
            public String getFlavor(Object[] args) {
                return "Redis";
            }

            @Override
            public void finish(Object[] args) {
                super.finish(args);
            }

            // Returning true lets this transaction nest inside another one of the same kind.
            @Override
            public boolean canBeARecursiveSubTransaction() {
                return true;
            }

            @Override
            public boolean isTrackedTransaction(Object[] args) {
                return true;
            }
        };
    }


}
