package com.valbevan.fusionreactor.plugin.jvmti.smap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Parses the text of a SourceDebugExtension in the SMAP format of JSR-45:
 *
 * <pre>
 * SMAP
 * index_jsp.java
 * JSP
 * *S JSP
 * *F
 * + 0 index.jsp
 * WEB-INF/index.jsp
 * *L
 * 1,5:62,2
 * *E
 * </pre>
 *
 * Vendor sections (*V) and embedded SMAPs (*O ... *C) are skipped.
 */
public class SourceMapParser {

    private final String smap;

    public SourceMapParser(String smap) {
        if (smap == null) {
            throw new IllegalArgumentException("smap is null");
        }
        this.smap = smap;
    }

    public SourceMap parse() throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(smap));
        String header = nextLine(reader);
        if (header == null || !header.equals("SMAP")) {
            throw new IOException("Not an SMAP: " + header);
        }
        String outputFilename = nextLine(reader);
        String defaultStratum = nextLine(reader);
        if (outputFilename == null || defaultStratum == null) {
            throw new IOException("SMAP header is incomplete");
        }
        SourceMap sourceMap = new SourceMap(outputFilename, defaultStratum);

        StratumSection stratum = null;
        // 'F' while reading a file section, 'L' while reading a line section, 0 otherwise
        char section = 0;
        int embedded = 0;
        int lastFileId = 0;
        String line;
        while ((line = nextLine(reader)) != null) {
            if (line.startsWith("*")) {
                String command = line.length() > 1 ? line.substring(1, 2) : "";
                if (command.equals("O")) {
                    embedded++;
                    section = 0;
                } else if (command.equals("C")) {
                    if (embedded > 0) {
                        embedded--;
                    }
                    section = 0;
                } else if (embedded > 0) {
                    // inside an embedded SMAP: ignored
                } else if (command.equals("S")) {
                    stratum = new StratumSection(line.substring(2).trim());
                    sourceMap.addStratum(stratum);
                    section = 0;
                } else if (command.equals("F")) {
                    if (stratum == null) {
                        throw new IOException("File section outside a stratum");
                    }
                    if (stratum.getFileSection() == null) {
                        stratum.setFileSection(new FileSection());
                    }
                    section = 'F';
                } else if (command.equals("L")) {
                    if (stratum == null) {
                        throw new IOException("Line section outside a stratum");
                    }
                    if (stratum.getLineSection() == null) {
                        stratum.setLineSection(new LineSection());
                    }
                    lastFileId = 0;
                    section = 'L';
                } else if (command.equals("E")) {
                    break;
                } else {
                    // *V vendor sections and unknown sections are skipped
                    section = 0;
                }
                continue;
            }
            if (embedded > 0 || stratum == null) {
                continue;
            }
            if (section == 'F') {
                parseFileEntry(reader, line, stratum.getFileSection());
            } else if (section == 'L') {
                LineSectionEntry entry = parseLineEntry(line, lastFileId);
                lastFileId = entry.getFileId();
                stratum.getLineSection().add(entry);
            }
        }
        return sourceMap;
    }

    /**
     * "id name", or "+ id name" followed by a line holding the path.
     */
    private void parseFileEntry(BufferedReader reader, String line, FileSection files) throws IOException {
        String text = line.trim();
        boolean withPath = false;
        if (text.startsWith("+")) {
            withPath = true;
            text = text.substring(1).trim();
        }
        int space = text.indexOf(' ');
        if (space == -1) {
            throw new IOException("Bad file entry: " + line);
        }
        int id = parseInt(text.substring(0, space), line);
        String name = text.substring(space + 1).trim();
        String path = null;
        if (withPath) {
            path = nextLine(reader);
            if (path == null) {
                throw new IOException("File entry without path: " + line);
            }
        }
        files.put(id, new FileSectionEntry(id, name, path));
    }

    /**
     * InputStartLine[#LineFileID][,RepeatCount]:OutputStartLine[,OutputLineIncrement]; the file id
     * defaults to the previous entry's and the counts to 1.
     */
    private LineSectionEntry parseLineEntry(String line, int lastFileId) throws IOException {
        String text = line.trim();
        int colon = text.indexOf(':');
        if (colon == -1) {
            throw new IOException("Bad line entry: " + line);
        }
        String input = text.substring(0, colon);
        String output = text.substring(colon + 1);

        int repeatCount = 1;
        int comma = input.indexOf(',');
        if (comma != -1) {
            repeatCount = parseInt(input.substring(comma + 1), line);
            input = input.substring(0, comma);
        }
        int fileId = lastFileId;
        int hash = input.indexOf('#');
        if (hash != -1) {
            fileId = parseInt(input.substring(hash + 1), line);
            input = input.substring(0, hash);
        }
        int inputStartLine = parseInt(input, line);

        int increment = 1;
        comma = output.indexOf(',');
        if (comma != -1) {
            increment = parseInt(output.substring(comma + 1), line);
            output = output.substring(0, comma);
        }
        int outputStartLine = parseInt(output, line);
        return new LineSectionEntry(inputStartLine, fileId, repeatCount, outputStartLine, increment);
    }

    private static int parseInt(String value, String line) throws IOException {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException nfe) {
            throw new IOException("Bad number in SMAP line: " + line);
        }
    }

    /**
     * The next line without its line ending; blank lines are skipped.
     */
    private static String nextLine(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                return line;
            }
        }
        return null;
    }
}
