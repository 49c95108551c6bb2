/*
 * Instruments the constructors of ColdFusion's RedisSessionStorage class so that creating one
 * passes true to ColdFusionSessionsTracker.setRedisSessionStore. classMatches picks the class by
 * its slash-separated name, and matches accepts every constructor. getAdapter wraps each chosen
 * method in an OnMethodEnterAdviceAdapter, and getAdvice supplies the advice whose start call sets
 * the flag.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionSessionsTracker;

public class ColdFusionRedisSessionStoragePointCut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
        // Class names arrive in internal form with slashes, so the dotted name would never match.
        return "coldfusion/runtime/session/external/RedisSessionStorage".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Every constructor overload matches, since all are named <init> whatever their
        // descriptor.
        return "<init>".equals(name);
    }

    @Override
    public AbstractAdvice getAdvice(Object[] pccArgs) {
        return new AbstractAdvice(pccArgs) {
            @Override
            public void start(final Object[] args) {
                // Any Throwable is swallowed so that a failure here cannot escape into the
                // instrumented constructor.
                try {
                    PointCutUtil.debugLogException("RedisSessionStorage detected",null);
                    ColdFusionSessionsTracker.setRedisSessionStore(true);
                } catch (Throwable t) {}
            }
        };
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className,
                             int access, String name, String desc) {
        // 458752 is the ASM7 API level
        return new OnMethodEnterAdviceAdapter(cn, 458752, methodVisitor, className, access, name, desc, this){};
    }
}
