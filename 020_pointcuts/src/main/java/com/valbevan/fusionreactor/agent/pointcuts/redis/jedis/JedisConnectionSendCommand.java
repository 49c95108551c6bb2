/*
 * Records each Jedis Connection.sendCommand call as a Redis sub-transaction. Before the command
 * runs, start reads the command name and the byte-array arguments and skips PING unless enabled.
 * It then opens the transaction through the base advice and sets the sub-flavour and a truncated
 * description. When the connection has a host field, it also sets the data source, pivot key and
 * address. AUTH arguments are masked in both the description and the key. truncateRedis applies
 * two length limits read once from system properties.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.jedis;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class JedisConnectionSendCommand extends TransactionPointCut {

    /**
     * Default limits are 1024 characters for descriptions and 32 for keys.
     */
    private static final int REDIS_DESC_LIMIT = Integer.getInteger("fr.redis.description.limit", 1024);
    private static final int REDIS_KEY_LIMIT = Integer.getInteger("fr.redis.key.limit", 32);
    public static final boolean REDIS_PING_ENABLED = Boolean.getBoolean("fr.redis.ping.enabled");

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "redis/clients/jedis/Connection".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Two overloads match: the exact ProtocolCommand descriptor, and any descriptor whose
        // parameters begin with the Protocol$Command enum and byte[][].
        return "sendCommand".equals(name) && (desc.equals("(Lredis/clients/jedis/commands/ProtocolCommand;[[B)V") || desc.contains("(Lredis/clients/jedis/Protocol$Command;[[B"));
    }

    @Override
    public TransactionAdvice getAdvice(final Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
                    Object command = methodArgs[0];
                    Object commandArgs = methodArgs[1];
                    if (command == null) {
                        return;
                    }
                    Object raw;
                    String description = PointCutUtil.getMethodDescription(args);
                    // The enum form yields its name through name() and the interface form through
                    // getRaw(). getRaw may return bytes, and both results become commandName
                    // below.
                    if (description.contains("Protocol$Command")) {
                        raw = Reflection.castCallMethod("name", null, command, null);
                    } else {
                        raw = Reflection.castCallMethod("getRaw", null, command, null);
                    }
                    Object target = PointCutUtil.getTarget(args);
                    if (target == null || raw == null) {
                        return;
                    }
                    String commandName = raw instanceof byte[] ? new String((byte[]) raw) : String.valueOf(raw);
                    // Returning before super.start means no transaction is created at all for a
                    // skipped PING.
                    if (!REDIS_PING_ENABLED && commandName.equals("PING")) {
                        return;
                    }
                    super.start(args);
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }
                    transaction.setSubFlavour(commandName);
                    StringBuilder sb = new StringBuilder();
                    if (commandArgs != null) {
                        sb.append("[");
                        for (byte[] array : ((byte[][]) commandArgs)) {
                            // A length above 1 means an element already follows the opening
                            // bracket. SET with k and v yields [k, v].
                            if (sb.length() > 1) {
                                sb.append(", ");
                            }
                            sb.append(new String(array));
                        }
                        sb.append("]");
                    }
                    String transactionDescription;
                    if (commandName.equals("AUTH")) {
                        transactionDescription = "[********]";
                    } else {
                        transactionDescription = sb.toString();
                    }
                    // The description is truncated before the command name is prefixed, so the
                    // limit applies to the argument list only. SET with k and v gives "SET: [k,
                    // v]".
                    transactionDescription = commandName + ": " + truncateRedis(transactionDescription, false);
                    transaction.setDescription(transactionDescription);
                    String host = (String) Reflection.castGetDeclaredFieldRecursive("host", target);
                    if (host != null) {
                        transaction.setInternalProperty("__txn_data_source", host);
                        if (commandArgs != null) {
                            // The first argument is taken as the key. If there is none or it is
                            // empty, the whole prefixed description becomes the pivot instead.
                            String key;
                            if (commandName.equals("AUTH")) {
                                key = "********";
                            } else if (((byte[][]) commandArgs).length > 0) {
                                byte[] bytes = ((byte[][]) commandArgs)[0];
                                if (bytes.length > 0) {
                                    key = new String(bytes);
                                } else {
                                    key = transactionDescription;
                                }
                            } else {
                                key = transactionDescription;
                            }
                            // With the default limit, a 40-character key becomes its first 32
                            // characters plus "...".
                            transaction.setInternalProperty("__txn_pivot", truncateRedis(key, true));
                        }
                        transaction.setInternalProperty("__txn_ds_type", "framework");
                        // Data source type and address are set only when a host was found.
                        transaction.setPropertyUnsafe("address", host);
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }

            }

            @Override
            public void finish(Object[] args) {
                super.finish(args);
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Redis";
            }

            // This method and isTrackedTransaction return true for every call, whatever the
            // arguments.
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

    public static String truncateRedis(String toTruncate, boolean key) {
        if (key) {
            if (toTruncate.length() > REDIS_KEY_LIMIT) {
                toTruncate = toTruncate.substring(0, REDIS_KEY_LIMIT) + "...";
            }
        } else if (toTruncate.length() > REDIS_DESC_LIMIT) {
            // The description starts with "[", so its cut form closes with "...]". With the
            // default limit, a 2000-character list keeps 1024 characters plus those four.
            toTruncate = toTruncate.substring(0, REDIS_DESC_LIMIT) + "...]";
        }
        return toTruncate;
    }

}
