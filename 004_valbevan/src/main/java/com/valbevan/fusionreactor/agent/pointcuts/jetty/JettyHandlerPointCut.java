/*
 * Records Jetty requests that pass through HandlerWrapper.handle as web transactions. start reads
 * the request argument by reflection and returns with no transaction for URIs on the configured
 * j2ee command path. Otherwise it starts one, names it after the wrapped handler's class, and
 * copies URL, method, scheme, query, parameters and headers into properties. finish reads status,
 * content type, bytes written and encoding from the response, then always ends the transaction.
 * The static helpers strip a query from a URL and parse it into a parameter map.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jetty;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JettyHandlerPointCut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "org/eclipse/jetty/server/handler/HandlerWrapper".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions) {
        return name.equals("handle");
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {

        return new TransactionAdvice(args) {

            @Override
            public String getFlavor(Object[] args) {
                return "JettyHandler";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public void start(Object[] args) {
                try {

                    Object request = PointCutUtil.getMethodArgument(args, 2);

                    IConfiguration config = ConfigurationHook.getInstance();
                    // Both values default to empty and are read on every call, so configuration
                    // changes apply from the next request.
                    String j2eePath = config.getStringValueOrDefault("j2ee.path", "");
                    String suffix = config.getStringValueOrDefault("j2ee.command_suffix", "");

                    Object uri = Reflection.callDeclaredMethod("getRequestURI", null, request, null);

                    // Checked before super.start, so matching requests get no transaction.
                    // String.valueOf turns a null URI into "null", so the null test inside
                    // isFusionReactorRequest is not what decides here.
                    if (isFusionReactorRequest(String.valueOf(uri), j2eePath, suffix)) {
                        return;
                    }

                    super.start(args);

                    BaseTransaction txn = getTransaction();

                    if (txn == null) {
                        return;
                    }

                    // The _handler field of the instrumented wrapper; when present, its class name
                    // replaces the transaction name, marked as filter-sourced.
                    Object handler = Reflection.castGetDeclaredFieldRecursiveByPath("_handler", PointCutUtil.getTarget(args));

                    if (handler != null) {
                        txn.setTransactionName(new TransactionName(handler.getClass().getName(), TransactionName.Source.FILTERNAME));
                    }
                    Object contextPath = Reflection.callDeclaredMethod("getContextPath", null, request, null);

                    // Web txn
                    txn.setInternalProperty("__txn_data_source", "Web");
                    // Takes whatever name the transaction has now: the handler class when one was
                    // found, else the name super.start gave it.
                    txn.setInternalProperty("__txn_pivot", txn.getTransactionName().getName());
                    txn.setInternalProperty("__txn_ds_type", "web");

                    Object requestURL = Reflection.callDeclaredMethod("getRequestURL", null, request, null);
                    if (requestURL != null) {
                        txn.setDescription(String.valueOf(requestURL));
                        // The description keeps the full URL, while UrlOrScriptName drops the
                        // query through removeQuery.
                        txn.setPropertyUnsafe("UrlOrScriptName", removeQuery(String.valueOf(requestURL)));
                    }

                    if (contextPath != null) {
                        txn.setPropertyUnsafe("Request/ContextPath", contextPath);
                    }

                    Object protocol = Reflection.callDeclaredMethod("getProtocol", null, request, null);
                    if (protocol != null) {
                        txn.setPropertyUnsafe("Request/Protocol", protocol);
                    }

                    Object remoteAddress = Reflection.callDeclaredMethod("getRemoteAddr", null, request, null);

                    if (remoteAddress != null) {
                        txn.setPropertyUnsafe("ClientAddress", remoteAddress);
                    }

                    Object method = Reflection.callDeclaredMethod("getMethod", null, request, null);
                    if (method != null) {
                        // The HTTP method doubles as the sub-flavour, so GET and POST calls are
                        // told apart.
                        txn.setSubFlavour(String.valueOf(method));
                        txn.setPropertyUnsafe("Request/Method", String.valueOf(method));
                    }

                    // Scheme, secure flag and query are recorded only when a request URI was
                    // returned.
                    if (uri != null) {
                        txn.setPropertyUnsafe("Request/RequestURI", uri);

                        Object scheme = Reflection.callDeclaredMethod("getScheme", null, request, null);
                        if (scheme != null) {
                            txn.setPropertyUnsafe("Request/Scheme", scheme);
                        }

                        // Guess secure
                        if (String.valueOf(scheme).endsWith("s")) {
                            txn.setPropertyUnsafe("Request/Secure", true);
                        } else {
                            txn.setPropertyUnsafe("Request/Secure", false);
                        }

                        Object query = Reflection.callDeclaredMethod("getQueryString", null, request, null);

                        if (query != null) {
                            txn.setPropertyUnsafe("QueryString", query);
                            txn.setPropertyUnsafe("Request/QueryString", query);
                            // The raw query is kept under two keys and also parsed by
                            // convertToMap.
                            Map<String, String[]> parameterMap = convertToMap(String.valueOf(query));
                            txn.setPropertyUnsafe("Request/ParameterMap", parameterMap);
                        }
                    }

                    // Headers
                    Enumeration<String> headerNames = (Enumeration<String>) Reflection.callDeclaredMethod("getHeaderNames", null, request, null);

                    if (headerNames != null) {
                        // Names are copied out first because an Enumeration is walked only once,
                        // and the full list is stored before any value is read.
                        Vector<String> values = new Vector<String>();
                        while (headerNames.hasMoreElements()) {
                            values.add(headerNames.nextElement());
                        }
                        txn.setPropertyUnsafe("Request/HeaderNames", values);
                        for (String header : values) {
                            Object headerVal = Reflection.callDeclaredMethod("getHeader", new Object[] { header }, request, new Class[] { String.class });
                            // A cookie header in any case is stored only as Request/Cookies and is
                            // not passed to extractSpecial.
                            if (header.equalsIgnoreCase("cookie")) {
                                txn.setPropertyUnsafe("Request/Cookies", headerVal);
                            } else {
                                txn.setPropertyUnsafe("Request/Header/" + header, headerVal);
                                extractSpecial(header, txn, String.valueOf(headerVal));
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Failures are debug-logged and swallowed so the wrapped handle call is
                    // unaffected; properties set before the failure stay.
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {

                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }


                    // Argument index 3 is read as the response, one past the request at index 2.
                    Object response = PointCutUtil.getMethodArgument(args, 3);

                    // Read from the _status field directly; a value that is not an Integer throws
                    // and skips every response property below.
                    Integer status = (Integer) Reflection.castGetDeclaredFieldRecursive("_status", response);

                    if (status != null) {
                        transaction.setPropertyUnsafe("StatusCode", status);
                        List<BaseTransaction> children = transaction.getChildren("WebRequest");
                        if (children.isEmpty()) {
                            // only add one if there are no children
                            transaction.addCustomMetroSeries("/transit/global/WebTransactions/statuscode/" + status);
                        }
                    }

                    Object contentType = Reflection.callDeclaredMethod("getContentType", null, response, null);

                    if (contentType != null) {
                        transaction.setPropertyUnsafe("Response/ContentType", contentType);
                    }

                    Object httpOutput = Reflection.castGetDeclaredFieldRecursive("_out", response);

                    if (httpOutput != null) {

                        // Bytes written come from the _written field of the response's _out
                        // object; when either is null the property is left unset.
                        Long written = (Long) Reflection.castGetDeclaredFieldRecursive("_written", httpOutput);

                        if (written != null) {
                            transaction.setPropertyUnsafe("Response/ContentLength", written);
                        }

                    }

                    Object enc = Reflection.callDeclaredMethod("getCharacterEncoding", null, response, null);
                    if (enc != null) {
                        transaction.setPropertyUnsafe("Response/CharacterEncoding", enc);
                    }

                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // In finally so the transaction ends even when reading the response fails.
                    super.finish(args);
                }
            }

        };

    }

    static String removeQuery(String fullUri) {
        if (fullUri.contains("?")) {
            return fullUri.substring(0, fullUri.indexOf('?'));
        }
        return fullUri;
    }

    /**
     * Parses a query into name to values, keeping repeats in order. "a=1&a=2&b&c=x=y" gives a ->
     * [1, 2], b -> [] and c -> [x=y], since each pair splits only at its first '='. Values are not
     * URL-decoded. A null or empty query returns Collections.emptyMap, which cannot be modified.
     */
    static Map<String, String[]> convertToMap(String query) {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        if (query == null || query.isEmpty()) return Collections.emptyMap();
        String[] split = query.split("&");
        for (String s : split) {
            String key;
            String value = null;
            if (s.contains("=")) {
                String[] keyAndValue = s.split("=", 2);
                key = keyAndValue[0];
                value = keyAndValue[1];
            } else {
                key = s;
            }
            List<String> strings;
            // A key with no '=' still gets a list, so it appears in the result with zero values.
            if (params.get(key) == null) {
                strings = new ArrayList<String>();
                params.put(key, strings);
            } else {
                strings = params.get(key);
            }
            if (value != null) {
                strings.add(value);
            }
        }
        return convertToArrays(params);

    }

    /**
     * Copies each list into an array of exactly its size.
     */
    private static Map<String, String[]> convertToArrays(Map<String, List<String>> params) {
        Map<String, String[]> stringHashMap = new HashMap<String, String[]>();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            List<String> strings = entry.getValue();
            stringHashMap.put(entry.getKey(), strings.toArray(new String[strings.size()]));
        }
        return stringHashMap;
    }

    /**
     * Only Content-Type, matched in any case, gets a dedicated property; every other header is
     * ignored here.
     */
    static void extractSpecial(String key, BaseTransaction transaction, String value) {
        if (key.equalsIgnoreCase("Content-type")) {
            transaction.setPropertyUnsafe("Request/ContentType", value);
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Tells whether uri is on the agent's command path. One trailing slash is dropped from the
     * path, and a suffix other than StartsWith or Complete gains a leading dot. With path "/x/",
     * StartsWith matches any uri beginning "/x" and Complete needs "/x/". Suffix "do" becomes
     * ".do", so "/x.do/page" matches but "/x/page" does not. A null or empty uri never matches.
     */
    private boolean isFusionReactorRequest(String uri, String j2eePath, String suffix) {
        if (uri == null || uri.equals("")) {
            return false;
        }
        String loclaUri = j2eePath;

        // remove a trailing /
        if (loclaUri.endsWith("/")) {
            // j2eePath's length equals loclaUri's at this point, so exactly one slash is removed.
            loclaUri = loclaUri.substring(0, j2eePath.length() - 1);
        }

        // ensure the suffix is prefixed with a . (handles starts with/complete)
        if (!suffix.startsWith(".") && !suffix.equals("StartsWith") && !suffix.equals("Complete")) {
            suffix = "." + suffix;
        }
        if (suffix.equals("StartsWith") && uri.startsWith(loclaUri)) {
            return true;
        } else if (suffix.equals("Complete") && (uri.startsWith(loclaUri + "/"))) {
            return true;
        } else if (uri.startsWith(loclaUri + suffix + "/")) {
            return true;
        }

        return false;
    }

}
