package com.valbevan.fusionreactor.plugin.toolkit.decompiler;

import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationException;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;
import com.valbevan.fusionreactor.plugin.decompiler.api.IDecompilerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * The core's {@link IDecompiler}. The class file of a class is read as a resource of the class's
 * own class loader (or of the system class loader for bootstrap classes) and handed to the bound
 * {@link IDecompilerImpl}.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IDecompiler.class)
public class DecompilerService implements IDecompiler {

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IDecompilerImpl decompilerImpl;

    public boolean isAvailable() {
        return decompilerImpl != null;
    }

    public boolean canDecompile(Class<?> clazz) {
        if (clazz == null || clazz.isArray() || clazz.isPrimitive()) {
            return false;
        }
        InputStream in = openClassFile(clazz);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (IOException e) {
            // nothing to do
        }
        return true;
    }

    public DecompilationResult decompile(Class<?> clazz) throws DecompilationException {
        IDecompilerImpl impl = decompilerImpl;
        if (impl == null) {
            throw new DecompilationException("No decompiler is available");
        }
        byte[] bytes = readClassFile(clazz);
        return impl.doDecompile(clazz.getName().replace('.', '/'), null, bytes);
    }

    public DecompilationResult decompileMethodToLines(Class<?> clazz, String methodName) throws DecompilationException {
        DecompilationResult whole = decompile(clazz);
        String[] lines = whole.getText().split("\n", -1);
        // a declaration: the name followed by "(", on a line that does not end a statement
        Pattern declaration = Pattern.compile("^\\s*[^=;]*\\b" + Pattern.quote(methodName) + "\\s*\\([^;]*$");
        for (int i = 0; i < lines.length; i++) {
            if (!declaration.matcher(lines[i]).find()) {
                continue;
            }
            int depth = 0;
            boolean opened = false;
            int end = i;
            for (int j = i; j < lines.length; j++) {
                for (char c : lines[j].toCharArray()) {
                    if (c == '{') {
                        depth++;
                        opened = true;
                    } else if (c == '}') {
                        depth--;
                    }
                }
                end = j;
                if (opened && depth <= 0) {
                    break;
                }
            }
            return cut(whole, lines, i, end + 1);
        }
        throw new DecompilationException("Method " + methodName + " not found in " + clazz.getName());
    }

    public DecompilationResult decompileWindow(Class<?> clazz, int sourceLine, int size) throws DecompilationException {
        DecompilationResult whole = decompile(clazz);
        String[] lines = whole.getText().split("\n", -1);
        Map<Integer, Integer> sourceToDecompiled = whole.getSourceToDecompiledLineNumbers();
        Integer mapped = sourceToDecompiled == null ? null : sourceToDecompiled.get(sourceLine);
        int centre = (mapped != null ? mapped.intValue() : sourceLine) - 1;
        int start = Math.max(0, centre - size / 2);
        int end = Math.min(lines.length, start + size);
        start = Math.max(0, Math.min(start, end - size));
        return cut(whole, lines, start, end);
    }

    /**
     * The lines from start (inclusive) to end (exclusive, both counted from 0), with the line
     * numbers of the mapping moved to count from the first of them.
     */
    private static DecompilationResult cut(DecompilationResult whole, String[] lines, int start, int end) {
        StringBuilder text = new StringBuilder();
        for (int i = start; i < end; i++) {
            text.append(lines[i]);
            if (i < end - 1) {
                text.append('\n');
            }
        }
        Map<Integer, Integer> mapping = new HashMap<Integer, Integer>();
        Map<Integer, Integer> sourceToDecompiled = whole.getSourceToDecompiledLineNumbers();
        if (sourceToDecompiled != null) {
            for (Map.Entry<Integer, Integer> entry : sourceToDecompiled.entrySet()) {
                int line = entry.getValue().intValue() - 1;
                if (line >= start && line < end) {
                    mapping.put(entry.getKey(), line - start + 1);
                }
            }
        }
        return new DecompilationResult(text.toString(), mapping);
    }

    private static InputStream openClassFile(Class<?> clazz) {
        String resource = clazz.getName().replace('.', '/') + ".class";
        ClassLoader loader = clazz.getClassLoader();
        if (loader != null) {
            return loader.getResourceAsStream(resource);
        }
        return ClassLoader.getSystemResourceAsStream(resource);
    }

    private static byte[] readClassFile(Class<?> clazz) throws DecompilationException {
        InputStream in = openClassFile(clazz);
        if (in == null) {
            throw new DecompilationException("The class file of " + clazz.getName() + " cannot be found");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new DecompilationException("Reading the class file of " + clazz.getName() + " failed", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    protected void bindDecompilerImpl(IDecompilerImpl decompilerImpl) {
        this.decompilerImpl = decompilerImpl;
    }

    protected void unbindDecompilerImpl(IDecompilerImpl decompilerImpl) {
        if (this.decompilerImpl == decompilerImpl) {
            this.decompilerImpl = null;
        }
    }
}
