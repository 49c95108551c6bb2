/*
 * Wraps Jersey resource-method dispatch in a transaction and names it after the Java resource
 * method that serves the request. start takes the Method from the dispatcher's method field and
 * the ContainerRequest from the second call argument, and derives an application name from the
 * base URI path. When a transit is available, it passes application and transaction naming to
 * RequestDispatcherDispatchMethodPointcut. finish records the HTTP status from the Grizzly
 * response, traps any returned Throwable, and always calls super.finish. isActive reports false.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;

/**
 * Support for grizzly dispatch method
 */
public class GrizzlyRequestDispatcherDispatchMethodPointcut extends TransactionPointCut {
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// A class matches when it directly lists either dispatcher interface. Only interfaces
		// named in its own class file are checked.
		if (!Arrays.asList(classReader.getInterfaces()).contains("com/sun/jersey/spi/dispatch/RequestDispatcher") && !Arrays.asList(classReader.getInterfaces())
				.contains("org/glassfish/jersey/server/spi/internal/ResourceMethodDispatcher")) {
			return false;
		}

		return true;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// The descriptor selects the dispatch overload that takes an Object and a glassfish
		// ContainerRequest and returns a Response.
		return "dispatch".equals(name) && desc.equals("(Ljava/lang/Object;Lorg/glassfish/jersey/server/ContainerRequest;)Ljavax/ws/rs/core/Response;");
	}

	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {
			@Override
			public void start(Object[] args) {
				try {
					super.start(args);
					BaseTransaction transaction = getTransaction();

					if (transaction == null) {
						return;
					}

					Object target = PointCutUtil.getTarget(args);

					Method method = (Method) Reflection.castGetDeclaredFieldRecursive("method", target);

					Class<?> declaringClass = method.getDeclaringClass();

					String methodName = method.getName();
					Class<?> returnType = method.getReturnType();

					Object containerRequest = PointCutUtil.getMethodArgument(args, 1);

					String webMethod = (String) Reflection.castGetField("httpMethod", containerRequest);
					Object encodedPath = Reflection.castGetField("encodedRelativePath", containerRequest);

					URI baseUri = (URI) Reflection.castCallMethod("getBaseUri", null, containerRequest, null);
					URI requestUri = (URI) Reflection.castCallMethod("getRequestUri", null, containerRequest, null);

					// Any exception in these lookups, such as a null method field or a null base
					// URI, silently skips the rest of start and keeps whatever was already set.
					String appName = processAppName(baseUri.getPath());

					ITransit transit = AgentImplementationHook.getTransit();
					if (transit != null) {
						// containerRequest is passed for both the second and the third parameters.
						RequestDispatcherDispatchMethodPointcut.nameApplication(appName, containerRequest, containerRequest, transit, transaction);

						RequestDispatcherDispatchMethodPointcut.nameTransaction(declaringClass, method, transit, transaction);
					}

					// The description is the request URI after WebApplicationPointCut.removeQuery.
					// The HTTP method is upper-cased for both the sub-flavour and the webMethod
					// property.
					transaction.setDescription(WebApplicationPointCut.removeQuery(requestUri.toString()));
					transaction.setSubFlavour(webMethod.toUpperCase());
					transaction.setPropertyUnsafe("methodName", methodName);
					transaction.setPropertyUnsafe("declaringClass", declaringClass.getName());
					transaction.setPropertyUnsafe("returnType", returnType.getName());

					transaction.setPropertyUnsafe("webMethod", webMethod.toUpperCase());
					transaction.setPropertyUnsafe("encodedPath", encodedPath);

				} catch (Exception ignored) {
				}

			}

			@Override
			public void finish(Object[] args) {
				try {
					BaseTransaction transaction = getTransaction();
					if (transaction != null) {

						// 2nd argument
						Object containerRequest = PointCutUtil.getMethodArgument(args, 1);

						// The status is reached through the responseWriter, grizzlyResponse and
						// response fields in turn, so it is found only when the request's writer
						// has that field chain.
						Object responseWriter = Reflection.getFieldValue("responseWriter", containerRequest);
						Object grizzlyResponse = Reflection.getFieldValue("grizzlyResponse", responseWriter);
						Object httpResponse = Reflection.getFieldValue("response", grizzlyResponse);

						Object httpStatus = Reflection.callMethod("getStatus", null, httpResponse, null);

						if (httpStatus != null) {
							transaction.setPropertyUnsafe("status", httpStatus);
						}

						// A returned value that is a Throwable is treated as an error. A
						// MappableException is unwrapped so that its cause is trapped in place of
						// the wrapper.
						Object returned = PointCutUtil.getReturnedValue(args);

						// error detection
						if (returned != null && returned instanceof Throwable) {
							// there was an error
							Throwable t = (Throwable) returned;

							// we unwrap the mappable wrapper
							if (returned.getClass().getName().equals("org.glassfish.jersey.server.internal.process.MappableException")) {
								Throwable cause = t.getCause();
								transaction.setTrappedThrowable(cause);
							} else {
								transaction.setTrappedThrowable(t);
							}

							// A status already read from the response takes precedence; 500 is
							// recorded only when none was found.
							if (httpStatus == null) {
								transaction.setPropertyUnsafe("status", 500);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					super.finish(args);
				}
			}

			@Override
			public String getFlavor(Object[] args) {
				return "Jersey";
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return true;
			}
		};
	}

	private String processAppName(String path) {
		// Removes every slash: a base path of /api/ gives api, and /a/b/ gives ab.
		return path.replace("/", "");
	}

	@Override
	public boolean classIncludes(String className) {
		// Returns true only for non-null names that contain com/sun/jersey/.
		return className != null && className.contains("com/sun/jersey/");
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
