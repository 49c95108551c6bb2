/*
 * Extends the around advice so that an exception leaving the body, whether thrown here or by a
 * callee, also reaches the advice as an error and is then rethrown. visitCode starts a catch-all
 * range, returns use the parent's exit code, and visitMaxs appends the handler. The active flag
 * turns all of this off.
 */
package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * This adapter wraps the method body in a catch-all block so that the exit advice is also run when
 * an exception is thrown, after which the exception is rethrown.
 *
 */
public abstract class FinallyAdviceAdapter extends AgentAroundAdviceAdapter {

    /**
     * the name of the advised method
     */
    private String name;

    public int adviceIndex;

    private String desc;

    private IPointCut pointCut;

    private int access;

    private Label startFinally = new Label();

    /**
     * Must be settled before visitCode: visitCode and visitMaxs each test it, and a change between
     * them splits the range label from its handler.
     */
    private boolean active;

    int throwableIndex;

    private String className;


    public FinallyAdviceAdapter(final ClassNode cn, final int api, final MethodVisitor methodVisitor, final String className, final int access, final String methodName,
                                final String methodDesc, final IPointCut pointCut) {
        super(cn, api, methodVisitor, className, access, methodName, methodDesc, pointCut);
        this.className = className;
        this.access = access;
        this.name = methodName;
        this.desc = methodDesc;
        this.pointCut = pointCut;
        active = true;
    }


    @Override
    public void visitCode() {
        super.visitCode();
        if (active) {
            // For ordinary methods the entry code was already emitted in super.visitCode, so the
            // protected range begins after the handler lookup.
            mv.visitLabel(startFinally);
        }
    }

    @Override
    protected void onMethodEnter() {
        if (active) {
            super.onMethodEnter();
        }
    }

    @Override
    protected void onMethodExit(final int opCode) {
        if (active) {
            // if the exception was thrown we are handling elsewhere
            if (opCode != Opcodes.ATHROW) {
                super.onMethodExit(opCode);
            }
        }
    }


    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {

        if (active) {
            Label endFinally = new Label();
            // A null type catches everything, and the handler starts at endFinally, just past the
            // range, so its own rethrow is not caught again.
            mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);

            mv.visitLabel(endFinally);

            // Duplicates the pending exception into the error call's slot 9; the original stays on
            // the stack for ATHROW to rethrow.
            super.onMethodExit(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);
        }


        super.visitMaxs(maxStack, maxLocals);
    }


    public void setActive(boolean active) {
        this.active = active;
    }


}
