/*
 * Turns each start of the FTP tag into an external-call transaction described by the tag's own
 * settings. The pointcut picks the class and method, and getAdvice returns an anonymous advice
 * whose start first lets the base advice open the transaction and then reads the tag through the
 * mixin interface. From those values it derives a data source, a pivot, a description and a set of
 * sorted extras. Any failure inside start is caught there, so the advised tag call never sees it,
 * and the transaction is left with an empty description and the stack trace as a property.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.mixins.fusionreactor.api.coldfusion.CFFTPMixin;
import java.util.TreeMap;

public class CFFTPStartTagPointCut extends TransactionPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// Class names arrive in JVM internal form, so the literal uses slashes, not dots.
		return "coldfusion/tagext/net/FtpTag".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
						   String className, int access, String name,
						   String desc, String signature, String[] exceptions) {
		// Only the method name is checked, so every doStartTag overload in the matched class is
		// advised whatever its descriptor.
		return "doStartTag".equals(name);
	}


	@Override
	public TransactionAdvice getAdvice(final Object[] args) {
		return new TransactionAdvice(args) {

			@Override
			public void start(Object[] args) {
				try {
					// The base start must run before getTransaction is read; a null transaction
					// means nothing is recorded and the tag is left alone.
					super.start(args);
					BaseTransaction transaction = getTransaction();

					if (transaction != null) {
						Object ftpTag = PointCutUtil.getTarget(args);
						// The cast assumes the target carries the mixin; if it does not, the
						// ClassCastException ends in the catch below.
						CFFTPMixin.$fr$ICFFPTMixin cfftp = (CFFTPMixin.$fr$ICFFPTMixin) ftpTag;

						int port = cfftp.getPort();
						String connection = cfftp.getConnection();
						String server = cfftp.getServer();
						String action = cfftp.getAction();
						String directory = cfftp.getDirectory();
						String remoteFile = cfftp.getRemotefile();
						String localFile = cfftp.getLocalfile();

						// A TreeMap keeps the extras in natural String key order, case-sensitive,
						// until they are attached at the end of start.
						TreeMap<String, Object> props = new TreeMap<>();
						PropertyUtil.addPropIfNotNull(props, "ActionParam", cfftp.getActionParam());
						PropertyUtil.addPropIfNotNull(props, "Item", cfftp.getItem());
						PropertyUtil.addPropIfNotNull(props, "Key", cfftp.getKey());
						PropertyUtil.addPropIfNotNull(props, "Name", cfftp.getName());
						PropertyUtil.addPropIfNotNull(props, "New", cfftp.getNew());
						PropertyUtil.addPropIfNotNull(props, "Passive", cfftp.getPassive());
						PropertyUtil.addPropIfNotNull(props, "Timeout", cfftp.getTimeout());
						PropertyUtil.addPropIfNotNull(props, "Transfermode", cfftp.getTransfermode());
						PropertyUtil.addPropIfNotNull(props, "Username", cfftp.getUsername());
						PropertyUtil.addPropIfNotNull(props, "FailIfExists", cfftp.isFailifexists());
						// getSystemType() may be unavailable; failures are ignored.
						String systemType = null;
						try {
							systemType = cfftp.getSystemType();
						} catch (Throwable t){}
						PropertyUtil.addPropIfNotNull(props, "SystemType", systemType);

						// A connection name wins over the server and the literal is used only when
						// both are null; server "files", port 21 and no connection give
						// "files:21".
						String datasource = "CFFTP";
						if (connection != null) {
							datasource = connection;
						} else if (server != null) {
							datasource = server + ":" + port;
						}
						transaction.setInternalProperty("__txn_data_source", datasource);
						transaction.setInternalProperty("__txn_ds_type", "external");
						// action is used here without a null check, so a null action ends in the
						// catch path with an empty description.
						transaction.setSubFlavour(action.toLowerCase());

						PropertyUtil.addTransactionPropIfNotNull(transaction, "method", action.toUpperCase());
						StringBuilder str = new StringBuilder();
						// The leading space separates the action, which is inserted at index 0
						// only after the pivot is stored, so the pivot never holds the action.
						str.append(" ");

						if (connection != null) {
							PropertyUtil.addTransactionPropIfNotNull(transaction, "connection", connection);
							str.append(connection);
						}
						if (server != null) {
							if (connection != null) {
								str.append("@");
							}
							PropertyUtil.addTransactionPropIfNotNull(transaction, "host", server);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "port", port);
							str.append(server).append(":").append(port);
						}
						// Unlike connection and server, these three values are skipped when empty
						// as well as when null.
						if (directory != null && !directory.isEmpty()) {
							PropertyUtil.addTransactionPropIfNotNull(transaction, "directory", directory);
							str.append(" dir:").append(directory);
						}
						if (remoteFile != null && !remoteFile.isEmpty()) {
							PropertyUtil.addTransactionPropIfNotNull(transaction, "remotefile", remoteFile);
							str.append(" remote:").append(remoteFile);
						}
						if (localFile != null && !localFile.isEmpty()) {
							PropertyUtil.addTransactionPropIfNotNull(transaction, "localfile", localFile);
							str.append(" local:").append(localFile);
						}

						transaction.setInternalProperty("__txn_pivot", str.toString());
						// Action "GetFile", connection "c1", server "srv", port 21 and remotefile
						// "a.txt" give pivot " c1@srv:21 remote:a.txt" and description "getfile
						// c1@srv:21 remote:a.txt".
						str.insert(0, action.toLowerCase());
						transaction.setDescription(str.toString());
						PropertyUtil.addTxnExtras(transaction, props);
					}

				} catch (Throwable t) {
					PointCutUtil.debugLogException(t.getMessage(), t);
					try {
						BaseTransaction transaction = getTransaction();
						if (transaction != null) {
							// Clearing the description drops any partial text set before the
							// failure; the inner try stops a second failure here from escaping
							// start.
							transaction.setDescription("");
							transaction.setProperty("__txn_fr_error", StringUtils.printStackTraceToString(t));
						}
					} catch (Throwable ignored) {}
				}
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			}

			@Override
			public String getFlavor(Object[] args) {
				return "CFFTP";
			}


		};
	}
}
