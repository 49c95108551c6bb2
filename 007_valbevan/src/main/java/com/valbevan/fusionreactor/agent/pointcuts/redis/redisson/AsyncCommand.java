/*
 * Records each Redisson asynchronous command call as a tracked transaction of flavour Redis. The
 * async method of CommandAsyncService gets an advice whose start reads the node address, command
 * name and parameters from the call's arguments and writes them onto the transaction. The pivot
 * key comes from ReadAsyncCommand's thread-local, so it is present only while that advice holds a
 * key on the same thread.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.redisson;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.redis.jedis.JedisConnectionSendCommand;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.redisson.NodeSource;
import java.mixins.fusionreactor.api.redisson.RedisCommand;
import java.util.Arrays;
import java.util.logging.Level;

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
				try {
					// Properties can be set only after super.start; a null transaction means
					// nothing is recorded for this call.
					super.start(args);
					BaseTransaction transaction = getTransaction();
					if (null == transaction) {
						return;
					}

					// Argument 1 must expose $fr$getAddress through the NodeSource mixin;
					// otherwise the transaction keeps only its flavour, with no address, command
					// or description.
					Object node = PointCutUtil.getMethodArgument(args, 1);
					if (!(node instanceof NodeSource.INodeSource)) {
						return;
					}

					String getAddress = ((NodeSource.INodeSource) node).$fr$getAddress();
					transaction.setPropertyUnsafe("address", getAddress);

					// A missing or unexpected command object stops here, leaving the address set
					// but no sub-flavour or description.
					Object command = PointCutUtil.getMethodArgument(args, 3);
					if (!(command instanceof RedisCommand)) {
						return;
					}

					String commandName = ((RedisCommand) command).$fr$getName();
					transaction.setSubFlavour(commandName);

					// A non-array argument 4 throws ClassCastException, which the catch below
					// logs, and a null array prints as "null". For command GET with params
					// {"user:1"} the text before truncation is "[user:1]", giving description
					// "GET: [user:1]".
					Object[] params = (Object[]) PointCutUtil.getMethodArgument(args, 4);

					String paramsAsString = Arrays.toString(params);
					paramsAsString = JedisConnectionSendCommand.truncateRedis(paramsAsString);

					transaction.setDescription(commandName + ": " + paramsAsString);

					transaction.setInternalProperty("__txn_data_source", getAddress);
					// Null unless ReadAsyncCommand's advice has stored a key on this thread and
					// not yet removed it.
					String key = ReadAsyncCommand.KEY_THREAD_LOCAL.get();
					transaction.setInternalProperty("__txn_pivot", key);
					transaction.setInternalProperty("__txn_ds_type", "framework");
				} catch (Exception e) {
					FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing pointcut.", e);
				}
			}

			@Override
			public String getFlavor(Object[] args) {
				return "Redis";
			}

			@Override
			public void finish(Object[] args) {
				super.finish(args);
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
}
