/*
 * Wraps a method so that on entry AdviceFactory.getAdvice is called with the pointcut's Class, the
 * receiver (null for static methods), the method name, its descriptor and the boxed arguments. The
 * resulting IAdvice is kept in a local. Each exit calls finish on it when it is not null.
 * visitMaxs names the local __fusionreactorAdvice in the debug table for the whole method.
 */
package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;

/**
 * Basic method around advice adapter
 *
 */
public class DefaultAroundAdviceAdapter extends AdviceAdapter {

    Label adviceStart = new Label();

    Label adviceEnd = new Label();

    /**
     * Slot of the advice local: set in onMethodEnter and read at every exit and in visitMaxs, so
     * entry must be visited first.
     */
    int adviceIndex;

    /**
     * the name of the advised method
     */
    private String name;

    private String desc;

    private IPointCut pointCut;

    private int access;


    /**
     * Basic around advice.
     *
     * @param api        the ASM api used
     * @param mv         the method visitor
     * @param access     the method access
     * @param methodName the method name
     * @param methodDesc the method desc
     * @param pointCut   the pointcut
     */
    public DefaultAroundAdviceAdapter(final int api, final MethodVisitor mv, final int access, final String methodName, final String methodDesc,
                                      final IPointCut pointCut) {
        super(api, mv, access, methodName, methodDesc);

        this.access = access;
        this.name = methodName;
        this.desc = methodDesc;
        this.pointCut = pointCut;

    }

    @Override
    protected void onMethodEnter() {
        mv.visitLabel(adviceStart);
        adviceIndex = newLocal(Type.getType("Lcom/valbevan/fusionreactor/agent/advice/IAdvice;"));
        // Pushes the pointcut's class as a class constant, which LDC accepts only in class files
        // of version 49 or later.
        mv.visitLdcInsn(Type.getType(Type.getDescriptor(pointCut.getClass())));
        if ((access & ACC_STATIC) != 0) {
            mv.visitInsn(Opcodes.ACONST_NULL);
        } else {
            loadThis();
        }
        mv.visitLdcInsn(name);
        mv.visitLdcInsn(desc);
        loadArgArray();
        mv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/agent/advice/factory/AdviceFactory", "getAdvice",
                "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Lcom/valbevan/fusionreactor/agent/advice/IAdvice;");
        mv.visitVarInsn(ASTORE, adviceIndex);
    }

    /**
     * Runs before each return and explicit throw in this method. No handler is added, so an
     * exception coming up from a callee leaves without reaching this code.
     */
    @Override
    protected void onMethodExit(final int opCode) {
        Label labelIf = new Label();
        mv.visitLabel(labelIf);
        mv.visitVarInsn(ALOAD, adviceIndex);
        Label labelEndIf = new Label();
        mv.visitJumpInsn(IFNULL, labelEndIf);
        Label labelThen = new Label();
        mv.visitLabel(labelThen);
        mv.visitVarInsn(ALOAD, adviceIndex);


        mv.visitMethodInsn(INVOKEINTERFACE, "com/valbevan/fusionreactor/agent/advice/IAdvice", "finish", "()V");
        mv.visitLabel(labelEndIf);
    }


    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {
        // adviceEnd is placed after all body code, so the debug entry spans from adviceStart to
        // the end of the method.
        mv.visitLabel(adviceEnd);
        mv.visitLocalVariable("__fusionreactorAdvice", "Lcom/valbevan/fusionreactor/agent/advice/IAdvice;", null, adviceStart, adviceEnd, adviceIndex);
        super.visitMaxs(maxStack, maxLocals);
    }

}
