package com.valbevan.fusionreactor.ext.asm.tree;

import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.util.Map;

/**
 * A node that represents a MULTIANEWARRAY instruction.
 */
public class MultiANewArrayInsnNode extends AbstractInsnNode {

	/**
	 * An array type descriptor.
	 */
	public String desc;

	/**
	 * Number of dimensions of the array to allocate.
	 */
	public int dims;

	/**
	 * Constructs a new {@link MultiANewArrayInsnNode}.
	 * 
	 * @param descriptor
	 *            an array type descriptor.
	 * @param numDimensions
	 *            the number of dimensions of the array to allocate.
	 */
	public MultiANewArrayInsnNode(final String descriptor, final int numDimensions) {
		super(Opcodes.MULTIANEWARRAY);
		this.desc = descriptor;
		// By JVM rules, dims must be at least 1 and at most the number of dimensions in desc.
		this.dims = numDimensions;
	}

	@Override
	public int getType() {
		return MULTIANEWARRAY_INSN;
	}

	@Override
	public void accept(final MethodVisitor mv) {
		// The instruction is visited first, so the annotations that follow attach to it.
		mv.visitMultiANewArrayInsn(desc, dims);
		acceptAnnotations(mv);
	}

	@Override
	public AbstractInsnNode clone(final Map<LabelNode, LabelNode> clonedLabels) {
		// This instruction has no label operands, so clonedLabels is ignored. The desc string is
		// shared with the clone, not copied.
		return new MultiANewArrayInsnNode(desc, dims).cloneAnnotations(this);
	}
}
