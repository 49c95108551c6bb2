package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.exceptions.ClassInfoNotFoundException;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The place of one class in the type hierarchy (its super class, interfaces and whether it is an
 * interface), read from the class file bytes the class loader offers as a resource, so that no class
 * has to be loaded, or defined early, while another class is being transformed. Names are internal
 * names (slash form, for example java/lang/Object).
 * <p>
 * Infos are cached per class loader; the loader is only held weakly.
 */
public class ClassInfo {

    /**
     * Cache of the infos read through each class loader; the bootstrap loader (null) has its own map.
     */
    private static final Map<ClassLoader, Map<String, ClassInfo>> CACHE = new WeakHashMap<ClassLoader, Map<String, ClassInfo>>();
    private static final Map<String, ClassInfo> BOOTSTRAP_CACHE = new ConcurrentHashMap<String, ClassInfo>();

    private final String name;
    private final String superName;
    private final String[] interfaceNames;
    private final int access;
    private final WeakReference<ClassLoader> loader;

    private volatile ClassInfo superClass;

    /**
     * Creates the info of a class from its reader.
     *
     * @param name   the internal name of the class
     * @param loader the loader used to find the super types, null for the bootstrap loader
     * @param cr     the reader holding the class file
     */
    public ClassInfo(String name, ClassLoader loader, ClassReader cr) {
        this(name, loader, cr.getSuperName(), cr.getInterfaces(), cr.getAccess());
    }

    ClassInfo(String name, ClassLoader loader, String superName, String[] interfaceNames, int access) {
        this.name = name;
        this.loader = loader == null ? null : new WeakReference<ClassLoader>(loader);
        this.superName = superName;
        this.interfaceNames = interfaceNames == null ? new String[0] : interfaceNames;
        this.access = access;
    }

    /**
     * Returns the info of the named class as seen by the given loader.
     *
     * @param name   the internal name of the class
     * @param loader the loader, null for the bootstrap loader
     * @return the info, or null when the loader can offer neither the class file nor the class
     */
    public static ClassInfo loadClassInfo(String name, ClassLoader loader) {
        Map<String, ClassInfo> cache = cacheFor(loader);
        ClassInfo info = cache.get(name);
        if (info != null) {
            return info;
        }
        info = readClassInfo(name, loader);
        if (info == null) {
            info = reflectClassInfo(name, loader);
        }
        if (info != null) {
            cache.put(name, info);
        }
        return info;
    }

    private static Map<String, ClassInfo> cacheFor(ClassLoader loader) {
        if (loader == null) {
            return BOOTSTRAP_CACHE;
        }
        synchronized (CACHE) {
            Map<String, ClassInfo> cache = CACHE.get(loader);
            if (cache == null) {
                cache = new ConcurrentHashMap<String, ClassInfo>();
                CACHE.put(loader, cache);
            }
            return cache;
        }
    }

    /**
     * Reads the class file offered as a resource; for the bootstrap loader the system class path is
     * searched, which also covers the bootstrap classes.
     */
    private static ClassInfo readClassInfo(String name, ClassLoader loader) {
        final String resource = name + ".class";
        InputStream in = null;
        try {
            in = loader == null ? ClassLoader.getSystemResourceAsStream(resource) : loader.getResourceAsStream(resource);
            if (in == null) {
                return null;
            }
            return new ClassInfo(name, loader, new ClassReader(in));
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            // a class file ASM cannot parse
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Last resort for classes that have no class file resource, such as generated classes: the class
     * is looked up without being initialised. Any linkage problem, for example asking for a class that
     * is being defined, counts as not found.
     */
    private static ClassInfo reflectClassInfo(String name, ClassLoader loader) {
        try {
            final Class<?> clazz = Class.forName(name.replace('/', '.'), false, loader);
            final Class<?> superclass = clazz.getSuperclass();
            final Class<?>[] classInterfaces = clazz.getInterfaces();
            final String[] names = new String[classInterfaces.length];
            for (int i = 0; i < classInterfaces.length; i++) {
                names[i] = classInterfaces[i].getName().replace('.', '/');
            }
            int classAccess = clazz.isInterface() ? Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT : 0;
            return new ClassInfo(name, loader, superclass == null ? null : superclass.getName().replace('.', '/'), names, classAccess);
        } catch (Throwable t) {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public boolean isInterface() {
        return (access & Opcodes.ACC_INTERFACE) != 0;
    }

    private ClassLoader getLoader() {
        return loader == null ? null : loader.get();
    }

    private ClassInfo load(String type) {
        final ClassInfo info = loadClassInfo(type, getLoader());
        if (info == null) {
            throw new ClassInfoNotFoundException(String.format("Cannot find class info for %s, a super type of %s", type, name), type, null);
        }
        return info;
    }

    /**
     * @return the info of the super class, null for java/lang/Object (and interfaces compiled without one)
     * @throws ClassInfoNotFoundException if the super class cannot be found
     */
    public ClassInfo getSuperclass() {
        if (superName == null) {
            return null;
        }
        ClassInfo result = superClass;
        if (result == null) {
            result = load(superName);
            superClass = result;
        }
        return result;
    }

    /**
     * True when this class, one of its super classes, or one of their interfaces extends or is the
     * given interface. Super types that cannot be found are passed over, since the interface may
     * still be reached through the others.
     *
     * @param interfaceInfo the interface to look for
     * @return true if instances of this class are instances of the interface
     */
    public boolean implementsInterface(ClassInfo interfaceInfo) {
        if (interfaceInfo == null || !interfaceInfo.isInterface()) {
            return false;
        }
        return hasSuperType(interfaceInfo.getName(), true);
    }

    /**
     * Like {@link Class#isAssignableFrom(Class)}: true if the other class is this class, or one of
     * its super types is.
     *
     * @param other the class to test
     * @return true if a reference to other can be stored as this type
     * @throws ClassInfoNotFoundException if a super type of other cannot be found
     */
    public boolean isAssignableFrom(ClassInfo other) {
        if ("java/lang/Object".equals(name)) {
            return true;
        }
        return other.hasSuperType(name, false);
    }

    /**
     * Walks all super types of this class, this class included, looking for the named type.
     */
    private boolean hasSuperType(String type, boolean skipMissing) {
        final Set<String> seen = new HashSet<String>();
        final Deque<ClassInfo> toVisit = new ArrayDeque<ClassInfo>();
        toVisit.add(this);
        while (!toVisit.isEmpty()) {
            final ClassInfo current = toVisit.poll();
            if (!seen.add(current.name)) {
                continue;
            }
            if (current.name.equals(type)) {
                return true;
            }
            // the names are checked before anything is loaded
            if (type.equals(current.superName)) {
                return true;
            }
            for (String interfaceName : current.interfaceNames) {
                if (interfaceName.equals(type)) {
                    return true;
                }
            }
            try {
                final ClassInfo superInfo = current.getSuperclass();
                if (superInfo != null) {
                    toVisit.add(superInfo);
                }
            } catch (ClassInfoNotFoundException e) {
                if (!skipMissing) {
                    throw e;
                }
            }
            for (String interfaceName : current.interfaceNames) {
                final ClassInfo interfaceInfo = loadClassInfo(interfaceName, current.getLoader());
                if (interfaceInfo != null) {
                    toVisit.add(interfaceInfo);
                } else if (!skipMissing) {
                    throw new ClassInfoNotFoundException(String.format("Cannot find class info for %s, a super type of %s", interfaceName, current.name),
                            interfaceName, null);
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ClassInfo{" + name + '}';
    }
}
