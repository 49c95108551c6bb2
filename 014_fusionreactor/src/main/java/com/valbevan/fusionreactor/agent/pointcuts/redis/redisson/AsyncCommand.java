/*
 * Records each Redisson `CommandAsyncService.async` call as a "Redis" transaction. The transaction
 * is opened first and then decorated from the call's arguments: index 1 is the node source, 3 the
 * command, 4 the parameters and 5 the promise. A wrapped copy of the transaction is handed to the
 * promise mixin. It is also given to the node-source mixin when the node address is not known yet.
 * The pivot key comes first from the thread local that ReadAsyncCommand sets on the same thread
 * during readAsync or evalWriteAsync, and otherwise from the first parameter. Unlike the Jedis
 * pointcut, there is no PING filter here.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.redisson;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.redis.jedis.JedisConnectionSendCommand;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.redisson.NodeSource;
import java.mixins.fusionreactor.api.redisson.RedisCommand;
import java.mixins.fusionreactor.api.redisson.RedissonPromise;
import java.util.Arrays;

public class AsyncCommand extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "org/redisson/command/CommandAsyncService".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "async".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(final Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                // super.start runs outside the try and before any checks, so a transaction is
                // opened for every matched call.
                super.start(args);
                try {
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;


                    Object rPromise = PointCutUtil.getMethodArgument(args, 5);
                    if (rPromise instanceof RedissonPromise.IFRRedissonPromise) {
                        RedissonPromise.IFRRedissonPromise promiseMixin = (RedissonPromise.IFRRedissonPromise) rPromise;
                        // The promise mixin holds the transaction wrapped by the management
                        // factory, not the raw BaseTransaction.
                        promiseMixin.$fr$setTransaction(Management.getTransactionFactory().wrapTransaction(transaction));
                    }

                    // grab the node address
                    Object node = PointCutUtil.getMethodArgument(args, 1);
                    // Each early return from here on leaves the transaction open but without the
                    // details that the later steps would have set.
                    if (!(node instanceof NodeSource.INodeSource)) return;

                    NodeSource.INodeSource nodeMixin = (NodeSource.INodeSource) node;
                    if (nodeMixin.$fr$isAddressAvailable()) {
                        // if the address is available grab it
                        String address = ((NodeSource.INodeSource) node).$fr$getAddress();
                        if (address != null) {
                            transaction.setPropertyUnsafe("address", address);
                            transaction.setInternalProperty("__txn_data_source", address);
                        }
                    } else {
                        // if not yet available wrap the transaction onto the mixin
                        nodeMixin.$fr$setTransaction(Management.getTransactionFactory().wrapTransaction(transaction));
                    }

                    Object command = PointCutUtil.getMethodArgument(args, 3);
                    if (!(command instanceof RedisCommand)) return;

                    String commandName = ((RedisCommand) command).$fr$getName();
                    transaction.setSubFlavour(commandName);

                    Object[] params = (Object[]) PointCutUtil.getMethodArgument(args, 4);
                    if (params == null) return;

                    String paramsAsString;
                    if ("AUTH".equals(commandName)) {
                        paramsAsString = "[********]";
                    } else {
                        // Arrays.toString gives the same "[a, b]" form as the Jedis description,
                        // and a null element prints as "null".
                        paramsAsString = Arrays.toString(params);
                    }

                    // description is commandName: commandParams etc
                    String description = commandName + ": " + JedisConnectionSendCommand.truncateDescription(paramsAsString);
                    // set the description
                    transaction.setDescription(description);

                    String key;
                    if ("AUTH".equals(commandName)) {
                        key = "********";
                    } else {
                        key = ReadAsyncCommand.KEY_THREAD_LOCAL.get();
                        if (key == null) {
                            if (params.length > 0) {
                                // String.valueOf turns a null first parameter into "null" instead
                                // of throwing.
                                key = String.valueOf(params[0]);
                            } else {
                                key = "[]";
                            }
                        }
                    }
                    transaction.setInternalProperty("__txn_pivot", JedisConnectionSendCommand.truncateKey(key));
                    transaction.setInternalProperty("__txn_ds_type", "framework");
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Redis";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                // Returns false here, whereas the Jedis pointcut returns true.
                return false;
            }
        };
    }
}
