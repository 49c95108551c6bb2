/*
 * Adds one mixin interface to the class being written and, at the end of the class, generates the
 * methods the interface's annotated methods ask for. visit runs first and, through the mixed flag,
 * records whether the class already lists the interface; visitEnd adds members only when it did
 * not, so rewriting an already mixed class adds nothing. Bridged methods forward to the target
 * class's real method; getter methods read a named field.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;

import java.lang.reflect.Method;
import java.mixins.fusionreactor.BridgedMixinAnnotation;
import java.mixins.fusionreactor.GetterMixinAnnotation;
import java.util.Arrays;

public class MixinVisitor extends ClassVisitor {

    Class mixin;
    String className;
    /**
     * Set in visit when the interface is already present; visitEnd reads it, relying on visit
     * being called first.
     */
    boolean mixed = false;

    public MixinVisitor(ClassVisitor classVisitor, Class mixin, String className) {
        super(Opcodes.ASM5, classVisitor);
        this.mixin = mixin;
        this.className = className;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Copies the interfaces into an array one slot longer; the last slot is filled with the
        // mixin name only when the name is absent.
        String[] newInterfaces = Arrays.copyOf(interfaces, interfaces.length + 1);
        String mixinName = ClassUtil.getInternalName(mixin.getName());
        if (!Arrays.asList(newInterfaces).contains(mixinName)) {
            newInterfaces[newInterfaces.length - 1] = ClassUtil.getInternalName(mixin.getName());
            super.visit(version, access, name, signature, superName, newInterfaces);
        } else {
            mixed = true;
            super.visit(version, access, name, signature, superName, interfaces);
        }
    }

    @Override
    public void visitEnd() {
        if (!mixed) {
            // getMethods returns every public method, including those inherited from
            // superinterfaces; methods carrying neither annotation are skipped.
            Method[] methods = mixin.getMethods();
            for (Method method : methods) {
                if (method.isAnnotationPresent(BridgedMixinAnnotation.class)) {
                    BridgedMixinAnnotation annotation = method.getAnnotation(BridgedMixinAnnotation.class);
                    int methodAccess = Opcodes.ACC_PUBLIC | Opcodes.ACC_BRIDGE;
                    // Widens every object type whose name holds only letters, digits, underscores
                    // and slashes to Object, so (Lorg/a/B;)Lorg/a/C; becomes
                    // (Ljava/lang/Object;)Ljava/lang/Object;; names holding $ are left as written.
                    String desc = annotation.desc().replaceAll("L((\\w+/*)*);", "Ljava/lang/Object;");
                    String methodName = method.getName();

                    Type returnType = Type.getReturnType(desc);

                    // The text "Constant null" in the annotation stands for a null signature or
                    // exception list.
                    MethodVisitor mv = cv.visitMethod(methodAccess, methodName, desc, annotation.signature().equals("Constant null") ? null : annotation.signature(), annotation.exceptions()[0].equals("Constant null") ? null : annotation.exceptions());

                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    Type[] t = Type.getArgumentTypes(annotation.desc());
                    for (int i = 0; i < t.length; i++) {
                        // Each argument is loaded from slot i+1, after this in slot 0, and cast
                        // back to the type in the unwidened descriptor so the forwarded call
                        // verifies.
                        mv.visitVarInsn(Opcodes.ALOAD, i + 1);
                        mv.visitTypeInsn(Opcodes.CHECKCAST, t[i].getInternalName());
                    }

                    // Forwards to the target class's own method of the same name, using the
                    // original descriptor.
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, method.getName(), annotation.desc(), false);

                    mv.visitTypeInsn(Opcodes.CHECKCAST, returnType.getInternalName());

                    mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));

                    // Zero maxima are placeholders that COMPUTE_MAXS in the writer replaces.
                    mv.visitMaxs(0, 0);
                    mv.visitEnd();
                } else if (method.isAnnotationPresent(GetterMixinAnnotation.class)) {
                    GetterMixinAnnotation annotation = method.getAnnotation(GetterMixinAnnotation.class);
                    Type returnType;
                    if (annotation.returnType().equals("Constant null")) {
                        returnType = Type.getReturnType(annotation.desc());
                    } else {
                        returnType = Type.getReturnType("()" + annotation.returnType());
                    }
                    MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, method.getName(), annotation.desc(), null, null);

                    mv.visitVarInsn(Opcodes.ALOAD, 0);

                    // Reads fieldName from this with the descriptor of returnType; the target
                    // class must declare that exact field or the call fails at run time.
                    mv.visitFieldInsn(Opcodes.GETFIELD, className, annotation.fieldName(), returnType.toString());
                    if (returnType.toString().equals("Ljava/lang/Object;")) {
                        mv.visitTypeInsn(Opcodes.CHECKCAST, returnType.getInternalName());
                    }

                    mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));

                    mv.visitMaxs(0, 0);
                    mv.visitEnd();
                }

            }
        }
        super.visitEnd();
    }
}
