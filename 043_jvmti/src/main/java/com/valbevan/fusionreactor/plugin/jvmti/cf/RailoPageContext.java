package com.valbevan.fusionreactor.plugin.jvmti.cf;

import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The CFML context of a paused Lucee or Railo page, read from its PageContextImpl (the "this" of
 * the page's frame) through the engine's own methods, found by name.
 */
public class RailoPageContext implements IPageContext {

    /**
     * Scope name and the PageContext method that returns it. Scopes whose method fails (for example
     * SESSION when sessions are off) are left out.
     */
    private static final String[][] SCOPES = {
            {"VARIABLES", "variablesScope"},
            {"LOCAL", "localScope"},
            {"ARGUMENTS", "argumentsScope"},
            {"URL", "urlScope"},
            {"FORM", "formScope"},
            {"REQUEST", "requestScope"},
            {"CGI", "cgiScope"},
            {"COOKIE", "cookieScope"},
            {"CLIENT", "clientScope"},
            {"SESSION", "sessionScope"},
            {"APPLICATION", "applicationScope"},
            {"SERVER", "serverScope"}};

    private final Object pageContext;

    public RailoPageContext(Object pageContext) {
        this.pageContext = pageContext;
    }

    @Override
    public Object evaluate(String expression) {
        if (expression == null || expression.isEmpty()) {
            return "Error: no watch statement";
        }
        Method m = ReflectUtils.getMethod(pageContext.getClass(), "evaluate", String.class);
        if (m != null) {
            ClassLoader originalContextCl = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(pageContext.getClass().getClassLoader());
                m.setAccessible(true);
                return m.invoke(pageContext, expression);
            } catch (Exception e) {
                Log.logError("Evaluate Exception", e);
            } finally {
                Thread.currentThread().setContextClassLoader(originalContextCl);
            }
        }
        return null;
    }

    @Override
    public Collection<IScope> getScopes() {
        List<IScope> scopes = new ArrayList<IScope>();
        for (String[] scope : SCOPES) {
            Object value = ReflectUtils.invoke(pageContext, scope[1]);
            if (value != null) {
                scopes.add(new LuceeScopeWrapper(scope[0], value));
            }
        }
        Collections.sort(scopes, new ScopeComparator());
        return scopes;
    }

    /**
     * A Lucee/Railo scope: a Struct, which is also a java.util.Map in current engines; its
     * operations are found by name so that no engine class is linked.
     */
    public static class LuceeScopeWrapper implements ISizeableScope {

        private final String name;
        private final Object scope;

        public LuceeScopeWrapper(String name, Object scope) {
            this.name = name;
            this.scope = scope;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Iterator getKeys() {
            if (scope instanceof Map) {
                return new ArrayList(((Map) scope).keySet()).iterator();
            }
            Object keys = ReflectUtils.invoke(scope, "keysAsStringIterator");
            if (keys instanceof Iterator) {
                return (Iterator) keys;
            }
            return Collections.emptyList().iterator();
        }

        @Override
        public int size() {
            if (scope instanceof Map) {
                return ((Map) scope).size();
            }
            Object size = ReflectUtils.invoke(scope, "size");
            return size instanceof Integer ? (Integer) size : 0;
        }

        @Override
        public Object getValue(Object key) {
            Method m = ReflectUtils.getMethod(scope.getClass(), "get", String.class, Object.class);
            if (m != null) {
                try {
                    m.setAccessible(true);
                    return m.invoke(scope, String.valueOf(key), null);
                } catch (Exception e) {
                    return null;
                }
            }
            if (scope instanceof Map) {
                return ((Map) scope).get(key);
            }
            return null;
        }

        @Override
        public boolean containsKey(Object key) {
            Method m = ReflectUtils.getMethod(scope.getClass(), "containsKey", String.class);
            if (m != null) {
                try {
                    m.setAccessible(true);
                    return (Boolean) m.invoke(scope, String.valueOf(key));
                } catch (Exception e) {
                    return false;
                }
            }
            return scope instanceof Map && ((Map) scope).containsKey(key);
        }

        @Override
        public Object put(Object key, Object value) {
            Method m = ReflectUtils.getMethod(scope.getClass(), "set", String.class, Object.class);
            if (m != null) {
                try {
                    m.setAccessible(true);
                    return m.invoke(scope, String.valueOf(key), value);
                } catch (Exception e) {
                    Log.logError("Cannot set " + name + "." + key, e);
                    return null;
                }
            }
            return null;
        }

        @Override
        public Object getScope() {
            return scope;
        }

        @Override
        public String toString() {
            try {
                return scope.toString();
            } catch (Throwable t) {
                return super.toString();
            }
        }
    }
}
