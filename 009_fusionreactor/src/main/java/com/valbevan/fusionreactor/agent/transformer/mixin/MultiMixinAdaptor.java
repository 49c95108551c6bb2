package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.FieldVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.commons.GeneratorAdapter;
import com.valbevan.fusionreactor.ext.asm.commons.Remapper;
import com.valbevan.fusionreactor.ext.asm.commons.SimpleRemapper;
import com.valbevan.fusionreactor.ext.asm.tree.AbstractInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.ext.asm.tree.FieldInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.FieldNode;
import com.valbevan.fusionreactor.ext.asm.tree.FrameNode;
import com.valbevan.fusionreactor.ext.asm.tree.LabelNode;
import com.valbevan.fusionreactor.ext.asm.tree.LineNumberNode;
import com.valbevan.fusionreactor.ext.asm.tree.MethodInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.MethodNode;
import com.valbevan.fusionreactor.ext.asm.tree.VarInsnNode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.mixins.fusionreactor.annotations.BridgedMethod;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Weaves one or more {@link Mixin}s into the class that flows through it, in the order given (the
 * transformer sorts them by priority):
 * <ul>
 * <li>the target is made to implement the mixin's interface (the mixin class itself when it is an
 * interface, else {@link ClassMatcher#interfaceType()});</li>
 * <li>{@link FieldMixin} fields are added, and their initial values, taken from the mixin's
 * constructor, are set in every target constructor that calls a super constructor;</li>
 * <li>{@link MixinMethod} methods are copied, with the mixin class renamed to the target and the
 * {@link Mapping}s applied;</li>
 * <li>a {@link MethodReplacer} method takes the place of the target method of the same name and
 * (mapped) descriptor, which stays under the name prefixed with $fr$ and is reached by the mixin's
 * placeholder of that name; the target method's annotations move to the replacement;</li>
 * <li>{@link FieldGetter}, {@link DynamicFieldGetter} and {@link BridgedMethod} methods are generated
 * to return a target field or to call a target method, converting between the declared types.</li>
 * </ul>
 * The mixin class file is read from {@link Mixin#stream} for each transform. Members named in the
 * invalid sets, and members the target already has (a class woven before), are left out; a member
 * whose target field or method is missing is left out and logged.
 */
class MultiMixinAdaptor extends ClassVisitor {

    private static final String FR_PREFIX = "$fr$";
    private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");

    private final String className;
    private final List<MixinPlan> plans = new ArrayList<MixinPlan>();

    /**
     * The fields and methods of the target, as they are visited (fields come before methods).
     */
    private final Map<String, FieldInfo> targetFields = new HashMap<String, FieldInfo>();
    private final Map<String, Integer> targetMethods = new HashMap<String, Integer>();

    /**
     * The replaced methods by name and descriptor; the first mixin claiming a method replaces it.
     */
    private final Map<String, Replacement> replacements = new LinkedHashMap<String, Replacement>();

    /**
     * The mixin fields added to the target, decided when the first method is visited.
     */
    private List<AddedField> addedFields;

    /**
     * @param skipFrames true if the frames of the mixin code need not be kept, because the writer
     *                   computes them or the target class is too old to have them
     * @param cv         the visitor receiving the woven class
     * @param className  the internal name of the target class
     * @param mixins     the mixins to apply, first ones first
     * @param invalidMethods mixin methods not to apply
     * @param invalidFields  mixin fields not to add
     * @throws IOException if a mixin class file cannot be read
     */
    MultiMixinAdaptor(boolean skipFrames, ClassVisitor cv, String className, List<Mixin> mixins, Set<Method> invalidMethods, Set<Field> invalidFields)
            throws IOException {
        super(Opcodes.ASM9, cv);
        this.className = className;
        for (Mixin mixin : mixins) {
            MixinPlan plan = new MixinPlan(mixin, skipFrames, invalidMethods, invalidFields);
            plans.add(plan);
            for (MixinMember member : plan.members) {
                if (member.kind == Kind.REPLACER && !replacements.containsKey(member.name + member.desc)) {
                    replacements.put(member.name + member.desc, new Replacement(member));
                }
            }
        }
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        Set<String> allInterfaces = new LinkedHashSet<String>();
        if (interfaces != null) {
            allInterfaces.addAll(Arrays.asList(interfaces));
        }
        StringBuilder newSignature = signature == null ? null : new StringBuilder(signature);
        for (MixinPlan plan : plans) {
            for (String mixinInterface : plan.interfaces) {
                // a class woven before already has the interface
                if (allInterfaces.add(mixinInterface) && newSignature != null) {
                    // the generic signature lists the interfaces too, last
                    newSignature.append('L').append(mixinInterface).append(';');
                }
            }
        }
        super.visit(version, access, name, newSignature == null ? null : newSignature.toString(), superName,
                allInterfaces.toArray(new String[allInterfaces.size()]));
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        targetFields.put(name, new FieldInfo(access, descriptor));
        return super.visitField(access, name, descriptor, signature, value);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        targetMethods.put(name + descriptor, access);
        Replacement replacement = replacements.get(name + descriptor);
        if (replacement != null && replacement.original == null && (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0
                && !name.startsWith("<")) {
            // kept aside; visitEnd writes it under its new name beside the replacement
            replacement.original = new MethodNode(Opcodes.ASM9, access, name, descriptor, signature, exceptions);
            return replacement.original;
        }
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        if (mv != null && "<init>".equals(name) && !getAddedFields().isEmpty()) {
            mv = new FieldInitAdapter(mv, access, name, descriptor);
        }
        return mv;
    }

    @Override
    public void visitEnd() {
        for (AddedField added : getAddedFields()) {
            FieldNode field = added.field;
            FieldVisitor fv = super.visitField(syntheticIfWanted(field.access), field.name, added.desc, null, field.value);
            if (fv != null) {
                fv.visitEnd();
            }
        }
        Set<String> added = new HashSet<String>();
        for (MixinPlan plan : plans) {
            for (MixinMember member : plan.members) {
                try {
                    addMember(plan, member, added);
                } catch (RuntimeException e) {
                    log(String.format("Cannot apply mixin method %s#%s to class %s", plan.mixin.clazz.getName(), member.method.getName(), className), e);
                }
            }
        }
        // every target method kept aside is written, replaced or not
        for (Replacement replacement : replacements.values()) {
            if (replacement.original != null && !replacement.written) {
                replacement.original.accept(cv);
            }
        }
        super.visitEnd();
    }

    private void addMember(MixinPlan plan, MixinMember member, Set<String> added) {
        String key = member.name + member.desc;
        if (member.kind == Kind.REPLACER) {
            replace(plan, member);
            return;
        }
        if (targetMethods.containsKey(key) || !added.add(key)) {
            // the target was woven before, or an earlier mixin added this method
            return;
        }
        switch (member.kind) {
            case MIXIN:
                copyMethod(plan, member);
                break;
            case FIELD_GETTER:
                addFieldGetter(member, member.method.getAnnotation(FieldGetter.class).value(), member.fieldDesc);
                break;
            case DYNAMIC_FIELD_GETTER:
                addFieldGetter(member, member.method.getAnnotation(DynamicFieldGetter.class).value(), null);
                break;
            case BRIDGE:
                addBridge(member);
                break;
            default:
                break;
        }
    }

    /**
     * The mixin fields the target does not have yet.
     */
    private List<AddedField> getAddedFields() {
        if (addedFields == null) {
            addedFields = new ArrayList<AddedField>();
            Set<String> names = new HashSet<String>();
            for (MixinPlan plan : plans) {
                for (FieldNode field : plan.fields) {
                    if (!targetFields.containsKey(field.name) && names.add(field.name)) {
                        addedFields.add(new AddedField(field, plan.baseRemapper.mapDesc(field.desc), plan.fieldInits.get(field.name), plan));
                    }
                }
            }
        }
        return addedFields;
    }

    private void copyMethod(MixinPlan plan, MixinMember member) {
        MethodNode node = member.node;
        if (node == null || (node.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
            log(String.format("Mixin method %s#%s has no body to copy", plan.mixin.clazz.getName(), member.method.getName()), null);
            return;
        }
        clearAnnotations(node);
        String[] exceptions = remapExceptions(member.remapper, node.exceptions);
        // the generic signature may name type variables of the mixin class, so it is left out
        MethodVisitor mv = cv.visitMethod(syntheticIfWanted(node.access), member.name, member.desc, null, exceptions);
        if (mv != null) {
            node.accept(new MethodRemapper(mv, member.remapper, className, plan.node, member.method));
        }
    }

    private void replace(MixinPlan plan, MixinMember member) {
        Replacement replacement = replacements.get(member.name + member.desc);
        if (replacement == null || replacement.member != member) {
            log(String.format("Method %s%s of class %s is replaced by another mixin, %s is not applied", member.name, member.desc, className,
                    plan.mixin.clazz.getName()), null);
            return;
        }
        MethodNode original = replacement.original;
        if (original == null) {
            log(String.format("Class %s has no method %s%s to replace with %s", className, member.name, member.desc, plan.mixin.clazz.getName()), null);
            return;
        }
        if (targetMethods.containsKey(FR_PREFIX + member.name + member.desc)) {
            // the method was replaced before; it is written as it is by visitEnd
            return;
        }
        MethodNode node = member.node;
        if (node == null || (node.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
            log(String.format("Method replacer %s#%s has no body to copy", plan.mixin.clazz.getName(), member.method.getName()), null);
            return;
        }

        // the replacement takes the place and the annotations of the original ...
        clearAnnotations(node);
        node.parameters = original.parameters;
        node.visibleAnnotations = original.visibleAnnotations;
        node.invisibleAnnotations = original.invisibleAnnotations;
        node.visibleTypeAnnotations = original.visibleTypeAnnotations;
        node.invisibleTypeAnnotations = original.invisibleTypeAnnotations;
        node.visibleAnnotableParameterCount = original.visibleAnnotableParameterCount;
        node.visibleParameterAnnotations = original.visibleParameterAnnotations;
        node.invisibleAnnotableParameterCount = original.invisibleAnnotableParameterCount;
        node.invisibleParameterAnnotations = original.invisibleParameterAnnotations;
        String[] exceptions = original.exceptions == null ? null : original.exceptions.toArray(new String[original.exceptions.size()]);
        MethodVisitor mv = cv.visitMethod(original.access, original.name, original.desc, original.signature, exceptions);
        if (mv != null) {
            node.accept(new MethodRemapper(mv, member.remapper, className, plan.node, member.method));
        }

        // ... and the original body stays reachable under the $fr$ name
        clearAnnotations(original);
        original.name = FR_PREFIX + original.name;
        original.access = syntheticIfWanted(original.access);
        original.accept(cv);
        replacement.written = true;
    }

    private void addFieldGetter(MixinMember member, String fieldName, String expectedDesc) {
        FieldInfo field = targetFields.get(fieldName);
        if (field == null || (expectedDesc != null && !expectedDesc.equals(field.desc))) {
            log(String.format("Class %s has no field %s%s for %s", className, fieldName, expectedDesc == null ? "" : " of type " + expectedDesc,
                    member.method), null);
            return;
        }
        boolean staticField = MixinUtils.isStatic(field.access);
        if (!staticField && MixinUtils.isStatic(member.access)) {
            log(String.format("Static getter %s cannot read the instance field %s of %s", member.method, fieldName, className), null);
            return;
        }
        Type fieldType = Type.getType(field.desc);
        Type returnType = Type.getReturnType(member.desc);
        MethodVisitor mv = cv.visitMethod(member.access, member.name, member.desc, null, null);
        if (mv == null) {
            return;
        }
        GeneratorAdapter ga = new GeneratorAdapter(mv, member.access, member.name, member.desc);
        ga.visitCode();
        if (staticField) {
            ga.getStatic(Type.getObjectType(className), fieldName, fieldType);
        } else {
            ga.loadThis();
            ga.getField(Type.getObjectType(className), fieldName, fieldType);
        }
        convert(ga, fieldType, returnType);
        ga.returnValue();
        ga.endMethod();
    }

    private void addBridge(MixinMember member) {
        String targetName = member.method.getAnnotation(BridgedMethod.class).value();
        String targetDesc = member.bridgedDesc;
        Integer targetAccess = targetMethods.get(targetName + targetDesc);
        if (targetAccess == null) {
            log(String.format("Class %s has no method %s%s for %s", className, targetName, targetDesc, member.method), null);
            return;
        }
        Type[] bridgeArgs = Type.getArgumentTypes(member.desc);
        Type[] targetArgs = Type.getArgumentTypes(targetDesc);
        Type bridgeReturn = Type.getReturnType(member.desc);
        Type targetReturn = Type.getReturnType(targetDesc);
        boolean targetStatic = MixinUtils.isStatic(targetAccess);
        if (bridgeArgs.length != targetArgs.length || (targetReturn.getSort() == Type.VOID && bridgeReturn.getSort() != Type.VOID)
                || (!targetStatic && MixinUtils.isStatic(member.access))) {
            log(String.format("Method %s cannot call %s%s of class %s", member.method, targetName, targetDesc, className), null);
            return;
        }
        MethodVisitor mv = cv.visitMethod(member.access, member.name, member.desc, null, null);
        if (mv == null) {
            return;
        }
        GeneratorAdapter ga = new GeneratorAdapter(mv, member.access, member.name, member.desc);
        ga.visitCode();
        if (!targetStatic) {
            ga.loadThis();
        }
        for (int i = 0; i < bridgeArgs.length; i++) {
            ga.loadArg(i);
            convert(ga, bridgeArgs[i], targetArgs[i]);
        }
        int opcode;
        if (targetStatic) {
            opcode = Opcodes.INVOKESTATIC;
        } else if ((targetAccess & Opcodes.ACC_PRIVATE) != 0) {
            opcode = Opcodes.INVOKESPECIAL;
        } else {
            opcode = Opcodes.INVOKEVIRTUAL;
        }
        ga.visitMethodInsn(opcode, className, targetName, targetDesc, false);
        convert(ga, targetReturn, bridgeReturn);
        ga.returnValue();
        ga.endMethod();
    }

    /**
     * Converts the value on the stack between the declared types: boxing, unboxing, primitive
     * casts, reference casts, or dropping a value a void method does not return.
     */
    private static void convert(GeneratorAdapter ga, Type from, Type to) {
        if (from.equals(to)) {
            return;
        }
        if (to.getSort() == Type.VOID) {
            if (from.getSize() == 2) {
                ga.pop2();
            } else if (from.getSize() == 1) {
                ga.pop();
            }
            return;
        }
        boolean fromPrimitive = from.getSort() < Type.ARRAY;
        boolean toPrimitive = to.getSort() < Type.ARRAY;
        if (fromPrimitive && toPrimitive) {
            ga.cast(from, to);
        } else if (fromPrimitive) {
            ga.box(from);
            if (!to.equals(OBJECT_TYPE)) {
                ga.checkCast(to);
            }
        } else if (toPrimitive) {
            ga.unbox(to);
        } else if (!to.equals(OBJECT_TYPE)) {
            ga.checkCast(to);
        }
    }

    private static void clearAnnotations(MethodNode node) {
        node.parameters = null;
        node.visibleAnnotations = null;
        node.invisibleAnnotations = null;
        node.visibleTypeAnnotations = null;
        node.invisibleTypeAnnotations = null;
        node.visibleAnnotableParameterCount = 0;
        node.visibleParameterAnnotations = null;
        node.invisibleAnnotableParameterCount = 0;
        node.invisibleParameterAnnotations = null;
        node.annotationDefault = null;
    }

    private static String[] remapExceptions(Remapper remapper, List<String> exceptions) {
        if (exceptions == null || exceptions.isEmpty()) {
            return null;
        }
        String[] result = new String[exceptions.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = remapper.mapType(exceptions.get(i));
        }
        return result;
    }

    private static int syntheticIfWanted(int access) {
        return MixinUtils.USE_SYNTHETIC ? access | Opcodes.ACC_SYNTHETIC : access;
    }

    private void log(String message, Throwable t) {
        if (t == null) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, message);
        } else {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, message, t);
        }
    }

    /**
     * Sets the initial values of the added fields in a constructor, right after its super constructor
     * call, as the compiler does for field initialisers. A constructor calling another constructor of
     * the class with this(...) is left alone, since that one sets them.
     */
    private final class FieldInitAdapter extends AdviceAdapter {

        private String constructorOwner;

        FieldInitAdapter(MethodVisitor mv, int access, String name, String descriptor) {
            super(Opcodes.ASM9, mv, access, name, descriptor);
        }

        @Override
        public void visitMethodInsn(int opcodeAndSource, String owner, String name, String descriptor, boolean isInterface) {
            if ((opcodeAndSource & ~Opcodes.SOURCE_MASK) == Opcodes.INVOKESPECIAL && "<init>".equals(name)) {
                constructorOwner = owner;
            }
            super.visitMethodInsn(opcodeAndSource, owner, name, descriptor, isInterface);
        }

        @Override
        protected void onMethodEnter() {
            if (className.equals(constructorOwner)) {
                return;
            }
            for (AddedField added : getAddedFields()) {
                if (added.init == null) {
                    continue;
                }
                MethodVisitor remapper = new com.valbevan.fusionreactor.ext.asm.commons.MethodRemapper(mv, added.plan.baseRemapper);
                for (AbstractInsnNode insn : added.init) {
                    insn.accept(remapper);
                }
            }
        }
    }

    private enum Kind {
        MIXIN, REPLACER, FIELD_GETTER, DYNAMIC_FIELD_GETTER, BRIDGE
    }

    /**
     * One annotated method of a mixin, with the name and descriptor it gets in the target.
     */
    private static final class MixinMember {
        final Kind kind;
        final Method method;
        final MethodNode node;
        final Remapper remapper;
        final String name;
        final String desc;
        final int access;
        /**
         * The descriptor of the target field of a {@link FieldGetter}.
         */
        String fieldDesc;
        /**
         * The descriptor of the target method of a {@link BridgedMethod}.
         */
        String bridgedDesc;

        MixinMember(Kind kind, Method method, MethodNode node, Remapper remapper) {
            this.kind = kind;
            this.method = method;
            this.node = node;
            this.remapper = remapper;
            this.name = method.getName();
            this.desc = remapper.mapMethodDesc(Type.getMethodDescriptor(method));
            // generated methods keep the visibility of the mixin method; interface methods are public
            int visibility = method.getModifiers() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED | Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC);
            this.access = syntheticIfWanted(visibility);
        }
    }

    private static final class FieldInfo {
        final int access;
        final String desc;

        FieldInfo(int access, String desc) {
            this.access = access;
            this.desc = desc;
        }
    }

    private static final class AddedField {
        final FieldNode field;
        final String desc;
        final List<AbstractInsnNode> init;
        final MixinPlan plan;

        AddedField(FieldNode field, String desc, List<AbstractInsnNode> init, MixinPlan plan) {
            this.field = field;
            this.desc = desc;
            this.init = init;
            this.plan = plan;
        }
    }

    private static final class Replacement {
        final MixinMember member;
        MethodNode original;
        boolean written;

        Replacement(MixinMember member) {
            this.member = member;
        }
    }

    /**
     * What one mixin adds: read from its class file and, for the annotations, from its class.
     */
    private final class MixinPlan {
        final Mixin mixin;
        final ClassNode node;
        final Remapper baseRemapper;
        final List<String> interfaces = new ArrayList<String>();
        final List<FieldNode> fields = new ArrayList<FieldNode>();
        final Map<String, List<AbstractInsnNode>> fieldInits = new HashMap<String, List<AbstractInsnNode>>();
        final List<MixinMember> members = new ArrayList<MixinMember>();

        MixinPlan(Mixin mixin, boolean skipFrames, Set<Method> invalidMethods, Set<Field> invalidFields) throws IOException {
            this.mixin = mixin;
            this.node = new ClassNode(Opcodes.ASM9);
            InputStream in = mixin.stream.getStream();
            if (in == null) {
                throw new IOException("No class file for mixin " + mixin.clazz.getName());
            }
            try {
                new ClassReader(in).accept(node, skipFrames ? ClassReader.SKIP_FRAMES : 0);
            } finally {
                in.close();
            }
            Map<String, String> names = new HashMap<String, String>();
            names.put(node.name, className);
            this.baseRemapper = new SimpleRemapper(names);

            ClassMatcher matcher = mixin.clazz.getAnnotation(ClassMatcher.class);
            if (matcher != null && matcher.interfaceType() != ClassMatcher.class) {
                interfaces.add(Type.getInternalName(matcher.interfaceType()));
            }
            if (mixin.clazz.isInterface()) {
                interfaces.add(node.name);
            }

            Set<String> fieldNames = new HashSet<String>();
            for (Field field : mixin.clazz.getDeclaredFields()) {
                if (field.getAnnotation(FieldMixin.class) != null && (invalidFields == null || !invalidFields.contains(field))) {
                    fieldNames.add(field.getName());
                }
            }
            for (FieldNode field : node.fields) {
                if (fieldNames.contains(field.name)) {
                    fields.add(field);
                }
            }
            readFieldInits(fieldNames);

            for (Method method : mixin.clazz.getDeclaredMethods()) {
                // bridges the compiler made carry copies of the annotations
                if (method.isBridge() || method.isSynthetic() || (invalidMethods != null && invalidMethods.contains(method))) {
                    continue;
                }
                MixinMember member = member(method);
                if (member != null) {
                    members.add(member);
                }
            }
        }

        private MixinMember member(Method method) {
            MethodNode methodNode = findMethod(method.getName(), Type.getMethodDescriptor(method));
            MixinMethod mixinMethod = method.getAnnotation(MixinMethod.class);
            if (mixinMethod != null) {
                return new MixinMember(Kind.MIXIN, method, methodNode, remapper(mixinMethod.mappings()));
            }
            MethodReplacer methodReplacer = method.getAnnotation(MethodReplacer.class);
            if (methodReplacer != null) {
                return new MixinMember(Kind.REPLACER, method, methodNode, remapper(methodReplacer.mappings()));
            }
            FieldGetter fieldGetter = method.getAnnotation(FieldGetter.class);
            if (fieldGetter != null) {
                MixinMember member = new MixinMember(Kind.FIELD_GETTER, method, methodNode, baseRemapper);
                // an empty field type means the field has the getter's return type
                member.fieldDesc = fieldGetter.fieldType().isEmpty() ? Type.getReturnType(method).getDescriptor()
                        : Type.getObjectType(fieldGetter.fieldType()).getDescriptor();
                return member;
            }
            if (method.getAnnotation(DynamicFieldGetter.class) != null) {
                return new MixinMember(Kind.DYNAMIC_FIELD_GETTER, method, methodNode, baseRemapper);
            }
            BridgedMethod bridgedMethod = method.getAnnotation(BridgedMethod.class);
            if (bridgedMethod != null) {
                MixinMember member = new MixinMember(Kind.BRIDGE, method, methodNode, baseRemapper);
                member.bridgedDesc = bridgedMethod.description().isEmpty() ? Type.getMethodDescriptor(method) : bridgedMethod.description();
                return member;
            }
            return null;
        }

        private Remapper remapper(Mapping[] mappings) {
            if (mappings == null || mappings.length == 0) {
                return baseRemapper;
            }
            Map<String, String> names = new HashMap<String, String>();
            names.put(node.name, className);
            for (Mapping mapping : mappings) {
                names.put(mapping.oldName(), mapping.newName());
            }
            return new SimpleRemapper(names);
        }

        private MethodNode findMethod(String name, String desc) {
            for (MethodNode method : node.methods) {
                if (method.name.equals(name) && method.desc.equals(desc)) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Takes the initialisers of the mixin fields from the no-argument constructor of the mixin:
         * each run of instructions after the super constructor call that ends by storing one of them.
         * Only straight code that uses no local but this is taken; other fields keep their default
         * value.
         */
        private void readFieldInits(Set<String> fieldNames) {
            MethodNode constructor = findMethod("<init>", "()V");
            if (constructor == null || fieldNames.isEmpty()) {
                return;
            }
            boolean superCalled = false;
            boolean usable = true;
            List<AbstractInsnNode> run = new ArrayList<AbstractInsnNode>();
            for (AbstractInsnNode insn = constructor.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof LabelNode || insn instanceof LineNumberNode || insn instanceof FrameNode) {
                    continue;
                }
                if (!superCalled) {
                    if (insn.getOpcode() == Opcodes.INVOKESPECIAL && "<init>".equals(((MethodInsnNode) insn).name)
                            && ((MethodInsnNode) insn).owner.equals(node.superName)) {
                        superCalled = true;
                    }
                    continue;
                }
                int opcode = insn.getOpcode();
                if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                    break;
                }
                switch (insn.getType()) {
                    case AbstractInsnNode.JUMP_INSN:
                    case AbstractInsnNode.TABLESWITCH_INSN:
                    case AbstractInsnNode.LOOKUPSWITCH_INSN:
                    case AbstractInsnNode.IINC_INSN:
                    case AbstractInsnNode.INVOKE_DYNAMIC_INSN:
                        usable = false;
                        break;
                    case AbstractInsnNode.VAR_INSN:
                        if (((VarInsnNode) insn).var != 0) {
                            usable = false;
                        }
                        break;
                    default:
                        break;
                }
                run.add(insn);
                if (opcode == Opcodes.PUTFIELD && ((FieldInsnNode) insn).owner.equals(node.name)) {
                    String field = ((FieldInsnNode) insn).name;
                    if (usable && fieldNames.contains(field)) {
                        fieldInits.put(field, run);
                    }
                    run = new ArrayList<AbstractInsnNode>();
                    usable = true;
                }
            }
        }
    }
}
