package com.valbevan.fusionreactor.plugin.jvmti.smap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The SMAP (JSR-45 SourceDebugExtension) of a compiled JSP maps the page's lines to the generated
 * Java lines the debugger sets its breakpoints on, and back.
 */
public class SourceMapParserTest {

    private static final String SMAP = "SMAP\n"
            + "index_jsp.java\n"
            + "JSP\n"
            + "*S Other\n"
            + "*F\n"
            + "1 other.txt\n"
            + "*L\n"
            + "1:1\n"
            + "*S JSP\n"
            + "*F\n"
            + "+ 0 index.jsp\n"
            + "WEB-INF/index.jsp\n"
            + "1 header.jspf\n"
            + "*L\n"
            + "1,3:60\n"
            + "4#1,2:70,3\n"
            + "10#0:90,0\n"
            + "12:95\n"
            + "2:100\n"
            + "*O Embedded\n"
            + "*S JSP\n"
            + "*F\n"
            + "0 index.jsp\n"
            + "*L\n"
            + "2:500\n"
            + "*C Embedded\n"
            + "*E\n"
            + "7:700\n";

    @Test
    public void pageLinesMapToGeneratedLinesAndBack() throws IOException {
        SourceMap map = new SourceMapParser(SMAP).parse();
        assertEquals("JSP", map.getStratum().getName());
        assertEquals("index_jsp.java", map.getOutputFilename());
        List<String> files = new ArrayList<String>(map.getFilenames());
        Collections.sort(files);
        assertEquals("[header.jspf, index.jsp]", files.toString());

        // one page line can have several generated ranges; the page is found by name or path
        assertEquals("[61-61, 100-100]", ranges(map.map("index.jsp", 2)));
        assertEquals("[62-62]", ranges(map.map("WEB-INF/index.jsp", 3)));
        // a repeat count with an increment gives each line its own range of output lines
        assertEquals("[73-75]", ranges(map.map("header.jspf", 5)));
        assertEquals("[]", ranges(map.map("index.jsp", 4)));
        // increment 0, and a file id carried over from the entry before
        assertEquals("[90-90]", ranges(map.map("index.jsp", 10)));
        assertEquals("[95-95]", ranges(map.map("index.jsp", 12)));
        // nothing after *E, nothing from the embedded SMAP
        assertEquals("[]", ranges(map.map("index.jsp", 7)));

        SourceMapLookup back = map.lookup(74);
        assertEquals("header.jspf 5", back.getFilename() + " " + back.getLineNumber());
        back = map.lookup(62);
        assertEquals("index.jsp WEB-INF/index.jsp 3", back.getFilename() + " " + back.getPath() + " " + back.getLineNumber());
        assertNull(map.lookup(500));
        assertNull(map.lookup(59));
    }

    @Test
    public void malformedMapsAreRefused() {
        for (String bad : new String[] {"index_jsp.java\nJSP\n", "SMAP\nindex_jsp.java\n",
                "SMAP\nx.java\nJSP\n*F\n0 a.jsp\n", "SMAP\nx.java\nJSP\n*S JSP\n*L\n1:x\n"}) {
            try {
                new SourceMapParser(bad).parse();
                fail("parsed " + bad);
            } catch (IOException expected) {
                // refused
            }
        }
    }

    private static String ranges(List<SourceMapLineStartEnd> ranges) {
        List<String> text = new ArrayList<String>();
        for (SourceMapLineStartEnd range : ranges) {
            text.add(range.getStart() + "-" + range.getEnd());
        }
        return text.toString();
    }
}
