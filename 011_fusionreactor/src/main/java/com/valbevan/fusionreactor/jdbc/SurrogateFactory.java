/*
 * Wraps JDBC result sets and statements in surrogate classes, picking the surrogate by what the
 * underlying object is and by the running class version. A ColdFusion QueryTable result set gets a
 * surrogate class built per class loader through ByteCodeClassLoader, unless the fr.noCFQoQFixUp
 * system property is set. On class version 52 or later, the jdbc42 surrogates are created
 * reflectively by name. On earlier versions the base surrogates are created directly. Whenever a
 * surrogate cannot be built, the caller gets the underlying object back unwrapped.
 */
package com.valbevan.fusionreactor.jdbc;

import com.valbevan.fusionreactor.jdbc.classloader.ByteCodeClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory Class for producing Surrogates
 */
public abstract class SurrogateFactory {

    /**
     * Maps the class loader of each QueryTable class to the constructor of the surrogate class
     * built against it. A failed build is never stored, so a later call tries again.
     */
    private static Map<ClassLoader, Constructor<?>> constructors = new HashMap<ClassLoader, Constructor<?>>();

    /**
     * Stays null until the first version check and then holds its result for all later calls.
     */
    private static Boolean java8 = null;

    public static ResultSet getResultSetSurrogate(ResultSet underlyingImpl, Wrapper wrapper, JDBCMetricHolder metric, MeasurableStatement owner) {
        // A null result set skips this branch and goes on to the version-based branches, where it
        // is passed on to the surrogate constructor.
        if (underlyingImpl != null && "coldfusion.sql.QueryTable".equals(underlyingImpl.getClass().getCanonicalName())
                && System.getProperty("fr.noCFQoQFixUp") == null) {
            Constructor<?> cfQueryTableResultSetSurrogateConstructor = getCFQueryTableResultSetSurrogateConstructor(underlyingImpl.getClass()
                                                                                                                             .getClassLoader());
            // If the constructor lookup returned null, newInstance throws a NullPointerException
            // that is caught below, so the caller gets the result set unwrapped.
            try {
                return (ResultSet) cfQueryTableResultSetSurrogateConstructor.newInstance(underlyingImpl, wrapper, metric, owner);
            } catch (Throwable t) {
                // return the same object
                return underlyingImpl;
            }
        } else if (isJava8()) {
            // On class version 52 or later the surrogate is loaded by name, and a null from createNew falls
            // back to the unwrapped result set.
            ResultSet resultSetSurrogate2 = createNew("com.valbevan.fusionreactor.jdbc.jdbc42.ResultSetSurrogate2",
                    new Class[] { ResultSet.class, Wrapper.class, JDBCMetricHolder.class, MeasurableStatement.class},
                    underlyingImpl, wrapper, metric, owner);
            if (resultSetSurrogate2 == null) {
                return underlyingImpl;
            }
            return resultSetSurrogate2;
        } else {
            return new ResultSetSurrogate(underlyingImpl, wrapper, metric, owner);
        }
    }

    /**
     * Looks up a public constructor by the exact declared parameter types, so classArray must
     * match the surrogate's signature rather than the runtime classes of args. It returns null for
     * a missing class or constructor, for access or instantiation failures, and for any exception
     * the constructor throws, which arrives wrapped in InvocationTargetException.
     */
    private static <T> T createNew(String className, Class<?>[] classArray, Object ... args) {
        try {
            Class<?> aClass = Class.forName(className);
            Constructor<?> constructor = aClass.getConstructor(classArray);
            Object o = constructor.newInstance(args);
            return (T) o;
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        return null;
    }

    private static Class<?>[] toClassArray(Object[] args) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Object arg : args) {
            classes.add(arg.getClass());
        }
        return classes.toArray(new Class[classes.size()]);
    }

    /**
     * Takes the surrogate's bytecode from this class's own loader and hands it to
     * ByteCodeClassLoader along with the result set's loader, then caches the public four-argument
     * constructor for that loader.
     */
    private static Constructor<?> getCFQueryTableResultSetSurrogateConstructor(ClassLoader underlyingClassLoader) {
        Constructor<?> constructor = constructors.get(underlyingClassLoader);
        if (constructor == null) {
            synchronized (constructors) {
                // Checks the map again under the lock, so threads that missed together build the
                // class only once per loader.
                constructor = constructors.get(underlyingClassLoader);
                if (constructor == null) {
                    try {
                        ByteCodeClassLoader bccl = new ByteCodeClassLoader("com.valbevan.fusionreactor.jdbc.coldfusion.CFQueryTableResultSetSurrogate",
                                                                           SurrogateFactory.class.getClassLoader()
                                                                                                 .getResourceAsStream("com/valbevan/fusionreactor/jdbc/coldfusion/CFQueryTableResultSetSurrogate.class"),
                                                                           underlyingClassLoader);
                        Class<?> cfQueryTableResultSetSurrogateClass = bccl.loadClass("com.valbevan.fusionreactor.jdbc.coldfusion.CFQueryTableResultSetSurrogate");
                        constructor = cfQueryTableResultSetSurrogateClass.getConstructor(ResultSet.class,
                                                                                         Wrapper.class,
                                                                                         JDBCMetricHolder.class,
                                                                                         MeasurableStatement.class);
                        if (constructor != null) {
                            // Turns off access checks so newInstance still works when the loaded
                            // surrogate class itself is not public.
                            if (!constructor.isAccessible()) {
                                constructor.setAccessible(true);
                            }
                            constructors.put(underlyingClassLoader, constructor);
                        }
                    } catch (Throwable t) {
                        // return null
                        return null;
                    }
                }
                return constructor;
            }
        }
        return constructor;
    }

    /**
     * Return a wrapped statement
     * 
     * @param underlyingImpl
     * @param wrapper
     * @return
     */
    public static Statement getStatementSurrogate(Statement underlyingImpl, Wrapper wrapper) throws SQLException {
        // Takes the same path as result sets: the jdbc42 surrogate is created by name and the
        // statement is returned as is if that fails.
        if (isJava8()) {
            Statement resultSetSurrogate2 = createNew("com.valbevan.fusionreactor.jdbc.jdbc42.StatementSurrogate2", new Class[]{ Statement.class, Wrapper.class }, underlyingImpl, wrapper);
            if (resultSetSurrogate2 == null) {
                return underlyingImpl;
            }
            return resultSetSurrogate2;
        } else {
            return new StatementSurrogate(underlyingImpl, wrapper);
        }

    }

    /**
     * The SQL text goes to the surrogate along with the statement, and its position in the type
     * array must match the constructor's parameter order.
     */
    public static PreparedStatement getPreparedStatementSurrogate(PreparedStatement underlyingImpl, String sql, Wrapper wrapper) throws SQLException {
        if (isJava8()) {
            PreparedStatement resultSetSurrogate2 = createNew("com.valbevan.fusionreactor.jdbc.jdbc42.PreparedStatementSurrogate2",
                    new Class[] { PreparedStatement.class, String.class, Wrapper.class }, underlyingImpl, sql, wrapper);
            if (resultSetSurrogate2 == null) {
                return underlyingImpl;
            }
            return resultSetSurrogate2;
        } else {
            return new PreparedStatementSurrogate(underlyingImpl, sql, wrapper);
        }
    }

    /**
     * Mirrors the prepared-statement path, using CallableStatement as the first constructor
     * parameter type.
     */
    public static CallableStatement getCallableStatementSurrogate(CallableStatement underlyingImpl, String sql, Wrapper wrapper) throws SQLException {
        if (isJava8()) {
            CallableStatement resultSetSurrogate2 = createNew("com.valbevan.fusionreactor.jdbc.jdbc42.CallableStatementSurrogate2",
                    new Class[] { CallableStatement.class, String.class, Wrapper.class }, underlyingImpl, sql, wrapper);
            if (resultSetSurrogate2 == null) {
                return underlyingImpl;
            }
            return resultSetSurrogate2;
        } else {
            return new CallableStatementSurrogate(underlyingImpl, sql, wrapper);
        }
    }

    /**
     * Only the first call reads the system property; later calls return the cached flag.
     */
    private static boolean isJava8() {
        if (java8 != null) {
            return java8;
        }
        return checkJavaVersion();
    }

    private static boolean checkJavaVersion() {
        // The property looks like "52.0"; truncating gives 52. Version 52 or later selects the jdbc42
        // surrogates, so any earlier version uses the base classes.
        int classVersion = (int) Float.parseFloat(System.getProperty("java.class.version"));
        // If java.class.version is unset, parseFloat throws before this line and the exception
        // reaches the surrogate method that called in.
        java8 = classVersion >= 52;
        return java8;
    }

}
