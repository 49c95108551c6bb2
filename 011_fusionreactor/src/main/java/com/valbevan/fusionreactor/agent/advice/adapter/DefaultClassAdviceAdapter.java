/*
 * At method entry, and again before each exit, emits a call to AdviceFactory.getAdvice with the
 * pointcut's Class, this, the method name, its descriptor and the boxed arguments. The returned
 * advice is popped both times, so the factory call is the only effect, and nothing is kept between
 * entry and exit.
 */
package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;

public abstract class DefaultClassAdviceAdapter extends AdviceAdapter implements IAdviceAdapter {

    private String name;

    private String desc;

    private IPointCut pointCut;

    public DefaultClassAdviceAdapter(final int api, final MethodVisitor mv, final int access, final String methodName, final String methodDesc,
                                     final IPointCut pointCut) {
        super(api, mv, access, methodName, methodDesc);
        this.name = methodName;
        this.desc = methodDesc;
        this.pointCut = pointCut;
    }


    @Override
    public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc) {
        // Goes straight to the next visitor without AdviceAdapter's own visitMethodInsn, and
        // records the owner of the most recent call.
        mv.visitMethodInsn(opcode, owner, name, desc);
        this.owner = owner;
    }

    private String owner;



    @Override
    protected void onMethodEnter() {
        mv.visitLdcInsn(Type.getType(Type.getDescriptor(pointCut.getClass())));
        // Loads this without checking ACC_STATIC, so the adapter expects instance methods.
        loadThis();
        mv.visitLdcInsn(name);
        mv.visitLdcInsn(desc);
        loadArgArray();
        // obtain the advice from the advice factory
        mv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/agent/advice/factory/AdviceFactory", "getAdvice",
                "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Lcom/valbevan/fusionreactor/agent/advice/IAdvice;");
        // The advice is dropped at once; nothing keeps it for the exit call.
        mv.visitInsn(POP);
    }

    /**
     * The advice is fetched again on exit and its result is discarded.
     */
    @Override
    protected void onMethodExit(final int opCode) {
        // obtain the advice from the advice factory again on exit
        mv.visitLdcInsn(Type.getType(Type.getDescriptor(pointCut.getClass())));
        loadThis();
        mv.visitLdcInsn(name);
        mv.visitLdcInsn(desc);
        loadArgArray();
        mv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/agent/advice/factory/AdviceFactory", "getAdvice",
                "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Lcom/valbevan/fusionreactor/agent/advice/IAdvice;");
        mv.visitInsn(POP);
    }


}
