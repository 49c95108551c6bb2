/*
 * For ColdFusion's ApplicationTag.doStartTag, builds a "CFAPPLICATION" transaction whose
 * properties are copied from the tag's declared fields by reflection. These cover the name, cookie
 * and storage settings, optional versions and datasource, and session, application and secure-JSON
 * settings that are guarded by their "Set" flags. The advice answers false from
 * isTrackedTransaction, and the pointcut reports isActive as false, overriding the default of
 * true.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class ColdFusionApplicationTagPointCut extends TransactionPointCut {

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {
		if (className != null && className.equals("coldfusion/tagext/lang/ApplicationTag")) {
			return true;
		}
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean matches(ClassLoader classLoader, ClassReader cr, Class<?> clazzz, String className, int access, String name, String desc,
			String signature, String[] exceptions) {
		// "()I" limits the match to the overload that takes no arguments and returns an int.
		return "doStartTag".equals(name) && "()I".equals(desc);
	}

	@Override
	public TransactionAdvice getAdvice(Object[] arguments) {

		return new TransactionAdvice(arguments) {

			@Override
			public boolean isTrackedTransaction(Object[] arguments) {
				return false;
			}

			@Override
			public void start(Object[] arguments) {
				try {
					super.start(arguments);
					// transaction is the field that super.start fills in. When it is null, nothing
					// is copied.
					if (transaction != null) {
						Object applicationTag = arguments[1];
						// Field names must match the declared fields exactly, including case:
						// "loginStorage" is read but stored as "loginstorage".
						String name1 = (String) Reflection.getDeclaredFieldValue("name", applicationTag);
						transaction.setProperty("name", name1);
						transaction.setProperty("clientManagement", Reflection.getDeclaredFieldValue("clientManagement", applicationTag));
						transaction.setProperty("clientstorage", Reflection.getDeclaredFieldValue("clientstorage", applicationTag));
						transaction.setProperty("setclientcookies", Reflection.getDeclaredFieldValue("setclientcookies", applicationTag));
						transaction.setProperty("sessionmanagement", Reflection.getDeclaredFieldValue("sessionmanagement", applicationTag));
						transaction.setProperty("setdomaincookies", Reflection.getDeclaredFieldValue("setdomaincookies", applicationTag));
						transaction.setProperty("loginstorage", Reflection.getDeclaredFieldValue("loginStorage", applicationTag));
						transaction.setProperty("scriptprotect", Reflection.getDeclaredFieldValue("scriptProtect", applicationTag));
						// These three are set only when non-null, whereas the fields above are set
						// even when they read as null.
						Object wsVersion = Reflection.getDeclaredFieldValue("wsVersion", applicationTag);
						if (wsVersion != null) {
							transaction.setProperty("wsversion", wsVersion);
						}
						Object exchangeServerVersion = Reflection.getDeclaredFieldValue("exchangeServerVersion", applicationTag);
						if (exchangeServerVersion != null) {
							transaction.setProperty("exchangeserverversion", exchangeServerVersion);
						}
						Object datasource = Reflection.getDeclaredFieldValue("datasource", applicationTag);
						if (datasource != null) {
							transaction.setProperty("datasource", datasource);
						}

						// A timeout is copied only when its "Set" flag is true, so a timeout the
						// flag marks as unset is not reported.
						Boolean sessionTimeoutSet = (Boolean) Reflection.getDeclaredFieldValue("sessionTimeoutSet", applicationTag);
						if (sessionTimeoutSet != null && sessionTimeoutSet) {
							Double sessionTimeout = (Double) Reflection.getDeclaredFieldValue("sessiontimeout", applicationTag);
							if (sessionTimeout != null) {
								// The value is treated as days and converted to whole seconds,
								// truncated by the int cast: 0.5 gives 0.5*24*60*60 = 43200.
								transaction.setProperty("sessiontimeout", new Integer((int) (sessionTimeout * 24 * 60 * 60)));
							}
						}
						Boolean applicationTimeoutSet = (Boolean) Reflection.getDeclaredFieldValue("applicationTimeoutSet", applicationTag);
						if (applicationTimeoutSet != null && applicationTimeoutSet) {
							Double applicationTimeout = (Double) Reflection.getDeclaredFieldValue("applicationtimeout", applicationTag);
							if (applicationTimeout != null) {
								transaction.setProperty("applicationtimeout", new Integer((int) (applicationTimeout * 24 * 60 * 60)));
							}
						}
						Boolean secureJSONSet = (Boolean) Reflection.getDeclaredFieldValue("secureJSONSet", applicationTag);
						if (secureJSONSet != null && secureJSONSet) {
							Boolean isSecureJSON = (Boolean) Reflection.getDeclaredFieldValue("isSecureJSON", applicationTag);
							// A null isSecureJSON throws on unboxing, which ends the copying;
							// properties already set remain.
							transaction.setProperty("securejson", isSecureJSON ? Boolean.TRUE : Boolean.FALSE);
							Boolean secureJSONPrefix = (Boolean) Reflection.getDeclaredFieldValue("secureJSONPrefix", applicationTag);
							if (secureJSONPrefix != null) {
								transaction.setProperty("securejsonprefix", secureJSONPrefix);
							}
						}
						transaction.setProperty("serverSideFormValidation",
								Reflection.getDeclaredFieldValue("serverSideFormValidation", applicationTag));
						transaction.setProperty("AUTHCOOKIE", Reflection.getDeclaredFieldValue("authcookie", applicationTag));
						transaction.setProperty("SESSIONCOOKIE", Reflection.getDeclaredFieldValue("sessioncookie", applicationTag));
						// A null name gives the description "name=null".
						transaction.setProperty("description", "name=" + name1);
					}
				} catch (Throwable t) {
					// Any failure is printed to standard error rather than rethrown.
					t.printStackTrace();
				}
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			}

			@Override
			public String getFlavor(Object[] arguments) {
				return "CFAPPLICATION";
			}
		};
	}

}
