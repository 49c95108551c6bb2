package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Advice adapter for pointcuts that only act when the method returns or throws. Nothing is added
 * on entry; at every exit the woven code builds the 10-slot argument array (the 8 entry slots, then
 * the exit opcode and the returned value or thrown exception), asks the agent for the pointcut's
 * advice with it, and passes the same array to the advice with "finish", or "error" for a throw.
 * A missing agent or advice skips the call; the returned value or exception goes on unchanged.
 */
public abstract class OnMethodExitAdviceAdapter extends AdviceAdapter {

    private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");

    private static final String INVOCATION_HANDLER = "java/lang/reflect/InvocationHandler";

    private static final String INVOKE_DESC = "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;";

    private final ClassNode classNode;

    private final String className;

    private final int access;

    private final String name;

    private final String desc;

    private final IPointCut pointCut;

    public OnMethodExitAdviceAdapter(ClassNode classNode, int api, MethodVisitor mv, String className, int access, String name, String desc,
                                     IPointCut pointCut) {
        super(api, mv, access, name, desc);
        this.classNode = classNode;
        this.className = className;
        this.access = access;
        this.name = name;
        this.desc = desc;
        this.pointCut = pointCut;
    }

    @Override
    protected void onMethodExit(int opCode) {
        int returnValueIndex = -1;
        // the returned object or the exception stays on the stack for the real return or throw; a
        // copy goes into slot 9
        if (opCode == ATHROW || opCode == ARETURN) {
            dup();
            returnValueIndex = newLocal(OBJECT_TYPE);
            storeLocal(returnValueIndex);
        }

        int argsIndex = newLocal(Type.getType("[Ljava/lang/Object;"));
        push(10);
        newArray(OBJECT_TYPE);

        // 0 - pointcut class name
        storeInArray(0);
        mv.visitLdcInsn(pointCut.getClass().getCanonicalName());
        arrayStore(OBJECT_TYPE);

        // 1 - instance
        storeInArray(1);
        if ((access & ACC_STATIC) != 0) {
            mv.visitInsn(Opcodes.ACONST_NULL);
        } else {
            loadThis();
        }
        arrayStore(OBJECT_TYPE);

        // 2 - method name
        storeInArray(2);
        mv.visitLdcInsn(name);
        arrayStore(OBJECT_TYPE);

        // 3 - method description
        storeInArray(3);
        mv.visitLdcInsn(desc);
        arrayStore(OBJECT_TYPE);

        // 4 - params
        storeInArray(4);
        loadArgArray();
        arrayStore(OBJECT_TYPE);

        // 5 - pointcut properties
        storeInArray(5);
        loadArray(pointCut.getProperties());
        arrayStore(OBJECT_TYPE);

        // 6 - implClass; class literals need class file version 49 (Java 5) or later
        storeInArray(6);
        if (classNode.version != Opcodes.V1_1 && classNode.version >= Opcodes.V1_5) {
            mv.visitLdcInsn(Type.getObjectType(className));
        } else {
            mv.visitLdcInsn(ClassUtil.getExternalName(className));
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", false);
        }
        arrayStore(OBJECT_TYPE);

        // 7 - method access
        storeInArray(7);
        push(access);
        valueOf(Type.INT_TYPE);
        arrayStore(OBJECT_TYPE);

        // 8 - opCode
        storeInArray(8);
        push(opCode);
        valueOf(Type.INT_TYPE);
        arrayStore(OBJECT_TYPE);

        // 9 - return object or thrown exception; primitive returns are not captured
        storeInArray(9);
        if (returnValueIndex != -1) {
            loadLocal(returnValueIndex);
        } else {
            mv.visitInsn(Opcodes.ACONST_NULL);
        }
        arrayStore(OBJECT_TYPE);
        storeLocal(argsIndex);

        Label noAdvice = new Label();
        Label done = new Label();

        // advice = agent.invoke(null, null, args), skipped when the agent is not set
        mv.visitMethodInsn(INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "getFusionReactorAgent",
                "()Ljava/lang/reflect/InvocationHandler;", false);
        mv.visitInsn(Opcodes.DUP);
        mv.visitJumpInsn(Opcodes.IFNULL, noAdvice);
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitInsn(Opcodes.ACONST_NULL);
        loadLocal(argsIndex);
        mv.visitMethodInsn(INVOKEINTERFACE, INVOCATION_HANDLER, "invoke", INVOKE_DESC, true);
        mv.visitTypeInsn(Opcodes.CHECKCAST, INVOCATION_HANDLER);

        // advice.invoke("finish" or "error", null, args), skipped when there is no advice
        mv.visitInsn(Opcodes.DUP);
        mv.visitJumpInsn(Opcodes.IFNULL, noAdvice);
        mv.visitLdcInsn(opCode == ATHROW ? "error" : "finish");
        mv.visitInsn(Opcodes.ACONST_NULL);
        loadLocal(argsIndex);
        mv.visitMethodInsn(INVOKEINTERFACE, INVOCATION_HANDLER, "invoke", INVOKE_DESC, true);
        mv.visitInsn(Opcodes.POP);
        mv.visitJumpInsn(Opcodes.GOTO, done);

        // the null agent or advice is still on the stack
        mv.visitLabel(noAdvice);
        mv.visitInsn(Opcodes.POP);
        mv.visitLabel(done);
    }

    /**
     * Leaves the array and the index of the next slot on the stack.
     */
    private void storeInArray(int index) {
        dup();
        push(index);
    }

    /**
     * Pushes an Object array of the given constants, or null for none. Strings and types are loaded
     * as they are, numbers and booleans boxed; each value must be a constant ldc accepts.
     */
    private void loadArray(Object[] values) {
        if (values == null || values.length == 0) {
            mv.visitInsn(Opcodes.ACONST_NULL);
            return;
        }
        push(values.length);
        newArray(OBJECT_TYPE);
        for (int i = 0; i < values.length; i++) {
            dup();
            push(i);
            final Object value = values[i];
            if (value == null) {
                mv.visitInsn(Opcodes.ACONST_NULL);
            } else if (value instanceof Boolean) {
                push(((Boolean) value).booleanValue());
                box(Type.BOOLEAN_TYPE);
            } else {
                mv.visitLdcInsn(value);
                if (value instanceof Integer) {
                    box(Type.INT_TYPE);
                } else if (value instanceof Long) {
                    box(Type.LONG_TYPE);
                } else if (value instanceof Float) {
                    box(Type.FLOAT_TYPE);
                } else if (value instanceof Double) {
                    box(Type.DOUBLE_TYPE);
                }
            }
            arrayStore(OBJECT_TYPE);
        }
    }
}
