/*
 * Tracks servlet filter configuration and passes it along while filters run. classMatches accepts
 * classes that declare javax/servlet/Filter themselves. matches selects init(FilterConfig),
 * destroy() and doFilter(request, response, chain). The entry advice keeps a filter service entry
 * keyed on the filter instance: init adds it, doFilter reads it and hands request, response and
 * config to setNames, and destroy removes it. Because all three calls share that entry, their
 * order on one filter instance matters.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticFilter;
import com.valbevan.fusionreactor.agent.service.ServiceRegistry;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;

public class FilterPointCut extends OnMethodEnterPointCut {
    @Override
    public AbstractAdvice getAdvice(final Object[] arguments) {
        return new AbstractAdvice(arguments) {
            @Override
            public void start(final Object[] args) {
                try {
                    // The intercepted method's name is compared from args[2] and its argument
                    // array is read from args[4]. A name other than these three falls through and
                    // does nothing.
                    if ("doFilter".equals(args[2])) {
                        Object filterConfig =
                                ServiceRegistry.getFilterService().getFilterConfig(args[1]);
                        // doFilter's arguments are request, response and chain, so indices 0 and 1
                        // are the request and the response.
                        Object[] methodArguments = (Object[]) args[4];
                        Object request = methodArguments[0];
                        Object response = methodArguments[1];
                        FusionReactorStaticFilter.setNames(request, response, filterConfig);
                    } else if ("init".equals(args[2])) {

                        // init has one argument, the FilterConfig, which is stored under the
                        // filter instance held in args[1].
                        ServiceRegistry.getFilterService().addFilterConfig(
                                args[1],
                                ((Object[]) args[4])[0]
                        );
                    } else if ("destroy".equals(args[2])) {
                        ServiceRegistry.getFilterService().removeFilterConfig(args[1]);
                    }
                } catch (Throwable t) {
                    // ignore exception
                    if (FusionLoggerServiceHook.FR_DEBUG) {
                        // Failures are never rethrown into the filter, and the trace is printed
                        // only when the debug flag is set.
                        t.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public boolean classMatches(
            String name, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader
    ) {
        // ASM's getInterfaces lists only the interfaces this class declares directly, so a filter
        // that inherits Filter from a superclass is not matched.
        if (classReader.getInterfaces().length > 0 && (
                Arrays.asList(classReader.getInterfaces())
                      .contains("javax/servlet/Filter")
        )) {
            return true;
        }
        return false;
    }

    @Override
    public boolean matches(
            ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions
    ) {
        if ("init".equals(name) && "(Ljavax/servlet/FilterConfig;)V".equals(desc)) {
            return true;
        } else if ("destroy".equals(name) && "()V".equals(desc)) {
            return true;
        } else if ("doFilter".equals(name) && ("(Ljavax/servlet/ServletRequest;Ljavax" +
                "/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V")
                .equals(desc)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
