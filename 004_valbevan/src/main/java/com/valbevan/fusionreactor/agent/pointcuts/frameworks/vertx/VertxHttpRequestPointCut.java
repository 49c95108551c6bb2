/*
 * Times Vert.x HTTP requests as transactions by matching handleRequest on the server connection
 * class. start begins the transaction and records the method and absolute URI, plus a path-based
 * name taken from element 0 of the array in args[4]. finish adds the status from element 1 of that
 * array and always ends the transaction. isActive reports false.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.vertx.FusionReactorVertxHttpRequestMixin;
import java.mixins.fusionreactor.api.vertx.FusionReactorVertxHttpResponseMixin;

public class VertxHttpRequestPointCut extends TransactionPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
								ClassLoader loader) {
		return "org/vertx/java/core/http/impl/ServerConnection".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
						   int access, String name, String desc, String signature, String[] exceptions) {
		return "handleRequest".equals(name);
	}

	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {

			@Override
			public void start(Object[] args) {
				try {
					// The transaction starts before the request is read, so a failing cast below
					// still leaves a started transaction, which finish closes.
					super.start(args);

					if (getTransaction() != null) {
						getTransaction().setSubFlavour("HttpRequest");

						FusionReactorVertxHttpRequestMixin request = (FusionReactorVertxHttpRequestMixin) ((Object[]) args[4])[0];

						getTransaction().setProperty("method", request.method());
						getTransaction().setDescription(request.absoluteURI().toString());

						AgentImplementationHook.getTransit().getTransactionNamingService()
								.setTransactionName(getTransaction(),
										new TransactionName(request.absoluteURI().getPath(),
												TransactionName.Source.FRAMEWORK));
					}
				}
				catch (Exception e) {
					// ignore
				}

			}

			@Override
			public void finish(Object[] args) {

				try {
					// With no transaction from start there is nothing to annotate, but the finally
					// block still runs.
					if (getTransaction() != null) {
						FusionReactorVertxHttpResponseMixin response = (FusionReactorVertxHttpResponseMixin) ((Object[]) args[4])[1];

						// Joins code and reason phrase, so 200 and "OK" give "200 OK".
						StringBuilder statusCode = new StringBuilder();
						statusCode.append(response.getStatusCode());
						statusCode.append(" ");
						statusCode.append(response.getStatusMessage());

						getTransaction().setProperty("StatusCode", statusCode.toString());
					}
				}
				catch (Exception e) {
					// ignore
				}
				finally {
					// In finally so the transaction ends even when reading the response throws.
					super.finish(args);
				}

			}

			@Override
			public String getFlavor(Object[] args) {
				return "Vertx";
			}
		};
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
