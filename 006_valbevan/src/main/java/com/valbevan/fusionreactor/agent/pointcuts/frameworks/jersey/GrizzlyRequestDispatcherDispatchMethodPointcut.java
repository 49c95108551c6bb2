/*
 * Names Jersey transactions after the resource method a dispatcher invokes, and records the
 * outcome. Classes directly implementing either the com.sun or the glassfish dispatcher interface
 * are instrumented on dispatch with the (Object, ContainerRequest) to Response signature. At
 * start, the advice reads the target's method field and the second argument's request details. It
 * names the application and the transaction through RequestDispatcherDispatchMethodPointcut, then
 * stores the description, sub-flavour and method properties. At finish, it records the HTTP status
 * and any returned Throwable.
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

public class GrizzlyRequestDispatcherDispatchMethodPointcut extends TransactionPointCut {
	@Override
	public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined,
								final ClassLoader loader) {
		// ClassReader lists only the interfaces a class declares itself, so a dispatcher that
		// inherits an interface from a superclass does not match.
		if (Arrays.asList(classReader.getInterfaces()).contains("com/sun/jersey/spi/dispatch/RequestDispatcher")
			|| Arrays.asList(classReader.getInterfaces()).contains("org/glassfish/jersey/server/spi/internal/ResourceMethodDispatcher"))
			return true;

		return false;
	}

	@Override
	public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, String className,
						   final int access, final String name, String desc, String signature, String[] exceptions) {
		// The descriptor restricts matching to the dispatch variant that takes a glassfish
		// ContainerRequest.
		return "dispatch".equals(name) && desc.equals("(Ljava/lang/Object;Lorg/glassfish/jersey/server/ContainerRequest;)Ljavax/ws/rs/core/Response;");
	}

	@Override
	public TransactionAdvice getAdvice(final Object[] args) {
		return new TransactionAdvice(args) {
			@Override
			public void start(final Object[] args) {
				try {
					super.start(args);

					BaseTransaction transaction = this.getTransaction();
					if (transaction == null) return;

					Object target = PointCutUtil.getTarget(args);
					// The dispatched Method comes from the target's method field. If that field is
					// absent, the dereference below throws, and the catch ends start with nothing
					// named.
					Method method = (Method) Reflection.castGetDeclaredFieldRecursive("method", target);

					Class<?> declaringClass = method.getDeclaringClass();
					String methodName = method.getName();
					Class<?> returnType = method.getReturnType();

					Object containerRequest = PointCutUtil.getMethodArgument(args, 1);
					String webMethod = (String) Reflection.castGetField("httpMethod", containerRequest);
					Object encodedPath = Reflection.castGetField("encodedRelativePath", containerRequest);
					URI baseUri = (URI) Reflection.castCallMethod("getBaseUri", null, containerRequest, null);

					URI requestUri = (URI) Reflection.castCallMethod("getRequestUri", null, containerRequest, null);

					// For example, a base URI path of /api/v1/ gives the application name apiv1.
					String appName = processAppName(baseUri.getPath());

					// get transit
					ITransit transit = AgentImplementationHook.getTransit();
					// Naming is skipped when no transit is available, but the description and
					// properties below are still set.
					if (transit != null) {
						RequestDispatcherDispatchMethodPointcut.nameApplication(appName, containerRequest, containerRequest, transit, transaction);
						RequestDispatcherDispatchMethodPointcut.nameTransaction(declaringClass, method, transit, transaction);
					}

					// The description is the request URI without its query part, and the HTTP
					// method is upper-cased for both the sub-flavour and the webMethod property.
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
			public void finish(final Object[] args) {
				try {
					BaseTransaction transaction = this.getTransaction();
					if (transaction != null) {
						Object webAppContext = PointCutUtil.getMethodArgument(args, 1);
						Object responseWriter = Reflection.getFieldValue("responseWriter", webAppContext);
						// The status is reached through the response writer's grizzlyResponse and
						// then its inner response.
						Object grizzlyResponse = Reflection.getFieldValue("grizzlyResponse", responseWriter);
						Object httpResponse = Reflection.getFieldValue("response", grizzlyResponse);
						Object httpStatus = Reflection.callMethod("getStatus", null, httpResponse, null);
						if (httpStatus != null)
							transaction.setPropertyUnsafe("status", httpStatus);

						Object obj = PointCutUtil.getReturnedValue(args);
						// When the returned value is a Throwable, the dispatch is treated as
						// failed and the throwable is recorded.
						if (obj != null && obj instanceof Throwable) {

							Throwable t = (Throwable) obj;

							// A MappableException is unwrapped, so the recorded throwable is its
							// cause.
							if (obj.getClass().getName().equals("org.glassfish.jersey.server.internal.process.MappableException")) {
								Throwable cause = t.getCause();
								transaction.setTrappedThrowable(cause);
							} else {
								transaction.setTrappedThrowable(t);
							}

							// A failed dispatch with no readable status is given status 500.
							if (httpStatus == null)
								transaction.setPropertyUnsafe("status", 500);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This sits in finally so that the base finish always runs.
					super.finish(args);
				}
			}

			@Override
			public String getFlavor(final Object[] args) {
				return "Jersey";
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return true;
			}
		};
	}

	private String processAppName(String path) {
		// Every slash is removed, not only the leading and trailing ones.
		return path.replace("/", "");
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
