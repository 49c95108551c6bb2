/*
 * Turns each start of the IMAP tag into an external-call transaction. The pointcut matches the tag
 * class and its doStartTag method, and the returned advice, once the base start has opened a
 * transaction, reads the tag through the mixin interface. It records the action as method and
 * subflavour, a data source built from connection, server and port, a pivot and description naming
 * the target, and boolean and folder settings as sorted extras. Errors are caught inside start and
 * stored on the transaction with the description cleared.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.mixins.fusionreactor.api.coldfusion.CFIMAPMixin;
import java.util.TreeMap;

public class CFIMAPStartTagPointCut extends TransactionPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "coldfusion/tagext/net/IMapTag".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
						   String className, int access, String name,
						   String desc, String signature, String[] exceptions) {
		// Any method named doStartTag matches, whatever its descriptor.
		return "doStartTag".equals(name);
	}


	@Override
	public TransactionAdvice getAdvice(final Object[] args) {
		return new TransactionAdvice(args) {

			@Override
			public void start(Object[] args) {
				try {
					super.start(args);
					BaseTransaction transaction = getTransaction();

					if (transaction != null) {
						Object iMapTag = PointCutUtil.getTarget(args);
						// A target without the mixin throws ClassCastException here, which lands
						// in the catch path.
						CFIMAPMixin.$fr$ICFIMAPMixin cfIMap = (CFIMAPMixin.$fr$ICFIMAPMixin) iMapTag;

						String action = cfIMap.getAction();
						String name = cfIMap.getName();
						// port is boxed; the comparisons with -1 below unbox it, so a null port
						// throws into the catch path, while -1 means the port is left out.
						Integer port = cfIMap.getPort();
						String server = cfIMap.getServer();
						String username = cfIMap.getUsername();

						String uid = cfIMap.getUID();
						String connection = cfIMap.$fr$getConnectionName();
						String folder = cfIMap.getFolder();
						String messageNumber = cfIMap.getMessagenumber();
						String newFolder = cfIMap.getNewFolder();
						// These four are primitives, so once boxed they are always non-null and
						// always present as extras, even when false.
						boolean isGenUniqueFileNames = cfIMap.isGenerateuniquefilenames();
						boolean useSSL = cfIMap.isUseSSL();
						boolean recurse = cfIMap.$fr$getRecurse();
						boolean stopOnError = cfIMap.$fr$getStopOnError();

						TreeMap<String, Object> props = new TreeMap<>();
						PropertyUtil.addPropIfNotNull(props, "Username", username);
						PropertyUtil.addPropIfNotNull(props, "Folder", folder);
						PropertyUtil.addPropIfNotNull(props, "New Folder", newFolder);
						PropertyUtil.addPropIfNotNull(props, "Message Number", messageNumber);
						PropertyUtil.addPropIfNotNull(props, "Is Generate Unique File Names", isGenUniqueFileNames);
						PropertyUtil.addPropIfNotNull(props, "Use SSL", useSSL);
						PropertyUtil.addPropIfNotNull(props, "Recurse", recurse);
						PropertyUtil.addPropIfNotNull(props, "Stop on error", stopOnError);

						// Precedence is connection, then server, then the literal; server "mail"
						// gives "mail" with port -1 and "mail:993" with port 993.
						String datasource = "CFIMAP";
						if (connection != null) {
							datasource = connection;
						} else if (server != null) {
							datasource = server;
							if (port != -1) {
								datasource += ":" + port;
							}
						}
						transaction.setInternalProperty("__txn_data_source", datasource);
						transaction.setInternalProperty("__txn_ds_type", "external");
						// A null action throws here and ends in the catch path.
						transaction.setSubFlavour(action.toLowerCase());

						PropertyUtil.addTransactionPropIfNotNull(transaction, "method", action.toUpperCase());
						StringBuilder str = new StringBuilder();
						// The leading space is where the lowercased action is inserted later,
						// after the pivot has been stored without it.
						str.append(" ");
						
						if (connection != null) {
							str.append(connection);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "connection", connection);
						}
						if (server != null) {
							if (connection != null) str.append("@");
							str.append(server);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "host", server);
							if (port != -1){
								PropertyUtil.addTransactionPropIfNotNull(transaction, "port", port);
								str.append(":").append(port);
							}
						}
						// Name and uid follow the host, each after one space; action "GetAll",
						// server "mail", port 993 and name "q" give pivot " mail:993 q" and
						// description "getall mail:993 q".
						if (name != null) {
							str.append(" ").append(name);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "name", name);
						}
						if (uid != null) {
							str.append(" ").append(uid);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "uid", uid);
						}

						transaction.setInternalProperty("__txn_pivot", str.toString());
						str.insert(0, action.toLowerCase());
						transaction.setDescription(str.toString());
						PropertyUtil.addTxnExtras(transaction, props);
					}

				} catch (Throwable t) {
					PointCutUtil.debugLogException(t.getMessage(), t);
					// The inner try keeps a failure while recording the error from escaping start.
					try {
						BaseTransaction transaction = getTransaction();
						if (transaction != null) {
							transaction.setDescription("");
							transaction.setProperty("__txn_fr_error", StringUtils.printStackTraceToString(t));
						}
					} catch (Throwable ignored) {}
				}
			}

			@Override
			public String getFlavor(Object[] args) {
				return "CFIMAP";
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			}

		};
	}
}
