/*
 * Instruments JDBC driver connect(String, Properties) methods so the connection they return can be
 * replaced. At entry the injected code gets an InvocationHandler from a static agent getter on the
 * agent bean class. It calls that handler's invoke with a five-slot Object array (pointcut class
 * name, this or null, method name, descriptor, arguments) and keeps the result as the advice. At
 * each reference return, if an advice exists, it is invoked with the returned connection and the
 * original arguments, and its result becomes the return value. getAdvice's invoke takes exactly
 * that shape: the connection as proxy, and the URL and Properties as args[0] and args[1].
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinUtils;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.jdbc.JDBCUtils;
import com.valbevan.fusionreactor.jdbc.StaticWrapper;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;

public class NewDriverConnectionPointCut extends AbstractPointCut {

    @Override
    public AbstractAdvice getAdvice(Object[] arguments) {
        return new AbstractAdvice(arguments) {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // StaticWrapper builds the replacement from the URL, the Properties and the
                // connection. A null connection, which JDBC drivers return for a URL they do not
                // accept, is passed back untouched. Any failure returns the original connection,
                // so connect still succeeds.
                try {
                    if(proxy == null) return proxy;
                    return StaticWrapper.getConnection((String) args[0], (Properties) args[1],
                            (Connection) proxy);
                } catch (Throwable t) {
                    return proxy;
                }
            }

        };
    }

    @Override
    public boolean classMatches(
            String name, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader
    ) {
        // Mixin-excluded classes go straight to the interface check. Otherwise, when the JDBC
        // wrapper is off, only classes the mixin JDBCUtils lists as excluded get that check and
        // the rest are refused. With the wrapper on, every class gets the check.
        if (MixinUtils.isMixinExcludedClass(name)) {
            return oldCheck(name, classReader);
        } else if (!JDBCUtils.USE_WRAPPER) {
            boolean excluded = java.mixins.fusionreactor.api.JDBCUtils.isExcluded(name);
            if (!excluded) {
                return false;
            }
            return oldCheck(name, classReader);
        }
        return oldCheck(name, classReader);
    }

    /**
     * Refuses a null name, java/sql/Connection and the two listed package prefixes. It then
     * accepts a class that itself declares java/sql/Driver or one of the two named vendor driver
     * interfaces, since inherited interfaces are not seen.
     */
    private boolean oldCheck(String name, ClassReader classReader) {
        if (name != null && !"java/sql/Connection".equals(name) && !(
                name.startsWith(
                        "com/valbevan/") || name.startsWith("coldfusion/sql/imq")
        )) {
            String[] interfaces = classReader.getInterfaces();
            if (interfaces.length > 0 && (
                    Arrays.asList(interfaces).contains("java/sql/Driver") ||
                    Arrays.asList(interfaces)
                          .contains("org/firebirdsql/jdbc/FirebirdDriver") || Arrays.asList(interfaces)
                                                                                    .contains
                            (
                                    "com/sybase/jdbcx/SybDriver"
                            )
            )) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    @Override
    public boolean matches(
            ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions
    ) {
        // Only the standard connect(String, Properties) returning Connection is matched, by exact
        // descriptor.
        if ("connect".equals(name) && "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;".equals(desc)) {
            return true;
        }
        return false;
    }

    @Override
    public Object getAdapter(
            ClassNode cv, MethodVisitor mv, final String className, final int methodAccess,
            final String methodName, final String methodDesc
    ) {
        return new AdviceAdapter(Opcodes.ASM5, mv, methodAccess, methodName, methodDesc) {
            Label connectionStart = new Label();
            Label connectionEnd = new Label();
            public int adviceIndex;
            public int connectionIndex;
            int throwableIndex;
            // These are copies of the instrumented method's name, descriptor and access; the name
            // and descriptor are written into the entry array and the access is used to test for a
            // static method.
            private String name = methodName;
            private String desc = methodDesc;
            private int access = methodAccess;
            Label tryLabel = new Label();
            Label endTryLabel = new Label();
            Label catchTypeLabel = new Label();
            Label catchHandler = new Label();
            Label tryCatchFinished = new Label();

            @Override
            protected void onMethodEnter() {
                // The advice local is created and assigned before the try begins. The exit code
                // loads it on every path, so it sees null whenever entry failed.
                adviceIndex = newLocal(
                        Type.getType(
                                "Ljava/lang/reflect/InvocationHandler;")
                );
                this.mv.visitInsn(Opcodes.ACONST_NULL);
                // initialise the advice local to null
                this.mv.visitVarInsn(Opcodes.ASTORE, adviceIndex);
                // The try range covers fetching the handler, building the array, the invoke and
                // the cast. A failure in any of them, a ClassCastException from the cast included,
                // is caught and connect runs unadvised.
                this.mv.visitTryCatchBlock(
                        tryLabel,
                        endTryLabel,
                        catchTypeLabel,
                        "java/lang/Throwable"
                );
                this.mv.visitLabel(tryLabel);
                // The handler is pushed first so it lies beneath the two nulls and the array as
                // the receiver of the interface call.
                this.mv.visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        ClassUtil.getInternalName(
                                ClassUtil.getFusionReactorAgentBeanClass()
                        ),
                        "getFusionReactorAgent",
                        "()Ljava/lang/reflect/InvocationHandler;"
                );

                // load arguments into an array

                // add proxy
                this.mv.visitInsn(Opcodes.ACONST_NULL);
                // add method
                this.mv.visitInsn(Opcodes.ACONST_NULL);
                // create array with 5 elements
                this.mv.visitInsn(Opcodes.ICONST_5);
                // Each slot is filled by DUP, index, value, AASTORE. This leaves the array on the
                // stack for the next slot and, at the end, as invoke's third argument.
                this.mv.visitTypeInsn(
                        Opcodes.ANEWARRAY,
                        "java/lang/Object"
                );

                // add point cut class name to array
                this.mv.visitInsn(Opcodes.DUP);
                this.mv.visitInsn(Opcodes.ICONST_0);
                this.mv.visitLdcInsn(NewDriverConnectionPointCut.class.getName());
                this.mv.visitInsn(Opcodes.AASTORE);
                // add this to array
                this.mv.visitInsn(Opcodes.DUP);
                this.mv.visitInsn(Opcodes.ICONST_1);
                // A static connect has no this, so slot 1 gets null instead of loadThis.
                if ((access & ACC_STATIC) != 0) {
                    this.mv.visitInsn(Opcodes.ACONST_NULL);
                } else {
                    loadThis();
                }
                this.mv.visitInsn(Opcodes.AASTORE);
                // add method name to array
                this.mv.visitInsn(Opcodes.DUP);
                this.mv.visitInsn(Opcodes.ICONST_2);
                this.mv.visitLdcInsn(name);
                this.mv.visitInsn(Opcodes.AASTORE);
                // add method descriptor to array
                this.mv.visitInsn(Opcodes.DUP);
                this.mv.visitInsn(Opcodes.ICONST_3);
                this.mv.visitLdcInsn(desc);
                this.mv.visitInsn(Opcodes.AASTORE);


                // add method arguments to array
                this.mv.visitInsn(Opcodes.DUP);
                this.mv.visitInsn(Opcodes.ICONST_4);


                // loadArgArray boxes the method's parameters, here the URL and the Properties,
                // into a new Object array.
                loadArgArray();

                this.mv.visitInsn(Opcodes.AASTORE);

                // call the method
                this.mv.visitMethodInsn(
                        Opcodes.INVOKEINTERFACE,
                        "java/lang/reflect/InvocationHandler",
                        "invoke",
                        "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;"
                );
                // The cast makes the result fit the InvocationHandler-typed local. A result of
                // another type throws inside the try and leaves the advice null.
                this.mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/reflect/InvocationHandler");

                this.mv.visitVarInsn(Opcodes.ASTORE, adviceIndex);
                this.mv.visitLabel(endTryLabel);
                // On success the handler is jumped over, because the catch block is entered only
                // through the exception table.
                this.mv.visitJumpInsn(Opcodes.GOTO, tryCatchFinished);
                this.mv.visitLabel(catchTypeLabel);
                // The caught Throwable goes into its own local and its trace is printed, after
                // which execution falls through into the original method body.
                throwableIndex = newLocal(Type.getType("Ljava/lang/Throwable;"));
                this.mv.visitVarInsn(Opcodes.ASTORE, throwableIndex);
                this.mv.visitLabel(catchHandler);
                this.mv.visitVarInsn(Opcodes.ALOAD, throwableIndex);
                this.mv.visitMethodInsn(
                        Opcodes.INVOKEVIRTUAL,
                        "java/lang/Throwable",
                        "printStackTrace",
                        "()V"
                );
                this.mv.visitLabel(tryCatchFinished);

            }


            @Override
            protected void onMethodExit(int opCode) {
                // Only reference returns are handled; AdviceAdapter also calls this method for
                // ATHROW, which passes through unchanged. Each return site gets its own new local.
                if (opCode == Opcodes.ARETURN) {
                    // on return, pass the connection through the advice if one was created
                    connectionIndex = newLocal(
                            Type.getType("Ljava/sql/Connection;"));
                    // The returned connection is moved into a local so the advice can be
                    // null-tested without disturbing the stack.
                    this.mv.visitVarInsn(Opcodes.ASTORE, connectionIndex);
                    this.mv.visitVarInsn(Opcodes.ALOAD, adviceIndex);
                    Label labelEndIf = new Label();
                    this.mv.visitJumpInsn(Opcodes.IFNULL, labelEndIf);

                    // The stack for the call is advice, connection as proxy, null method and the
                    // original arguments. The result replaces the stored connection.
                    this.mv.visitVarInsn(Opcodes.ALOAD, adviceIndex);
                    this.mv.visitVarInsn(Opcodes.ALOAD, connectionIndex);

                    this.mv.visitInsn(Opcodes.ACONST_NULL);

                    loadArgArray();
                    this.mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/reflect/InvocationHandler",
                            "invoke",
                            "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
                    this.mv.visitVarInsn(Opcodes.ASTORE, connectionIndex);
                    this.mv.visitLabel(labelEndIf);
                    // On both branches the connection local is pushed back for the original
                    // ARETURN.
                    this.mv.visitVarInsn(Opcodes.ALOAD, connectionIndex);

                }
            }

            @Override
            public void visitMaxs(int stack, int locals) {
                super.visitMaxs(stack, locals);
            }
        };
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
