package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.IOException;
import java.io.InputStream;
import java.mixins.fusionreactor.annotations.IMixinExcludeChecker;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;

/**
 * One mixin definition and the rules deciding which classes it applies to.
 */
final class Mixin {
    final Class<?> clazz;
    final IStreamSource stream;
    private final Set<String> packageRestraints;
    private final Set<String> clazzes;
    private final Set<String> excludes;
    private final Set<String> implentz;
    private final IMixinExcludeChecker excludeChecker;

    Mixin(final Set<String> packageRestraints, final IStreamSource stream, final Class<?> clazz, final Set<String> clazzes, final Set<String> excludes, final Set<String> implentz) {
        this.packageRestraints = packageRestraints;
        this.stream = stream;
        this.clazz = clazz;
        this.clazzes = clazzes;
        this.excludes = excludes;
        this.implentz = implentz;
        // The exclude checker is an instance of the mixin class itself, created only when it
        // implements the checker interface. It stays null if instantiation fails, which disables
        // the check.
        if (isExcluder()) {
            this.excludeChecker = newExcluder();
        } else {
            excludeChecker = null;
        }
    }

    private IMixinExcludeChecker newExcluder() {
        try {
            return (IMixinExcludeChecker) clazz.newInstance();
        } catch (InstantiationException e) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.SEVERE, String.format("Cannot create mixin excluder. Class %s", clazz.getName()), e);
        } catch (IllegalAccessException e) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.SEVERE, String.format("Cannot create mixin excluder. Class %s", clazz.getName()), e);
        }
        return null;
    }

    /**
     * Called to determine if this mixin matches the specified classReader. This checks several cases including:
     * <ul>
     * <li>If the class is explicitly excluded in the {@code excludes} {@link Set}</li>
     * <li>If the class matches one of the {@code packageRestraints}</li>
     * <li>If the class is excluded by the mixin's exclude checker</li>
     * <li>If the class is explicitly listed in the {@code clazzes} {@link Set}</li>
     * <li>If the class is a mixin excluded class and the mixin has no package restraints</li>
     * <li>If the class implements an interface listed within {@code implentz} {@link Set}</li>
     * </ul>
     *
     * @param cr             The ASM {@link ClassReader} for the class being evaluated
     * @param cl             The {@link ClassLoader} that will load the class being evaluated
     * @param forceWhitelist if {@code true} the mixin excluded class check is skipped
     * @return {@code true} if this mixin matches or {@code false} if it does not
     */
    public boolean matches(ClassReader cr, ClassLoader cl, boolean forceWhitelist) {
        final String className = cr.getClassName();
        // First we check if it matches an excludes rule
        if (excludes.contains(className)) {
            return false;
        }

        // Does it match the package restraints?
        if (packageRestraints.size() != 0) {
            boolean passes = false;
            for (String packageRestraint : packageRestraints) {
                if (className.startsWith(packageRestraint)) {
                    passes = true;
                    break;
                }
            }
            if (!passes) {
                return false;
            }
        }

        if (excludeChecker != null) {
            boolean excluded = isExcluded(cr, cl);
            if (excluded) return false;
        }

        // Should we transform it because its explicitly listed?
        if (clazzes.contains(className)) {
            return true;
        }

        // Is it a type that will only ever be transformed if it matches a package restraint?
        if (!(!forceWhitelist && MixinUtils.isMixinExcludedClass(className) && packageRestraints.size() == 0)) {
            // Does it implement any listed interfaces?
            for (String s : implentz) {
                if (PointCutUtil.implementsInterface(cr, s, cl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The reader and loader are unused; only the class name reaches the checker.
     */
    private boolean isExcluded(ClassReader cr, ClassLoader cl) {
        return excludeChecker.isExcluded(cr.getClassName());
    }

    /**
     * Only interfaces declared directly on the mixin class count, not inherited ones.
     */
    private boolean isExcluder() {
        Class<?>[] interfaces = clazz.getInterfaces();
        return Arrays.asList(interfaces).contains(MixinUtils.MIXIN_EXCLUDE_CHECKER_CLASS);
    }

    @Override
    public String toString() {
        return "Mixin{" +
                "clazz=" + clazz.getName() +
                '}';
    }

    public interface IStreamSource {
        /**
         * Called to get an {@link InputStream} with the mixin class.
         *
         * @return An input stream with the byte code of the mixin class.
         * @throws IOException When an exception occurs while loading the class byte code
         */
        InputStream getStream() throws IOException;
    }
}
