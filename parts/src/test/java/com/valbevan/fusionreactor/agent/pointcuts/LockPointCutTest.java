package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.tree.AbstractInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.ext.asm.tree.LdcInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.MethodNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The lock pointcut, off by default, weaves the JDK's own locks when the agent properties switch it on: the pointcut
 * transformer gets the class file of a lock the JVM loads after the agent starts (the read-write lock's write lock;
 * ReentrantLock itself is loaded before any agent runs) and hooks its Lock methods, and only those. The JDK classes run
 * from the boot loader in their own module, so no test loader can define the woven class; its advice records
 * nothing anyway.
 */
public class LockPointCutTest {

    private static final String WRITE_LOCK = "java/util/concurrent/locks/ReentrantReadWriteLock$WriteLock";

    @Test
    public void lockMethodsOfTheJdkLocksAreWovenOnlyWhenSwitchedOn() throws Exception {
        byte[] original = classFile(WRITE_LOCK);
        assertNull(WovenLibrary.pointCutTransformer().transform(null, WRITE_LOCK, null, null, original));

        Properties agentProperties = new Properties();
        agentProperties.setProperty(LockPointCut.class.getName(), "true");
        byte[] woven = WovenLibrary.pointCutTransformer(agentProperties).transform(null, WRITE_LOCK, null, null, original);
        assertNotNull(woven);
        ClassNode wovenClass = new ClassNode();
        new ClassReader(woven).accept(wovenClass, 0);
        TreeSet<String> hooked = new TreeSet<String>();
        for (MethodNode method : wovenClass.methods) {
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof LdcInsnNode && LockPointCut.class.getName().equals(((LdcInsnNode) instruction).cst)) {
                    hooked.add(method.name + method.desc);
                }
            }
        }
        assertEquals("[lock()V, lockInterruptibly()V, tryLock()Z, tryLock(JLjava/util/concurrent/TimeUnit;)Z, unlock()V]",
            hooked.toString());
    }

    private static byte[] classFile(String internalName) throws Exception {
        try (InputStream in = Object.class.getResourceAsStream("/" + internalName + ".class")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
