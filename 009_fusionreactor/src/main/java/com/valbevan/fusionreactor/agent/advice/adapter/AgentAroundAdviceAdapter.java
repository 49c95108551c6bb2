/*
 * Rewrites a method's bytecode so that it fetches an advice handler from the agent on entry and
 * reports to that handler on each normal or exceptional exit. onMethodEnter stores the handler
 * that InvocationHandler.invoke returns in the adviceIndex local. onMethodExit reads that local,
 * so entry code must come before any exit code. Both calls pass an Object array that describes the
 * point cut, receiver, method name, descriptor, arguments, properties, declaring class and access
 * flags.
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

public abstract class AgentAroundAdviceAdapter extends AdviceAdapter
{

	int adviceIndex;
	int returnValueIndex;
	int throwableIndex;
	private String name;
	private String desc;
	private IPointCut pointCut;
	private int access;
	Label tryLabel = new Label();
	Label endTryLabel = new Label();
	Label catchTypeLabel = new Label();
	Label catchHandler = new Label();
	Label tryCatchFinished = new Label();

	private String className;
	private ClassNode classNode;

	public AgentAroundAdviceAdapter(ClassNode cn, int api, final MethodVisitor mv, String className, final int access,
			final String name, final String desc, IPointCut pointCut)
	{
		super(api, mv, access, name, desc);
		this.classNode = cn;
		this.className = className;
		this.access = access;
		this.name = name;
		this.desc = desc;
		this.pointCut = pointCut;
	}

	@Override
	protected void onMethodEnter()
	{
		adviceIndex = this.newLocal(Type.getType("Ljava/lang/reflect/InvocationHandler;"));
		// Nulling the local first means it is assigned even when the try block throws, so
		// onMethodExit can test it for null.
		mv.visitInsn(ACONST_NULL);
		this.storeLocal(adviceIndex);
		// Any Throwable from fetching or invoking the agent is printed and swallowed, so the
		// instrumented method still runs with a null advice.
		mv.visitTryCatchBlock(tryLabel, endTryLabel, catchTypeLabel, "java/lang/Throwable");
		mv.visitLabel(tryLabel);
		this.mv.visitMethodInsn(INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()),
				"getFusionReactorAgent", "()Ljava/lang/reflect/InvocationHandler;");
		// The stack for invoke becomes agent, a null proxy, a null Method and the 8-element array
		// built below. Each dup keeps the array reference for the next store.
		mv.visitInsn(ACONST_NULL);
		mv.visitInsn(ACONST_NULL);
		this.push(8);
		Type arrayElementType = Type.getObjectType("java/lang/Object");
		this.newArray(arrayElementType);
		this.dup();

		this.push(0);
		mv.visitLdcInsn(pointCut.getPointCutName());
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(1);
		// Static methods have no receiver, so element 1 holds null.
		if ((access & ACC_STATIC) != 0)
			mv.visitInsn(ACONST_NULL);
		else
			this.loadThis();
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(2);
		mv.visitLdcInsn(name);
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(3);
		mv.visitLdcInsn(desc);
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(4);
		this.loadArgArray();
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(5);

		loadArray(getProperties(), this);
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(6);
		// class literals in the constant pool need class file version 1.5 or later
		if (classNode.version == Opcodes.V1_1 || classNode.version < Opcodes.V1_5)
		{
			// Older class files load the class at run time through Class.forName on the name from
			// ClassUtil.getExternalName.
			mv.visitLdcInsn(ClassUtil.getExternalName(className));
			this.mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
		}
		else
			mv.visitLdcInsn(Type.getObjectType(className));
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(7);
		push(access);
		valueOf(Type.INT_TYPE);
		this.arrayStore(arrayElementType);

		this.mv.visitMethodInsn(INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke",
				"(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");

		//last method will have left the advice on the stack
		this.mv.visitTypeInsn(CHECKCAST, "java/lang/reflect/InvocationHandler");
		this.mv.visitVarInsn(ASTORE, adviceIndex);

		mv.visitLabel(endTryLabel);
		mv.visitJumpInsn(GOTO, tryCatchFinished);

		mv.visitLabel(catchTypeLabel);

		throwableIndex = this.newLocal(Type.getType("Ljava/lang/Throwable;"));
		this.storeLocal(throwableIndex);

		mv.visitLabel(catchHandler);
		this.loadLocal(throwableIndex);
		mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "()V");

		mv.visitLabel(tryCatchFinished);

	}

	@Override
	protected void onMethodExit(int opcode)
	{

		// Reference returns and thrown objects are copied into a new local, so the value stays on
		// the stack for the method's own ARETURN or ATHROW and can also go into element 9.
		// Primitive and void exits pass null there.
		if (opcode == ATHROW || opcode == ARETURN)
		{
			this.dup();
			this.checkCast(Type.getType("Ljava/lang/Object;"));
			returnValueIndex = this.newLocal(Type.getType("Ljava/lang/Object;"));
			this.storeLocal(returnValueIndex);
		}

		this.loadLocal(adviceIndex);

		Label labelEndIf = new Label();
		// If entry failed or the agent returned null, the whole exit report is skipped.
		mv.visitJumpInsn(IFNULL, labelEndIf);

		loadLocal(adviceIndex);
		// The proxy argument of invoke carries the event kind: "error" for ATHROW and "finish" for
		// every return opcode.
		if (opcode == ATHROW)
			mv.visitLdcInsn("error");
		else
			mv.visitLdcInsn("finish");
		mv.visitInsn(ACONST_NULL);

		this.push(10);
		Type arrayElementType = Type.getObjectType("java/lang/Object");
		this.newArray(arrayElementType);
		this.dup();

		this.push(0);
		// Unlike entry, element 0 holds the point cut class's canonical name, and elements 8 and 9
		// add the boxed exit opcode and the returned or thrown object.
		mv.visitLdcInsn(pointCut.getClass().getCanonicalName());
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(1);
		if ((access & ACC_STATIC) != 0)
			mv.visitInsn(ACONST_NULL);
		else
			this.loadThis();
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(2);
		mv.visitLdcInsn(name);
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(3);
		mv.visitLdcInsn(desc);
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(4);
		this.loadArgArray();
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(5);
		
		loadArray(getProperties(), this);
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(6);
		if (classNode.version == Opcodes.V1_1 || classNode.version < Opcodes.V1_5)
		{
			mv.visitLdcInsn(ClassUtil.getExternalName(className));
			this.mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
		}
		else
			mv.visitLdcInsn(Type.getObjectType(className));
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(7);
		push(access);
		valueOf(Type.INT_TYPE);
		this.arrayStore(arrayElementType);
		this.dup();

		this.push(8);
		push(opcode);
		valueOf(Type.INT_TYPE);
		this.arrayStore(arrayElementType);
		this.dup();
		this.push(9);

		if (opcode == ATHROW || opcode == ARETURN)
			loadLocal(returnValueIndex);
		else
			mv.visitInsn(ACONST_NULL);
		this.arrayStore(arrayElementType);

		this.mv.visitMethodInsn(INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke",
				"(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");

		// Drops invoke's result, so the stack matches what the method's own exit instruction
		// expects.
		this.pop();

		mv.visitLabel(labelEndIf);

	}



	protected Object[] getProperties()
	{
		return pointCut.getProperties();
	}

	@Override
	public void visitMaxs(int max_stack, int max_locals)
	{
		super.visitMaxs(max_stack, max_locals);

	}

	/**
	 * Emits code that leaves a new Object array of the given constants on the stack, or null for a
	 * null or empty input. For example, {"a", null} becomes a two-element array with "a" at 0 and
	 * null at 1. Non-null values go through visitLdcInsn, so each must be a type that LDC accepts.
	 */
	public static void loadArray(Object[] values, AdviceAdapter adviceAdapter)
	{
		if (values == null)
		{
			adviceAdapter.visitInsn(Opcodes.ACONST_NULL);
			return;
		} else if (values.length == 0)
		{
			adviceAdapter.visitInsn(Opcodes.ACONST_NULL);
			return;
		}

		adviceAdapter.push(values.length);
		Type arrayElementType = Type.getObjectType("java/lang/Object");
		adviceAdapter.newArray(arrayElementType);

		for (int i= 0; i < values.length; i++)
		{
			adviceAdapter.dup();
			adviceAdapter.push(i);
			if (values[i] == null)
				adviceAdapter.visitInsn(Opcodes.ACONST_NULL);
			else
				adviceAdapter.visitLdcInsn(values[i]);
			adviceAdapter.box(arrayElementType);
			adviceAdapter.arrayStore(arrayElementType);
		}
	}


}
