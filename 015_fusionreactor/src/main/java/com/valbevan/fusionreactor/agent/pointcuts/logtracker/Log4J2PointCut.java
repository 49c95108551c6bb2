package com.valbevan.fusionreactor.agent.pointcuts.logtracker;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.log.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The PointCut for tracking logs from Log4J2
 */
public class Log4J2PointCut extends AbstractPointCut {

    /**
     * These defaults can be replaced through the fr.pointcut.log4j.packages property. Only classes
     * whose internal name starts with one of these prefixes are considered, which keeps the costly
     * interface check away from unrelated classes.
     */
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.log4j.packages",
            "org/slf4j/",
            "org/apache/logging/",
            "org/apache/log4j/",
            "ch/qos/logback/",
            "org/apache/commons/");

    public Log4J2PointCut() {
        super();
    }

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined,
                                final ClassLoader loader) {

        // The interface check may need to resolve supertypes through the loader, so it runs last.
        return className != null && PointCutUtil.startsWith(PACKAGES, className) &&
                PointCutUtil.implementsInterface(classReader,
                        "org/apache/logging/log4j/Logger", loader);

    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className,
                           final int access, final String name, final String desc,
                           final String signature, final String[] exceptions) {
        // Only error, warn, fatal and catching are tracked; lower levels are never instrumented.
        return "error".equals(name) ||
                "warn".equals(name) ||
                "fatal".equals(name) ||
                "catching".equals(name);
    }

    @Override
    public IAdvice getAdvice(final Object[] args) {
        // The log event is captured here, when the advice is built on entry to the logging call.
        // The advice returned is the default one, so any failure here never changes that result.
        try {
            Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
            Object target = PointCutUtil.getTarget(args);
            // The method name becomes the level, so "error" maps to ERROR. For catching, the level
            // is overridden below.
            String loggingLevel = PointCutUtil.getMethodName(args).toUpperCase();
            List<Object> objectFormatParams = new ArrayList<>();
            List<Object> logArgs = new ArrayList<>();
            Throwable exceptionToLog = null;
            boolean seenMessage = false;
            String initialMessage = null;
            String logMessage = null;

            // catching() else if msg is in arguments: warn(Message msg, Throwable t), warn(Message msg),
            // warn(CharSequence message, Throwable t), warn(CharSequence message),
            // warn(Marker marker, Message msg, Throwable t), warn(Marker marker, Message msg),
            // warn(Marker marker, Message msg, Throwable t), warn(Marker marker, CharSequence message),
            // warn(Marker marker, Object message, Throwable t), warn(Marker marker, Object message),
            // warn(Marker marker, CharSequence message, Throwable t), warn(Object message, Throwable t), warn(Object message),
            // warn(MessageSupplier messageSupplier, Throwable t), warn(MessageSupplier messageSupplier),
            // warn(Marker marker, MessageSupplier messageSupplier, Throwable t), warn(Marker marker, MessageSupplier messageSupplier),
            // warn(String message), warn(String message, Throwable t)

            // else get message: warn(Supplier<?> messageSupplier, Throwable t), warn(Supplier<?> messageSupplier),
            // warn(Marker marker, Supplier<?> messageSupplier, Throwable t), warn(Marker marker, Supplier<?> messageSupplier),
            // warn(Supplier<?>... messageSuppliers)

            //else if first arg is a message: warn(String message, Object... params), warn(CharSequence message, Object... params),
            // warn(Marker marker, String message, Object... params), warn(Message msg, Throwable t)
            // warn(Object message, Object... params)
            // warn(Marker marker, CharSequence message, Object... params), warn(Marker marker, Object message, Object... params)
            // warn(Marker marker, MessageSupplier messageSupplier, Throwable t), warn(Marker marker, MessageSupplier messageSupplier),
            // warn(String message, Supplier<?>... paramSuppliers)
            // warn(Marker marker, String message, Supplier<?>... paramSuppliers)
            // warn(String message, Object p0, Object p1...) etc

            if (loggingLevel.equals("CATCHING")) {
                // this is a catching call
                if (methodArgs.length == 2) {
                    // For catching(Level, Throwable), the level comes from the Level's toString. A
                    // level that is not ERROR, WARN or FATAL makes valueOf throw, and the event is
                    // dropped in the catch.
                    exceptionToLog = (Throwable) methodArgs[1];
                    loggingLevel = methodArgs[0].toString();
                } else if (methodArgs.length == 1) {
                    loggingLevel = "ERROR";
                    exceptionToLog = (Throwable) methodArgs[0];
                }
                // If catching has another arity, exceptionToLog stays null and a null entry is
                // still logged.
                logArgs.add(exceptionToLog);
            } else {
                // this is a logging method with some message content
                // go for the first argument with a message in it and move on
                // from there.
                for (Object arg : methodArgs) {
                    // getInterfaceType dereferences arg, so a null argument is given no type.
                    String paramType = arg == null ? null : getInterfaceType(arg);
                    if (!seenMessage) {
                        if (arg instanceof String || (paramType != null && paramType.equals("CharSequence"))) {
                            initialMessage = arg.toString();
                            logMessage = initialMessage;
                            seenMessage = true;
                        } else if (paramType != null && !paramType.equals("Marker")) {
                            initialMessage = getLogMessage(paramType, arg);
                            logMessage = initialMessage;
                            seenMessage = true;
                        }
                    } else {
                        if (paramType != null && paramType.equals("Supplier[]")) {
                            //Supplier array, assume only 1 Supplier array
                            //messages in Supplier array will be replaced for any parameterized message ("{}")
                            logMessage = getParameterizedMessage(arg, target, initialMessage, true);
                        } else if (paramType != null && paramType.equals("Object[]")) {
                            //object array, that is not a Supplier array, assume for parameterized message
                            logMessage = getParameterizedMessage(arg, target, initialMessage, false);
                        } else {
                            // Individual trailing arguments, such as p0 and p1 or a Throwable, are
                            // collected and formatted together below. When present, their result
                            // replaces any array-based result.
                            objectFormatParams.add(arg);
                        }
                    }
                }

                // Formatting goes through the logger's own message factory, so "{}" placeholders
                // are filled exactly as the logger would fill them. Without a target or factory
                // the result is null and the message is lost.
                if (objectFormatParams.size() > 0) {
                    //Any individual objects that are not Supplier array or Object array
                    logMessage = getParameterizedMessage(objectFormatParams.toArray(), target, initialMessage, false);
                }

                if (logMessage != null) {
                    logArgs.add(logMessage);
                }

                //check for an exception to log
                Throwable throwable = getThrowable(methodArgs);
                if (throwable != null) {
                    logArgs.add(throwable);
                }
            }

            if (logArgs.size() > 0) {
                LoggingLevels.valueOf(loggingLevel).doLog(logArgs.toArray());
            }

        } catch (Throwable e) {
            PointCutUtil.debugLogException(e);
        }

        return super.getAdvice(args);
    }

    /**
     * Builds messageFactory.newMessage(String, Object[]) by reflection and returns its formatted
     * text, or null if any step yields null.
     */
    private String getParameterizedMessage(Object arg, Object target, String initialMessage, boolean supplyerArray) {

        if (target != null) {
            //parameterized message, get a new message with the first message and provided array of messages
            Object messageFactory = Reflection.callDeclaredMethodRecursive("getMessageFactory",
                    null, target, null);
            if (messageFactory != null) {
                Object[] paramSuppliers;
                Object[] methodArgs;
                if (supplyerArray) {
                    // Each Supplier is evaluated first, so the factory receives plain values
                    // rather than the suppliers themselves.
                    paramSuppliers = getSupplierArrayMessage((Object[]) arg);
                    methodArgs = new Object[]{initialMessage, paramSuppliers};
                } else {
                    methodArgs = new Object[]{initialMessage, arg};
                }
                Class[] paramTypes = new Class[]{String.class, Object[].class};
                Object messageObject = Reflection.callDeclaredMethodRecursive("newMessage",
                        methodArgs, messageFactory, paramTypes);
                if (messageObject != null) {
                    String messageToLog = getFormattedMessage(messageObject);
                    if (messageToLog != null) {
                        return messageToLog;
                    }
                }
            }
        }
        return null;
    }

    private String getLogMessage(String argType, Object arg) {

        if (argType.equals("Message")) {
            return arg.toString();
        } else if (argType.equals("MessageSupplier")) {
            return getNestedMessage(arg, true);
        } else if (argType.equals("Supplier")) {
            return getNestedMessage(arg, false);
        }

        return null;
    }

    private String getFormattedMessage(Object target) {

        Object messageToLog = Reflection.callDeclaredMethodRecursive("getFormattedMessage",
                null, target, null);
        return messageToLog == null ? null : (String) messageToLog;

    }

    /**
     * Calls get() on the supplier. The result of a MessageSupplier, or any typed non-Message
     * value, is used through toString. A Message is formatted, and a value with no recognised
     * interface gives null.
     */
    private String getNestedMessage(Object supplier, boolean messageSupplier) {

        //have something like Supplier<Message>, get the Message
        if (supplier == null) {
            return null;
        }
        Object result = Reflection.callDeclaredMethodRecursive("get",
                null, supplier, null);

        if (result != null) {
            String paramType = getInterfaceType(result);
            if (messageSupplier || (paramType != null && !paramType.equals("Message"))) {
                return result.toString();
            } else if (paramType != null) {
                //a Message, we can provide formatted message
                return getFormattedMessage(result);
            }
        }

        return null;

    }

    private Object[] getSupplierArrayMessage(Object[] suppliers) {

        //have a Supplier array, get the messages stored
        if (suppliers == null) {
            return null;
        }

        Object[] result = new Object[suppliers.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = getNestedMessage(suppliers[i], false);
        }
        return result;

    }

    /**
     * Maps an argument to a tag by simple interface name. For arrays the component type is checked
     * in place of each interface. Example: a Supplier[] gives "Supplier[]", and any other array
     * gives "Object[]". An array type has interfaces, so the loop always runs for arrays; a
     * non-array object with none of the listed interfaces gives null, as a plain String would,
     * which is why String is tested separately by the caller.
     */
    private String getInterfaceType(Object arg) {

        Class arrayClass = arg.getClass().getComponentType();

        for (Class iToCheck : arg.getClass().getInterfaces()) {
            if (arrayClass != null) {
                iToCheck = arrayClass;
            }
            String iSimpleName = iToCheck.getSimpleName();
            if (iSimpleName.equals("Marker")) {
                return "Marker";
            } else if (iSimpleName.equals("Message")) {
                return "Message";
            } else if (iSimpleName.equals("MessageSupplier")) {
                return "MessageSupplier";
            } else if (iSimpleName.equals("Supplier")) {
                if (arrayClass != null) {
                    return "Supplier[]";
                }
                return "Supplier";
            } else if (iSimpleName.equals("CharSequence")) {
                return "CharSequence";
            }
            if (arrayClass != null) {
                return "Object[]";
            }

        } //iterating interfaces

        return null;
    }

    private Throwable getThrowable(Object[] args) {

        for (Object arg : args) {
            if (arg instanceof Throwable) {
                return (Throwable) arg;
            }
        }

        return null;
    }

    private enum LoggingLevels {
        ERROR {
            @Override
            public void doLog(final Object[] logArgs) {
                LogUtils.trackLogError(logArgs);
            }
        }, WARN {
            @Override
            public void doLog(final Object[] logArgs) {
                LogUtils.trackLogWarn(logArgs);
            }
        }, FATAL {
            @Override
            public void doLog(final Object[] logArgs) {
                LogUtils.trackLogFatal(logArgs);
            }
        };

        public abstract void doLog(Object[] logArgs);
    }
}
