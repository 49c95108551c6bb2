/*
 * A method visitor that flags whether the method it passes through is annotated with
 * com.valbevan.apm.transit.txn.Transaction, while forwarding every event unchanged.
 * PointCutAnnotationAdapter creates one per method and reads the flag at visitCode.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.org.objectweb.asm503.AnnotationVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;

public class PointCutAnnotationMethodVisitor extends MethodVisitor {
	
	private boolean transaction = false;
	private String className;
	private MethodVisitor methodVisitor;
	private int access;
	private String name;
	private String desc;
	
	public PointCutAnnotationMethodVisitor( PointCutAnnotationAdapter pointCutAnnotationAdapter, MethodVisitor mv, String className, int access, String name, String desc ) {
		super( Opcodes.ASM5, mv );
		this.className = className;
		this.methodVisitor = mv;
		this.access = access;
		this.name = name;
		this.desc = desc;
	}

	/**
	 * The flag is only meaningful once the annotations have been visited; before that it reads
	 * false.
	 */
	public boolean getTransaction(){
		return transaction;
	}
	
	@Override
	public AnnotationVisitor visitAnnotation( String desc, boolean visible ) {
		if( desc.equals( "Lcom/valbevan/apm/transit/txn/Transaction;" ) ){
			transaction = true;
		}
		// The annotation is still forwarded so it stays on the rewritten method.
		return super.visitAnnotation( desc, visible );
	}
	
	
	
	
}
