/*
 * Rewrites classes as they load by merging a single matching mixin class into each one through the
 * instrumentation transform hook. Mixins come from a supplied list or from a scan of a jar next to
 * the agent for annotated classes under a fixed package path. Each is checked by reflection
 * (annotations, `$fr$` naming, field and return types limited to primitives, `java.*` types or
 * configured names), and any rejected mixin is logged and dropped. For each class, `transform`
 * filters by loader and class exclusions, skips interfaces, picks the one matching mixin and
 * checks its field getters and bridged methods against the target's members. It then feeds the
 * class node through a `MixinAdaptor` into a writer; any failure returns null, which leaves the
 * class unchanged.
 */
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
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Instance state is fixed once a constructor finishes; only the static one-shot stem list changes
 * afterwards.
 */
public class MixinTransformer2 implements ITransformer {

	/**
	 * Extra fully qualified class names accepted alongside `java.*` types when field and return
	 * types are validated; this set is empty for the no-arg constructor.
	 */
	private final Set<String> safeTypes;
	/**
	 * Validated mixins in load order, wrapped so later code cannot add or remove entries.
	 */
	private final List<Mixin> mixins;

	/**
	 * Validates each supplied mixin, keeping the valid ones and logging and skipping the rest.
	 */
	MixinTransformer2(List<Mixin> mixins, Collection<String> safeTypes) {
		// Must be assigned before the loop, because `validate` reads it through `isSafe`;
		// assigning it later would leave it null during validation.
		this.safeTypes = new HashSet<>(safeTypes);

		List<Mixin> localMixins = new ArrayList<>();
		for (Mixin mixin : mixins) {
			try {
				validate(mixin.clazz);
				localMixins.add(mixin);
			}
			catch (InvalidMixinException e) {
				FusionLoggerServiceHook.getLogger().log(
						"pointcuts", Level.FINEST,
						"Cannot load Mixin: " + mixin.clazz.getName(), e);
			}
		}
		this.mixins = Collections.unmodifiableList(localMixins);
	}

	/**
	 * With no configured safe types, only primitives and `java.*` types pass the field and return
	 * type checks.
	 */
	public MixinTransformer2() {
		this.safeTypes = Collections.emptySet();
		if (!MixinUtils.MIXIN_ENABLED) {
			this.mixins = Collections.emptyList();
			return;
		}

		List<Mixin> localMixins = new ArrayList<>();
		ZipFile managementJar;
		try {
			// load fr management jar
			String root = Agent.getJarPath().substring(0, Agent.getJarPath().lastIndexOf(File.separatorChar) + 1);
			File instanceRoot = FileUtil.createInstanceLocation(root);
			managementJar = new ZipFile(new File(instanceRoot, "fr-management.jar"));
		}
		catch (Exception e) {
			// Opening the jar failed, so the list stays empty and every later `transform` call
			// finds no mixin and returns null.
			FusionLoggerServiceHook.getLogger().log(
					"pointcuts", Level.FINEST,
					"Cannot load fr-management.jar.", e);
			// use empty list of finalize
			this.mixins = Collections.emptyList();
			return;
		}
		try {
			// loop each entry and load any mixins
			Enumeration<? extends ZipEntry> entries = managementJar.entries();
			// The first entry is fetched before the null test, and each later one is fetched only
			// while more remain; null ends the loop.
			for (ZipEntry nextEntry = entries.nextElement(); nextEntry != null;
					nextEntry = entries.hasMoreElements() ? entries.nextElement() : null) {
				if (nextEntry.isDirectory()) continue;
				String name = nextEntry.getName();
				// Only non-directory entries under this path prefix are treated as mixin
				// candidates.
				if (!name.startsWith("java/mixins/fusionreactor/api")) continue;
				// fix the name path
				String modifiedFilePath = name.replaceAll("/", ".");
				// Turns the entry path into a class name by replacing slashes with dots and
				// dropping the last dotted part, e.g. ".../api/Foo.class" becomes "....api.Foo". A
				// ClassNotFoundException is caught outside the loop, so it ends the scan, and
				// mixins already collected are kept.
				Class<?> aClass = Class.forName(modifiedFilePath.substring(0, modifiedFilePath.lastIndexOf('.')));
				ClassMatcher annotation = aClass.getAnnotation(ClassMatcher.class);
				// Classes without a ClassMatcher are skipped silently here, while `validate` would
				// throw for them.
				if (annotation == null) continue;

				// Disabled mixins are dropped before validation, so they are neither logged as
				// loaded nor as invalid.
				if (!isActive(annotation)) {
					continue;
				}

				final String[] values = annotation.value();
				try {
					validate(aClass);
					// The entry is captured so the stream source can read this same entry from the
					// jar each time `getStream` is called.
					final ZipEntry entry = nextEntry;
					// Arguments in order: package restraints, stream source, mixin class, matched
					// class names, excluded classes, implemented types; each array becomes an
					// unmodifiable set, so duplicates collapse.
					localMixins.add(new Mixin(
							Collections.unmodifiableSet(new HashSet<>(Arrays.asList(annotation.packageRestraint()))),
							new Mixin.IStreamSource() {
								@Override
								public InputStream getStream() throws IOException {
									return managementJar.getInputStream(entry);
								}
							},
							aClass,
							Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values))),
							Collections.unmodifiableSet(new HashSet<>(Arrays.asList(annotation.clazzExcludes()))),
							Collections.unmodifiableSet(new HashSet<>(Arrays.asList(annotation.implementz())))
					));
					if (FusionLoggerServiceHook.FR_DEBUG) {
						FusionLoggerServiceHook.getLogger().log(
								"pointcuts", Level.INFO,
								"Loaded Mixin: " + aClass.getName()
						);
					}
				}
				catch (InvalidMixinException e) {
					FusionLoggerServiceHook.getLogger().log(
							"pointcuts", Level.FINEST,
							"Cannot load Mixin: " + aClass.getName(), e);
				}
			}
		}
		catch (ClassNotFoundException e) {
			FusionLoggerServiceHook.getLogger().log(
					"pointcuts", Level.FINEST,
					"Cannot load mixins.", e);
		}
		finally {
			// don't allow this to change
			this.mixins = Collections.unmodifiableList(localMixins);
		}
	}

	/**
	 * Inactive when `active` is false. With an empty system key it is active; otherwise the
	 * property decides and defaults to "true". Boolean.valueOf accepts only "true" in any case, so
	 * "-Dkey=yes" disables the mixin and an unset key enables it.
	 */
	private boolean isActive(ClassMatcher annotation) {
		// can disable at runtime
		boolean active = annotation.active();

		if (!active) return false;

		// check for a runtime key
		String s = annotation.systemKey();

		if (s.isEmpty()) {
			return true;
		}
		return Boolean.valueOf(System.getProperty(s, "true"));
	}

	/**
	 * Validate the class is indeed a mixin
	 *
	 * @param aClass the class to validate
	 *
	 * @throws InvalidMixinException thrown if there is a problem with the mixin
	 */
	private void validate(Class<?> aClass) throws InvalidMixinException {
		FusionLoggerServiceHook.getLogger().log(
				"pointcuts", Level.FINEST, "Loading mixin: " + aClass.getName());
		// This flag bypasses every check below, including the per-method and per-field checks.
		if (MixinUtils.isNoMixinValidation()) {
			FusionLoggerServiceHook.getLogger().log(
					"pointcuts", Level.FINEST, "Skipping validation due to 'NoMixinValidation'.");
			return;
		}
		FusionLoggerServiceHook.getLogger().log(
				"pointcuts", Level.FINEST, "Validating mixin: " + aClass.getName());

		// validate we have a ClassMatcher
		ClassMatcher annotation = aClass.getAnnotation(ClassMatcher.class);
		if (annotation == null) {
			throw new InvalidMixinException(
					String.format("Mixin class does not contain a ClassMatcher: %s", aClass.getName()));
		}

		// see if the class implements IMixinExcludeChecker
		Class<?>[] interfaces = aClass.getInterfaces();
		// Only interfaces the class declares directly are examined; one inherited through a
		// superclass does not count.
		boolean isExcluder = Arrays.asList(interfaces).contains(MixinUtils.MIXIN_EXCLUDE_CHECKER_CLASS);
		if (isExcluder) {
			// if it implements IMixinExcludeChecker, it must not be abstract or interface
			boolean isAbstract = Modifier.isAbstract(aClass.getModifiers());
			boolean isInterface = Modifier.isInterface(aClass.getModifiers());
			// Interfaces are rejected under this rule as well, though the message only says
			// abstract.
			if (isAbstract || isInterface) {
				throw new InvalidMixinException(
						String.format("Mixin class implements IMixinExcludeChecker, but is abstract! Class: %s", aClass.getName()));
			}
		}

		// see if we have any matches

		String[] values = annotation.value();
		String[] implementz = annotation.implementz();

		// A mixin must target something: at least one class name or one implemented type.
		if (values.length == 0 && implementz.length == 0) {
			throw new InvalidMixinException(
					String.format("Mixin class does not contain a valid class match, or interface type. Class: %s", aClass.getName()));
		}

		// Each class name must be non-empty and must not start with "java."; one bad entry rejects
		// the whole mixin.
		for (String value : values) {
			if (value.isEmpty()) {
				throw new InvalidMixinException(
						String.format("Mixin class does not contain a valid class match. Must provide a class to match on! Class: %s, ClassMatcher: %s", aClass.getName(), value));
			}
			if (value.startsWith("java.")) {
				throw new InvalidMixinException(
						String.format("Mixin class does not contain a valid class match. Matching class must not start with java. Class: %s, ClassMatcher: %s", aClass.getName(), value));
			}
		}

		// `interfaceType` defaults to the ClassMatcher class itself, which acts as "unset"; a
		// concrete mixin must name a real interface.
		if (!aClass.isInterface()) {
			// check we have an interface type
			Class interfaceType = annotation.interfaceType();
			if (interfaceType == ClassMatcher.class) {
				throw new InvalidMixinException(
						String.format("Mixin class is not an interface, nor does it define an interface class in the ClassMatcher. Class: %s.", aClass.getName()));
			}
		}

		// check for a correct number of methods
		Field[] declaredFields = aClass.getDeclaredFields();
		Method[] declaredMethods = aClass.getDeclaredMethods();
		// A mixin with no declared fields or methods is accepted only when it supplies an
		// interface type.
		if (declaredMethods.length == 0 && declaredFields.length == 0) {
			// check if we have an interface
			Class interfaceType = annotation.interfaceType();
			if (interfaceType == ClassMatcher.class) {
				throw new InvalidMixinException(
						String.format("Mixin class does not define any Methods or Fields and has no interfaceType! Class: %s", aClass.getName()));
			}
		}

		// validate the methods
		for (Method declaredMethod : declaredMethods) {
			validate(declaredMethod);
		}
		//validate the fields
		for (Field declaredField : declaredFields) {
			validate(declaredField);
		}

	}


	/**
	 * Only fields marked FieldMixin are checked. `int` passes, as do `String[]` (component
	 * "java.lang.String") and types listed in `safeTypes`, while `Foo[]` or `Foo` from another
	 * package throws.
	 */
	private void validate(Field declaredField) throws InvalidMixinException {
		FieldMixin annotation = declaredField.getAnnotation(FieldMixin.class);

		if (annotation == null) return;

		// check the name
		String declaredFieldName = declaredField.getName();
		if (!declaredFieldName.startsWith("$fr$")) {
			throw new InvalidMixinException(
					String.format("FieldMixin does not start with $fr$. This is required to reduce the chance of overriding current fields. Also to meet the synthetic standard. Class: %s, Field: %s.", declaredField.getDeclaringClass().getName(), declaredFieldName));
		}

		// the field type must be primitive or a safe java type
		Class<?> type = declaredField.getType();
		// Primitive fields need no further type check.
		if (type.isPrimitive()) {
			return;
		}

		if (type.isArray()) {
			Class<?> componentType = type.getComponentType();
			if (componentType.isPrimitive()) return;

			if (isSafe(componentType)) return;

			String name = componentType.getName();
			if (!name.startsWith("java.")) {
				throw new InvalidMixinException(
						String.format("FieldMixin uses a non java type. Class: %s, Field: %s, Type: %s", declaredField.getDeclaringClass().getName(), declaredFieldName, name));
			}
		}
		if (isSafe(type)) return;

		String name = type.getName();
		if (!name.startsWith("java.")) {
			throw new InvalidMixinException(
					String.format("FieldMixin uses a non java type. Class: %s, Field: %s, Type: %s", declaredField.getDeclaringClass().getName(), declaredFieldName, name));
		}

	}

	/**
	 * A method carrying none of the four annotations is ordinary and always accepted. A
	 * MethodReplacer that also has another of these annotations is always rejected: with `$fr$` it
	 * fails the second name check, and without it the first.
	 */
	private void validate(Method declaredMethod) throws InvalidMixinException {
		// validate java mixin return type is a valid java type

		// we want to work out if this is a mixin method, or a normal java method
		BridgedMethod bridgedMethod = declaredMethod.getAnnotation(BridgedMethod.class);
		MixinMethod mixinMethod = declaredMethod.getAnnotation(MixinMethod.class);
		FieldGetter fieldGetter = declaredMethod.getAnnotation(FieldGetter.class);
		MethodReplacer methodReplacer = declaredMethod.getAnnotation(MethodReplacer.class);
		// if we have none, this is just a normal java method we can accept it
		if (!MixinUtils.atLeastOne(bridgedMethod, mixinMethod, fieldGetter, methodReplacer)) {
			return;
		}

		// to reduce the changes of over lapping methods, and also a convention for defining synthetic items
		// we should force the mixin methods to start with a specific thingy
		String name = declaredMethod.getName();


		if (!name.startsWith("$fr$") && MixinUtils.atLeastOne(bridgedMethod, mixinMethod, fieldGetter)) {
			throw new InvalidMixinException(
					String.format("Mixin methods must start with $fr$. This prevents over lapping methods, and meets the convention of defining synthetic items with a dollar. Method: %s, Class: %s", declaredMethod.getName(), declaredMethod.getDeclaringClass().getName()));
		}

		if (methodReplacer != null && name.startsWith("$fr$")) {
			throw new InvalidMixinException(
					String.format("Method Replacer Mixins should not start with $fr$. Method: %s, Class: %s", declaredMethod.getName(), declaredMethod.getDeclaringClass().getName()));
		}

		// work out what the expected return type is
		Class<?> returnType = declaredMethod.getReturnType();
		// `void` counts as primitive through Class.isPrimitive, so void mixin methods pass here.
		if (returnType.isPrimitive()) {
			return;
		}

		// Arrays pass only when their component is primitive or an accepted type; no further
		// nesting is checked.
		if (returnType.isArray()) {
			Class<?> componentType = returnType.getComponentType();
			if (componentType.isPrimitive()) return;

			if (isSafe(componentType)) return;

			throw new InvalidMixinException(
					String.format("Method: %s returns: %s, we only accept return types of primitives and java types.", declaredMethod.getName(), returnType.getName()));
		}
		if (isSafe(returnType)) return;

		throw new InvalidMixinException(
				String.format("Method: %s returns: %s, we only accept return types of primitives and java types.", declaredMethod.getName(), returnType.getName()));
	}

	private boolean isSafe(Class<?> componentType) {
		return isSafe(componentType.getName());
	}

	/**
	 * True for listed names or any "java." prefix, e.g. "java.util.List"; "javax.foo" does not
	 * match the prefix and passes only if listed.
	 */
	private boolean isSafe(String name) {
		return safeTypes.contains(name) || name.startsWith("java.");
	}

	@Override
	public boolean isActive() {
		return MixinUtils.MIXIN_ENABLED;
	}

	/**
	 * Shared by all instances. Readers iterate the copy-on-write list without locking, while
	 * writers lock it so the check-then-add in `addOneShotTransform` happens as one step.
	 */
	private static volatile List<String> oneShotTransforms = new CopyOnWriteArrayList<>();

	/**
	 * Matches by prefix: stem "com/foo" matches any class name starting with it. Returns false at
	 * once when no stems are registered.
	 */
	private static boolean isOneShotTransform(String className) {
		boolean found = false;

		if (oneShotTransforms.size() == 0) {
			return false;
		}

		for (String stem : oneShotTransforms) {
			if (className.startsWith(stem)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Removal uses exact string equality, so callers must pass the same stem they added.
	 */
	public static void removeOnShotTransform(String className) {
		synchronized (oneShotTransforms) {
			oneShotTransforms.remove(className);
		}
	}

	public static void addOneShotTransform(String className) {
		synchronized (oneShotTransforms) {
			// Prevents the same stem from being stored twice.
			if (!oneShotTransforms.contains(className)) {
				oneShotTransforms.add(className);
			}
		}
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// Returning null tells the instrumentation framework to keep the original bytes.
		if (className == null) {
			return null;
		}

		// skip excluded class loaders
		if (TransformerUtils.isExcludedClassloader(loader)) {
			return null;
		}

		// skip excluded classes, unless they are force-whitelisted by a one shot transform
		boolean oneshot = isOneShotTransform(className);
		// A one-shot stem overrides class exclusion but not loader exclusion, which was already
		// applied above.
		if (!oneshot && TransformerUtils.isExcludedClass(className)) {
			return null;
		}

		if (oneshot && FusionLoggerServiceHook.FR_DEBUG) {
			FusionLoggerServiceHook.getLogger().log(
					"pointcuts", Level.FINEST,
					"Class force-whitelisted: " + className);
		}

		IProfile profile = IProfile.Factory.createProfile(className, "Mixins");

		// read the class, make a node, and validate the node. This will filter out any interfaces;
		ClassReader cr = new CachingClassReader(classfileBuffer);
		int access = cr.getAccess();
		// Mixins are only applied to classes, so interfaces are rejected before any mixin is
		// searched for.
		final boolean isInterface = (access & Opcodes.ACC_INTERFACE) == Opcodes.ACC_INTERFACE;
		if (isInterface) {
			// not a valid class to match on
			return null;
		}

		// find the single mixin that matches this class
		final Mixin mixin = findMixin(cr, loader, oneshot);
		// Null here covers both no match and more than one match.
		if (mixin == null) {
			// no match was found, leave the class unchanged
			profile.checkPoint("No matching found.");
			profile.end();
			profile.print();
			return null;
		}
		// The match is registered before the member checks below, so the registry can list classes
		// that end up unchanged.
		recordMatches(className, mixin);

		final Class<?> mixinClass = mixin.clazz;
		profile.setMatched(mixinClass);
		profile.checkPoint("Found matching: " + mixinClass);


		if (FusionLoggerServiceHook.FR_DEBUG) {
			FusionLoggerServiceHook.getLogger().log(
					"pointcuts", Level.FINEST,
					String.format("Applying Mixin %s, to class %s.", mixinClass.getName(), className));
		}

		profile.checkPoint("New class reader.");
		// load the class node
		ClassNode cn = new ClassNode();
		// Frames are expanded when they will be recomputed globally and skipped otherwise.
		cr.accept(cn, TransformerUtils.COMPUTE_FRAMES ? ClassReader.EXPAND_FRAMES : ClassReader.SKIP_FRAMES);
		profile.checkPoint("New class node.");

		// attempt to validate the class matches the mixin
		try {

			// Every declared mixin method is checked against the target; the first mismatch leaves
			// the class unchanged.
			for (Method declaredMethod : mixinClass.getDeclaredMethods()) {
				try {
					canMatch(cn, declaredMethod);
				}
				catch (Exception e) {
					// we should only ever get an ivm as we already validated on load
					FusionLoggerServiceHook.getLogger().log(
							"pointcuts", Level.FINEST,
							String.format("Cannot apply mixin %s to class %s.", mixinClass.getName(), className), e);
					return null;
				}
			}
		}
		catch (Throwable t) {
			profile.checkPoint("Failed to validate the mixin.");
			profile.end();
			profile.print();
			FusionLoggerServiceHook.getLogger().log(
					"pointcuts", Level.FINEST,
					"Cannot validate mixin: " + mixinClass.getName(), t);
			return null;
		}

		profile.checkPoint("Validated match.");

		// Opcodes.V1_1 keeps a minor version in its high bits, so its int value is larger than
		// later versions. Excluding it explicitly stops such old classes from passing the ">="
		// threshold test.
		boolean classVersionNeedsComputeFrames = cn.version != Opcodes.V1_1 && (cn.version >= TransformerUtils.COMPUTE_ON_CLASS_VERSION);
		// The writer recomputes full frames when required and otherwise only the max stack and
		// local sizes; it also receives the loader of the class being defined.
		ClassWriter cw = new ClassLoaderAwareClassWriter(
				(TransformerUtils.COMPUTE_FRAMES || classVersionNeedsComputeFrames)
				? ClassWriter.COMPUTE_FRAMES
				: ClassWriter.COMPUTE_MAXS, loader);

		MixinAdaptor mixinAdaptor;
		try {
			// A new adaptor is built for each transformed class; if construction throws, the class
			// is left unchanged.
			mixinAdaptor = new MixinAdaptor(cw, mixin, className);
		}
		catch (Throwable e) {
			profile.checkPoint("Failed to load mixin class node.");
			profile.end();
			profile.print();
			FusionLoggerServiceHook.getLogger().log(
					"pointcuts", Level.FINEST,
					"Cannot load mixin: " + mixinClass.getName(), e);
			return null;
		}
		profile.checkPoint("New mixin adaptor.");

		try {
			long start = 0;
			// The timer starts only when registration is on; otherwise `start` stays 0 and is
			// never read.
			if (TransformProfile.REGISTRATION_ENABLED) {
				start = System.nanoTime();
			}
			// Visiting the node drives the adaptor, which writes the merged class into `cw`;
			// `toByteArray` must come after this.
			cn.accept(mixinAdaptor);
			if (TransformProfile.REGISTRATION_ENABLED) {
				TransformProfile.registerTime("Mixin", mixin.clazz.getName(), className, System.nanoTime() - start);
			}
			profile.checkPoint("Accepted.");
		}
		catch (Throwable t) {
			profile.checkPoint("Failed accept.");
			profile.end();
			profile.print();
			FusionLoggerServiceHook.getLogger().log(
					"pointcuts", Level.FINEST,
					"Cannot accept mixin: " + mixinClass.getName(), t);
			return null;
		}

		byte[] byteArray = cw.toByteArray();

		// The rewritten bytes are handed to `saveClass` under the "mixins" category before they
		// are returned.
		TransformerUtils.saveClass("mixins", className, byteArray);
		profile.checkPoint("Save class.");

		profile.end();
		profile.print();
		return byteArray;
	}

	private void recordMatches(String className, Mixin mixin) {
		TransformProfile.register("Mixin", className,
				mixin.clazz.getName());
	}


	/**
	 * Find a mixin to match for this classreader, and class loader.
	 *
	 * @param cr          The classreader
	 * @param classloader the classloader we are matching against
	 * @return a mixin that mixes with this class. Null if none was found
	 */
	private Mixin findMixin(ClassReader cr, ClassLoader classloader, boolean forceWhitelist) {

		// we iterate all mixins, and work out if any of them can match this class
		// we collect that list into a temp array
		List<Mixin> mixins = new ArrayList<>();
		// Every mixin is tested, not just the first match, so an ambiguous class can be detected.
		for (Mixin mixin : this.mixins) {
			if (mixin.matches(cr, classloader, forceWhitelist)) {
				mixins.add(mixin);
			}
		}

		if (mixins.size() == 0) {
			return null;
		}

		if (mixins.size() == 1) {
			// only one? do it
			return mixins.get(0);
		}

		// If two mixins match, neither is applied and the class is left unchanged.
		if (mixins.size() > 1) {
			// if more than one is found we need to error
			FusionLoggerServiceHook.getLogger().log(
					"pointcuts", Level.FINEST,
					String.format("Class (%s) matches multiple mixins. This is not allowed! Matched mixins are: %s", cr.getClassName(), Arrays.toString(mixins.toArray(new Mixin[mixins.size()])))
			);
			return null;
		}
		// The size cannot be negative, so this line exists only to satisfy the compiler.
		return null;
	}

	/**
	 * Only field getters and bridged methods are checked against the target's members; methods
	 * with none of the three annotations, including method replacers, pass.
	 */
	private void canMatch(ClassNode cn, Method declaredMethod) throws InvalidMixinException {
		FieldGetter fieldGetter = declaredMethod.getAnnotation(FieldGetter.class);
		BridgedMethod bridgedMethod = declaredMethod.getAnnotation(BridgedMethod.class);
		MixinMethod mixinMethod = declaredMethod.getAnnotation(MixinMethod.class);
		if (MixinUtils.count(fieldGetter, bridgedMethod, mixinMethod) == 0) {
			return;
		}

		// More than one of these annotations on a single method is rejected.
		if (!MixinUtils.onlyOne(fieldGetter, bridgedMethod, mixinMethod)) {
			throw new InvalidMixinException(
					String.format("Mixin contains the wrong number of annotations. Method can only have one annotation! Class: %s, Method: %s", declaredMethod.getDeclaringClass(), declaredMethod)
			);
		}
		// we have a known mixin method, work out if we can apply this to the class

		if (fieldGetter != null) {
			String value = fieldGetter.value();
			String fieldType = getFieldType(fieldGetter.fieldType(), declaredMethod);
			List<FieldNode> fields = cn.fields;
			for (FieldNode field : fields) {
				String name = field.name;
				String desc = field.desc;
				// Both the name and the JVM descriptor must match; a field with the same name but
				// another type does not count.
				if (name.equals(value) && desc.equals(fieldType)) {
					// found the match
					return;
				}
			}
			throw new InvalidMixinException(String.format("Class: %s does not contain field: %s of type: %s", cn.name, value, fieldType));
		}

		if (bridgedMethod != null) {
			String value = bridgedMethod.value();
			// Compared against the target's method name and descriptor, so overloads with
			// different descriptors do not match.
			String fieldType = getMethodSignature(bridgedMethod.description(), declaredMethod);

			List<MethodNode> methods = cn.methods;
			for (MethodNode method : methods) {
				String name = method.name;
				String desc = method.desc;
				if (name.equals(value) && desc.equals(fieldType)) {
					// found the match
					return;
				}
			}
			throw new InvalidMixinException(String.format("Class: %s does not contain method: %s of description: %s", cn.name, value, fieldType));
		}
	}

	/**
	 * An empty description falls back to the mixin method's own descriptor, e.g. a method taking a
	 * String and returning int gives "(Ljava/lang/String;)I".
	 */
	private String getMethodSignature(String description, Method declaredMethod) {
		if (description.isEmpty()) {
			// use the method type
			return Type.getMethodDescriptor(declaredMethod);
		}
		else {
			return description;
		}
	}

	/**
	 * With no field type, the getter's return type is used, e.g. int gives "I". Otherwise the
	 * value is read as an internal name, so "com/x/Foo" gives "Lcom/x/Foo;" and an array name such
	 * as "[I" stays "[I".
	 */
	private String getFieldType(String fieldType, Method method) {
		if (fieldType == null || fieldType.isEmpty()) {
			// use the return type
			Type returnType = Type.getReturnType(method);
			return returnType.getDescriptor();
		}
		else {
			// use the field type
			Type fieldType1 = Type.getObjectType(fieldType);
			return fieldType1.getDescriptor();
		}
	}

}
