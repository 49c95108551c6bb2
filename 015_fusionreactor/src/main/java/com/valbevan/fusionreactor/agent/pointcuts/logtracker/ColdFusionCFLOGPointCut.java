/*
 * Tracks CFLOG tag output of error, warning or fatal level. After the ColdFusion log tag's
 * doStartTag runs, the advice reads the tag's text and level by reflection and forwards the text
 * to the matching LogUtils tracker.
 */
package com.valbevan.fusionreactor.agent.pointcuts.logtracker;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.log.LogUtils;

public class ColdFusionCFLOGPointCut extends AbstractPointCut {

    public ColdFusionCFLOGPointCut() {
        super();
    }

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined,
                                final ClassLoader loader) {

        // Only the ColdFusion log tag class, named in internal slash form, is instrumented.
        return "coldfusion/tagext/lang/LogTag".equals(className);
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
                        // Fields are read by reflection, searching superclasses too; missing or
                        // blank text means nothing is tracked.
                        String logText = (String) Reflection.castGetDeclaredFieldRecursive("logText", target);
                        if (logText != null && !logText.trim().isEmpty()) {
                            String logLevel = (String) Reflection.castGetDeclaredFieldRecursive("logLevel", target);
                            if (logLevel != null) {
                                // The level is upper-cased to match a constant, so 'warning'
                                // selects WARNING and trackLogWarn. Any other value makes valueOf
                                // throw, and the catch below debug-logs it, so only these three
                                // levels are tracked.
                                LoggingLevels.valueOf(logLevel.toUpperCase()).doLog(new Object[]{logText});
                            }
                        }
                    }
                } catch (final Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // The base finish runs in finally, so the advice always completes, even after
                    // a failed field lookup or an unknown level.
                    super.finish(args);
                }
            }
        };

        return advice;
    }

    /**
     * Each constant sends the tracked arguments to the LogUtils method of its own severity, and
     * constant names must equal the upper-cased level strings.
     */
    enum LoggingLevels {
        ERROR {
            @Override
            public void doLog(final Object[] logArgs) {
                LogUtils.trackLogError(logArgs);
            }
        }, WARNING {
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
