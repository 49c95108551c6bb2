/*
 * Gives a callback transaction to the work okhttp3/RealCall does in
 * getResponseWithInterceptorChain, but only for calls that already carry a parent transaction.
 * OkHttpCallPointCut stores that parent on the call when enqueue is used. start reads the parent
 * from the call and opens a transaction only when it exists. finish tags the new transaction
 * "Callback", links it under the parent and copies the parent's description. It then records the
 * response through OkHttpCallPointCut.processResponse, and super.finish runs on every path.
 */
package com.valbevan.fusionreactor.agent.pointcuts.okhttp;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.okhttp.OkHttpCall.IFRCall;
import java.mixins.fusionreactor.api.okhttp.OkHttpResponse.IFRResponse;

public class OkHttpAsyncResponsePointCut extends TransactionPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "okhttp3/RealCall".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
						   String signature, String[] exceptions) {
		return "getResponseWithInterceptorChain".equals(name);
	}

	@Override
	public TransactionAdvice getAdvice(Object[] onStartArgs) {
		return new TransactionAdvice(onStartArgs) {
			@Override
			public void start(Object[] args) {
				try {
					Object instance = PointCutUtil.getTarget(args);
					// super.start is reached only when the target is an IFRCall with a non-null
					// parent, so calls made through execute, which never get a stored parent, open
					// no transaction here.
					if (instance instanceof IFRCall) {
						IFRCall call = (IFRCall) instance;
						BaseTransaction parentTxn = (BaseTransaction) call.$fr$getTxn();
						if (parentTxn == null) {
							return;
						}
					} else {
						return;
					}
					super.start(args);
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}

			@Override
			public void finish(Object[] args) {
				try {
					Object instance = PointCutUtil.getTarget(args);
					BaseTransaction parentTxn;
					if (instance instanceof IFRCall) {
						IFRCall call = (IFRCall) instance;
						parentTxn = (BaseTransaction) call.$fr$getTxn();
						if (parentTxn == null) {
							return;
						}
					} else {
						return;
					}
					// This is null when start returned early and no transaction was opened, so a
					// null here means there is nothing to link.
					BaseTransaction transaction = this.getTransaction();
					if (transaction == null) {
						return;
					}
					transaction.setSubFlavour("Callback");
					// Linking before the response is checked means the callback shows under its
					// parent even when no response object comes back.
					parentTxn._addLink(transaction);
					transaction.setDescription(parentTxn.getDescription());
					Object returnedValue = PointCutUtil.getReturnedValue(args);
					// A returned value that is not an IFRResponse, including null, leaves the
					// transaction linked and described but with no status code or headers.
					if (!(returnedValue instanceof IFRResponse)) {
						return;
					}
					IFRResponse response = (IFRResponse) returnedValue;
					OkHttpCallPointCut.processResponse(response, transaction);

				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				} finally {
					// Runs on every path, including after the early returns above.
					super.finish(args);
				}
			}

			@Override
			public void error(Object[] args) {
				super.error(args);
			}

			@Override
			public String getFlavor(Object[] args) {
				return "OkHttp";
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			}
		};
	}

}
