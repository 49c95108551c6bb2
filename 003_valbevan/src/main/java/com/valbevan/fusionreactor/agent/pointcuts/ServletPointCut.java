package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.Arrays;

/**
 * Pointcut for servlets: service(request, response) of HttpServlet and of every class directly
 * implementing Servlet (javax or jakarta) is rewritten so that a request no filter chain has taken
 * yet is handed to {@link com.valbevan.fusionreactor.agent.filter.FusionReactorStaticServlet},
 * which runs it as a web transaction and calls service again from inside it.
 * <p>
 * The "__FusionReactor" request attribute marks a request already entered, by this pointcut or by
 * the filter chain pointcut, so the second call runs the original body and a request is never
 * wrapped twice.
 */
public class ServletPointCut extends AbstractPointCut {

    static final String JAVAX_SERVICE_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";

    static final String JAKARTA_SERVICE_DESC = "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V";

    private static final String STATIC_SERVLET = "com/valbevan/fusionreactor/agent/filter/FusionReactorStaticServlet";

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return isServletClass(className, classReader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                           String signature, String[] exceptions) {
        return isServiceMethod(access, name, desc);
    }

    /**
     * javax/servlet classes are excluded by default; HttpServlet is let through because the
     * service method of most servlets is the one it declares.
     */
    @Override
    public boolean classIncludes(String className) {
        return "javax/servlet/http/HttpServlet".equals(className);
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, final String desc) {
        final boolean jakarta = JAKARTA_SERVICE_DESC.equals(desc);
        final String requestType = jakarta ? "jakarta/servlet/ServletRequest" : "javax/servlet/ServletRequest";

        return new AdviceAdapter(Opcodes.ASM5, methodVisitor, access, name, desc) {

            @Override
            protected void onMethodEnter() {
                // Local slot 1 is the request and slot 2 the response, as service is an instance
                // method taking (request, response).

                // A request the agent has already answered itself is not passed on.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn("__FusionReactor_handled");
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, requestType, "getAttribute", "(Ljava/lang/String;)Ljava/lang/Object;", true);
                Label notHandledLabel = new Label();
                mv.visitJumpInsn(Opcodes.IFNULL, notHandledLabel);
                mv.visitInsn(Opcodes.RETURN);
                mv.visitLabel(notHandledLabel);

                // An entered request runs the original body.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn("__FusionReactor");
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, requestType, "getAttribute", "(Ljava/lang/String;)Ljava/lang/Object;", true);
                Label originalBodyLabel = new Label();
                mv.visitJumpInsn(Opcodes.IFNONNULL, originalBodyLabel);

                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn("__FusionReactor");
                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;", false);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, requestType, "setAttribute", "(Ljava/lang/String;Ljava/lang/Object;)V", true);

                // Arguments passed in order: request, response, then this servlet. The static
                // servlet calls service again, which now takes the original body.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, STATIC_SERVLET, jakarta ? "serviceJakarta" : "service",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false);
                mv.visitInsn(Opcodes.RETURN);

                mv.visitLabel(originalBodyLabel);
            }
        };
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * True for HttpServlet itself, for direct subclasses of GenericServlet and for classes that
     * list Servlet among their direct interfaces, in either the javax or the jakarta namespace.
     */
    static boolean isServletClass(String className, ClassReader classReader) {
        if (className == null) {
            return false;
        }
        if ("javax/servlet/http/HttpServlet".equals(className) || "jakarta/servlet/http/HttpServlet".equals(className)) {
            return true;
        }
        String superName = classReader.getSuperName();
        if ("javax/servlet/GenericServlet".equals(superName) || "jakarta/servlet/GenericServlet".equals(superName)) {
            return true;
        }
        String[] interfaces = classReader.getInterfaces();
        if (interfaces != null && interfaces.length > 0) {
            return Arrays.asList(interfaces).contains("javax/servlet/Servlet") || Arrays.asList(interfaces).contains("jakarta/servlet/Servlet");
        }
        return false;
    }

    /**
     * True for a concrete instance method service(ServletRequest, ServletResponse).
     */
    static boolean isServiceMethod(int access, String name, String desc) {
        if (!"service".equals(name)) {
            return false;
        }
        if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0) {
            return false;
        }
        return JAVAX_SERVICE_DESC.equals(desc) || JAKARTA_SERVICE_DESC.equals(desc);
    }
}
