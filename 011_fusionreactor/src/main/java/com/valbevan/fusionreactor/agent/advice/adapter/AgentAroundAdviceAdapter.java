/*
 * Instruments a method so that on entry it gets the agent as an InvocationHandler and asks it for
 * a per-call advice handler, which it keeps in a local. On each exit it passes that handler a
 * description of the call. The entry code stores the handler and the exit code reads it, so entry
 * must run first. Both build an Object[] with the same eight leading slots; the exit array adds
 * the exit opcode and the returned or thrown object.
 */
package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public abstract class AgentAroundAdviceAdapter extends AdviceAdapter {

    /**
     * Local slots from newLocal: adviceIndex holds the handler for the whole method,
     * returnValueIndex gets a new slot at each exit that captures a value, and throwableIndex
     * holds the exception caught during the lookup.
     */
    int adviceIndex, returnValueIndex, throwableIndex;

    private ClassNode classNode;

    /**
     * the name of the advised method
     */
    private String name;

    private String desc;

    private IPointCut pointCut;

    /**
     * Access flags of the advised method: ACC_STATIC puts null instead of this in slot 1, and the
     * raw value is boxed into slot 7.
     */
    private int access;

    /**
     * tryLabel to endTryLabel guards the handler lookup, catchTypeLabel starts its Throwable
     * handler, and tryCatchFinished is where both paths rejoin.
     */
    Label tryLabel = new Label();

    Label endTryLabel = new Label();

    Label catchTypeLabel = new Label();

    Label catchHandler = new Label();

    Label tryCatchFinished = new Label();

    private String className;


    public AgentAroundAdviceAdapter(ClassNode classNode, final int api, final MethodVisitor mv, final String cName, final int access, final String name,
                                    final String desc, final IPointCut pointCut) {
        super(api, mv, access, name, desc);
        this.classNode = classNode;


        className = cName;
        this.access = access;
        this.name = name;
        this.desc = desc;
        this.pointCut = pointCut;

    }

    @Override
    protected void onMethodEnter() {


        // Obtain the agent as an InvocationHandler and ask it for the advice handler

        adviceIndex = newLocal(Type.getType("Ljava/lang/reflect/InvocationHandler;"));
        // The local starts as null so it is assigned even on the catch path, where no result is
        // stored; every exit tests it for null.
        mv.visitInsn(Opcodes.ACONST_NULL);
        storeLocal(adviceIndex);

        // Registered before its labels are visited, as ASM requires, so the exception table covers
        // the lookup and the invoke below.
        mv.visitTryCatchBlock(tryLabel, endTryLabel, catchTypeLabel, "java/lang/Throwable");

        mv.visitLabel(tryLabel);

        // Pushes the agent, then null for the proxy and Method arguments of invoke, then the
        // 8-slot array built below.
        mv.visitMethodInsn(INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "getFusionReactorAgent",
                "()Ljava/lang/reflect/InvocationHandler;");
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitInsn(Opcodes.ACONST_NULL);

        push(8);
        Type object = Type.getObjectType("java/lang/Object");
        newArray(object);

        // 0 - pointcut class name
        dup();
        push(0);
        mv.visitLdcInsn(pointCut.getClass().getCanonicalName());
        arrayStore(object);

        // 1 - instance
        dup();
        push(1);
        if ((access & ACC_STATIC) != 0) {
            mv.visitInsn(Opcodes.ACONST_NULL);
        } else {
            loadThis();

        }
        arrayStore(object);

        // 2 - method name
        dup();
        push(2);
        mv.visitLdcInsn(name);
        arrayStore(object);

        // 3 - method description
        dup();
        push(3);
        mv.visitLdcInsn(desc);
        arrayStore(object);

        // 4 - params
        dup();
        push(4);
        loadArgArray();
        arrayStore(object);

        // 5 - pointcut properties
        dup();
        push(5);
        loadArray(pointCut.getProperties());
        arrayStore(object);

        // 6 - implClass
        dup();
        push(6);
        // LDC can load a class constant only from class files of version 49 or later, so older
        // classes look the class up by name with Class.forName. V1_1 is tested on its own because
        // ASM puts a minor version in its high bits, which makes it numerically larger than V1_5.
        if (classNode.version != Opcodes.V1_1 && classNode.version >= Opcodes.V1_5) {
            mv.visitLdcInsn(Type.getObjectType(className));
        } else {
            mv.visitLdcInsn(ClassUtil.getExternalName(className));
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
        }
        arrayStore(object);

        // 7- method access
        dup();
        push(7);
        push(access);
        valueOf(Type.INT_TYPE);
        arrayStore(object);


        mv.visitMethodInsn(INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke",
                "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");


        // The agent's result is cast and stored as the handler; a null result passes the cast and
        // stays null.
        mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/reflect/InvocationHandler");
        mv.visitVarInsn(Opcodes.ASTORE, adviceIndex);

        mv.visitLabel(endTryLabel);
        mv.visitJumpInsn(Opcodes.GOTO, tryCatchFinished);
        mv.visitLabel(catchTypeLabel);

        // Catch path: the Throwable is stored and its stack trace printed, and execution then
        // continues into the method body with the advice local still null.
        throwableIndex = newLocal(Type.getType("Ljava/lang/Throwable;"));
        storeLocal(throwableIndex);
        mv.visitLabel(catchHandler);
        loadLocal(throwableIndex);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "()V");
        mv.visitLabel(tryCatchFinished);

    }


    @Override
    protected void onMethodExit(final int opCode) {

        // For a reference return or a throw, the top of the stack is duplicated and saved for slot
        // 9, while the original stays for the return or throw instruction. Primitive and void
        // returns capture nothing, and slot 9 gets null.
        if (opCode == ATHROW || opCode == ARETURN) {
            dup();
            checkCast(Type.getType("Ljava/lang/Object;"));
            returnValueIndex = newLocal(Type.getType("Ljava/lang/Object;"));
            storeLocal(returnValueIndex);
        }

        // A failed or null lookup at entry skips the whole exit call.
        loadLocal(adviceIndex);
        Label labelEndIf = new Label();

        // goto if null
        mv.visitJumpInsn(Opcodes.IFNULL, labelEndIf);

        // advice handler is passed "error" or "finish" as the proxy argument
        loadLocal(adviceIndex);
        // The proxy argument is "error" for a throw and "finish" otherwise, which are the strings
        // AbstractAdvice.invoke dispatches on.
        if (opCode == ATHROW) {
            mv.visitLdcInsn("error");

        } else {
            mv.visitLdcInsn("finish");
        }


        mv.visitInsn(Opcodes.ACONST_NULL);

        push(10);
        Type object = Type.getObjectType("java/lang/Object");
        newArray(object);

        // 0 - pointcut class name
        dup();
        push(0);
        mv.visitLdcInsn(pointCut.getClass().getCanonicalName());
        arrayStore(object);

        // 1 - instance
        dup();
        push(1);
        if ((access & ACC_STATIC) != 0) {
            mv.visitInsn(Opcodes.ACONST_NULL);
        } else {
            loadThis();

        }
        arrayStore(object);

        // 2 - method name
        dup();
        push(2);
        mv.visitLdcInsn(name);
        arrayStore(object);

        // 3 - method description
        dup();
        push(3);
        mv.visitLdcInsn(desc);
        arrayStore(object);

        // 4 - params
        dup();
        push(4);
        loadArgArray();
        arrayStore(object);

        // 5 - pointcut properties
        dup();
        push(5);
        loadArray(pointCut.getProperties());
        arrayStore(object);

        // 6 - implClass
        dup();
        push(6);
        if (classNode.version != Opcodes.V1_1 && classNode.version >= Opcodes.V1_5) {
            mv.visitLdcInsn(Type.getObjectType(className));
        } else {
            mv.visitLdcInsn(ClassUtil.getExternalName(className));
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
        }
        arrayStore(object);

        // 7- method access
        dup();
        push(7);
        push(access);
        valueOf(Type.INT_TYPE);
        arrayStore(object);

        // 8 - opCode
        dup();
        push(8);
        push(opCode);
        valueOf(Type.INT_TYPE);
        arrayStore(object);


        // 9- return object
        dup();
        push(9);

        if (opCode == ATHROW || opCode == ARETURN) {
            loadLocal(returnValueIndex);
        } else {
            mv.visitInsn(Opcodes.ACONST_NULL);
        }

        arrayStore(object);

        mv.visitMethodInsn(INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke",
                "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");

        // The handler's result is dropped, so the stack is as it was before the exit code.
        pop();

        mv.visitLabel(labelEndIf);

    }


    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {

        super.visitMaxs(maxStack, maxLocals);
    }

    /**
     * Emits code that builds an Object[] of the given constants, or pushes null when the array is
     * null or empty. Each value is loaded with LDC, then boxed if numeric: {"x", 3} becomes a
     * two-element array holding "x" and an Integer 3.
     */
    private void loadArray(Object[] values) {
        if (values == null) {
            this.visitInsn(Opcodes.ACONST_NULL);
            return;
        }
        if (values.length == 0) {
            this.visitInsn(Opcodes.ACONST_NULL);
            return;
        }
        push(values.length);
        Type object = Type.getObjectType("java/lang/Object");
        newArray(object);
        for (int i = 0; i < values.length; ++i) {
            this.dup();
            this.push(i);
            if (values[i] == null) {
                this.visitInsn(Opcodes.ACONST_NULL);
            } else {
                this.visitLdcInsn(values[i]);
            }
            this.box(ldcType(values[i]));
            this.arrayStore(object);
        }
    }

    /**
     * Chooses the primitive type that box should wrap; null, String and any other value map to
     * Object, which box leaves unchanged.
     */
    private static Type ldcType(Object value) {
        if (value instanceof Integer) return Type.INT_TYPE;
        if (value instanceof Long) return Type.LONG_TYPE;
        if (value instanceof Float) return Type.FLOAT_TYPE;
        if (value instanceof Double) return Type.DOUBLE_TYPE;
        return Type.getObjectType("java/lang/Object");
    }

}
