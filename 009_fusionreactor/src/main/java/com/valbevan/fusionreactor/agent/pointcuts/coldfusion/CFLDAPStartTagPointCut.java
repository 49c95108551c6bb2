/*
 * Turns each start of the LDAP tag into an external-call transaction. After the base advice opens
 * the transaction, start reads the tag through the mixin interface and records the action as
 * method and subflavour. It then sets a data source of server and port, and a pivot and
 * description built from server, name, modify type and DN. Connection options go into sorted
 * extras. Any error is caught within start, which clears the description and stores the stack
 * trace.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.mixins.fusionreactor.api.coldfusion.CFLDAPMixin;
import java.util.TreeMap;

public class CFLDAPStartTagPointCut extends TransactionPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "coldfusion/tagext/net/LdapTag".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
						   String className, int access, String name,
						   String desc, String signature, String[] exceptions) {
		// Only the method name is compared, so every doStartTag overload is advised.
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
						Object ldapTag = PointCutUtil.getTarget(args);
						CFLDAPMixin.$fr$ICFLDAPMixin cfldap = (CFLDAPMixin.$fr$ICFLDAPMixin) ldapTag;

						String action = cfldap.getAction();

						String attributes = cfldap.getAttributes();
						String dn = cfldap.getDn();
						String modifyType = cfldap.getModifytype();
						String name = cfldap.getName();
						int port = cfldap.getPort();
						String server = cfldap.getServer();
						String username = cfldap.getUserName();
						String rebind = cfldap.getRebind();
						// referral is a primitive int, so its extra is always recorded, even when
						// zero.
						int referral = cfldap.getReferral();
						String returnAsBinary = cfldap.getReturnAsBinary();
						String sort = cfldap.getSort();
						String scope = cfldap.getScope();
						// getUseTLS() may be unavailable; failures are ignored.
						Boolean useTLS = null;
						try {
							useTLS = cfldap.getUseTLS();
						}
						catch (Throwable e) {}

						TreeMap<String, Object> props = new TreeMap<>();
						PropertyUtil.addPropIfNotNull(props, "Username", username);
						PropertyUtil.addPropIfNotNull(props, "Rebind", rebind);
						PropertyUtil.addPropIfNotNull(props, "Referral", referral);
						PropertyUtil.addPropIfNotNull(props, "Return as Binary", returnAsBinary);
						PropertyUtil.addPropIfNotNull(props, "Sort", sort);
						PropertyUtil.addPropIfNotNull(props, "Scope", scope);
						PropertyUtil.addPropIfNotNull(props, "Use TLS", useTLS);
						PropertyUtil.addPropIfNotNull(props, "Attributes", attributes);

						// Only the server decides the data source and the port is always appended;
						// server "dir" and port 389 give "dir:389", and no server gives the
						// literal.
						String datasource = "CFLDAP";
						if (server != null) {
							datasource = server + ":" + port;
						}
						transaction.setInternalProperty("__txn_data_source", datasource);
						transaction.setInternalProperty("__txn_ds_type", "external");
						// A null action throws here and ends in the catch path.
						transaction.setSubFlavour(action.toLowerCase());

						PropertyUtil.addTransactionPropIfNotNull(transaction, "method", action.toUpperCase());
						StringBuilder str = new StringBuilder();
						// The pivot starts with a space so the lowercased action can be prefixed
						// after the pivot is stored.
						str.append(" ");
						if (server != null) {
							str.append(server).append(":").append(port);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "host", server);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "port", port);
						}
						// Name, modify type and DN each follow after one space; action "Query",
						// server "dir", port 389, name "r" and dn "ou=x" give description "query
						// dir:389 r ou=x".
						if (name != null) {
							str.append(" ").append(name);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "name", name);
						}
						if (modifyType != null) {
							str.append(" ").append(modifyType);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "modify type", modifyType);
						}
						if (dn != null) {
							str.append(" ").append(dn);
							PropertyUtil.addTransactionPropIfNotNull(transaction, "dn", dn);
						}
						transaction.setInternalProperty("__txn_pivot", str.toString());
						str.insert(0, action.toLowerCase());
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
				return "CFLDAP";
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			}


		};
	}
}
