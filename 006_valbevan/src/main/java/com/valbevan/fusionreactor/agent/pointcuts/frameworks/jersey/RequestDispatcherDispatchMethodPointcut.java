/*
 * Turns Jersey resource-method dispatches into named transactions. classMatches accepts classes
 * implementing the Jersey 1 RequestDispatcher or Jersey 2 ResourceMethodDispatcher interface, and
 * matches selects dispatch by its exact Jersey 1 descriptor. In start, the resource Method comes
 * from the dispatcher's "method" field and the request from the context argument. From these it
 * names the application and the transaction through the transit services, then records the
 * description, HTTP verb and method details. finish records the response status code and any
 * thrown exception, unwrapping MappableContainerException to its cause.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RequestDispatcherDispatchMethodPointcut extends TransactionPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        List<String> interfaces = Arrays.asList(classReader.getInterfaces());
        return interfaces.contains("com/sun/jersey/spi/dispatch/RequestDispatcher") || interfaces.contains("org/glassfish/jersey/server/spi/internal/ResourceMethodDispatcher");
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // The descriptor fixes the arguments as the resource instance at index 0 and the
        // HttpContext at index 1; start and finish both read the context at index 1.
        return "dispatch".equals(name) && desc.equals("(Ljava/lang/Object;Lcom/sun/jersey/api/core/HttpContext;)V");
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    // super.start creates the transaction. Every exception after it is caught and
                    // ignored, so a failed reflective step leaves only what was set up to that
                    // point.
                    super.start(args);
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }
                    Object target = PointCutUtil.getTarget(args);
                    // The dispatcher's "method" field holds the java.lang.reflect.Method being
                    // invoked. Its declaring class, name and return type feed the transaction name
                    // and properties; if the field is null, the resulting exception ends start
                    // silently.
                    Method method = (Method) Reflection.castGetDeclaredFieldRecursive("method", target);
                    Class<?> declaringClass = method.getDeclaringClass();
                    String methodName = method.getName();
                    Class<?> returnType = method.getReturnType();

                    // `containerRequest` or httpRequestContext
                    Object webAppContext = PointCutUtil.getMethodArgument(args, 1);

                    // The context's "request" field supplies the HTTP verb, the encoded path, the
                    // request URI and the base URI read below.
                    Object request = Reflection.getFieldValue("request", webAppContext);

                    String webMethod = Reflection.castCallMethod("getMethod", null, request, null);
                    Object encodedPath = Reflection.castCallDeclaredMethod("getEncodedPath", null, request, null);
                    URI requestUri = (URI) Reflection.castGetDeclaredFieldRecursive("requestUri", request);

                    // Every slash is stripped from the base path. For example, "/api/users/"
                    // becomes "apiusers".
                    URI baseUri = Reflection.castCallMethod("getBaseUri", null, request, null);
                    // An empty result, from a base path of "/", later gives no context-path
                    // application name.
                    String appName = processAppName(baseUri.getPath());

                    ITransit transit = AgentImplementationHook.getTransit();
                    if (transit != null) {
                        // The application is named before the transaction.
                        nameApplication(appName, request, webAppContext, transit, transaction);
                        // Set the java style name
                        nameTransaction(declaringClass, method, transit, transaction);
                    }

                    // The description is the full request URI with its query removed by
                    // WebApplicationPointCut.removeQuery.
                    transaction.setDescription(WebApplicationPointCut.removeQuery(requestUri.toString()));
                    // The verb is upper-cased, e.g. "post" becomes "POST", and used both as the
                    // sub-flavour and the "webMethod" property.
                    transaction.setSubFlavour(webMethod.toUpperCase());
                    transaction.setPropertyUnsafe("methodName", methodName);
                    transaction.setPropertyUnsafe("declaringClass", declaringClass.getName());
                    transaction.setPropertyUnsafe("returnType", returnType.getName());
                    transaction.setPropertyUnsafe("webMethod", webMethod.toUpperCase());
                    transaction.setPropertyUnsafe("encodedPath", encodedPath);
                } catch (Exception ignore) {
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    BaseTransaction transaction = getTransaction();
                    if (transaction != null) {
                        Object webAppContext = PointCutUtil.getMethodArgument(args, 1);
                        Object response = Reflection.getFieldValue("response", webAppContext);
                        Object statusType = Reflection.getFieldValue("statusType", response);
                        // The status code is taken from the context's response.statusType.code and
                        // recorded only when present.
                        Integer code = (Integer) Reflection.castGetField("code", statusType);
                        if (code != null) {
                            transaction.setPropertyUnsafe("StatusCode", code);
                        }
                        Object obj = PointCutUtil.getReturnedValue(args);
                        if (obj != null && obj instanceof Throwable) {
                            Throwable t = (Throwable) obj;
                            // The exception class is compared by name, so no reference to the
                            // Jersey class is needed. For the wrapper, its cause is recorded
                            // instead, and that cause may be null.
                            if (t.getClass().getName().equals("com.sun.jersey.api.container.MappableContainerException")) {
                                Throwable cause = t.getCause();
                                transaction.setTrappedThrowable(cause);
                            } else {
                                transaction.setTrappedThrowable(t);
                            }
                        }
                    }
                } finally {
                    // There is no catch here, so a reflective failure while reading the status
                    // propagates, but only after super.finish has ended the transaction.
                    super.finish(args);
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Jersey";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                // Unlike the client point cut, this advice allows a recursive sub-transaction.
                return true;
            }
        };
    }

    /**
     * Builds a Java-style name from the class name, the method name and simple parameter type
     * names. For example, get(String, int[]) on com.x.Users gives "com.x.Users.get(String,int[])",
     * set with FRAMEWORK source.
     */
    static void nameTransaction(Class<?> declaringClass, Method method, ITransit transit, BaseTransaction transaction) {
        if (transit == null || transaction == null) return;
        ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
        if (transactionNamingService == null) return;

        StringBuilder stringBuilder = new StringBuilder(declaringClass.getName());
        stringBuilder.append(".").append(method.getName()).append("(");
        Class<?>[] parameterTypes = method.getParameterTypes();
        boolean first = true;
        for (Class<?> parameterType : parameterTypes) {
            if (!first) stringBuilder.append(",");
            stringBuilder.append(parameterType.getSimpleName());
            first = false;
        }
        stringBuilder.append(")");
        transactionNamingService.setTransactionName(transaction, stringBuilder.toString(), TransactionName.Source.FRAMEWORK);
    }

    /**
     * Application names are tried in order, stopping at the first one set: the
     * GrizzlyApplicationName value, then the "fr.application.name" property of the resource
     * configuration, then a non-empty contextPath.
     */
    static void nameApplication(String contextPath, Object request, Object webAppContext, ITransit transit, BaseTransaction transaction) {
        if (transit == null || transaction == null) return;
        IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
        if (applicationNamingService == null) return;

        String name = GrizzlyApplicationName.getName();
        if (name != null) {
            applicationNamingService.setApplicationName(transaction, name, ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
            return;
        }

        // Any missing link in app, resourceConfig or properties falls through to the context-path
        // name.
        Object app = Reflection.getFieldValue("app", webAppContext);
        if (app != null) {
            // the application's resource configuration
            Object resourceConfig = Reflection.getFieldValue("resourceConfig", app);
            if (resourceConfig != null) {
                Map properties = (Map) Reflection.castGetDeclaredFieldRecursive("properties", resourceConfig);
                if (properties != null) {
                    Object appName = properties.get("fr.application.name");
                    if (appName != null) {
                        applicationNamingService.setApplicationName(transaction, String.valueOf(appName), ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
                        return;
                    }
                }
            }
        }
        if (contextPath != null && !contextPath.isEmpty()) {
            applicationNamingService.setApplicationName(transaction, String.valueOf(contextPath), ApplicationName.Source.SERVLETCONTEXTPATH);
        }
    }

    /**
     * Every slash is removed, not only the leading and trailing ones, so "/a/b/" becomes "ab".
     */
    private String processAppName(String path) {
        return path.replace("/", "");
    }

    /**
     * Reads the resource's path object with getPath, then returns its getValue result.
     */
    private String getResourcePath(Object resource) {
        Object path = Reflection.castCallMethod("getPath", null, resource, null);
        return Reflection.castCallMethod("getValue", null, path, null);
    }

}
