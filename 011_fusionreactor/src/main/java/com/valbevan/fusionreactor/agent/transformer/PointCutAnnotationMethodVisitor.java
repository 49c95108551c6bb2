/*
 * Records, while a method's annotations are visited, whether one of them is the transaction
 * annotation, and forwards every event unchanged; PointCutAnnotationAdapter reads the flag through
 * getTransaction once the method's code begins.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.AnnotationVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

public class PointCutAnnotationMethodVisitor extends MethodVisitor {
    private MethodVisitor methodVisitor;
    private boolean transaction = false;
    private String className;
    private int access;
    private String name;
    private String desc;

    public PointCutAnnotationMethodVisitor(PointCutAnnotationAdapter pointCutAnnotationAdapter, MethodVisitor mv, String className, int access, String name, String desc) {
        super(Opcodes.ASM5, mv);
        this.className = className;
        this.methodVisitor = mv;
        this.access = access;
        this.name = name;
        this.desc = desc;
    }

    public boolean getTransaction(){
        return this.transaction;
    }
    public AnnotationVisitor visitAnnotation(String desc,
                                             boolean visible) {
        // Exact descriptor match, visible or not; the flag only ever turns on, and the annotation
        // is still passed downstream.
        if(desc.equals("Lcom/valbevan/apm/transit/txn/Transaction;")){
            transaction = true;
        }
        return super.visitAnnotation(desc, visible);
    }
}
