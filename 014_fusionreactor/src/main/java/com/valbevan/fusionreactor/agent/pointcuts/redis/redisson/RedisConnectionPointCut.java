/*
 * Records Redisson `RedisConnection.async` calls as "Redis" transactions, skipping PING unless the
 * shared Jedis flag enables it. The start step only opens the transaction. All decoration happens
 * in the finish step, after the call has returned. There it sets the sub-flavour, the description,
 * the pivot key and the address taken from the connection's client. It then attaches a wrapped
 * transaction to the returned promise and calls the promise's callback when the promise reports a
 * retry. super.finish sits in a finally block, so the transaction is closed on every path through
 * finish.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.redisson;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.redis.jedis.JedisConnectionSendCommand;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.redisson.RedisClient;
import java.mixins.fusionreactor.api.redisson.RedisCommand;
import java.mixins.fusionreactor.api.redisson.RedisConnection;
import java.mixins.fusionreactor.api.redisson.RedissonPromise;
import java.util.Arrays;

public class RedisConnectionPointCut extends TransactionPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "org/redisson/client/RedisConnection".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Only the four-argument overload (long, Codec, RedisCommand, Object[]) returning RFuture
        // matches, which fixes the command at argument index 2 and the parameters at index 3.
        return "async".equals(name) && "(JLorg/redisson/client/codec/Codec;Lorg/redisson/client/protocol/RedisCommand;[Ljava/lang/Object;)Lorg/redisson/api/RFuture;".equals(desc);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    Object redisCommand = methodArguments[2];
                    if(!(redisCommand instanceof RedisCommand)) return;

                    String commandName = ((RedisCommand) redisCommand).$fr$getName();
                    // A null command name is skipped here because the PING check below calls
                    // equals on it.
                    if (commandName == null) return;

                    // ignore PING if not enabled
                    if (!JedisConnectionSendCommand.REDIS_PING_ENABLED && commandName.equals("PING")) {
                        return;
                    }
                    // super.start is reached only for named, non-filtered commands, so in every
                    // other case getTransaction in finish is null and that method returns at once.
                    super.start(args);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    BaseTransaction transaction = getTransaction();
                    if(transaction == null) return;

                    Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    Object redisCommand = methodArguments[2];
                    if(!(redisCommand instanceof RedisCommand)) return;

                    String commandName = ((RedisCommand) redisCommand).$fr$getName();
                    transaction.setSubFlavour(commandName);

                    Object[] params = (Object[]) methodArguments[3];
                    // With null parameters the sub-flavour is set but no description, pivot or
                    // address is recorded.
                    if(params == null) return;

                    String paramsAsString;
                    if ("AUTH".equals(commandName)) {
                        paramsAsString = "[********]";
                    } else {
                        paramsAsString = Arrays.toString(params);
                    }

                    String commandParams = JedisConnectionSendCommand.truncateDescription(paramsAsString);
                    String description = commandName + ": " + commandParams;
                    transaction.setDescription(description);

                    String key;
                    if ("AUTH".equals(commandName)) {
                        key = "********";
                    } else if(params.length > 0) {
                        key = String.valueOf(params[0]);
                    } else {
                        key = "[]";
                    }
                    // Example: the parameters ["user:42", "x"] give the description "GET:
                    // [user:42, x]" and the pivot "user:42"; an empty parameter array gives the
                    // pivot "[]".
                    transaction.setInternalProperty("__txn_pivot", JedisConnectionSendCommand.truncateKey(key));
                    transaction.setInternalProperty("__txn_ds_type", "framework");

                    Object target = PointCutUtil.getTarget(args);
                    if(!(target instanceof RedisConnection.IFRRedisConnection)) return;

                    Object redisClient = ((RedisConnection.IFRRedisConnection) target).$fr$redisClient();
                    if(!(redisClient instanceof RedisClient.IRedisClient)) return;

                    // The client's host value is what gets stored as both the "address" property
                    // and the data source.
                    String address = ((RedisClient.IRedisClient) redisClient).$fr$getHost();

                    if (address != null) {
                        transaction.setPropertyUnsafe("address", address);
                        transaction.setInternalProperty("__txn_data_source", address);
                    }

                    // The returned value is available only in finish, which is why the promise is
                    // linked here rather than in start.
                    Object rPromise = PointCutUtil.getReturnedValue(args);
                    if(rPromise instanceof RedissonPromise.IFRRedissonPromise) {
                        RedissonPromise.IFRRedissonPromise promiseMixin = (RedissonPromise.IFRRedissonPromise) rPromise;
                        promiseMixin.$fr$setTransaction(Management.getTransactionFactory().wrapTransaction(transaction));

                        // The callback is triggered only when the promise mixin's retry flag is
                        // set, and only after the transaction has been attached to the promise.
                        if(promiseMixin.$fr$retry()) {
                            promiseMixin.$fr$callback();
                        }
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // Runs after every return and caught exception above, so an early exit in the
                    // decoration still closes the transaction.
                    super.finish(args);
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Redis";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
    }
}
