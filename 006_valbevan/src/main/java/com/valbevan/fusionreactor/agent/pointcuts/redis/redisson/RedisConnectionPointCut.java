/*
 * Advises Redisson's RedisConnection.async(long, Codec, RedisCommand, Object[]). start only reads
 * the command name so it can skip PING before super.start opens the transaction. finish runs
 * afterwards and holds all the enrichment: it sets the sub-flavour and hands the wrapped
 * transaction and its start time to the returned promise mixin. It then builds the description and
 * pivot key from the parameter array and resolves a server address. The PING switch and the
 * truncation rules come from the Jedis point cut, so both clients report in the same format.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.redisson;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.redis.jedis.JedisConnectionSendCommand;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.redisson.RedissonPromise;
import java.util.Arrays;

/**
 * This tracks a transaction for a redis action.
 * It does this by capturing the parameters and the return value of the RFuture that is
 * provided by the return. It will then set the transaction in to the RFuture mixin.
 */
public class RedisConnectionPointCut extends TransactionPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
                              ClassLoader loader) {
    return "org/redisson/client/RedisConnection".equals(className);
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                         int access, String name, String desc, String signature, String[] exceptions) {
    // Both the name and the full descriptor must match exactly, so other async overloads are not
    // advised.
    return "async".equals(name) &&
        "(JLorg/redisson/client/codec/Codec;Lorg/redisson/client/protocol/RedisCommand;[Ljava/lang/Object;)Lorg/redisson/api/RFuture;"
            .equals(desc);
  }

  @Override
  public TransactionAdvice getAdvice(final Object[] args) {
    return new TransactionAdvice(args) {
      @Override
      public void start(Object[] args) {
        try {
          Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);

          // Index 2 is the RedisCommand in the matched descriptor (long, Codec, RedisCommand,
          // Object[]).
          Object redisCommand = methodArguments[2];
          if (redisCommand == null) return;

          // Read from the command's "name" field by reflection rather than through a typed call.
          String commandName = (String) Reflection.castGetDeclaredFieldRecursive("name", redisCommand);

          if (commandName == null) return;
          if (!JedisConnectionSendCommand.REDIS_PING_ENABLED && commandName.equals("PING")) {
            return;
          }
          // Reached only for a named command that is not a skipped PING; otherwise finish finds no
          // transaction and returns at once.
          super.start(args); // creates the transaction

        } catch (Throwable t) {
          PointCutUtil.debugLogException(t);
        }
      }

      @Override
      public void finish(Object[] args) {
        try {
          // Every early return below still reaches super.finish through the finally block.
          BaseTransaction transaction = getTransaction();
          if (transaction == null) return;

          Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);

          Object redisCommand = methodArguments[2];
          if (redisCommand == null) return;

          // The name is read again here because start keeps no state between the two calls.
          String commandName = (String) Reflection.castGetDeclaredFieldRecursive("name", redisCommand);


          transaction.setSubFlavour(commandName);

          // add the transaction to the mixin
          Object rPromise = PointCutUtil.getReturnedValue(args);
          // Only promises that carry the mixin receive the wrapped transaction and its start time.
          if (rPromise instanceof RedissonPromise.IFRRedissonPromise) {
            final RedissonPromise.IFRRedissonPromise mixin =
                (RedissonPromise.IFRRedissonPromise) rPromise;
            mixin.$fr$setTransaction(Management.getTransactionFactory().wrapTransaction(transaction));
            mixin.$fr$setStartTime(transaction.getStartTime());
          }

          // With null parameters the transaction closes with just its sub-flavour; no description,
          // pivot or address is set.
          final Object[] params = (Object[]) methodArguments[3];
          if(params == null) return;

          // The redisClient field is read from args[1], and a null client also skips the
          // description, pivot and address.
          Object redisClient = Reflection.castGetDeclaredFieldRecursive("redisClient", args[1]);

          if (redisClient == null) return;

          Object uri = Reflection.getDeclaredFieldValue("uri", redisClient);

          // Without a uri, the address comes from getAddr().getHostString() and stays "unknown" if
          // either is null. With a uri, getHost is used, and its result may be null.
          String address = "unknown";
          if (uri == null) {
            Object net = Reflection.callDeclaredMethodRecursive("getAddr", null, redisClient, null);
            if(net != null) {
              Object hostname = Reflection.callDeclaredMethodRecursive("getHostString", null, net, null);
              if(hostname!= null) {
                address = String.valueOf(hostname);
              }
            }
          } else {
            address = (String) Reflection.castCallMethod("getHost", null, uri, null);
          }

          String paramsAsString;
          if(commandName.equals("AUTH")){
            paramsAsString = "[********]";
          } else {
            // Arrays.toString matches the Jedis bracket format; for example, params {"k", 1} give
            // the description "SET: [k, 1]".
            paramsAsString = Arrays.toString(params);
          }
          String transactionDescription = commandName + ": " + JedisConnectionSendCommand.truncateRedis(paramsAsString, false);
          transaction.setDescription(transactionDescription);

          String key;
          if(commandName.equals("AUTH")){
            key = "********";
          } else {
            if (params.length > 0) {
              // The first parameter becomes the pivot, cut to the key limit plus "..." when
              // longer.
              key = String.valueOf(params[0]);
            } else {
              key = transactionDescription;
            }
          }

          transaction.setInternalProperty("__txn_pivot", JedisConnectionSendCommand.truncateRedis(key, true));

          transaction.setInternalProperty("__txn_ds_type", "framework");

          if (address != null) {
            transaction.setPropertyUnsafe("address", address);
            transaction.setInternalProperty("__txn_data_source", String.valueOf(address));
          }
        } catch (Throwable t) {
          PointCutUtil.debugLogException(t);
        } finally {
          // Runs in every case, so the transaction is always closed, even after an exception.
          super.finish(args);
        }
      }

      @Override
      public String getFlavor(Object[] args) {
        return "Redis";
      }

      @Override
      public boolean canBeARecursiveSubTransaction() {
        // Unlike the Jedis advice, this one reports that it cannot be a recursive sub-transaction.
        return false;
      }

    };
  }

}
