/*
 * Holds one LDC instruction as a tree node that keeps its constant in cst. The node replays the
 * constant and its annotations to a visitor, and cloning ignores the label map.
 */
package com.valbevan.fusionreactor.ext.asm.tree;

import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.util.Map;

public class LdcInsnNode extends AbstractInsnNode {

	public Object cst;

	public LdcInsnNode(final Object cst) {
		super(Opcodes.LDC);
		this.cst = cst;
	}

	@Override
	public int getType() {
		return LDC_INSN;
	}

	@Override
	public void accept(final MethodVisitor mv) {
		mv.visitLdcInsn(cst);
		acceptAnnotations(mv);
	}

	@Override
	public AbstractInsnNode clone(final Map<LabelNode, LabelNode> clonedLabels) {
		// The clone shares the same cst reference.
		return new LdcInsnNode(cst).cloneAnnotations(this);
	}
}
