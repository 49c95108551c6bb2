/*
 * Tracks Lucee log tag output. After doStartTag of the Lucee log tag runs, the advice reads the
 * tag's numeric type and its text and exception fields by reflection and passes them to LogUtils
 * as a warning, error or fatal entry. Only type values 3, 4 and 5 are forwarded; any other type,
 * or a missing one, is dropped.
 */
package com.valbevan.fusionreactor.agent.pointcuts.logtracker;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.log.LogUtils;
import java.util.ArrayList;
import java.util.List;

public class LuceeCFLOGPointCut extends AbstractPointCut {

    public LuceeCFLOGPointCut() {
        super();
    }

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined,
                                final ClassLoader loader) {

        return "lucee/runtime/tag/Log".equals(className);
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className,
                           final int access, final String name, final String desc,
                           final String signature, final String[] exceptions) {
        return "doStartTag".equals(name);
    }

    @Override
    public IAdvice getAdvice(final Object[] args) {

        final AbstractAdvice advice = new AbstractAdvice(args) {

            @Override
            public void start(final Object[] args) {
                super.start(args);
            }

            @Override
            public void finish(final Object[] args) {
                try {
                    final Object target = PointCutUtil.getTarget(args);
                    if (target != null) {
                        // The field is read by reflection up the class chain; a field value that
                        // is not a Short raises ClassCastException, which the catch below
                        // debug-logs.
                        Short type = (Short) Reflection.castGetDeclaredFieldRecursive("type", target);
                        // Arguments are gathered before the type is checked, so they are built
                        // even for types that are then ignored.
                        Object[] logArgs = getLogArgs(target);
                        if (type != null) {
                            // Example: type 4 with text 'disk full' and no exception calls
                            // trackLogError with ['disk full'].
                            switch (type) {
                                case 3:
                                    LogUtils.trackLogWarn(logArgs);
                                    break;
                                case 4:
                                    LogUtils.trackLogError(logArgs);
                                    break;
                                case 5:
                                    LogUtils.trackLogFatal(logArgs);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } catch (final Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // Runs in finally, so the base advice ends on every path, including after a
                    // reflection or cast failure.
                    super.finish(args);
                }
            }

        };

        return advice;
    }

    /**
     * Builds the tracker arguments: the text when it is non-blank, then the exception when one is
     * set. Both may be absent, which gives an empty array that the switch still passes on for
     * types 3 to 5.
     */
    private static Object[] getLogArgs(final Object target) {
        String text = (String) Reflection.castGetDeclaredFieldRecursive("text", target);
        Throwable exception = (Throwable) Reflection.castGetDeclaredFieldRecursive("exception", target);
        List<Object> logArgs = new ArrayList<>();
        if (text != null && !text.trim().isEmpty()) {
            logArgs.add(text);
        }
        if (exception != null) {
            logArgs.add(exception);
        }
        return logArgs.toArray();
    }
}
