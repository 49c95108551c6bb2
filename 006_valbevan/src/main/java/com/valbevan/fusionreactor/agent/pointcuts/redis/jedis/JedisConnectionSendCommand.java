/*
 * Records each Jedis Connection.sendCommand call as a "Redis" transaction. start first checks the
 * command type and the PING switch, then opens the transaction through super.start, and only then
 * fills in the sub-flavour, a description built from the byte-array arguments, a pivot key, and
 * the host and port. AUTH arguments are masked in both the description and the key. truncateRedis
 * and the PING switch are public and static, so the Redisson point cut reuses them and applies the
 * same limits.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.jedis;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.jedis.JedisConnection;
import java.mixins.fusionreactor.api.jedis.JedisProtocolCommand;

public class JedisConnectionSendCommand extends TransactionPointCut {


  /**
   * Read once when the class loads; -Dfr.redis.description.limit overrides the default of 1024
   * characters.
   */
  private static final int REDIS_DESC_LIMIT = Integer.getInteger("fr.redis.description.limit", 1024);
  /**
   * Caps pivot keys; the default is 32 characters unless fr.redis.key.limit is set.
   */
  private static final int REDIS_KEY_LIMIT = Integer.getInteger("fr.redis.key.limit", 32);
  /**
   * Boolean.getBoolean makes this false unless the system property is "true", ignoring case.
   */
  public static final boolean REDIS_PING_ENABLED = Boolean.getBoolean("fr.redis.ping.enabled");

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
                              ClassLoader loader) {
    return "redis/clients/jedis/Connection".equals(className);
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                         int access, String name, String desc, String signature, String[] exceptions) {
    // The first descriptor must match exactly, with the ProtocolCommand interface and a void
    // return; the second uses contains, so any descriptor starting with the Protocol$Command enum
    // and byte[][] matches.
    return "sendCommand".equals(name) &&
        (desc.equals("(Lredis/clients/jedis/commands/ProtocolCommand;[[B)V") || desc.contains
            ("(Lredis/clients/jedis/Protocol$Command;[[B"));
  }

  @Override
  public TransactionAdvice getAdvice(final Object[] args) {
    return new TransactionAdvice(args) {
      @Override
      public void start(Object[] args) {
        try {
          Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);

          Object commandObject = methodArgs[0];
          Object commandArgs = methodArgs[1];
          // Commands not carrying the mixin interface get no transaction at all.
          if(!(commandObject instanceof JedisProtocolCommand)){
            return;
          }
          JedisProtocolCommand command = (JedisProtocolCommand) commandObject;
          String commandName = command.name();

          // This check comes before super.start, so a skipped PING never creates a transaction.
          if(!REDIS_PING_ENABLED && commandName.equals("PING")){
            return;
          }

          Object target = PointCutUtil.getTarget(args);

          if(target == null) return;
          super.start(args); // creates the transaction

          BaseTransaction transaction = getTransaction();
          // super.start may decline to create a transaction, and then nothing below applies.
          if (transaction == null) return;

          transaction.setSubFlavour(commandName);

          StringBuilder sb = new StringBuilder();
          // For arguments "user:1" and "x" this builds "[user:1, x]". After "[" the length is 1,
          // so the separator is added only before the second and later elements. Null arguments
          // leave the description empty, giving "GET: ".
          if(commandArgs != null) {
            sb.append("[");
            for (byte[] array : (byte[][]) commandArgs) {
              if (sb.length() > 1) sb.append(", ");
              sb.append(new String(array));
            }
            sb.append("]");
          }

          String transactionDescription;
          if(commandName.equals("AUTH")){
                transactionDescription = "[********]";
              } else {
                transactionDescription = sb.toString();
              }

          // A long description is cut to the limit, and "...]" is appended so the closing bracket
          // is kept.
          transactionDescription = commandName + ": " + truncateRedis(transactionDescription, false);
          transaction.setDescription(transactionDescription);

          if(target instanceof JedisConnection) {
            final JedisConnection conn = (JedisConnection) target;
            final String host = conn.getHost();
            final int port = conn.getPort();

            transaction.setInternalProperty("__txn_data_source", host);

            if(commandArgs != null) {
              String key;
              if(commandName.equals("AUTH")){
                key = "********";
              } else {
                // The key is the first argument decoded with the default charset. It falls back to
                // the whole description when there are no arguments or the first one is empty.
                if (((byte[][]) commandArgs).length > 0) {
                  final byte[] bytes = ((byte[][]) commandArgs)[0];
                  if (bytes.length > 0) {
                    key = new String(bytes);
                  } else {
                    key = transactionDescription;
                  }
                } else {
                  key = transactionDescription;
                }
              }

              transaction.setInternalProperty("__txn_pivot", truncateRedis(key, true));
            }

            transaction.setInternalProperty("__txn_ds_type", "framework");

            transaction.setPropertyUnsafe("host", host);
            transaction.setPropertyUnsafe("port", port);
          }
        } catch (Throwable t) {
          PointCutUtil.debugLogException(t);
        }
      }

      @Override
      public void finish(Object[] args) {
        // Only delegates; all enrichment happens in start, before the command runs.
        super.finish(args);
      }

      @Override
      public String getFlavor(Object[] args) {
        return "Redis";
      }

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

  /**
   * For example, a 40-character key with the default key limit of 32 becomes its first 32
   * characters plus "...". Strings at or under the limit come back unchanged.
   */
  public static String truncateRedis(String toTruncate, boolean key) {
    if(key) {
      if (toTruncate.length() > REDIS_KEY_LIMIT) {
        toTruncate = toTruncate.substring(0, REDIS_KEY_LIMIT) + "...";
      }
    } else {
      if (toTruncate.length() > REDIS_DESC_LIMIT) {
        toTruncate = toTruncate.substring(0, REDIS_DESC_LIMIT) + "...]";
      }
    }
    return toTruncate;
  }

}
