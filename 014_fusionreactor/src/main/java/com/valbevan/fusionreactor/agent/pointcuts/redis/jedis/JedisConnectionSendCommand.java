/*
 * Records each Jedis `Connection.sendCommand` call as a "Redis" transaction, except PING when it
 * is disabled. The transaction gets the command name as its sub-flavour, a description built from
 * the byte-array arguments, the connection host and port, and the first argument as its pivot key.
 * `AUTH` arguments are masked in both the description and the key. The size limits and the PING
 * switch are read once from system properties. The two truncation helpers and the PING flag are
 * public statics that the Redisson pointcuts also use.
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
     * Integer.getInteger reads the property when the class loads and falls back to 1024 if it is
     * absent or not a number; the key limit works the same way with 32.
     */
    private static final int REDIS_DESC_LIMIT = Integer.getInteger("fr.redis.description.limit", 1024);
    private static final int REDIS_KEY_LIMIT = Integer.getInteger("fr.redis.key.limit", 32);
    /**
     * Boolean.getBoolean is false unless the property is set to "true", so PING commands are
     * skipped by default.
     */
    public static final boolean REDIS_PING_ENABLED = Boolean.getBoolean("fr.redis.ping.enabled");

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Class names arrive in internal JVM form with slashes, so only the exact Jedis Connection
        // class matches.
        return "redis/clients/jedis/Connection".equals(className);
    }

    /**
     * The first descriptor must match exactly, including the void return. The second is a
     * substring test, so any return type after the Protocol$Command argument prefix also matches.
     */
    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {

        // Accept either sendCommand descriptor
        return "sendCommand".equals(name) &&
                (desc.equals("(Lredis/clients/jedis/commands/ProtocolCommand;[[B)V")
                        || desc.contains("(Lredis/clients/jedis/Protocol$Command;[[B"));
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // The matched descriptors give two arguments: the command object at index 0
                    // and the byte[][] argument array at index 1.
                    Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
                    Object commandObject = methodArgs[0];
                    Object commandArgs = methodArgs[1];
                    // Returning before super.start means no transaction is opened at all for
                    // commands that don't carry the mixin interface.
                    if (!(commandObject instanceof JedisProtocolCommand)) {
                        return;
                    }
                    JedisProtocolCommand command = (JedisProtocolCommand) commandObject;
                    String commandName = command.name();

                    // ignore PING if not enabled
                    if (!REDIS_PING_ENABLED && commandName.equals("PING")) {
                        return;
                    }
                    Object target = PointCutUtil.getTarget(args);
                    if (target == null) {
                        return;
                    }
                    // Everything below only decorates the transaction that super.start opened; it
                    // is skipped if getTransaction returns null.
                    super.start(args);
                    BaseTransaction transaction = this.getTransaction();
                    if (transaction != null) {
                        transaction.setSubFlavour(commandName);

                        // Builds "[a, b]": after "[" the length is 1, so a separator is added
                        // before every element except the first. With arguments "k" and "v" the
                        // result is "[k, v]". A null argument array leaves it empty, and the
                        // description then becomes "GET: ".
                        StringBuilder sb = new StringBuilder();
                        if (commandArgs != null) {
                            sb.append("[");
                            for (byte[] array : (byte[][]) commandArgs) {
                                if (sb.length() > 1) {
                                    sb.append(", ");
                                }
                                sb.append(new String(array));
                            }
                            sb.append("]");
                        }

                        String description = "AUTH".equals(commandName) ? "[********]" : sb.toString();
                        // Produces e.g. "SET: [k, v]". Only the argument part is truncated; the
                        // command name is always kept whole.
                        description = commandName + ": " + truncateDescription(description);
                        transaction.setDescription(description);

                        // Host, port and data source are recorded only when the target implements
                        // the JedisConnection mixin.
                        if (target instanceof JedisConnection) {
                            JedisConnection conn = (JedisConnection) target;

                            String host = conn.getHost();
                            int port = conn.getPort();

                            transaction.setInternalProperty("__txn_data_source", host);
                            if (commandArgs != null) {

                                // The pivot is the first argument, usually the Redis key. An empty
                                // argument array and an empty first argument both become "[]".
                                String key;
                                if ("AUTH".equals(commandName)) {
                                    key = "********";
                                } else if (((byte[][]) commandArgs).length > 0) {
                                    byte[] bytes = ((byte[][]) commandArgs)[0];
                                    if (bytes.length > 0) {
                                        key = new String(bytes);
                                    } else {
                                        key = "[]";
                                    }
                                } else {
                                    key = "[]";
                                }
                                transaction.setInternalProperty("__txn_pivot", truncateKey(key));
                            }
                            transaction.setInternalProperty("__txn_ds_type", "framework");
                            transaction.setPropertyUnsafe("host", host);
                            transaction.setPropertyUnsafe("port", port);
                        }
                    }
                } catch (Throwable t) {
                    // Any failure in this decoration is caught and only debug-logged, so it
                    // doesn't reach the Jedis call being measured.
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
     * With the default limit of 32, a 40-character key becomes its first 32 characters plus "...".
     * A key of 32 characters or fewer is returned unchanged.
     */
    public static String truncateKey(String key) {
        return key.length() > REDIS_KEY_LIMIT ? key.substring(0, REDIS_KEY_LIMIT) + "..." : key;
    }

    /**
     * Descriptions longer than the limit are cut to the limit plus "...]", so a bracketed list
     * that loses its closing bracket still ends with one.
     */
    public static String truncateDescription(String description) {
        return description.length() > REDIS_DESC_LIMIT ? description.substring(0, REDIS_DESC_LIMIT) + "...]" : description;
    }
}
