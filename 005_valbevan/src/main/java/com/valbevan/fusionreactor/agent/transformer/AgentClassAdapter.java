/*
 * Adds a static InvocationHandler slot named __fusionreactorAgent to a class as it is rewritten,
 * along with a public static getter and setter for it. The constructor writes all three members to
 * the downstream visitor, so they exist before the ClassReader replays the original class through
 * this adapter. The rest of the class passes through the ClassVisitor base unchanged. Both
 * accessors address the field on the class returned by ClassUtil.getFusionReactorAgentBeanClass
 * rather than on className.
 */
package com.valbevan.fusionreactor.agent.transformer;

import static com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes.*;

import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.FieldVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Label;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;

public class AgentClassAdapter extends ClassVisitor {

    
    private String className;
    private ClassLoader classLoader;
    private ClassVisitor classVisitor;
    private ClassReader classReader;
    private Class<?> clazz;

    public AgentClassAdapter( Class<?> clazz, ClassLoader loader, ClassReader cr, ClassVisitor cv, String className) {
        super(Opcodes.ASM5, cv);
        this.clazz = clazz;
        this.classReader = cr;
        this.classVisitor = cv;
        this.classLoader = loader;
        this.className = className;
        
        visitFusionReactorAgentField(cv);
        visitFusionReactorAgentGetter(cv);
        visitFusionReactorAgentSetter(cv);
    }

    /**
     * The field is declared with no initial value, so it stays null until setFusionReactorAgent
     * stores a handler; visitEnd closes the field visitor.
     */
    private void visitFusionReactorAgentField(ClassVisitor cv){
        
        // private static java.lang.reflect.InvocationHandler __fusionreactorAgent;
        FieldVisitor fv = cv.visitField(ACC_PRIVATE | ACC_STATIC, "__fusionreactorAgent", "Ljava/lang/reflect/InvocationHandler;", null, null);
        
        fv.visitEnd();
        
    }
    
    private void visitFusionReactorAgentGetter(ClassVisitor cv){
        
        //public static java.lang.reflect.InvocationHandler getFusionReactorAgent() {
        MethodVisitor mv = cv.visitMethod(ACC_STATIC | ACC_PUBLIC, "getFusionReactorAgent", "()Ljava/lang/reflect/InvocationHandler;", null, null);
        mv.visitCode();
        Label startLabel = new Label();
        mv.visitLabel(startLabel);

        //return __fusionreactorAgent;
        mv.visitFieldInsn(GETSTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "__fusionreactorAgent", "Ljava/lang/reflect/InvocationHandler;");
        mv.visitInsn(ARETURN);
        
        // One operand-stack slot holds the loaded reference, and there are zero locals because
        // this static method takes no arguments.
        mv.visitMaxs(1,0);
        mv.visitEnd();
        
    }
    
    private void visitFusionReactorAgentSetter(ClassVisitor cv){
        
        //public static void setFusionReactorAgent(java.lang.reflect.InvocationHandler agent) {
        MethodVisitor mv = cv.visitMethod(ACC_STATIC | ACC_PUBLIC, "setFusionReactorAgent", "(Ljava/lang/reflect/InvocationHandler;)V", null, null);
        mv.visitCode();
        Label startLabel = new Label();
        mv.visitLabel(startLabel);
        mv.visitLineNumber(28,startLabel);
        
            // The method is static, so local slot 0 is the agent parameter itself rather than
            // this.
            mv.visitVarInsn(ALOAD, 0);
            
            //__fusionreactorAgent = agent;
            mv.visitFieldInsn(PUTSTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "__fusionreactorAgent", "Ljava/lang/reflect/InvocationHandler;");
        Label returnLabel = new Label();
        mv.visitLabel(returnLabel);
        mv.visitLineNumber(29, returnLabel);
        mv.visitInsn(RETURN);
        Label endLabel = new Label();
        mv.visitLabel(endLabel);
        // Names slot 0 "agent" for debuggers across the whole body, from the start label to the
        // end label.
        mv.visitLocalVariable("agent", "Ljava/lang/reflect/InvocationHandler;", null, startLabel, endLabel, 0);
        // A stack depth of 1 covers the reference being stored, and one local covers the
        // parameter.
        mv.visitMaxs(1,1);
        mv.visitEnd();
        
    }
   
    
    
}
