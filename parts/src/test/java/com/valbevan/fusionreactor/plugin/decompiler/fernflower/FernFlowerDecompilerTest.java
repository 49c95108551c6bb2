package com.valbevan.fusionreactor.plugin.decompiler.fernflower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationException;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;
import com.valbevan.fusionreactor.plugin.decompiler.api.IDecompilerImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.Test;

/**
 * The decompiler plugin turns a class's bytes back into source, with the map from the lines of the
 * original source to the lines of the decompiled text.
 */
public class FernFlowerDecompilerTest {

    private static byte[] classBytes(Class<?> type) throws Exception {
        InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void classIsDecompiledWithItsLineMap() throws Exception {
        int sourceLine = new DecompileSample().lineOfGreeting();
        IDecompilerImpl decompiler = new FernFlowerDecompiler();
        DecompilationResult result = decompiler.doDecompile(DecompileSample.class.getName().replace('.', '/'), null,
                classBytes(DecompileSample.class));

        String text = result.getText();
        assertTrue(text, text.contains("class DecompileSample"));
        assertTrue(text, text.contains("int lineOfGreeting()"));

        Map<Integer, Integer> lines = result.getSourceToDecompiledLineNumbers();
        Integer decompiledLine = lines.get(sourceLine);
        assertNotNull(lines.toString(), decompiledLine);
        String[] textLines = text.split("\r?\n");
        assertTrue(textLines[decompiledLine - 1], textLines[decompiledLine - 1].contains("\"hello \""));
        assertEquals(Integer.valueOf(sourceLine), result.getDecompiledToSourceLineNumbers().get(decompiledLine));
    }

    @Test
    public void bytesThatAreNoClassAreRefused() {
        try {
            FernFlowerDecompiler.decompile("no/such/Thing", new byte[] { 1, 2, 3 });
            fail("not a class file");
        } catch (DecompilationException expected) {
            assertTrue(expected.getMessage().contains("no/such/Thing"));
        }
    }
}

/** The class decompiled above; compiled with line numbers, as the build's javac does. */
class DecompileSample {
    private String name = "world";

    int lineOfGreeting() {
        String greeting = "hello " + name; int line = new Throwable().getStackTrace()[0].getLineNumber();
        return greeting.isEmpty() ? -1 : line;
    }
}
