package com.valbevan.fusionreactor.agent.pointcuts.redis.redisson;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.redis.jedis.JedisConnectionSendCommand;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * Captures the key argument of readAsync and evalWriteAsync on the thread for AsyncCommand to read
 * while the outer call runs.
 */
public class ReadAsyncCommand extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "org/redisson/command/CommandAsyncService".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "readAsync".equals(name) || "evalWriteAsync".equals(name);
    }

    /**
     * Thread local so we can store the 'key' (which is always the first argument) so we can retrieve it again in
     * the AsyncCommand PointCut
     */
    static final ThreadLocal<String> KEY_THREAD_LOCAL = new ThreadLocal<>();

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void start(Object[] args) {
                Object methodArgument = PointCutUtil.getMethodArgument(args, 0);
                // A null first argument leaves any earlier value in place; it is still cleared on
                // finish or error.
                if (methodArgument == null) return;

                // The first argument is always the 'key'
                KEY_THREAD_LOCAL.set(JedisConnectionSendCommand.truncateKey(String.valueOf(methodArgument)));
            }

            @Override
            public void finish(Object[] args) {
                // remove the key from the thread local
                KEY_THREAD_LOCAL.remove();
            }

            @Override
            public void error(Object[] args) {
                // remove the key from the thread local
                ReadAsyncCommand.KEY_THREAD_LOCAL.remove();
            }
        };
    }
}
