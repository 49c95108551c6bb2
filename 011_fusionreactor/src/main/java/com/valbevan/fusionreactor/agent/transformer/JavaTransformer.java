/*
 * Rewrites two JDK lock classes as they load so that ownership changes pass through a static hook.
 * transform picks the class by its slash-separated name, reads it into a ClassNode, and replays
 * that tree through a ClassVisitor that wraps one named method in an AdviceAdapter. It then writes
 * the result with recomputed frames and maxima, dumps a copy to disk and returns it. For
 * ReentrantLock$Sync the wrapped method is tryRelease; for AbstractOwnableSynchronizer it is
 * setExclusiveOwnerThread, which gains a call to Management.setExclusiveOwnerThread. When both
 * classes are rewritten, the code added to tryRelease reaches that hook through
 * setExclusiveOwnerThread.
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

public class JavaTransformer implements ClassFileTransformer {

    /**
     * Holds the name of the nested Sync class in the form transform compares against the
     * slash-separated className the JVM passes in; the next field does the same for the
     * superclass.
     */
    private final String reentrantLockClass;
    private final String abstractOwnableSynchronizerClass;

    public JavaTransformer() {
        super();
        reentrantLockClass = ClassUtil.getInternalName("java.util.concurrent.locks.ReentrantLock$Sync");
        abstractOwnableSynchronizerClass = ClassUtil.getInternalName("java.util.concurrent.locks.AbstractOwnableSynchronizer");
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
                // Frames are skipped on read because the writer rebuilds them with COMPUTE_FRAMES,
                // which the branch added by the advice requires; COMPUTE_MAXS sizes the extra
                // stack use.
                cr.accept(classNode, ClassReader.SKIP_FRAMES);
                ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
                ClassVisitor cv = new SyncTransformer(cw);

                // Replays the tree through SyncTransformer into the writer; only tryRelease is
                // altered and every other member is copied as read.
                classNode.accept(cv);

                saveClass(className, cw.toByteArray());
                return cw.toByteArray();
            } else if (className != null && className.equals(abstractOwnableSynchronizerClass)) {
                System.out.println("Transform : " + className);
                System.err.println("Transform : " + className);
                ClassReader cr = new ClassReader(classfileBuffer);
                ClassNode classNode = new ClassNode(Opcodes.ASM5);
                cr.accept(classNode, ClassReader.SKIP_FRAMES);
                ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
                ClassVisitor cv = new AbstractOwnableSynchronizerTransformer(cw);

                classNode.accept(cv);

                saveClass(className, cw.toByteArray());
                return cw.toByteArray();
            } else {
                // Returning null tells the instrumentation layer the class is left as loaded.
                return null;
            }
        } catch (Throwable t) {
            // Any failure while parsing or rewriting is swallowed and the original class
            // definition is kept.
            return null;
        }
    }

    /**
     * Writes the bytes under the directory named by the fragentdispath property, with the dotted
     * class name as file name: java/util/concurrent/locks/ReentrantLock$Sync becomes
     * java.util.concurrent.locks.ReentrantLock$Sync.class. Write errors are printed, not rethrown.
     */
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

    public class SyncTransformer extends ClassVisitor {
        public SyncTransformer(ClassVisitor cv) {
            super(Opcodes.ASM5, cv);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name,
                                         String desc, String signature, String[] exceptions) {
            // Matching is by name only, so any method called tryRelease is wrapped whatever its
            // descriptor; all other methods pass through unchanged.
            if (name.equals("tryRelease")) {

                MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
                return new SyncAdviceAdapter(mv, access, name, desc);

            } else {
                return super.visitMethod(access, name, desc, signature, exceptions);
            }
        }

    }

    /**
     * Injects code at the start of tryRelease that re-sets the current thread as the exclusive owner
     * when it already holds the lock.
     */
    private class SyncAdviceAdapter extends AdviceAdapter {

        public SyncAdviceAdapter(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM5, mv, access, name, desc);
        }

        @Override
        protected void onMethodEnter() {
            // if (Thread.currentThread() == getExclusiveOwnerThread())
            //     this.setExclusiveOwnerThread(Thread.currentThread())
            Label skip = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantLock$Sync", "getExclusiveOwnerThread", "()Ljava/lang/Thread;");
            // IF_ACMPNE compares the two thread references by identity and jumps past the update
            // when the caller is not the current owner, so non-owners reach the original body
            // untouched.
            mv.visitJumpInsn(IF_ACMPNE, skip);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");
            // setExclusiveOwnerThread is protected in AbstractOwnableSynchronizer and reachable
            // because Sync extends it; setting the same owner again changes no state but runs
            // whatever that method now contains.
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantLock$Sync", "setExclusiveOwnerThread", "(Ljava/lang/Thread;)V");
            mv.visitLabel(skip);
        }

        @Override
        protected void onMethodExit(int opcode) {
            super.onMethodExit(opcode);
        }

    }

    public class AbstractOwnableSynchronizerTransformer extends ClassVisitor {
        public AbstractOwnableSynchronizerTransformer(ClassVisitor cv) {
            super(Opcodes.ASM5, cv);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name,
                                         String desc, String signature, String[] exceptions) {
            // Only setExclusiveOwnerThread is wrapped, so the hook receives each value passed in
            // as the new owner, null included.
            if (name.equals("setExclusiveOwnerThread")) {

                MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
                return new AbstractOwnableSynchronizerAdviceAdapter(mv, access, name, desc);

            } else {
                return super.visitMethod(access, name, desc, signature, exceptions);
            }
        }

    }

    private class AbstractOwnableSynchronizerAdviceAdapter extends AdviceAdapter {

        public AbstractOwnableSynchronizerAdviceAdapter(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM5, mv, access, name, desc);
        }

        @Override
        protected void onMethodEnter() {
            // Management.setExclusiveOwnerThread(thread, this)
            mv.visitVarInsn(ALOAD, 1);
            // Slot 1 holds the Thread argument and slot 0 the synchronizer; pushing them in that
            // order matches the (Thread, Object) descriptor, and the static call consumes both so
            // the original body starts with an empty stack.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC, "java/management/fusionreactor/Management", "setExclusiveOwnerThread", "(Ljava/lang/Thread;Ljava/lang/Object;)V");
        }

        @Override
        protected void onMethodExit(int opcode) {
            super.onMethodExit(opcode);
        }

    }

}
