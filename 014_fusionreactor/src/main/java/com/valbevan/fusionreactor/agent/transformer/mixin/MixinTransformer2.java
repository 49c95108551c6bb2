package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.exceptions.InvalidMixinException;
import com.valbevan.fusionreactor.agent.transformer.CachingClassReader;
import com.valbevan.fusionreactor.agent.transformer.ClassLoaderAwareClassWriter;
import com.valbevan.fusionreactor.agent.transformer.IProfile;
import com.valbevan.fusionreactor.agent.transformer.ITransformer;
import com.valbevan.fusionreactor.agent.utils.FileUtil;
import com.valbevan.fusionreactor.agent.utils.TransformerUtils;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.ext.asm.tree.FieldNode;
import com.valbevan.fusionreactor.ext.asm.tree.MethodNode;
import com.valbevan.fusionreactor.osgi.TransformProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.mixins.fusionreactor.annotations.BridgedMethod;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.annotations.MixinPriority;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This {@link ITransformer} handles the {@link Mixin}.
 */
public class MixinTransformer2 implements ITransformer {

    /**
     * These types are a whitelist for {@code FieldMixins}. The agent will fail the load of the mixin if it includes a field of a type that is not in this set, or
     * starting with {@code java.}
     */
    private final Set<String> safeTypes;
    /**
     * This is the list of {@link Mixin}'s that will be applied to classes.
     */
    private final List<Mixin> mixins;


    /**
     * Create a transformer with the mixins, and whitelisted types. This is OSGI constructor.
     *
     * @param mixins     the list of mixins to use
     * @param safeTypes  the list of safe types
     */
    MixinTransformer2(List<Mixin> mixins, Collection<String> safeTypes) {
        // The whitelist must be populated before validate runs, because field and method
        // validation consult it through isSafe.
        this.safeTypes = new HashSet<>(safeTypes);
        List<Mixin> localMixins = new ArrayList<>();
        for (Mixin mixin : mixins) {
            try {
                validate(mixin.clazz);
                localMixins.add(mixin);
            } catch (InvalidMixinException e) {
                FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Cannot load Mixin: " + mixin.clazz.getName(), e);
            }
        }
        // The list is exposed read only so that transform calls from several threads can iterate
        // it without copying.
        this.mixins = Collections.unmodifiableList(localMixins);
    }


    /**
     * Create a {@link MixinTransformer2} with the default setup. This will try to find the mixins on disk and load them. It will then validate the mixins and
     * prepare for interception.
     */
    @SuppressWarnings("unchecked")
    public MixinTransformer2() {
        // The default constructor has no extra whitelist, so only names starting with java. pass
        // the isSafe check.
        safeTypes = Collections.emptySet();
        if (!MixinUtils.MIXIN_ENABLED) {
            mixins = Collections.emptyList();
            return;
        }
        final ArrayList<Mixin> localMixins = new ArrayList<Mixin>();
        final ZipFile managementJar;
        try {
            // Keeps everything up to and including the last separator, so root is the directory
            // holding the agent jar with a trailing separator; a path with no separator gives an
            // empty root.
            final String root = Agent.getJarPath().substring(0, Agent.getJarPath().lastIndexOf(File.separatorChar) + 1);
            final File instanceRoot = FileUtil.createInstanceLocation(root);
            managementJar = new ZipFile(new File(instanceRoot, "fr-management.jar"));
        } catch (Exception e) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Cannot load fr-management.jar.", e);
            mixins = Collections.emptyList();
            return;
        }
        try {
            final Enumeration<? extends ZipEntry> entries = managementJar.entries();
            // The first entry is read before hasMoreElements is checked, so an empty jar makes
            // nextElement throw here, outside the ClassNotFoundException handler.
            for (ZipEntry nextEntry = entries.nextElement(); nextEntry != null;
                 nextEntry = entries.hasMoreElements() ? entries.nextElement() : null) {
                if (nextEntry.isDirectory()) {
                    continue;
                }
                final String name = nextEntry.getName();
                // Only entries under the api package are considered; everything else in the jar is
                // skipped without being loaded.
                if (!name.startsWith("java/mixins/fusionreactor/api")) {
                    continue;
                }
                final String modifiedFilePath = name.replaceAll("/", ".");
                // Turns a path such as java/mixins/fusionreactor/api/Foo.class into
                // java.mixins.fusionreactor.api.Foo by cutting off the text after the last dot,
                // which is the file extension.
                final Class<?> aClass = Class.forName(modifiedFilePath.substring(0, modifiedFilePath.lastIndexOf('.')));
                final ClassMatcher annotation = aClass.getAnnotation(ClassMatcher.class);
                // Classes without a ClassMatcher, or switched off by system property, are skipped
                // before validation and never logged as failures.
                if (annotation == null || !isActive(annotation, aClass.getName())) {
                    continue;
                }
                final String[] values = annotation.value();
                try {
                    validate(aClass);
                    final ZipEntry finalNextEntry = nextEntry;
                    // The stream source reopens the entry from the jar on every call, so the
                    // ZipFile must stay open for the life of the transformer and is never closed
                    // here.
                    localMixins.add(new Mixin(Collections.unmodifiableSet((Set<? extends String>) new HashSet<String>(Arrays.asList(annotation.packageRestraint()))), new Mixin.IStreamSource() {
                        @Override
                        public InputStream getStream() throws IOException {
                            return managementJar.getInputStream(finalNextEntry);
                        }
                    }, aClass, Collections.unmodifiableSet((Set<? extends String>) new HashSet<String>(Arrays.asList(values))),
                            Collections.unmodifiableSet((Set<? extends String>) new HashSet<String>(Arrays.asList(annotation.clazzExcludes()))),
                            Collections.unmodifiableSet((Set<? extends String>) new HashSet<String>(Arrays.asList(annotation.implementz())))));
                    if (FusionLoggerServiceHook.FR_DEBUG) {
                        FusionLoggerServiceHook.getLogger().log("pointcuts", Level.INFO, "Loaded Mixin: " + aClass.getName());
                    }
                } catch (InvalidMixinException e) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Cannot load Mixin: " + aClass.getName(), e);
                }
            }
        } catch (ClassNotFoundException e) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Cannot load mixins.", e);
        } finally {
            // Assigning in finally guarantees the final field is set on every path through the
            // loop, including the exception path.
            mixins = Collections.unmodifiableList(localMixins);
        }
    }


    /**
     * Return {@code true} if the mixin should be active.
     *
     *
     * @param annotation the {@link ClassMatcher} to use
     * @param className  the name of the mixin class
     * @return {@code true} if the mixin is active
     */
    protected static boolean isActive(ClassMatcher annotation, String className) {
        // With no systemKey the property name is derived from the mixin class name, for example
        // fr.mixin.java.mixins.fusionreactor.api.Foo; the annotation's active flag is the default
        // when the property is absent.
        final String active = String.valueOf(annotation.active());
        final String systemKey = annotation.systemKey();
        if (systemKey.isEmpty()) {
            return Boolean.valueOf(System.getProperty("fr.mixin." + className, active));
        }
        // Any property value other than a case-insensitive true disables the mixin.
        return Boolean.valueOf(System.getProperty(systemKey, active));
    }

    /**
     * Validate the mixin class.
     *
     * @param aClass the mixin class
     * @throws InvalidMixinException if there are any mixin constraints that are not met
     */
    private void validate(Class<?> aClass) throws InvalidMixinException {
        FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Loading mixin: " + aClass.getName());
        // Skipping validation accepts every mixin as it is, including ones that the checks below
        // would reject.
        if (MixinUtils.isNoMixinValidation()) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Skipping validation due to 'NoMixinValidation'.");
            return;
        }

        FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Validating mixin: " + aClass.getName());

        final ClassMatcher annotation = aClass.getAnnotation(ClassMatcher.class);
        if (annotation == null) {
            // this should not happen, but lets make sure
            throw new InvalidMixinException(String.format("Mixin class does not contain a ClassMatcher: %s", aClass.getName()));
        }

        // check for excluders
        final Class<?>[] interfaces = aClass.getInterfaces();
        // Only interfaces declared directly on the class count; an excluder inherited through a
        // superclass is not detected here.
        final boolean isExcluder = Arrays.asList(interfaces).contains(MixinUtils.MIXIN_EXCLUDE_CHECKER_CLASS);
        if (isExcluder) {
            final boolean isAbstract = Modifier.isAbstract(aClass.getModifiers());
            final boolean isInterface = Modifier.isInterface(aClass.getModifiers());
            // An excluder must be a concrete class, since abstract and interface types are
            // rejected.
            if (isAbstract || isInterface) {
                throw new InvalidMixinException(
                        String.format("Mixin class implements IMixinExcludeChecker, but is abstract! Class: %s", aClass.getName()));
            }
        }

        // check that matchers are present and valid
        final String[] values = annotation.value();
        final String[] implementz = annotation.implementz();
        // A mixin needs at least one target, either a class name or an interface type to match on.
        if (values.length == 0 && implementz.length == 0) {
            throw new InvalidMixinException(
                    String.format("Mixin class does not contain a valid class match, or interface type. Class: %s", aClass.getName()));
        }

        for (final String value : values) {
            // we do not accept empty matchers
            if (value.isEmpty()) {
                throw new InvalidMixinException(String.format(
                        "Mixin class does not contain a valid class match. Must provide a class to match on! Class: %s, ClassMatcher: %s",
                        aClass.getName(), value));
            }
            // we do not accept java classes as targets
            if (value.startsWith("java.")) {
                throw new InvalidMixinException(String.format(
                        "Mixin class does not contain a valid class match. Matching class must not start with java. Class: %s, ClassMatcher: %s",
                        aClass.getName(), value));
            }
        }

        // a mixin class that is not an interface must define an interface type
        if (!aClass.isInterface()) {
            final Class<?> interfaceType = annotation.interfaceType();
            // ClassMatcher.class serves as the unset default for interfaceType, so equality with
            // it means no interface was given.
            if (interfaceType == ClassMatcher.class) {
                throw new InvalidMixinException(
                        String.format("Mixin class is not an interface, nor does it define an interface class in the ClassMatcher. Class: %s.",
                                aClass.getName()));
            }
        }

        final Field[] declaredFields = aClass.getDeclaredFields();
        final Method[] declaredMethods = aClass.getDeclaredMethods();
        // a mixin without fields or methods must define an interface type
        if (declaredMethods.length == 0 && declaredFields.length == 0) {
            final Class<?> interfaceType = annotation.interfaceType();
            if (interfaceType == ClassMatcher.class) {
                throw new InvalidMixinException(
                        String.format("Mixin class does not define any Methods or Fields and has no interfaceType! Class: %s", aClass.getName()));
            }
        }

        // Every declared method and field is checked, and the first failure rejects the whole
        // mixin class.
        for (final Method declaredMethod : declaredMethods) {
            // for each method
            validate(declaredMethod);
        }
        for (final Field declaredField : declaredFields) {
            // for each field
            validate(declaredField);
        }
    }

    /**
     * Validate that the field type is {@code safe}, if the type is not safe, then the type must start with {@code java.}.
     *
     * @param declaredField the current field from the mixin class
     * @throws InvalidMixinException if any mixin constraints are not met
     */
    private void validate(Field declaredField) throws InvalidMixinException {
        final FieldMixin annotation = declaredField.getAnnotation(FieldMixin.class);
        // Only fields annotated with FieldMixin are added to the target, so other fields are not
        // restricted.
        if (annotation == null) {
            // if this field is not a mixin then it can be whatever the user wants.
            return;
        }
        final String declaredFieldName = declaredField.getName();

        // make sure this field uses the $fr$ prefix, this effectively marks this field as synthetic,
        // and helps prevent clashes
        if (!declaredFieldName.startsWith("$fr$")) {
            throw new InvalidMixinException(String.format(
                    "FieldMixin does not start with $fr$. This is required to reduce the chance of overriding current fields. Also to meet the synthetic standard. "
                            + "Class: %s, Field: %s.",
                    declaredField.getDeclaringClass().getName(), declaredFieldName));
        }
        // this type must be safe so we can add it
        final Class<?> type = declaredField.getType();
        if (type.isPrimitive()) {
            // all primitives are safe
            return;
        }
        // Only one array level is inspected; for a nested array the component is itself an array
        // whose name starts with a bracket, so it must appear in safeTypes exactly.
        if (type.isArray()) {
            final Class<?> componentType = type.getComponentType();
            if (componentType.isPrimitive()) {
                return;
            }
            if (isSafe(componentType)) {
                return;
            }
            final String name = componentType.getName();
            // isSafe already accepts names starting with java., so this test and the one below
            // only repeat it.
            if (name.startsWith("java.")) {
                return;
            }
            throw new InvalidMixinException(String.format("FieldMixin uses a non java type. Class: %s, Field: %s, Type: %s",
                    declaredField.getDeclaringClass().getName(), declaredFieldName, name));
        }
        if (isSafe(type)) {
            return;
        }
        final String name = type.getName();
        if (name.startsWith("java.")) {
            return;
        }
        throw new InvalidMixinException(String.format("FieldMixin uses a non java type. Class: %s, Field: %s, Type: %s",
                declaredField.getDeclaringClass().getName(), declaredFieldName, name));
    }

    /**
     * Validate that the method is {@code safe}. If the method can be mixed in then make sure that it doesn't return a bad type.
     *
     * @param declaredMethod the current method we are checking
     * @throws InvalidMixinException if any mixin constraints are not met
     */
    private void validate(Method declaredMethod) throws InvalidMixinException {
        final BridgedMethod bridgedMethod = declaredMethod.getAnnotation(BridgedMethod.class);
        final MixinMethod mixinMethod = declaredMethod.getAnnotation(MixinMethod.class);
        final FieldGetter fieldGetter = declaredMethod.getAnnotation(FieldGetter.class);
        final DynamicFieldGetter dynamicFieldGetter = declaredMethod.getAnnotation(DynamicFieldGetter.class);
        final MethodReplacer methodReplacer = declaredMethod.getAnnotation(MethodReplacer.class);
        // Methods with none of the mixin annotations are helper methods and are not checked
        // further.
        if (!MixinUtils.atLeastOne(bridgedMethod, mixinMethod, fieldGetter, methodReplacer, dynamicFieldGetter)) {
            return;
        }
        final String name = declaredMethod.getName();
        if (!name.startsWith("$fr$")) {
            // MethodReplacer is left out of this check because replacers must keep the name of the
            // method they replace.
            if (MixinUtils.atLeastOne(bridgedMethod, mixinMethod, fieldGetter, dynamicFieldGetter)) {
                throw new InvalidMixinException(String.format(
                        "Mixin methods must start with $fr$. This prevents over lapping methods, and meets the convention of defining synthetic items with a dollar. "
                                + "Method: %s, Class: %s",
                        declaredMethod.getName(), declaredMethod.getDeclaringClass().getName()));

            }
        }
        // The reverse rule applies to replacers: a $fr$ name could not match an existing method of
        // the target.
        if (methodReplacer != null && name.startsWith("$fr$")) {
            throw new InvalidMixinException(String.format("Method Replacer Mixins should not start with $fr$. Method: %s, Class: %s",
                    declaredMethod.getName(), declaredMethod.getDeclaringClass().getName()));
        }

        final Class<?> returnType = declaredMethod.getReturnType();
        if (returnType.isPrimitive()) {
            return;
        }
        // Arrays of primitives or of whitelisted types are allowed as return types; any other
        // array is rejected.
        if (returnType.isArray()) {
            final Class<?> componentType = returnType.getComponentType();
            if (componentType.isPrimitive()) {
                return;
            }
            if (isSafe(componentType)) {
                return;
            }
            throw new InvalidMixinException(String.format("Method: %s returns: %s, we only accept return types of primitives and java types.",
                    declaredMethod.getName(), returnType.getName()));
        }
        if (isSafe(returnType)) {
            return;
        }
        throw new InvalidMixinException(String.format("Method: %s returns: %s, we only accept return types of primitives and java types.",
                declaredMethod.getName(), returnType.getName()));
    }

    /**
     * Is the type provided in the {@link #safeTypes} list, or does it start with {@code java.}.
     *
     * @param componentType the type to check
     * @return {@code true} if the type is safe
     */
    private boolean isSafe(Class<?> componentType) {
        return isSafe(componentType.getName());
    }

    /**
     * Is the type provided in the {@link #safeTypes} list, or does it start with {@code java.}.
     *
     * @param name the name of the type to check
     * @return {@code true} if the type is safe
     */
    private boolean isSafe(String name) {
        return safeTypes.contains(name) || name.startsWith("java.");
    }

    @Override
    public boolean isActive() {
        return MixinUtils.MIXIN_ENABLED;
    }


    /**
     * A list of stem class names that should be forced to be allowed through the whitelist check.
     */
    private static volatile List<String> oneShotTransforms = new CopyOnWriteArrayList<String>();

    /**
     * Check if the class name is in the {@link #oneShotTransforms} list.
     *
     * @param className the name of the class
     * @return {@code true} if the class is a one shot transform
     */
    private static boolean isOneShotTransform(String className) {
        // Matching is by prefix, so a stem such as com.example.Foo also matches com.example.FooBar
        // and any inner class of Foo.
        boolean found = false;
        // early out if possible
        if (oneShotTransforms.size() == 0) {
            return false;
        }

        // now look for the data
        for (String stem : oneShotTransforms) {
            if (className.startsWith(stem)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Remove the class name from the one shot transforms list.
     *
     * @param className the class name to remove
     */
    public static void removeOnShotTransform(String className) {
        // The list is copy-on-write, but the lock makes the contains-then-add in
        // addOneShotTransform atomic against removal.
        synchronized (oneShotTransforms) {
            // Removal needs the exact stem string that was added; a full class name that only
            // starts with the stem removes nothing.
            oneShotTransforms.remove(className);
        }
    }

    /**
     * Add a one shot transform
     *
     * @param className the name of the class to add
     */
    public static void addOneShotTransform(String className) {
        synchronized (oneShotTransforms) {
            // Duplicates are suppressed, so a stem added twice is removed by a single call.
            if (!oneShotTransforms.contains(className)) {
                oneShotTransforms.add(className);
            }
        }
    }

    @Override
    public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain,
                            final byte[] classfileBuffer) throws IllegalClassFormatException {
        // Returning null tells the instrumentation API that the class is left unchanged; a null
        // name occurs for some generated classes.
        if (className == null) {
            return null;
        }
        // don't intercept - excluded classloaders.
        if (TransformerUtils.isExcludedClassloader(loader)) {
            return null;
        }
        final boolean oneshot = isOneShotTransform(className);
        // don't intercept anything that isn't whitelisted if it is not one shot
        if (!oneshot && TransformerUtils.isExcludedClass(className)) {
            return null;
        }
        // just log if we are forcing the mixins
        if (oneshot && FusionLoggerServiceHook.FR_DEBUG) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Class force-whitelisted: " + className);
        }

        final IProfile profile = IProfile.Factory.createProfile(className, "Mixins");
        final ClassReader cr = new CachingClassReader(classfileBuffer);

        // check if the class is a interface
        final int access = cr.getAccess();
        final boolean isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
        // Interfaces are never mixed into, since mixins add fields and method bodies.
        if (isInterface) {
            return null;
        }
        // now check for matching mixins
        final List<Mixin> mixins = findMixins(cr, loader, oneshot);
        // The profile must be ended and printed on every exit, including this one where nothing
        // matched.
        if (mixins.isEmpty()) {
            // no mixin, so we can just return.
            profile.checkPoint("No matching found.");
            profile.end();
            profile.print();
            return null;
        }// only need to worry about one mixin
        // A single match uses the simpler adaptor, which needs no cross-mixin clash detection.
        if (mixins.size() == 1) {
            // if we only have one mixin, just use a single load strategy
            return tryMixin(mixins.get(0), className, profile, cr, loader);
        }
        return loadMixins(className, profile, cr, loader, mixins);
    }

    /**
     * Try apply the mixin to the class.
     *
     * @param mixin     the mixin to apply
     * @param className the class name to attempt
     * @param profile   the profiler
     * @param cr        the class reader
     * @param loader    the class loader
     * @return the bytecode of the class with the mixin applied
     */
    public byte[] tryMixin(Mixin mixin, String className, IProfile profile, ClassReader cr, ClassLoader loader) {
        recordMatches(className, mixin);
        final Class<?> mixinClass = mixin.clazz;
        profile.setMatched(new Object[]{mixinClass});
        profile.checkPoint("Found matching: " + mixinClass);
        if (FusionLoggerServiceHook.FR_DEBUG) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                    String.format("Applying Mixin %s, to class %s.", mixinClass.getName(), className));
        }
        profile.checkPoint("New class reader.");
        final ClassNode cn = new ClassNode();
        // Frames are expanded only when frames will be recomputed by the writer; otherwise they
        // are dropped while reading.
        cr.accept(cn, TransformerUtils.COMPUTE_FRAMES ? ClassReader.EXPAND_FRAMES : ClassReader.SKIP_FRAMES);
        profile.checkPoint("New class node.");
        try {
            final Method[] declaredMethods = mixinClass.getDeclaredMethods();
            // at this time we dont care, we just need to prove that they match
            // check to see if we can apply the mixin to the class
            for (final Method declaredMethod : declaredMethods) {
                try {
                    // A single target field or method that is not found makes the whole mixin
                    // inapplicable, and the class is returned unchanged.
                    canMatch(cn, declaredMethod);
                } catch (Exception e) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                            String.format("Cannot apply mixin %s to class %s.", mixinClass.getName(), className), e);
                    // This exit returns without ending or printing the profile, unlike the other
                    // failure exits.
                    return null;
                }
            }
        } catch (Throwable t) {
            profile.checkPoint("Failed to validate the mixin.");
            profile.end();
            profile.print();
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Cannot validate mixin: " + mixinClass.getName(), t);
            return null;
        }
        profile.checkPoint("Validated match.");

        // Frames are recomputed from TransformerUtils.COMPUTE_ON_CLASS_VERSION upward, except for
        // one specific version value that is excluded; the low 16 bits of version hold the major
        // version.
        final boolean classVersionNeedsComputeFrames = ((cn.version & 65535) != Opcodes.V1_1) && ((cn.version & 65535) >= TransformerUtils.COMPUTE_ON_CLASS_VERSION);
        final ClassWriter cw = new ClassLoaderAwareClassWriter(
                TransformerUtils.COMPUTE_FRAMES || classVersionNeedsComputeFrames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS, loader);

        MixinAdaptor mixinAdaptor;
        try {
            // Major version 49 or lower has no stack map frames, so the adaptor is told frames
            // need not be kept when compute frames is off.
            mixinAdaptor = new MixinAdaptor((TransformerUtils.COMPUTE_FRAMES || (cn.version & 65535) <= 49), cw, mixin, className);
        } catch (Throwable e) {
            profile.checkPoint("Failed to load mixin class node.");
            profile.end();
            profile.print();
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Cannot load mixin: " + mixinClass.getName(), e);
            return null;
        }
        profile.checkPoint("New mixin adaptor.");
        try {
            // The clock is read only when registration is on, so disabled profiling adds no timing
            // calls.
            final long start = TransformProfile.REGISTRATION_ENABLED ? System.nanoTime() : 0;
            cn.accept(mixinAdaptor);
            if (TransformProfile.REGISTRATION_ENABLED) {
                final long delta = System.nanoTime() - start;
                TransformProfile.registerTime("Mixin", className, delta, mixin.clazz.getName());
            }
            profile.checkPoint("Accepted.");

        } catch (Throwable t) {
            profile.checkPoint("Failed accept.");
            profile.end();
            profile.print();
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Cannot accept mixin: " + mixinClass.getName(), t);
            return null;
        }

        byte[] byteArray = cw.toByteArray();
        // The transformed bytes are saved before being returned.
        TransformerUtils.saveClass("mixins", className, byteArray);
        profile.checkPoint("Save class.");
        profile.end();
        profile.print();
        return byteArray;

    }

    /**
     * Record the name of the class being mixed into, along with the name of the mixin class for the profiler.
     *
     * @param className the name of the class being mixed into
     * @param mixin     the mixin being applied
     */
    private void recordMatches(String className, Mixin mixin) {
        TransformProfile.register("Mixin", className, mixin.clazz.getName());
    }

    /**
     * Find and sort the matching mixins in {@link #mixins}.
     *
     * @param cr               the class reader for the class being mixed into
     * @param classloader      the classloader that is loading the class
     * @param forceWhitelisted if {@code true} then force the class to be whitelisted
     * @return the list of matching {@link Mixin}s
     */
    private List<Mixin> findMixins(ClassReader cr, ClassLoader classloader, boolean forceWhitelisted) {
        final List<Mixin> mixins = new ArrayList<Mixin>();
        for (Mixin mixin : this.mixins) {
            if (mixin.matches(cr, classloader, forceWhitelisted)) {
                mixins.add(mixin);
            }
        }
        // Zero or one match needs no ordering.
        if (mixins.size() <= 1) {
            return mixins;
        }
        // Mixins carrying MixinPriority sort before those without, and higher priority values come
        // first; for example priorities 5 and 10 sort as 10, then 5.
        Collections.sort(mixins, new Comparator<Mixin>() {
            @Override
            public int compare(Mixin mixin1, Mixin mixin2) {
                final MixinPriority annotation = mixin1.clazz.getAnnotation(MixinPriority.class);
                final MixinPriority annotation2 = mixin2.clazz.getAnnotation(MixinPriority.class);
                // Mixins without priority compare equal, so the stable sort keeps their order from
                // the mixin list.
                if (annotation == null && annotation2 == null) {
                    return 0;
                }
                if (annotation != null && annotation2 == null) {
                    return -1;
                }
                if (annotation == null) {
                    return 1;
                }
                final int priority = annotation.priority();
                final int priority2 = annotation2.priority();
                return Integer.compare(priority2, priority);
            }
        });
        FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                String.format("Class (%s) matches multiple mixins. Matched mixins are: %s", cr.getClassName(), Arrays.toString(mixins.toArray(new Mixin[0]))));

        return mixins;
    }


    /**
     * Check if the method of the mixin can be injected into the class.
     *
     * @param cn             the class node for the class the mixin will be applied to
     * @param declaredMethod the method on the mixin to check
     * @throws InvalidMixinException if the method cannot match
     */
    private void canMatch(ClassNode cn, Method declaredMethod) throws InvalidMixinException {
        final FieldGetter fieldGetter = declaredMethod.getAnnotation(FieldGetter.class);
        final DynamicFieldGetter dynamicFieldGetter = declaredMethod.getAnnotation(DynamicFieldGetter.class);

        final BridgedMethod bridgedMethod = declaredMethod.getAnnotation(BridgedMethod.class);
        final MixinMethod mixinMethod = declaredMethod.getAnnotation(MixinMethod.class);
        // MethodReplacer is not counted here, so a replacer passes this check without inspecting
        // the target.
        final int count = MixinUtils.count(fieldGetter, bridgedMethod, mixinMethod, dynamicFieldGetter);
        if (count == 0) {
            // we have no annotations, this is not a mixin for the target class
            return;
        }
        // we must only have 1 of the annotations
        if (!MixinUtils.onlyOne(fieldGetter, bridgedMethod, mixinMethod, dynamicFieldGetter)) {
            throw new InvalidMixinException(String.format("Mixin contains the wrong number of annotations. Method can only have one annotation! "
                    + "Class: %s, Method: %s", declaredMethod.getDeclaringClass(), declaredMethod));
        }
        // if we have a field getter, the class we mixin in, must contain this field
        if (fieldGetter != null) {
            // get the field name that this getter is going to operate on
            final String value = fieldGetter.value();
            // An empty fieldType uses the getter's return type descriptor, while a given fieldType
            // is read as an internal name, such as java/lang/String, and turned into an object
            // descriptor.
            final String fieldType = getFieldType(fieldGetter.fieldType(), declaredMethod);
            // now look for this in the class.
            final List<FieldNode> fields = cn.fields;
            for (FieldNode field : fields) {
                final String name = field.name;
                final String desc = field.desc;
                // A field is matched on both name and descriptor, so a field with the same name
                // but a different type does not count.
                if (name.equals(value) && desc.equals(fieldType)) {
                    // the field is present, and has the correct type
                    return;
                }
            }
            throw new InvalidMixinException(String.format("Class: %s does not contain field: %s of type: %s", cn.name, value, fieldType));
        }// if we have a bridged method, make sure we have the method
        if (bridgedMethod != null) {
            // get the method name we are to bridge
            final String value = bridgedMethod.value();
            // we need to make a method descriptor to match on
            final String methodSignature = getMethodSignature(bridgedMethod.description(), declaredMethod);
            // look through the method list for a matching method name + description
            final List<MethodNode> methods = cn.methods;
            for (MethodNode method : methods) {
                final String name = method.name;
                final String desc = method.desc;
                // The match compares the full descriptor, so both parameter and return types must
                // be equal.
                if (name.equals(value) && desc.equals(methodSignature)) {
                    return;
                }
            }
            // we didn't find a matching method
            throw new InvalidMixinException(String.format("Class: %s does not contain method: %s of description: %s", cn.name, value, methodSignature));

        }// if we have dynamic field getter, make sure the target class contains the field
        if (dynamicFieldGetter != null) {
            final String value = dynamicFieldGetter.value();
            // we only match on the field name
            final List<FieldNode> fields = cn.fields;
            for (FieldNode field : fields) {
                final String name = field.name;
                // Only the name is compared; a dynamic getter accepts a field of any type.
                if (name.equals(value)) {
                    return;
                }
            }
            throw new InvalidMixinException(String.format("Class: %s does not contain field: %s", cn.name, value));
        }
    }

    /**
     * Get the method signature for the {@link BridgedMethod} annotation.
     *
     * @param returnType     the specified return type for the bridged method
     * @param declaredMethod the method we are mixing in
     * @return the return type. If the return type is empty then use the {@link Type} to determine the type from the java method
     */
    private String getMethodSignature(String returnType, Method declaredMethod) {
        if (returnType.isEmpty()) {
            return Type.getMethodDescriptor(declaredMethod);
        }
        return returnType;
    }

    /**
     * Get the field type for the {@link FieldGetter} annotation.
     *
     * @param fieldTypeStr the specified return type for the field getter
     * @param method       the method we are mixing in
     * @return the return type. If the return type is empty then use the {@link Type} to determine the type from the java method
     */
    private String getFieldType(String fieldTypeStr, Method method) {
        // A null value is also treated as unset here.
        if (fieldTypeStr == null || fieldTypeStr.isEmpty()) {
            final Type returnType = Type.getReturnType(method);
            return returnType.getDescriptor();
        }
        // Type.getObjectType cannot express primitive types, so a primitive field needs the
        // return-type default instead.
        final Type fieldType = Type.getObjectType(fieldTypeStr);
        return fieldType.getDescriptor();
    }


    /**
     * Load multiple mixins into the class.
     *
     * @param className   the name of the class
     * @param profile     the profiler
     * @param cr          the class reader for the class being mixed into
     * @param classloader the classloader of the class
     * @param mixins      the list of mixins to apply
     * @return the byte code of the class with the data mixed into the class
     */
    private byte[] loadMixins(String className, IProfile profile, ClassReader cr, ClassLoader classloader, List<Mixin> mixins) {
        final int size = mixins.size();
        final String[] mixinNames = new String[size];
        final Class<?>[] mixinClasses = new Class[size];
        for (int i = 0, mixinsSize = mixins.size(); i < mixinsSize; i++) {
            final Mixin mixin = mixins.get(i);
            mixinClasses[i] = mixin.clazz;
            mixinNames[i] = mixin.clazz.getName();
        }
        TransformProfile.register("Mixin", className, (Object[]) mixinNames);
        profile.setMatched(mixinClasses);
        profile.checkPoint("Found matching: " + Arrays.toString(mixinClasses));
        if (FusionLoggerServiceHook.FR_DEBUG) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                    String.format("Applying Mixin %s, to class %s.", Arrays.toString(mixinNames), className));
        }
        profile.checkPoint("New class reader.");
        final ClassNode cn = new ClassNode();
        // This follows the same frame handling as tryMixin, so the reader and writer settings stay
        // consistent.
        cr.accept(cn, TransformerUtils.COMPUTE_FRAMES ? ClassReader.EXPAND_FRAMES : ClassReader.SKIP_FRAMES);
        profile.checkPoint("New class node.");
        final Set<Method> invalidMethods;
        final Set<Field> invalidFields;
        try {
            // get the methods and fields that cannot be mixed in.
            invalidMethods = validateMethods(cn, className, mixins);
            invalidFields = validateFields(className, mixins);
        } catch (Throwable t) {
            profile.checkPoint("Failed to validate mixins.");
            profile.end();
            profile.print();
            // The caught exception is not passed to the logger, so its cause does not appear in
            // this log line.
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Cannot validate mixins: " + Arrays.toString(mixinNames));
            return null;
        }
        profile.checkPoint("Validated methods + fields.");

        final boolean classVersionNeedsComputeFrames = ((cn.version & 65535) != Opcodes.V1_1) && ((cn.version & 65535) >= TransformerUtils.COMPUTE_ON_CLASS_VERSION);
        final ClassWriter cw = new ClassLoaderAwareClassWriter(
                TransformerUtils.COMPUTE_FRAMES || classVersionNeedsComputeFrames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS, classloader);

        MultiMixinAdaptor mixinAdaptor;
        try {
            // Invalid methods and fields are passed on so the adaptor can skip them while still
            // applying the rest of each mixin.
            mixinAdaptor = new MultiMixinAdaptor((TransformerUtils.COMPUTE_FRAMES || (cn.version & 65535) <= 49), cw, className, mixins, invalidMethods,
                    invalidFields);
        } catch (Throwable e) {
            profile.checkPoint("Failed to load mixin class node.");
            profile.end();
            profile.print();
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Cannot load mixins: " + Arrays.toString(mixinClasses), e);
            return null;
        }
        profile.checkPoint("New mixin adaptor.");
        try {
            final long start = TransformProfile.REGISTRATION_ENABLED ? System.nanoTime() : 0;
            cn.accept(mixinAdaptor);
            if (TransformProfile.REGISTRATION_ENABLED) {
                final long delta = System.nanoTime() - start;
                TransformProfile.registerTime("Mixin", className, delta, mixinNames);
            }
            profile.checkPoint("Accepted.");

        } catch (Throwable t) {
            profile.checkPoint("Failed accept.");
            profile.end();
            profile.print();
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Cannot accept mixins: " + Arrays.toString(mixinClasses), t);
            return null;
        }

        final byte[] byteArray = cw.toByteArray();
        TransformerUtils.saveClass("mixins", className, byteArray);
        profile.checkPoint("Save class.");
        profile.end();
        profile.print();
        return byteArray;
    }

    /**
     * Find all the valid fields. used for multi mixin.
     *
     * @param className the target class name
     * @param mixins    the list of mixins to use
     * @return the list of invalid fields
     */
    private Set<Field> validateFields(String className, List<Mixin> mixins) {
        // the fields we are allowed to add to the class.
        final Set<Field> validFields = new HashSet<Field>();
        final Set<Field> invalidFields = new HashSet<Field>();

        // look through all the mixins
        for (Mixin mixin : mixins) {
            // get all the declared fields
            final Field[] declaredFields = mixin.clazz.getDeclaredFields();
            // look at each field
            for (Field declaredField : declaredFields) {
                final FieldMixin annotation = declaredField.getAnnotation(FieldMixin.class);
                if (annotation == null) {
                    // skip any fields that are not for mixins
                    continue;
                }
                // get the field name
                final String declaredFieldName = declaredField.getName();

                // make sure we have not already loaded a field by this name
                // if we have then skip this field, and continue.
                boolean valid = true;

                // list all the valid fields we know about already
                for (Field validField : validFields) {
                    // if the valid field name matches this field we are looking at
                    if (validField.getName().equals(declaredFieldName)) {
                        // we have a match of field names
                        valid = false;
                        invalidFields.add(declaredField);
                        FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                                String.format("Cannot apply method %s#%s to class %s", declaredField.getDeclaringClass().getName(), declaredField.getName(),
                                        className));
                        break;
                    }
                }
                // if we have a valid field then add it to the list.
                if (valid) {
                    validFields.add(declaredField);
                }
            }
        }
        return invalidFields;
    }

    /**
     * Find the invalid mixin methods. used for multi mixins.
     *
     * @param cn        the class node for the target class
     * @param className the name of the targeted class
     * @param mixins    the list of mixins to use
     * @return the list of invalid methods
     * @throws InvalidMixinException if a mixin method has more than one mixin annotation, or clashes with a different return type
     */
    private Set<Method> validateMethods(ClassNode cn, String className, List<Mixin> mixins) throws InvalidMixinException {
        final Set<Method> invalidMethods = new HashSet<Method>();
        final Set<Method> validMethods = new HashSet<Method>();

        // Iteration follows priority order, so a higher priority mixin claims a method signature
        // before a lower one.
        for (Mixin mixin : mixins) {
            final Method[] declaredMethods = mixin.clazz.getDeclaredMethods();

            for (Method declaredMethod : declaredMethods) {
                final FieldGetter fieldGetter = declaredMethod.getAnnotation(FieldGetter.class);
                final DynamicFieldGetter dynamicFieldGetter = declaredMethod.getAnnotation(DynamicFieldGetter.class);

                final BridgedMethod bridgedMethod = declaredMethod.getAnnotation(BridgedMethod.class);
                final MixinMethod mixinMethod = declaredMethod.getAnnotation(MixinMethod.class);
                final MethodReplacer methodReplacer = declaredMethod.getAnnotation(MethodReplacer.class);
                // Unlike the single mixin check, MethodReplacer is counted here, so it cannot be
                // combined with any other mixin annotation.
                final int count = MixinUtils.count(fieldGetter, bridgedMethod, mixinMethod, dynamicFieldGetter, methodReplacer);
                if (count == 0) {
                    // we have no annotations, this is not a mixin for the target class
                    continue;
                }
                // we must only have 1 of the annotations
                if (!MixinUtils.onlyOne(fieldGetter, bridgedMethod, mixinMethod, dynamicFieldGetter, methodReplacer)) {
                    throw new InvalidMixinException(String.format("Mixin contains the wrong number of annotations. Method can only have one annotation! "
                            + "Class: %s, Method: %s", declaredMethod.getDeclaringClass(), declaredMethod));
                }
                // Rejected methods are never added to validMethods, so a later mixin can still
                // claim that signature.
                if (canMatch(cn, className, declaredMethod, validMethods)) {
                    validMethods.add(declaredMethod);
                } else {
                    invalidMethods.add(declaredMethod);
                }
            }
        }
        return invalidMethods;
    }

    /**
     * Check if the method of the mixin can be injected into the class.
     *
     * @param cn             the class node for the class the mixin will be applied to
     * @param className      the name of the class
     * @param declaredMethod the method on the mixin to check
     * @param validMethods   the list of valid methods ot check
     * @return {@code true} if the method can be applied to the class
     * @throws InvalidMixinException if the method clashes with a valid method with a different return type
     */
    private boolean canMatch(ClassNode cn, String className, Method declaredMethod, Set<Method> validMethods) throws InvalidMixinException {
        final FieldGetter fieldGetter = declaredMethod.getAnnotation(FieldGetter.class);
        final DynamicFieldGetter dynamicFieldGetter = declaredMethod.getAnnotation(DynamicFieldGetter.class);

        final BridgedMethod bridgedMethod = declaredMethod.getAnnotation(BridgedMethod.class);
        final MixinMethod mixinMethod = declaredMethod.getAnnotation(MixinMethod.class);
        final MethodReplacer methodReplacer = declaredMethod.getAnnotation(MethodReplacer.class);

        // validate that we have not already added a method with the same signature to a different mixin.
        final String declaredMethodName = declaredMethod.getName();
        final Class<?>[] declaredMethodParameterTypes = declaredMethod.getParameterTypes();
        final Class<?> declaredMethodReturnType = declaredMethod.getReturnType();
        // A clash needs the same name and parameter types; a clash with a different return type
        // fails the whole class, while an identical signature only drops the later method.
        for (Method validMethod : validMethods) {
            if (validMethod.getName().equals(declaredMethodName)) {
                if (Arrays.equals(validMethod.getParameterTypes(), declaredMethodParameterTypes)) {
                    if (!Objects.equals(validMethod.getReturnType(), declaredMethodReturnType)) {
                        throw new InvalidMixinException(
                                "Cannot apply mixin - duplicate mixin methods with different return types");
                    }

                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                            String.format(
                                    "Cannot mixin multiple methods containing the same method descriptors to a class - "
                                            + "Rejected: %s#%s due to %s#%s",
                                    declaredMethod.getDeclaringClass().getName(), declaredMethodName,
                                    validMethod.getDeclaringClass().getName(), validMethod.getName()));
                    return false;
                }
            }
        }

        // Mixin methods and replacers need nothing from the target, so they are accepted once they
        // survive the clash check.
        if (mixinMethod != null) {
            // this will be added to the class if it is not added already
            return true;
        }

        if (methodReplacer != null) {
            // this method will be replaced by the mixin
            return true;
        }

        // A missing field or bridged method is not an error here; the method is only marked
        // invalid and the rest of the mixin still applies.
        if (fieldGetter != null) {
            // get the field name that this getter is going to operate on
            final String value = fieldGetter.value();
            final String fieldType = getFieldType(fieldGetter.fieldType(), declaredMethod);
            // now look for this in the class.
            final List<FieldNode> fields = cn.fields;
            for (FieldNode field : fields) {
                final String name = field.name;
                final String desc = field.desc;
                if (name.equals(value) && desc.equals(fieldType)) {
                    // the field is present, and has the correct type
                    return true;
                }
            }
        } else if (bridgedMethod != null) {
            // get the method name we are to bridge
            final String value = bridgedMethod.value();
            // we need to make a method descriptor to match on
            final String methodDescriptor = getMethodDescriptor(bridgedMethod.description(), declaredMethod);
            // look through the method list for a matching method name + description
            final List<MethodNode> methods = cn.methods;
            for (MethodNode method : methods) {
                final String name = method.name;
                final String desc = method.desc;
                if (name.equals(value) && desc.equals(methodDescriptor)) {
                    return true;
                }
            }
            // we didn't find a matching method
        } else if (dynamicFieldGetter != null) {

            final String value = dynamicFieldGetter.value();
            // we only match on the field name
            final List<FieldNode> fields = cn.fields;
            for (FieldNode field : fields) {
                final String name = field.name;
                if (name.equals(value)) {
                    return true;
                }
            }
        }
        // Reached when the field or method looked for was not found in the target class.
        FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST,
                String.format("Cannot apply method %s#%s to class %s", declaredMethod.getDeclaringClass().getName(), declaredMethod.getName(), className));
        return false;
    }

    /**
     * Get the method signature for the {@link BridgedMethod} annotation.
     *
     * @param returnType     the specified return type for the bridged method
     * @param declaredMethod the method we are mixing in
     * @return the return type. If the return type is empty then use the {@link Type} to determine the type from the java method
     */
    private String getMethodDescriptor(String returnType, Method declaredMethod) {
        if (returnType.isEmpty()) {
            return Type.getMethodDescriptor(declaredMethod);
        }
        return returnType;
    }
}
