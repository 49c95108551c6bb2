/*
 * Applies a set of pointcuts to the methods of one class. Each method's visitor is wrapped by the
 * adapter of every pointcut that matches it, and isAdapted reports afterwards whether any method
 * matched.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.commons.JSRInlinerAdapter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

public class PointCutClassAdapter extends ClassVisitor {
	
	private IPointCut[] pointCuts;
	private String className;
	private ClassLoader classLoader;
	private ClassVisitor classVisitor;
	private ClassReader classReader;
	private Class<?> clazz;
	private ClassNode classNode;
	private boolean classAdapted;
	private boolean computeFrames;

	public PointCutClassAdapter( Class<?> clazz, ClassLoader loader, ClassReader cr, ClassVisitor cv, ClassNode cn, String className ,IPointCut[] pointCuts, boolean computeFrames) {
    super(Opcodes.ASM5, cv);
    this.clazz = clazz;
    this.classReader = cr;
    this.classVisitor = cv;
    this.classNode = cn;
    this.classLoader = loader;
    this.className = className;
    this.pointCuts = pointCuts;
    this.classAdapted = false;
    this.computeFrames = computeFrames;
	}

	@Override
	public MethodVisitor visitMethod( int access, String name, String desc, String signature, String[] exceptions ) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		
		// Matching adapters wrap one another in array order, so the last matching pointcut is
		// outermost and receives each event first.
		for (IPointCut pointCut : pointCuts) {
			if (pointCut.matches(classLoader, classReader, clazz, className, access, name, desc, signature, exceptions)){
				
				classAdapted = true;
				mv = (MethodVisitor)pointCut.getAdapter( classNode, mv, className, access, name, desc);
			}
			
		}
		// classAdapted is never reset, so once any method has matched, every later method of this
		// class also gets the inliner when computeFrames is on. The inliner sits outermost and
		// removes JSR/RET subroutines before the pointcut adapters see the code, since frames
		// cannot be computed for them.
		if (classAdapted && computeFrames){
			mv = new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
		}
		return mv;
	}
	
	public boolean isAdapted () {
		return classAdapted;
	}
	
}
