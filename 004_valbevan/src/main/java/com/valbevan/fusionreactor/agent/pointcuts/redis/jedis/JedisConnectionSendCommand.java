/*
 * Instruments the Jedis connection's command-sending methods so that each Redis command becomes a
 * tracked transaction of flavour "Redis". The class and method matchers pick the bytecode to
 * advise, and getAdvice returns advice whose start method reads the command and its byte-array
 * arguments. It filters out unwanted commands, opens the transaction, and fills in the
 * sub-flavour, the description, the host and port, and a pivot key. truncateRedis caps the
 * description and key lengths using limits read from system properties.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.jedis;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.jedis.JedisConnection;
import java.mixins.fusionreactor.api.jedis.JedisProtocolCommand;

public class JedisConnectionSendCommand extends TransactionPointCut
{

	/**
	 * Both limits are read once at class load, and Integer.getInteger falls back to the default
	 * when the property is absent or not a valid integer.
	 */
	private static final int REDIS_DESC_LIMIT = Integer.getInteger("fr.redis.description.limit", 1024);
	private static final int REDIS_KEY_LIMIT = Integer.getInteger("fr.redis.key.limit", 32);
	/**
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case, so PING is
	 * skipped by default.
	 */
	public static final boolean REDIS_PING_ENABLED = Boolean.getBoolean("fr.redis.ping.enabled");

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader)
	{
		// Class names arrive in the JVM's internal slash-separated form.
		return "redis/clients/jedis/Connection".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions)
	{
		// The first descriptor must match exactly, while the second only has to contain the
		// Protocol$Command and byte[][] parameter pair, so it matches any overload that starts
		// with them.
		return "sendCommand".equals(name) && (desc.equals("(Lredis/clients/jedis/commands/ProtocolCommand;[[B)V")
			|| desc.contains("(Lredis/clients/jedis/Protocol$Command;[[B"));
	}

	@Override
	public TransactionAdvice getAdvice(final Object args[])
	{
		return new TransactionAdvice(args)
		{
			@Override
			public void start(Object[] args)
			{
				try
				{
					// get the command and its arguments
					Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
					// The matched descriptors put the command first and its byte[][] arguments
					// second.
					Object commandObject = methodArgs[0];
					Object commandArgs = methodArgs[1];

					// command must be a command from protocol command
					if (!(commandObject instanceof JedisProtocolCommand))
					{
						return;
					}

					JedisProtocolCommand command = (JedisProtocolCommand) commandObject;
					String commandName = command.name();

					// ignore ping
					if (!REDIS_PING_ENABLED && commandName.equals("PING"))
					{
						return;
					}

					Object target = PointCutUtil.getTarget(args);
					if (target == null)
					{
						return;
					}

					// The transaction is started only after every filter has passed, so skipped
					// commands leave no transaction behind.
					super.start(args);
					BaseTransaction txn = getTransaction();
					if (txn != null)
					{
						txn.setSubFlavour(commandName);

						// get the command string from the args
						StringBuilder sb = new StringBuilder();
						if (commandArgs != null)
						{
							sb.append("[");
							// For SET with arguments foo and bar, the builder holds "[foo, bar]".
							// Each byte array is decoded with the platform default charset.
							for (byte[] array : (byte[][]) commandArgs)
							{
								if (sb.length() > 1)
								{
									sb.append(", ");
								}
								sb.append(new String(array));
							}
							sb.append("]");
						}
						String transactionDescription;

						//Make sure to retain password security in the description
						if (commandName.equals("AUTH"))
						{
							transactionDescription = "[********]";
						}
						else
						{
							transactionDescription = sb.toString();
						}
						// Truncation happens before the command prefix is added, so the "...]"
						// suffix closes the cut-off argument list.
						transactionDescription = commandName + ": " + JedisConnectionSendCommand.truncateRedis(transactionDescription, false);
						txn.setDescription(transactionDescription);

						// Connection details are recorded only when the target also implements the
						// JedisConnection mixin.
						if (target instanceof JedisConnection)
						{
							JedisConnection conn = (JedisConnection) target;

							// set key config
							String host = conn.$fr$getHost();
							int port = conn.$fr$getPort();
							txn.setInternalProperty("__txn_data_source", host);
							if (commandArgs != null)
							{
								String key;
								if (commandName.equals("AUTH"))
								{
									//Make sure to retain password security in the aggregator
									key = "********";
								}
								else
								{
									// The first argument is taken as the key. If there are no
									// arguments, or the first one is empty, the key falls back to
									// the full description.
									if (((byte[][]) commandArgs).length > 0)
									{
										byte[] bytes = ((byte[][]) commandArgs)[0];
										if (bytes.length > 0)
										{
											key = new String(bytes);
										}
										else
										{
											key = transactionDescription;
										}
									}
									else
									{
										key = transactionDescription;
									}
								}
								// With the default limit of 32, a 40-character key becomes its
								// first 32 characters followed by "...".
								txn.setInternalProperty("__txn_pivot", JedisConnectionSendCommand.truncateRedis(key, true));
							}
							txn.setInternalProperty("__txn_ds_type", "framework");

							txn.setPropertyUnsafe("host", host);
							txn.setPropertyUnsafe("port", port);
						}
					}
				} catch (Throwable t)
				{
					PointCutUtil.debugLogException(t);
				}
			}

			@Override
			public void finish(Object[] args)
			{
				super.finish(args);
			}

			@Override
			public String getFlavor(Object[] args)
			{
				return "Redis";
			}

			@Override
			public boolean canBeARecursiveSubTransaction()
			{
				return true;
			}

			@Override
			public boolean isTrackedTransaction(Object[] args)
			{
				return true;
			}
		};
	}

	/**
	 * Returns the input unchanged when it is within the limit. Otherwise it keeps the first key
	 * limit or description limit characters and appends "..." or "...]".
	 */
	public static String truncateRedis(String toTruncate, boolean key)
	{
		if (key)
		{
			if (toTruncate.length() > REDIS_KEY_LIMIT)
			{
				toTruncate = toTruncate.substring(0, REDIS_KEY_LIMIT) + "...";
			}
		}
		else
		{
			if (toTruncate.length() > REDIS_DESC_LIMIT)
			{
				toTruncate = toTruncate.substring(0, REDIS_DESC_LIMIT) + "...]";
			}
		}

		return toTruncate;
	}

}
