/*
 * Records each mail the CFMAIL tag sends as an external-call transaction, hooking the tag's end
 * method. After the base advice opens the transaction, start reads the tag through the mixin
 * interface. It sets a fixed send subflavour and method, a data source of server and optional
 * port, and a description listing host, sender, recipients and subject. Format settings go into
 * sorted extras. Errors stay inside start: they are logged, the description is cleared and the
 * stack trace is stored.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.mixins.fusionreactor.api.coldfusion.CFMailMixin;
import java.util.TreeMap;

public class CFMailEndTagPointCut extends TransactionPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "coldfusion/tagext/net/MailTag".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
						   String className, int access, String name,
						   String desc, String signature, String[] exceptions) {
		// The end tag is matched rather than the start tag, and only by name, so every doEndTag
		// overload is advised.
		return "doEndTag".equals(name);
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
						Object mailTag = PointCutUtil.getTarget(args);
						// A target without the mixin throws ClassCastException here, which the
						// catch below handles.
						CFMailMixin.$fr$ICFMailMixin cfmail = (CFMailMixin.$fr$ICFMailMixin) mailTag;

						// A port of -1 is treated as unset and left out of both the data source
						// and the description.
						int port = cfmail.getPort();
						String sender = cfmail.getFrom();
						String recipient = cfmail.getTo();
						String cc = cfmail.getCc();
						String bcc = cfmail.getBcc();
						String subject = cfmail.getSubject();
						String username = cfmail.getUsername();
						String server = cfmail.getServer();
						String type = cfmail.getType();
						String mailerId = cfmail.getMailerid();
						String priority = cfmail.getPriority();
						String charset = cfmail.getCharset();

						TreeMap<String, Object> props = new TreeMap<>();
						PropertyUtil.addPropIfNotNull(props, "username", username);
						PropertyUtil.addPropIfNotNull(props, "type", type);
						PropertyUtil.addPropIfNotNull(props, "mailer id", mailerId);
						PropertyUtil.addPropIfNotNull(props, "priority", priority);
						PropertyUtil.addPropIfNotNull(props, "charset", charset);

						String datasource = "CFMAIL";
						// server "smtp" gives "smtp" with port -1 and "smtp:25" with port 25; no
						// server keeps the literal.
						if (server != null) {
							datasource = server;
							if (port != -1) {
								datasource += ":" + port;
							}
						}
						transaction.setInternalProperty("__txn_data_source", datasource);
						transaction.setInternalProperty("__txn_ds_type", "external");
						// Unlike the other tag advices, no action is read, so subflavour and
						// method are fixed.
						transaction.setSubFlavour("send");

						PropertyUtil.addTransactionPropIfNotNull(transaction, "method", "SEND");
						StringBuilder str = new StringBuilder();
						// No action is inserted afterwards, so pivot and description are the same
						// string and both keep this leading space.
						str.append(" ");
						if (server != null) {
							PropertyUtil.addTransactionPropIfNotNull(transaction, "host", server);
							str.append(server);
							if (port != -1){
								PropertyUtil.addTransactionPropIfNotNull(transaction, "port", port);
								str.append(":").append(port);
							}
						}
						if (sender != null) {
							// Each field follows ", label: "; server "smtp", port 25, from "a" and
							// to "b" give " smtp:25, from: a, to: b", and with no server the text
							// begins " , from:".
							str.append(", from: ").append(sender);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "sender", sender);
						}
						if (recipient != null) {
							str.append(", to: ").append(recipient);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "recipient", recipient);
						}
						if (cc != null) {
							str.append(", cc: ").append(cc);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "cc", cc);
						}
						if (bcc != null) {
							str.append(", bcc: ").append(bcc);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "bcc", bcc);
						}
						if (subject != null) {
							str.append(", subject: ").append(subject);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "subject", subject);
						}
						transaction.setInternalProperty("__txn_pivot", str.toString());
						transaction.setDescription(str.toString());
						PropertyUtil.addTxnExtras(transaction, props);
					}

				} catch (Throwable t) {
					PointCutUtil.debugLogException(t.getMessage(), t);
					// The inner try stops a failure while recording the error from escaping start.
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
				return "CFMAIL";
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			}


		};
	}
}
