package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.AnnotationVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * This class deals with the annotations that are directly applied to methods of an object. The {@link FinallyAdviceAdapter}
 * behaviour is only activated if the method carries the transaction annotation.
 *
 */
public class AnnotationAroundAdviceAdapter extends FinallyAdviceAdapter {

    /**
     * Starts inactive; advice is only added if an annotation is found on the method.
     */
    public AnnotationAroundAdviceAdapter(ClassNode cn, int api, MethodVisitor mv, String implClass, int access, String methodName, String methodDesc, IPointCut impl) {
        super(cn, api, mv, implClass, access, methodName, methodDesc, impl);
        // Set after the super constructor; visitCode only adds the finally start label if the
        // annotation has switched this back on by then.
        super.setActive(false);
    }

    private boolean annotated = false;

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // Only this exact descriptor turns on advice; other annotations pass through unchanged.
        if (desc.equals("Lcom/valbevan/apm/transit/txn/Transaction;")) {
            annotated = true;
            super.setActive(true);
        }
        return super.visitAnnotation(desc, visible);
    }

}
