package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Advice adapter for pointcuts that only act when the method is entered: the entry code of
 * {@link AgentAroundAdviceAdapter} asks the agent for the pointcut's advice, whose start runs as it
 * is created, and nothing is added at the exits. In a constructor the entry code runs after the super
 * constructor call, so the new instance can be passed as the target.
 */
public abstract class OnMethodEnterAdviceAdapter extends AgentAroundAdviceAdapter {

    public OnMethodEnterAdviceAdapter(ClassNode classNode, int api, MethodVisitor mv, String className, int access, String name, String desc,
                                      IPointCut pointCut) {
        super(classNode, api, mv, className, access, name, desc, pointCut);
    }

    @Override
    protected void onMethodExit(int opCode) {
        // the advice has done its work on entry
    }
}
