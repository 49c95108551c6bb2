/*
 * Keeps, on the current thread, the key argument of Redisson's readAsync and evalWriteAsync calls
 * for as long as each call runs. The start advice stores the text of argument 0 in a static
 * ThreadLocal. Finish and error remove it, so the value does not outlive the call on pooled
 * threads. AsyncCommand reads this value as its transaction pivot.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.redisson;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class ReadAsyncCommand extends AbstractPointCut {


    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "org/redisson/command/CommandAsyncService".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions) {
        // The two method names are matched on CommandAsyncService whatever their descriptors.
        return "readAsync".equals(name) || "evalWriteAsync".equals(name);
    }

    // key of the current read call, used by AsyncCommand as the transaction pivot
    static final ThreadLocal<String> KEY_THREAD_LOCAL = new ThreadLocal<>();

    @Override
    public IAdvice getAdvice(final Object[] args) {
        return new AbstractAdvice(args) {

            @Override
            public void start(Object[] args) {
                Object methodArgument = PointCutUtil.getMethodArgument(args, 0);
                // A null first argument leaves the thread-local unchanged instead of storing the
                // text "null".
                if (methodArgument == null) {
                    return;
                }
                // String.valueOf turns any key object into text through its toString.
                KEY_THREAD_LOCAL.set(String.valueOf(methodArgument));
            }

            @Override
            public void finish(Object[] args) {
                // The value is removed on normal completion so it cannot leak into later Redis
                // calls made on the same thread.
                KEY_THREAD_LOCAL.remove();


            }

            @Override
            public void error(Object[] args) {
                // The error path clears the value too, so a failed call leaves no stale key
                // behind.
                KEY_THREAD_LOCAL.remove();
            }
        };
    }


}
