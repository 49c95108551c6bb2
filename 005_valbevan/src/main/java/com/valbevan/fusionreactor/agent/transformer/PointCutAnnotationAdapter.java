/*
 * Marks methods that carry the Transaction annotation for instrumentation by a
 * TransactionPointCut. For each method, a PointCutAnnotationMethodVisitor records the annotation,
 * and a wrapping visitor checks that record when the body starts. If it is set, the wrapper swaps
 * its own delegate for the pointcut's adapter, which then writes straight to the downstream
 * visitor. Methods without a body never reach visitCode and are never adapted.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

public class PointCutAnnotationAdapter extends ClassVisitor {
	
	private boolean transaction = false;
	
	private String className;
	private ClassLoader classLoader;
	private ClassVisitor classVisitor;
	private ClassReader classReader;
	private Class<?> clazz;
	private ClassNode classNode;
	
	public PointCutAnnotationAdapter( Class<?> clazz, ClassLoader loader, ClassReader cr, ClassVisitor cv, ClassNode cn, String className) {
        super(Opcodes.ASM5, cv);
        this.clazz = clazz;
        this.classReader = cr;
        this.classVisitor = cv;
        this.classNode = cn;
        this.classLoader = loader;
        this.className = className;
   }

	@Override
	public MethodVisitor visitMethod( int access,
			String name,
			String desc,
			String signature,
			String[] exceptions ) {
		// Annotations are visited before the method code, so getTransaction is checked when the
		// code starts, once every annotation has been seen.
		MethodVisitor mv = super.visitMethod( access, name, desc, signature, exceptions );
		// These values are captured by the anonymous visitors below, which build the adapter only
		// later, at visitCode.
		final MethodVisitor downstream = mv;
		final int methodAccess = access;
		final String methodName = name;
		final String methodDesc = desc;
		final PointCutAnnotationMethodVisitor pointCutAnnotationMethodVisitor = new PointCutAnnotationMethodVisitor( this, mv, className, access, name, desc );
		
		return new MethodVisitor( Opcodes.ASM5, pointCutAnnotationMethodVisitor ) {
		@Override
		public void visitCode() {
		if( pointCutAnnotationMethodVisitor.getTransaction() ){
			// Both match checks return true, since the annotation has already selected this method
			// and class.
			IPointCut pointCut = new TransactionPointCut() {
				
				public boolean classMatches( String className, ClassReader classReader ) {
					return true;
				}
				
				public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions ) {
					return true;
				}
			};
			
			// Replacing mv drops the annotation visitor from the chain for the rest of this
			// method, so the remaining events go through the pointcut adapter to downstream.
			this.mv = (MethodVisitor)pointCut.getAdapter( classNode, downstream, className, methodAccess, methodName, methodDesc );
		}
		super.visitCode();
		}
		};
	}

}
