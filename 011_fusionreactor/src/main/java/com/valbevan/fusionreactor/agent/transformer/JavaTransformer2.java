/*
 * Rewrites ReentrantLock itself so that lock and unlock report to a static hook, and so that
 * threads with a particular name prefix can release a lock they do not own. transform follows the
 * same read, replay, write, dump and return path as the sibling transformer, but only for
 * ReentrantLock. SyncAdviceAdapter keeps the method name and injects different code for each
 * method. On unlock entry it may make the current thread the owner; on lock exit it calls
 * Management.addExclusiveOwnerThread; on unlock exit it calls
 * Management.removeExclusiveOwnerThread once the hold count reaches zero.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class JavaTransformer2 implements ClassFileTransformer {

    private final String reentrantLockClass;

    public JavaTransformer2() {
        super();
        reentrantLockClass = ClassUtil.getInternalName("java.util.concurrent.locks.ReentrantLock");
    }

    @Override
    public byte[] transform(ClassLoader loader, String className,
                            Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
        try {
            if (className != null && className.equals(reentrantLockClass)) {
                System.out.println("Transform : " + className);
                System.err.println("Transform : " + className);
                ClassReader cr = new ClassReader(classfileBuffer);
                ClassNode classNode = new ClassNode(Opcodes.ASM5);
                cr.accept(classNode, ClassReader.SKIP_FRAMES);
                ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
                ClassVisitor cv = new SyncTransformer(cw);

                classNode.accept(cv);

                saveClass(className, cw.toByteArray());
                return cw.toByteArray();
            } else {
                // null leaves every other class as loaded; any Throwable below does the same.
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private void saveClass(String className, byte[] byteArray) {
        /** Save actual byte code **/
        try {
            FileOutputStream fos = new FileOutputStream(System.getProperty("fragentdispath") + "/" + className.replace('/', '.') + ".class");
            fos.write(byteArray);
            fos.close();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * lock and unlock are matched by exact name, so lockInterruptibly, tryLock and similar methods
     * pass through unchanged; both matches get the same adapter type, which branches on the stored
     * name.
     */
    public class SyncTransformer extends ClassVisitor {
        public SyncTransformer(ClassVisitor cv) {
            super(Opcodes.ASM5, cv);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name,
                                         String desc, String signature, String[] exceptions) {
            if (name.equals("lock")) {
                MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
                return new SyncAdviceAdapter(mv, access, name, desc);
            } else if (name.equals("unlock")) {
                MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
                return new SyncAdviceAdapter(mv, access, name, desc);
            } else {
                return super.visitMethod(access, name, desc, signature, exceptions);
            }
        }

    }

    private class SyncAdviceAdapter extends AdviceAdapter {

        /**
         * Kept because the adapter must choose between lock and unlock code in both onMethodEnter
         * and onMethodExit.
         */
        private String name = null;

        public SyncAdviceAdapter(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM5, mv, access, name, desc);
            this.name = name;
        }

        @Override
        protected void onMethodEnter() {

            // FusionReactor threads take over lock ownership before unlocking
            if ("unlock".equals(name)) {
                // Builds Thread.currentThread().getName().startsWith(prefix) on the stack, leaving
                // an int that is 0 for false.
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");
                mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Thread", "getName", "()Ljava/lang/String;");
                mv.visitLdcInsn("FusionReactor");
                mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
                Label l1 = new Label();
                // IFEQ jumps over the ownership change when the name lacks the prefix, so other
                // threads run unlock unchanged.
                mv.visitJumpInsn(IFEQ, l1);

                mv.visitVarInsn(ALOAD, 0);
                // The private sync field and the protected setExclusiveOwnerThread are both
                // reachable because this code runs inside ReentrantLock, in the same package as
                // the synchronizer classes.
                mv.visitFieldInsn(GETFIELD, "java/util/concurrent/locks/ReentrantLock", "sync", "Ljava/util/concurrent/locks/ReentrantLock$Sync;");
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");
                // With the current thread recorded as owner, the owner check in Sync.tryRelease
                // passes and unlock proceeds instead of throwing IllegalMonitorStateException.
                mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantLock$Sync", "setExclusiveOwnerThread", "(Ljava/lang/Thread;)V");

                mv.visitLabel(l1);
            }
        }

        @Override
        protected void onMethodExit(int opcode) {

            // lock and unlock are void, so the ARETURN test excludes nothing: this advice runs
            // before each RETURN and also before each ATHROW that AdviceAdapter reports. Here it
            // passes the current thread and this lock to Management.addExclusiveOwnerThread.
            if ("lock".equals(name) && opcode != ARETURN) {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKESTATIC, "java/management/fusionreactor/Management", "addExclusiveOwnerThread", "(Ljava/lang/Thread;Ljava/lang/Object;)V");
            }
            if ("unlock".equals(name) && opcode != ARETURN) {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, "java/util/concurrent/locks/ReentrantLock", "sync", "Ljava/util/concurrent/locks/ReentrantLock$Sync;");
                // getHoldCount returns the state when the current thread owns the lock and 0
                // otherwise. For a lock entered twice, it is 1 after the first unlock and IFNE
                // skips the call; after the second it is 0 and the hook runs.
                mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantLock$Sync", "getHoldCount", "()I");

                // only report removal once the lock is fully released
                Label l2 = new Label();
                mv.visitJumpInsn(IFNE, l2);
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKESTATIC, "java/management/fusionreactor/Management", "removeExclusiveOwnerThread", "(Ljava/lang/Thread;Ljava/lang/Object;)V");
                mv.visitLabel(l2);
            }
        }

    }

}
