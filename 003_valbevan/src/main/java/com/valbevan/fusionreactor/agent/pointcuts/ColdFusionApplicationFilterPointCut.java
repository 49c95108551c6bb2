/*
 * Brackets each run of coldfusion/filter/ApplicationFilter.invoke(FusionContext) with
 * line-performance thread tracking. When that method is matched during weaving, matches registers
 * a line-performance instrumentation under the key "cflpi". The advice later looks it up by the
 * same key, starting the thread tracker on entry and finishing it with the exit nano time on both
 * return and error. The registration must happen before the advice runs, since the advice depends
 * on finding that entry.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.AgentInstrumentation;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.transformer.ColdFusionLinePerformanceTransformer;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionLinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

public class ColdFusionApplicationFilterPointCut extends AbstractPointCut {

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    ILinePerformanceInstrumentation linePerformance = (ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi");
                    linePerformance.initializeThreadTracker();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void finish(Object[] args) {
                // The timestamp is taken before the lookup, so the lookup's own cost is not
                // counted in the tracked time.
                long currentNanoTime = System.nanoTime();
                try {
                    ILinePerformanceInstrumentation linePerformance = (ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi");
                    linePerformance.finishThreadTracker(currentNanoTime);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void error(Object[] args) {
                // The error path reuses finish, so the tracker is closed even when invoke throws.
                finish(args);
            }
        };
    }


    @Override
    public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader cl) {
        return ("coldfusion/filter/ApplicationFilter".equals(className));
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr, Class<?> classBeingRedefined, String cName, int access, String mName, String mDesc, String sig, String[] exceptions) {
        // The descriptor pins the overload that takes a single FusionContext and returns void.
        if (("invoke".equals(mName)) && ("(Lcoldfusion/filter/FusionContext;)V".equals(mDesc))) {

            //Register the ColdFusion line performance instrumentation
            AgentInstrumentation.add("cflpi",
                    ColdFusionLinePerformanceInstrumentation.createInstance(
                            AgentInstrumentation.getInstrumentation(), new ColdFusionLinePerformanceTransformer()));
            // Registration is a side effect of matching, so it is done at weave time, before the
            // woven invoke first runs.
            return true;
        }

        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
