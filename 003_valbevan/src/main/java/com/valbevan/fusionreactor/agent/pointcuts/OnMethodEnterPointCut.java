package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Base for pointcuts whose advice fires only on method entry; subclasses supply the matching rules
 * and the advice.
 */
public abstract class OnMethodEnterPointCut extends AbstractPointCut {
	
	@Override
	public Object getAdapter(ClassNode cn, final MethodVisitor methodVisitor, final String className, final int access, final String name, final String desc) {
		return new OnMethodEnterAdviceAdapter(cn, Opcodes.ASM5,methodVisitor,className,access,name,desc, this) {};
	}
	
	
}
