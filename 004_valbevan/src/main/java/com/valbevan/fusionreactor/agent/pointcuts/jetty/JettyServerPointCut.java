/*
 * Lets the agent serve its own command requests from inside Jetty's DefaultHandler.handle.
 * getAdapter injects code at method entry that fetches this point cut's advice through the agent's
 * InvocationHandler and calls it with the target, request and response. When the advice returns
 * true, handle returns at once. The advice returns true only when j2ee.active is set and the
 * target matches the configured path and suffix, after handing request and response to the
 * universalcommandprocessor message. A Throwable on either side is reported and handle proceeds
 * normally.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jetty;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.osgi.common.FusionReactorMessager;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

import java.lang.reflect.Method;
import java.util.logging.Level;

public class JettyServerPointCut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> clazz, ClassLoader classLoader) {
        return "org/eclipse/jetty/server/handler/DefaultHandler".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                           String signature, String[] exceptions) {
        return "handle".equals(name);
    }

    @Override
    public IAdvice getAdvice(final Object[] args) {
        return new AbstractAdvice(args) {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    // args[0] is the target string, placed first in the array by the injected
                    // code.
                    String uri = (String) args[0];

                    IConfiguration config = ConfigurationHook.getInstance();
                    boolean active = config.getBooleanValueOrDefault("j2ee.active", false);
                    String j2eePath = config.getStringValueOrDefault("j2ee.path", "");
                    String j2eeSuffix = config.getStringValueOrDefault("j2ee.command_suffix", "");

                    // Config is read before this test; with j2ee.active false or absent nothing is
                    // served and handle continues.
                    if (!active) {
                        return false;
                    }

                    if (isFusionReactorRequest(uri, j2eePath, j2eeSuffix)) {
                        // Passes request and response, array slots 1 and 2, to the command
                        // processor; returning true makes the injected code skip the rest of
                        // handle.
                        FusionReactorMessager.message("universalcommandprocessor", "serve", new Object[] { args[1], args[2] });
                        return true;
                    }


                } catch (Throwable t) {
                    // Logged only in debug mode; otherwise the failure is silent and falls through
                    // to false.
                    if (FusionLoggerServiceHook.FR_DEBUG) {
                        FusionLoggerServiceHook.getLogger().log(Level.SEVERE, t);
                    }
                }
                // Otherwise false, so the injected early return does not fire and Jetty's own
                // handle runs as usual.
                return false;
            }
        };
    }

    /**
     * Only onMethodEnter is overridden, so the original body of handle follows the injected
     * prologue unchanged.
     */
    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor mv, String className, int access, String name, String desc) {
        return new AdviceAdapter(Opcodes.ASM5, mv, access, name, desc) {

            @Override
            protected void onMethodEnter() {
                // Fetch this point cut's advice from the agent, call it with the handle arguments
                // and return early when it reports true; any Throwable is printed and ignored
                Label tryRegion = new Label();
                Label tryFinish = new Label();
                Label catchLabel = new Label();
                // The try range runs from tryRegion to tryFinish and covers both invokes, the
                // casts and the boolean test. The agent lookup just below sits outside it.
                mv.visitTryCatchBlock(tryRegion, tryFinish, catchLabel, "java/lang/Throwable");

                // The agent handler goes in local slot 5; slots 5 to 7 are scratch locals past
                // this and the four handle parameters.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/management/fusionreactor/Management", "getFusionReactorAgent", "()Ljava/lang/reflect/InvocationHandler;", false);
                mv.visitVarInsn(Opcodes.ASTORE, 5);
                mv.visitLabel(tryRegion);
                // First invoke passes a null proxy, a null Method and a one-element array holding
                // this class's name; the result is cast to InvocationHandler and kept in slot 6 as
                // the advice.
                mv.visitVarInsn(Opcodes.ALOAD, 5);
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
                mv.visitInsn(Opcodes.DUP);
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitLdcInsn(JettyServerPointCut.class.getName());
                mv.visitInsn(Opcodes.AASTORE);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", true);
                mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/reflect/InvocationHandler");
                mv.visitVarInsn(Opcodes.ASTORE, 6);
                // Second invoke builds a three-element array from slots 1, 3 and 4, the first,
                // third and fourth handle parameters, which arrive as args[0], args[1] and args[2]
                // in invoke above.
                mv.visitVarInsn(Opcodes.ALOAD, 6);
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ICONST_3);
                mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
                mv.visitInsn(Opcodes.DUP);
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitInsn(Opcodes.AASTORE);
                mv.visitInsn(Opcodes.DUP);
                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitVarInsn(Opcodes.ALOAD, 3);
                mv.visitInsn(Opcodes.AASTORE);
                mv.visitInsn(Opcodes.DUP);
                mv.visitInsn(Opcodes.ICONST_2);
                mv.visitVarInsn(Opcodes.ALOAD, 4);
                mv.visitInsn(Opcodes.AASTORE);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", true);
                // The result is unboxed, so a null or non-Boolean result throws into the catch
                // block instead of returning.
                mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Boolean");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, 7);
                mv.visitVarInsn(Opcodes.ILOAD, 7);
                Label jmp = new Label();
                // IFEQ jumps past the RETURN when false. When true, the plain RETURN leaves handle
                // before Jetty's own code, which requires handle to be void.
                mv.visitJumpInsn(Opcodes.IFEQ, jmp);
                mv.visitLabel(tryFinish);
                mv.visitInsn(Opcodes.RETURN);
                mv.visitLabel(jmp);

                
                Label label2 = new Label();
                // The normal path jumps over the catch block, and both paths meet at label2, where
                // the original body begins.
                mv.visitJumpInsn(Opcodes.GOTO, label2);
                mv.visitLabel(catchLabel);
                // The caught Throwable reuses slot 6, is printed, and handle then runs as usual.
                mv.visitVarInsn(Opcodes.ASTORE, 6);
                mv.visitVarInsn(Opcodes.ALOAD, 6);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "()V", false);
                mv.visitLabel(label2);
                
            }
        };
    }

    /**
     * Same matching as in JettyHandlerPointCut. With path "/x/" and suffix "do", loclaUri becomes
     * "/x" and suffix ".do", so "/x.do/cmd" matches. StartsWith needs only the "/x" prefix and
     * Complete needs "/x/".
     */
    private boolean isFusionReactorRequest(String uri, String j2eePath, String suffix) {
        if (uri == null || uri.equals("")) {
            return false;
        }
        String loclaUri = j2eePath;

        // remove a trailing /
        if (loclaUri.endsWith("/")) {
            loclaUri = loclaUri.substring(0, j2eePath.length() - 1);
        }

        // ensure the suffix is prefixed with a . (handles starts with/complete)
        if (!suffix.startsWith(".") && !suffix.equals("StartsWith") && !suffix.equals("Complete")) {
            suffix = "." + suffix;
        }
        if (suffix.equals("StartsWith") && uri.startsWith(loclaUri)) {
            return true;
        } else if (suffix.equals("Complete") && (uri.startsWith(loclaUri + "/"))) {
            return true;
        } else if (uri.startsWith(loclaUri + suffix + "/")) {
            return true;
        }

        return false;
    }
}
