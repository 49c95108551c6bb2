/*
 * Wraps a page object and the thread it runs on, and reads the page's scope tables and evaluates
 * expressions on it only through reflection. getScopes collects the variables table and each entry
 * of the built-in scope table into CFScopeWrapper objects, then sorts them. Each wrapper calls
 * methods on its scope object by name (getNames, size, resolveName, containsName, put), and a
 * missing method or a failed call gives an empty or default result. getValue borrows the page
 * thread's thread-locals so that names resolve as they would on that thread.
 */
package com.valbevan.fusionreactor.plugin.jvmti.cf;

import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CFPageContext implements IPageContext {

  private final Object thisObject;
  private final Thread cfThread;

  public CFPageContext(Object cfPage, Thread thread) {
    thisObject = cfPage;
    cfThread = thread;
  }

  public Map getVariablesScope() {
    try {
      // ReflectUtils resolves the dotted path one step at a time. Any exception, including a
      // ClassCastException from the cast, prints its trace and returns null.
      Object varScope = ReflectUtils.getObjectByPath(thisObject, "pageContext.SymTab_varScope");
      return (Map)varScope;
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public Map getCurrentQuery() {
    try {
      Object queryStack = ReflectUtils.getObjectByPath(thisObject, "pageContext.SymTab_default_query_stack");
      return (Map)queryStack;
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public Map getBuiltInScopes() {
    try {
      Object builtInScopes = ReflectUtils.getObjectByPath(thisObject, "pageContext.SymTab_builtinCFScopes");
      return (Map)builtInScopes;
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public Object evaluate(String expression) {
    if (expression == null || expression.isEmpty()) {
      // A null or empty expression returns this message instead of null, so the caller can show it
      // as the result.
      return "Error: no watch statement";
    }
    Method m = ReflectUtils.getMethod(thisObject.getClass(), "Evaluate", String.class);
    if (m == null) {
      // The String overload is tried first and the Object overload only as a fallback. If neither
      // exists, the method returns null.
      m = ReflectUtils.getMethod(thisObject.getClass(), "Evaluate", Object.class);
    }
    if (m != null) {
      ClassLoader originalContextCl = Thread.currentThread().getContextClassLoader();
      try {
        ClassLoader cfClassLoader = thisObject.getClass().getClassLoader();
        // The page's own loader is made the context loader so the evaluated code can find classes
        // that the page sees. The finally block restores the caller's loader even when invoke
        // throws.
        Thread.currentThread().setContextClassLoader(cfClassLoader);
        return m.invoke(thisObject, expression);
      }
      catch (Exception e) {
        // A failed invocation is only logged, and control falls through to return null.
        Log.logError("Evaluate Exception", e);
      }
      finally {
        Thread.currentThread().setContextClassLoader(originalContextCl);
      }
    }

    return null;
  }

  @Override
  public Collection<IScope> getScopes() {
    List<IScope> scopes = new ArrayList<IScope>();
    Map varScope = getVariablesScope();
    if (varScope != null) {
      // A failed lookup adds nothing, so the result may be empty but is never null.
      scopes.add(new CFScopeWrapper("VARIABLES", varScope));
    }

    Map builtIn = getBuiltInScopes();
    if (builtIn != null) {
      for (Object key : builtIn.keySet()) {
        Object val = builtIn.get(key);
        // Each key of the built-in table is cast to String and becomes the scope's name.
        scopes.add(new CFScopeWrapper((String)key, val));
      }

    }
    // The returned order comes from ScopeComparator, not from the order in which scopes were
    // added.
    Collections.sort(scopes, new ScopeComparator());
    return scopes;
  }

  public class CFScopeWrapper implements IScope {

    private final Object scope;
    private final String name;

    public CFScopeWrapper(String name, Object scope) {
      this.scope = scope;
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Iterator getKeys() {
      // The method is looked up on the scope's runtime class, and setAccessible allows the call
      // even if that class is not public.
      Method m = ReflectUtils.getMethod(scope.getClass(), "getNames");
      if (m != null) {
        try {
          m.setAccessible(true);
          return (Iterator)m.invoke(scope);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      return Collections.emptyList().iterator();
    }

    @Override
    public int size() {
      Method m = ReflectUtils.getMethod(scope.getClass(), "size");
      if (m != null) {
        try {
          m.setAccessible(true);
          // The boxed result is unboxed. A missing method or a failed call yields 0.
          return (Integer)m.invoke(scope);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      return 0;
    }

    @Override
    public Object getValue(Object key) {
      // copy the CF thread's thread locals into the current thread and restore them after
      ThreadLocalCache cfThreadThreadLocals = ThreadLocalCache.get(cfThread);
      // applyTo returns the thread-locals the current thread held before the change. The finally
      // block applies them again to restore that thread.
      ThreadLocalCache currentThreadsThreadLocals = cfThreadThreadLocals.applyTo(Thread.currentThread());
      try {
        Method m = ReflectUtils.getMethod(scope.getClass(), "resolveName", String.class);
        if (m != null) {
          try {
            m.setAccessible(true);
            // The key is passed unchanged into a String parameter. A failed call prints its trace
            // and returns null.
            return m.invoke(scope, key);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      finally {
        currentThreadsThreadLocals.applyTo(Thread.currentThread());
      }
      return null;
    }

    @Override
    public boolean containsKey(Object key) {
      Method m = ReflectUtils.getMethod(scope.getClass(), "containsName", String.class);
      if (m != null) {
        try {
          m.setAccessible(true);
          return (Boolean)m.invoke(scope, key);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      return false;
    }

    @Override
    public Object put(Object key, Object value) {
      Method m = ReflectUtils.getMethod(scope.getClass(), "put", Object.class, Object.class);
      if (m != null) {
        try {
          m.setAccessible(true);
          return m.invoke(scope, key, value);
        }
        catch (Exception e) {
          e.printStackTrace();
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
      }
      catch (Throwable t) {
        // If the wrapped scope's own method throws, the wrapper's identity-based Object
        // implementation is used instead.
        return super.toString();
      }
    }

    @Override
    public int hashCode() {
      try {
        return scope.hashCode();
      }
      catch (Throwable t) {
        return super.hashCode();
      }
    }
  }
}
