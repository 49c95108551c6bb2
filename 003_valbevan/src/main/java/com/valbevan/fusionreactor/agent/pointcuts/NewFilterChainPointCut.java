package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticFilter;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Pointcut for every class implementing javax.servlet.FilterChain: its doFilter(request, response)
 * is rewritten so the agent's filter runs once per request before the chain's own code.
 */
public class NewFilterChainPointCut extends AbstractPointCut {

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
                // arguments holds the original request and response, while args[1] is the
                // instrumented chain instance captured at array slot 1 of the injected call.
                FusionReactorStaticFilter.doFilter(arguments[0], arguments[1], args[1]);
                return null;
            }
        };
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Interface names are compared in internal slash form, so only classes that directly list
        // FilterChain match, not those inheriting it from a superclass.
        if (classReader.getInterfaces().length > 0 && Arrays.asList(classReader.getInterfaces()).contains("javax/servlet/FilterChain")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature,
                           String[] exceptions) {
        // Only the exact two-argument void doFilter descriptor is instrumented; overloads with
        // other parameter types are left alone.
        if ("doFilter".equals(name) && "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V".equals(desc)) {
            return true;
        }
        return false;
    }


    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int accessp, String namep, String descp) {
        // All injected code goes in onMethodEnter; onMethodExit stays empty because the injected
        // branch returns before the original body runs.
        return new AdviceAdapter(Opcodes.ASM5, methodVisitor, accessp, namep, descp) {

            public int adviceIndex;
            int throwableIndex;
            private String name = namep;
            private String desc = descp;
            private int access = accessp;

            Label tryLabel = new Label();
            Label endTryLabel = new Label();
            Label catchTypeLabel = new Label();
            Label catchHandler = new Label();
            Label tryCatchFinished = new Label();


            @Override
            protected void onMethodEnter() {

                // Local slot 1 is the ServletRequest, which holds because doFilter is an instance
                // method with the request as its first parameter.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn("__FusionReactor_handled");
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/ServletRequest", "getAttribute", "(Ljava/lang/String;)Ljava/lang/Object;");

                Label endIfFRHandledRequestLabel = new Label();
                mv.visitJumpInsn(Opcodes.IFNULL, endIfFRHandledRequestLabel);

                // If the request is already flagged as handled, the chain body is skipped entirely
                // and the method returns at once.
                mv.visitInsn(Opcodes.RETURN);
                mv.visitLabel(endIfFRHandledRequestLabel);


                // The "__FusionReactor" attribute marks a request already entered; when it is set,
                // execution jumps past the agent code to the original body, so nested or repeated
                // chains are not wrapped twice.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn("__FusionReactor");
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/ServletRequest", "getAttribute", "(Ljava/lang/String;)Ljava/lang/Object;");

                Label endIfLabel = new Label();
                mv.visitJumpInsn(Opcodes.IFNONNULL, endIfLabel);

                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn("__FusionReactor");
                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;");
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/ServletRequest", "setAttribute", "(Ljava/lang/String;Ljava/lang/Object;)V");


                // The local starts as null so that, when the lookup below throws, the null check
                // after the catch skips the second invoke.
                adviceIndex = newLocal(Type.getType("Ljava/lang/reflect/InvocationHandler;"));
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitVarInsn(Opcodes.ASTORE, adviceIndex);

                mv.visitTryCatchBlock(tryLabel, endTryLabel, catchTypeLabel, "java/lang/Throwable");
                mv.visitLabel(tryLabel);

                // First invoke passes the descriptor array {pointcut class name, this, method
                // name, desc, args} and expects an InvocationHandler back as the per-call advice.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "getFusionReactorAgent",
                        "()Ljava/lang/reflect/InvocationHandler;");

                // proxy and method are null
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ACONST_NULL);

                // create object array of size 5
                mv.visitInsn(Opcodes.ICONST_5);
                mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");

                // array[0]
                mv.visitInsn(Opcodes.DUP);
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitLdcInsn(NewFilterChainPointCut.class.getCanonicalName());
                mv.visitInsn(Opcodes.AASTORE);

                // array[1]
                mv.visitInsn(Opcodes.DUP);
                mv.visitInsn(Opcodes.ICONST_1);
                // Push this onto the stack if we are not static.
                if ((access & ACC_STATIC) != 0) {
                    // A static method stores null in slot 1.
                    mv.visitInsn(Opcodes.ACONST_NULL);
                } else {
                    loadThis();
                }
                mv.visitInsn(Opcodes.AASTORE);

                // array[2]
                mv.visitInsn(Opcodes.DUP);
                mv.visitInsn(Opcodes.ICONST_2);
                mv.visitLdcInsn(name);
                mv.visitInsn(Opcodes.AASTORE);

                // array[3]
                mv.visitInsn(Opcodes.DUP);
                mv.visitInsn(Opcodes.ICONST_3);
                mv.visitLdcInsn(desc);
                mv.visitInsn(Opcodes.AASTORE);


                // array[4]
                mv.visitInsn(Opcodes.DUP);
                mv.visitInsn(Opcodes.ICONST_4);
                loadArgArray();
                mv.visitInsn(Opcodes.AASTORE);


                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke",
                        "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
                mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/reflect/InvocationHandler");
                mv.visitVarInsn(Opcodes.ASTORE, adviceIndex);

                mv.visitLabel(endTryLabel);
                mv.visitJumpInsn(Opcodes.GOTO, tryCatchFinished);
                mv.visitLabel(catchTypeLabel);

                // The catch handler stores the Throwable into its own local and prints it, so a
                // failure in advice lookup never escapes into the servlet chain.
                throwableIndex = newLocal(Type.getType("Ljava/lang/Throwable;"));
                mv.visitVarInsn(Opcodes.ASTORE, throwableIndex);
                mv.visitLabel(catchHandler);
                mv.visitVarInsn(Opcodes.ALOAD, throwableIndex);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "()V");
                mv.visitLabel(tryCatchFinished);

                mv.visitVarInsn(Opcodes.ALOAD, adviceIndex);

                Label labelEndIf = new Label();

                mv.visitJumpInsn(Opcodes.IFNULL, labelEndIf);

                // The advice receives only the original argument array; its return value is
                // popped.
                mv.visitVarInsn(Opcodes.ALOAD, adviceIndex);

                // proxy and method are null
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ACONST_NULL);

                loadArgArray();
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
                pop();
                mv.visitLabel(labelEndIf);
                // After the advice runs, the original doFilter body is skipped, because the advice
                // is expected to drive the rest of the chain itself.
                mv.visitInsn(Opcodes.RETURN);

                mv.visitLabel(endIfLabel);

            }

            @Override
            protected void onMethodExit(int opCode) {
            }

        };
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
