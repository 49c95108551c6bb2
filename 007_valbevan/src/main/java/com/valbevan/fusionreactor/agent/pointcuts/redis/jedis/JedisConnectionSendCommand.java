package com.valbevan.fusionreactor.agent.pointcuts.redis.jedis;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class JedisConnectionSendCommand extends TransactionPointCut {
    private static final int REDIS_DESC_LIMIT = Integer.getInteger("fr.redis.description.limit", 1024);
    private static final int REDIS_KEY_LIMIT = Integer.getInteger("fr.redis.key.limit", 32);

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "redis/clients/jedis/Connection".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classFileBuffer, Class<?> classBeingRedefined, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // One signature must match exactly; the Protocol$Command form is a prefix match, so any
        // return type is accepted.
        return "sendCommand".equals(name) && (desc.equals("(Lredis/clients/jedis/commands/ProtocolCommand;[[B)V") || desc.contains("(Lredis/clients/jedis/Protocol$Command;[[B"));
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                // Called outside the try block, so a failure while the transaction starts is
                // passed to the caller instead of being logged.
                super.start(args);
                try {
                    BaseTransaction transaction = getTransaction();
                    if(transaction == null) return;

                    // The method descriptors matched above guarantee two arguments: argument 0 is
                    // the command and argument 1 is the byte[][] arguments.
                    Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
                    Object command = methodArgs[0];
                    Object commandArgs = methodArgs[1];

                    if(command != null) {
                        Object raw;
                        // command can be either Protocol.Command or ProtocolCommand.
                        // Protocol.Command is an enum, so its name is used.
                        if(PointCutUtil.getMethodDescription(args).contains("Protocol$Command")) {
                            raw = Reflection.castCallMethod("name", null, command, null);
                        } else {
                            // ProtocolCommand provides the raw command bytes.
                            raw = Reflection.castCallMethod("getRaw", null, command, null);
                        }

                        if(raw != null) {
                            // Byte arrays are decoded with the platform default charset; name()
                            // returns a String, which is used as it stands.
                            String commandName = (raw instanceof byte[]) ? new String((byte[]) raw) : String.valueOf(raw);

                            transaction.setSubFlavour(commandName);

                            StringBuilder sb = new StringBuilder();

                            if(commandArgs != null) {
                                sb.append("[");
                                byte[][] commandArgsBytes = (byte[][]) commandArgs;

                                for(byte[] c : commandArgsBytes) {
                                    // A length greater than 1 means the builder holds more than
                                    // the opening bracket, so a separator goes before every
                                    // argument except the first.
                                    if(sb.length() > 1) {
                                        sb.append(", ");
                                    }
                                    sb.append(new String(c));
                                }
                                sb.append("]");
                            }

                            // With no arguments the builder is empty, so the description is just
                            // the command name followed by ": ".
                            String transactionDescription = commandName + ": " + truncateRedis(sb.toString());
                            transaction.setDescription(transactionDescription);
                        }
                    }

                    Object target = PointCutUtil.getTarget(args);
                    if(target != null) {
                        String host = (String) Reflection.castGetDeclaredFieldRecursive("host", target);

                        if(host != null) {
                            transaction.setInternalProperty("__txn_data_source", host);
                            if(commandArgs != null && ((byte[][]) commandArgs).length > 0) {
                                // The first argument, usually the key, becomes the pivot and is
                                // cut to the shorter key limit.
                                transaction.setInternalProperty("__txn_pivot", truncateRedis(new String(((byte[][]) commandArgs)[0]), true));
                            }
                            transaction.setInternalProperty("__txn_ds_type", "framework");
                            transaction.setPropertyUnsafe("address", host);

                        }
                    }
                } catch(Throwable t) {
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
                // Allows nested Redis commands to be recorded as sub-transactions of one another.
                return true;
            }

            /**
             * All commands are tracked.
             *
             * @param args the arguments passed to the method.
             * @return if this command should be tracked
             */
            @Override
            public boolean isTrackedTransaction(Object[] args) {
                return true;
            }
        };
    }

    /**
     * Truncate the full description to be less than or equal to that specified by the {@code fr.redis.description.limit}
     * property with default of 1024.
     *
     * @param toTruncate the full description
     * @return the truncated description
     */
    public static String truncateRedis(String toTruncate) {
        return truncateRedis(toTruncate, false);
    }

    /**
     * Truncate the full description to be less than or equal to that specified by the {@code fr.redis.description.limit}
     * property with default of 1024,
     * or {@code fr.redis.key.limit} with a default of 32 if this description is from a key.
     *
     * @param toTruncate the full description
     * @param key        if this is from a key, truncate it more
     * @return the truncated description
     */
    public static String truncateRedis(String toTruncate, boolean key) {
        if(key) {
            if(toTruncate.length() > REDIS_KEY_LIMIT) {
                // The result can be up to three characters longer than the limit because of the
                // "..." suffix; for example, 40 characters become 32 plus "...".
                toTruncate = toTruncate.substring(0, REDIS_KEY_LIMIT) + "...";
            }
        } else {
            if(toTruncate.length() > REDIS_DESC_LIMIT) {
                // The suffix "...]" restores the closing bracket of the argument list, since the
                // cut removed it.
                toTruncate = toTruncate.substring(0, REDIS_DESC_LIMIT) + "...]";
            }
        }
        return toTruncate;
    }
}
