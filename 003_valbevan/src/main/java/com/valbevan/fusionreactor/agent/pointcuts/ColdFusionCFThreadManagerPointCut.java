/*
 * Records in ColdFusionServerStats that coldfusion/thread/CFThreadManager has been initialised, by
 * advising its methods named init. The flag is set in finish, after init has run. super.finish
 * sits in a finally block so the base advice still completes if setting the flag throws.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;

public class ColdFusionCFThreadManagerPointCut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader cl) {
        return "coldfusion/thread/CFThreadManager".equals(className);
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr, Class<?> classBeingRedefined, String cName, int access, String mName, String mDesc, String sig, String[] exceptions) {
        // Every overload named init matches, whatever its descriptor; constructors are named
        // <init> in bytecode, so they are not matched.
        return "init".equals(mName);
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void finish(Object[] args) {
                try {
                    ColdFusionServerStats.getInstance().setCFThreadManagerLoaded();
                } finally {
                    super.finish(args);
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
