/*
 * Enriches the transaction around a Jersey resource-method dispatch with the application name, the
 * transaction name and details of the request and response. classMatches accepts classes that
 * directly declare either Jersey dispatcher interface, and matches picks only dispatch(Object,
 * HttpContext). In start, the advice runs TransactionAdvice.start and then reads by reflection the
 * resource Method from the dispatcher and the request from the HttpContext argument. It then uses
 * these to name the application and transaction through the transit naming services and to record
 * URI, verb and method properties. finish records the status code and any trapped throwable, then
 * always hands over to TransactionAdvice.finish.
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
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
                                ClassLoader loader) {
        // ASM reports interface names in internal slash form, and only the interfaces the class
        // itself declares, so a class that inherits a dispatcher interface from a superclass is
        // not matched.
        List<String> interfaces = Arrays.asList(classReader.getInterfaces());
        return interfaces.contains("com/sun/jersey/spi/dispatch/RequestDispatcher")
                || interfaces.contains("org/glassfish/jersey/server/spi/internal/ResourceMethodDispatcher");
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc, String signature, String[] exceptions) {
        // The descriptor means one Object and one HttpContext parameter with a void return, so
        // dispatch overloads with any other signature are not instrumented.
        return "dispatch".equals(name) && desc.equals("(Ljava/lang/Object;Lcom/sun/jersey/api/core/HttpContext;)V");
    }

    @Override
    public TransactionAdvice getAdvice(final Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {

                // Any exception in this block ends start without a report, and properties already
                // set on the transaction stay in place.
                try {
                    super.start(args);
                    // The transaction is read only after super.start; when it is null, nothing is
                    // recorded for this call.
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null)
                        return;

                    Object target = PointCutUtil.getTarget(args);

                    // The dispatcher's field named method holds the resource's
                    // java.lang.reflect.Method, which supplies the declaring class, name and
                    // return type recorded below.
                    Method method = (Method) Reflection.castGetDeclaredFieldRecursive("method", target);
                    Class<?> declaringClass = method.getDeclaringClass();
                    String methodName = method.getName();
                    Class<?> returnType = method.getReturnType();

                    // Argument 1 is the HttpContext, and its request field is the object that
                    // supplies the verb, encoded path, request URI and base URI.
                    Object webAppContext = PointCutUtil.getMethodArgument(args, 1);
                    Object request = Reflection.getFieldValue("request", webAppContext);

                    String webMethod = (String) Reflection.castCallMethod("getMethod", null, request, null);

                    Object encodedPath = Reflection.castCallDeclaredMethod("getEncodedPath", null, request, null);

                    URI requestUri = (URI) Reflection.castGetDeclaredFieldRecursive("requestUri", request);

                    // Every slash is stripped from the base path, so "/shop/" gives
                    // "shop" as the fallback application name.
                    URI baseUri = (URI) Reflection.castCallMethod("getBaseUri", null, request, null);
                    String appName = processAppName(baseUri.getPath());

                    ITransit transit = AgentImplementationHook.getTransit();
                    // Naming needs a transit from the hook, but the description and properties
                    // below are set even when there is none.
                    if (transit != null) {
                        nameApplication(appName, request, webAppContext, transit, transaction);
                        nameTransaction(declaringClass, method, transit, transaction);
                    }

                    transaction.setDescription(WebApplicationPointCut.removeQuery(requestUri.toString()));
                    // The verb is upper-cased for both the sub-flavour and the webMethod property,
                    // so "get" is stored as "GET".
                    transaction.setSubFlavour(webMethod.toUpperCase());
                    transaction.setPropertyUnsafe("methodName", methodName);
                    transaction.setPropertyUnsafe("declaringClass", declaringClass.getName());
                    transaction.setPropertyUnsafe("returnType", returnType.getName());
                    transaction.setPropertyUnsafe("webMethod", webMethod.toUpperCase());
                    transaction.setPropertyUnsafe("encodedPath", encodedPath);
                } catch (Exception e) {
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    BaseTransaction transaction = getTransaction();
                    if (transaction != null) {
                        Object webAppContext = PointCutUtil.getMethodArgument(args, 1);
                        // The status comes from response.statusType.code, which is reached through
                        // the HttpContext's response field.
                        Object response = Reflection.getFieldValue("response", webAppContext);

                        Object statusType = Reflection.getFieldValue("statusType", response);

                        Integer code = (Integer) Reflection.castGetField("code", statusType);

                        if (code != null) {
                            transaction.setPropertyUnsafe("StatusCode", code);
                        }

                        // When the returned value is a Throwable, a MappableContainerException is
                        // unwrapped and its cause is trapped instead, while any other throwable is
                        // trapped as it is.
                        Object obj = PointCutUtil.getReturnedValue(args);
                        if (obj != null && obj instanceof Throwable) {
                            Throwable t = (Throwable) obj;
                            if (t.getClass().getName().equals(
                                    "com.sun.jersey.api.container.MappableContainerException")) {
                                Throwable cause = t.getCause();
                                transaction.setTrappedThrowable(cause);
                            } else {
                                transaction.setTrappedThrowable(t);
                            }
                        }
                    }

                } finally {
                    // This runs whether the reflective reads succeed or throw, and exceptions from
                    // those reads still leave finish because there is no catch.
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

    /**
     * The name takes the form declaringClass.method(SimpleTypes), so ItemResource.get(String id,
     * int n) in package com.x yields "com.x.ItemResource.get(String,int)". The method returns
     * without naming when the transit, the transaction or the naming service is null.
     */
    static void nameTransaction(Class<?> declaringClass, Method method, ITransit transit,
                                BaseTransaction transaction) {
        if (transit == null || transaction == null)
            return;

        ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
        if (transactionNamingService == null)
            return;

        StringBuilder stringBuilder = new StringBuilder(declaringClass.getName());
        stringBuilder.append(".").append(method.getName()).append("(");
        Class<?>[] parameterTypes = method.getParameterTypes();
        boolean first = true;
        for (Class<?> parameterType : parameterTypes) {
            if (!first) {
                stringBuilder.append(",");
            }
            stringBuilder.append(parameterType.getSimpleName());
            first = false;
        }
        stringBuilder.append(")");

        transactionNamingService.setTransactionName(transaction, stringBuilder.toString(),
                TransactionName.Source.FRAMEWORK);
    }

    /**
     * Sources are tried in order and the first one found wins: GrizzlyApplicationName.getName(),
     * then the "fr.application.name" property reached through
     * webAppContext.app.resourceConfig.properties, then a non-empty contextPath. If none of them
     * gives a value, the application is left unnamed.
     */
    static void nameApplication(String contextPath, Object request, Object webAppContext, ITransit transit,
                                BaseTransaction transaction) {
        if (transit == null || transaction == null)
            return;

        IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
        if (applicationNamingService == null)
            return;

        String name = GrizzlyApplicationName.getName();

        if (name != null) {
            applicationNamingService.setApplicationName(transaction, name,
                    ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
            return;
        }

        Object app = Reflection.getFieldValue("app", webAppContext);

        if (app != null) {
            Object resourceConfig = Reflection.getFieldValue("resourceConfig", app);

            if (resourceConfig != null) {
                Map properties = (Map) Reflection.castGetDeclaredFieldRecursive("properties", resourceConfig);

                if (properties != null) {
                    // Property values need not be strings, so String.valueOf turns whatever is
                    // stored into the name.
                    Object appName = properties.get("fr.application.name");
                    if (appName != null) {
                        applicationNamingService.setApplicationName(transaction, String.valueOf(appName),
                                ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
                        return;
                    }
                }
            }
        }

        // A base path of "/" strips down to "", which skips this fallback.
        if (contextPath != null && !contextPath.isEmpty()) {
            applicationNamingService.setApplicationName(transaction, String.valueOf(contextPath),
                    ApplicationName.Source.SERVLETCONTEXTPATH);
        }
    }

    private String processAppName(String path) {
        // Interior slashes are removed as well, so "/a/b/" becomes "ab".
        return path.replace("/", "");
    }

    private String getResourcePath(Object resource) {
        // getPath is called on the resource, and then getValue is called on the object it returns.
        Object path =
                Reflection.castCallMethod("getPath", null, resource, null);
        return (String) Reflection.castCallMethod("getValue", null, path, null);
    }

    @Override
    public boolean isActive() {
        return true;
    }

}
