/*
 * Instruments Redisson's RedisConnection.async(long, Codec, RedisCommand, Object[]) so that each
 * command runs as a Redis transaction. The start method opens the transaction only when the third
 * argument is a RedisCommand with a name, and it skips PING unless the shared Jedis flag allows
 * it. After the call returns, finish records the command name, a truncated argument description,
 * the pivot key (masked for AUTH), and the client host and port. It then passes the wrapped
 * transaction and the current trace context to the returned promise or future mixin.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.redisson;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.redis.jedis.JedisConnectionSendCommand;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.redisson.CompletableFutureWrapper;
import java.mixins.fusionreactor.api.redisson.RedisClient;
import java.mixins.fusionreactor.api.redisson.RedisCommand;
import java.mixins.fusionreactor.api.redisson.RedisConnection;
import java.mixins.fusionreactor.api.redisson.RedissonPromise;
import java.util.Arrays;

public class RedisConnectionPointCut extends TransactionPointCut {

	@Override
	public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
		// Class names arrive in internal slash form, so only Redisson's RedisConnection class
		// matches.
		return "org/redisson/client/RedisConnection".equals( className );
	}

	@Override
	public boolean matches( final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access, final String name, final String desc, final String signature, final String[] exceptions ) {
		// The descriptor pins the overload whose parameters are long, Codec, RedisCommand and
		// Object[], so argument index 2 is the command and index 3 is its parameters.
		return "async".equals( name )
			&& "(JLorg/redisson/client/codec/Codec;Lorg/redisson/client/protocol/RedisCommand;[Ljava/lang/Object;)Lorg/redisson/api/RFuture;".equals( desc );
	}

	@Override
	public TransactionAdvice getAdvice( Object[] args ) {
		return new TransactionAdvice( args ) {
			@Override
			public void start( Object[] args ) {
				try {
					Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments( args );
					Object redisCommand = methodArguments[ 2 ];
					// A null or foreign command value returns before super.start, so no
					// transaction is opened.
					if ( !(redisCommand instanceof RedisCommand) ) {
						return;
					}
					String commandName = ( (RedisCommand) redisCommand ).$fr$getName();
					if ( commandName == null ) {
						return;
					}
					// PING is skipped unless JedisConnectionSendCommand.REDIS_PING_ENABLED is set,
					// which keeps the PING setting shared with the Jedis instrumentation.
					if ( !JedisConnectionSendCommand.REDIS_PING_ENABLED && commandName.equals( "PING" ) ) {
						return;
					}
					super.start( args );
				}
				catch ( Throwable t ) {
					// Failures are logged at debug level and swallowed, so instrumentation errors
					// never reach the Redis caller.
					PointCutUtil.debugLogException( t );
				}
			}

			@Override
			public void finish( Object[] args ) {
				try {
					BaseTransaction transaction = getTransaction();
					// Without a transaction there is nothing to annotate, and the finally block
					// still calls super.finish.
					if ( transaction == null ) {
						return;
					}

					Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments( args );
					Object redisCommand = methodArguments[ 2 ];
					if ( !(redisCommand instanceof RedisCommand) ) {
						return;
					}
					String commandName = ( (RedisCommand) redisCommand ).$fr$getName();
					// The sub-flavour is set before the null-params check, so a command with null
					// parameters still records its name.
					transaction.setSubFlavour( commandName );

					Object[] params = (Object[]) methodArguments[ 3 ];
					if ( params == null ) {
						return;
					}

					// AUTH parameters are masked so credentials never appear in the description;
					// for example, GET with ["user:1"] gives "GET: [user:1]" before truncation.
					String paramsAsString = "AUTH".equals( commandName ) ? "[********]" : Arrays.toString( params );
					String commandParams = JedisConnectionSendCommand.truncateDescription( paramsAsString );
					String description = commandName + ": " + commandParams;
					transaction.setDescription( description );

					String key;
					// The pivot is the first parameter, for example "user:1" for that GET; AUTH is
					// masked, and an empty array yields "[]".
					if ( "AUTH".equals( commandName ) ) {
						key = "********";
					}
					else if ( params.length > 0 ) {
						key = String.valueOf( params[ 0 ] );
					}
					else {
						key = "[]";
					}
					transaction.setInternalProperty( "__txn_pivot", JedisConnectionSendCommand.truncateKey( key ) );
					transaction.setInternalProperty( "__txn_ds_type", "framework" );

					Object target = PointCutUtil.getTarget( args );
					// Host, port and future linkage all need the connection and client mixins, so
					// a target without them stops here.
					if ( !( target instanceof RedisConnection.IFRRedisConnection ) ) {
						return;
					}
					Object redisClient = ( (RedisConnection.IFRRedisConnection) target ).$fr$redisClient();
					if ( !( redisClient instanceof RedisClient.IRedisClient ) ) {
						return;
					}
					String address = ( (RedisClient.IRedisClient) redisClient ).$fr$getHost();
					if ( address != null ) {
						transaction.setPropertyUnsafe( "address", address );
						transaction.setInternalProperty( "__txn_data_source", address );
					}
					int port = ( (RedisClient.IRedisClient) redisClient ).$fr$getPort();
					// A port of -1 is treated as unknown and not recorded.
					if ( port != -1 ) {
						transaction.setPropertyUnsafe( "port", port );
					}

					Object returnedValue = PointCutUtil.getReturnedValue( args );
					// Both future shapes receive a wrapped transaction together with the trace
					// context that is current at this point.
					if ( returnedValue instanceof RedissonPromise.IFRRedissonPromise) {
						RedissonPromise.IFRRedissonPromise promiseMixin = ( (RedissonPromise.IFRRedissonPromise) returnedValue );
						promiseMixin.$fr$setTransaction( Management.getTransactionFactory().wrapTransaction( transaction ) );
						ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
						if ( tracesAPIWrapper != null ) {
							promiseMixin.$fr$setParentContext( tracesAPIWrapper.getCurrentContext() );
						}
						if ( promiseMixin.$fr$retry() ) {
							// When $fr$retry() returns true, the promise callback is invoked here
							// directly.
							promiseMixin.$fr$callback();
						}
					} else if (returnedValue instanceof CompletableFutureWrapper.IFRCompletableFutureWrapper) {
						Object parentContext = null;
						ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
						if ( tracesAPIWrapper != null ) {
							parentContext = tracesAPIWrapper.getCurrentContext();
						}
						((CompletableFutureWrapper.IFRCompletableFutureWrapper)returnedValue).$fr$onComplete(
							Management.getTransactionFactory().wrapTransaction(transaction), parentContext
						);
					}
				}
				catch ( Throwable t ) {
					PointCutUtil.debugLogException( t );
				} finally {
					// Running super.finish in finally covers every early return and every caught
					// exception.
					super.finish( args );
				}
			}

			@Override
			public String getFlavor( Object[] args ) {
				return "Redis";
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				// This advice reports that it cannot act as a recursive sub-transaction.
				return false;
			}
		};
	}
}
