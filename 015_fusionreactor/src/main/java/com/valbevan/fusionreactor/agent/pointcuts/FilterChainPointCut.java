/*
 * Rewrites doFilter(ServletRequest, ServletResponse) in classes that directly implement
 * javax.servlet.FilterChain, so that the first entry for a request is diverted into a static
 * filter method. On entry the injected code reads a marker attribute from the request. If it is
 * absent, the code sets it to Boolean.TRUE, calls the static doFilter with the request, the
 * response and the chain itself, and returns without running the original body. Any later entry
 * with the same request finds the marker and falls through to the original code.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.Arrays;
import java.util.List;

public class FilterChainPointCut extends AbstractPointCut
{


    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {

        // Only directly declared interfaces count, and there is no package or name filter here.
        if (classReader.getInterfaces().length > 0) {
            List<String> iface = Arrays.asList(classReader.getInterfaces());

            if (iface.contains("javax/servlet/FilterChain")) {
                return true;
            }
        }
        
        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions)
    {
    	 // Both the name and the descriptor must match, so only the two-argument servlet doFilter
    	 // is rewritten.
    	 if ("doFilter".equals(name)) {
    		 if ("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V".equals(desc)) {
    			 return true;
    		 }
    	}
         return false;
    }

    public Object getAdapter(ClassNode classNode, MethodVisitor methodVisitor, String className, int access, String name, String desc)
    {
        return new AdviceAdapter(458752, methodVisitor, access, name, desc) {
            protected void onMethodEnter()
            {
                Label l1 = new Label();
                mv.visitLabel(l1);
                // The method is an instance method, so slot 0 holds this and slot 1 holds the
                // request argument.
                mv.visitVarInsn(ALOAD, 1);
                mv.visitLdcInsn("__FusionReactor");
                mv.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/ServletRequest", "getAttribute", "(Ljava/lang/String;)Ljava/lang/Object;");
                Label l2 = new Label();
                // A non-null marker sends control to l2, which is visited at the end of the
                // injected block where the original body begins.
                mv.visitJumpInsn(IFNONNULL, l2);
                Label l3 = new Label();
                mv.visitLabel(l3);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitLdcInsn("__FusionReactor");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;");
                // The marker is set before the static call, so if that call re-enters this chain's
                // doFilter with the same request, the diversion is skipped.
                mv.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/ServletRequest", "setAttribute", "(Ljava/lang/String;Ljava/lang/Object;)V");
                Label l4 = new Label();
                mv.visitLabel(l4);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitVarInsn(ALOAD, 2);
                mv.visitVarInsn(ALOAD, 0);
                // Arguments are pushed as request, response and chain (slots 1, 2, 0) to fit the
                // static method's three Object parameters.
                mv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/agent/filter/FusionReactorStaticFilter", "doFilter", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V");
                Label l5 = new Label();
                mv.visitLabel(l5);
                // On this path the original body never runs, so on a first entry the chain's own
                // logic runs only if the static call invokes it.
                mv.visitInsn(RETURN);
                mv.visitLabel(l2);
            }


        };

    }


	public boolean isActive()
	{
		return false;
	}
}
