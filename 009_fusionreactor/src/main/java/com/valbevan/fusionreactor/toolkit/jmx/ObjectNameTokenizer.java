package com.valbevan.fusionreactor.toolkit.jmx;

import com.valbevan.fusionreactor.toolkit.db.ReadForwardResult;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;

/****************************************************************************
 * Splits a JMX object name into its domain and an ordered property map. Keys without a value are kept with an empty
 * value.
 ******************************************************************************/
public class ObjectNameTokenizer {

    // Check output flag
    private static volatile boolean checkOutput = false;
    private final String name;
    private final String domain;
    private ReadForwardResult result;

    private ObjectNameTokenizer(String name) throws MalformedObjectNameException {
        this.name = name;
        domain = readDomain();
    }

    /**
     * READ domain from name string
     *
     * @return the tokenized domain
     * @throws MalformedObjectNameException when processing fails
     */
    private String readDomain() throws MalformedObjectNameException {
        // Everything before the first ':' becomes the domain, and the rest is left in result for
        // the key/value reads. A name with no ':' fails here.
        result = ReadForwardResult.readForwardTill(name, ":");
        if (result != null) {
            return result.getRead();
        } else {
            throw new MalformedObjectNameException("Cannot read domain");
        }
    }

    /**
     * READ properties as map
     *
     * @return the properties
     */
    private Map<String, String> getPropertyList() {
        final Map<String, String> hashMap = new LinkedHashMap<>();
        // Pairs are read in order, so the LinkedHashMap keeps the properties in the same order as
        // in the name. A repeated key keeps its first position but takes the last value.
        while (hasNext()) {
            final String key = readKey();
            final String val = readValue();
            hashMap.put(key, val);
        }
        return hashMap;
    }

    /**
     * Read the value
     */
    private String readValue() {
        // Step - READ VALUE
        if (result.getRemain() != null && !result.getRemain().isEmpty()) {
            // A quoted value may hold commas, so it is read up to its closing quote rather than up
            // to the next comma.
            if (result.getRemain().charAt(0) == '"') {
                // READ CLOSED VALUE
                final String remain = result.getRemain();
                result = readTillClosing(remain);
                if (result == null) {
                    // With no closing quote found, or the quote ending the name, the whole rest is
                    // the value and result becomes null, which stops hasNext.
                    return remain;
                }
                return result.getRead();
            } else {
                // READ till comma
                final ReadForwardResult resultTmp = result.readTill(",");
                if (resultTmp != null) {
                    result = resultTmp;
                    return result.getRead();
                } else {
                    // No comma left, the rest is the last value
                    final String remain = result.getRemain();
                    // Clearing result makes hasNext false, so the loop ends after this last value.
                    result = null;
                    return remain;
                }
            }
        } else {
            // A key with no value lands here and gets an empty value. The warning is printed only
            // once per JVM, since the flag is static.
            if (!checkOutput) {
                checkOutput = true;
                System.err.println("FusionReactor: JMX name validity check: {" + name + "}");
            }
        }
        return "";
    }

    /**
     * Read till closing <code>"</code>
     * @param remain what to process
     * @return the end of the closing or null if not found
     */
    private ReadForwardResult readTillClosing(String remain) {
        final char[] chars = remain.toCharArray();
        int slashCount = 0;
        // Starts with " we have to find ending "
        for (int i = 1; i < chars.length; i++) {
            final char aChar = chars[i];
            if (aChar == '\\') {
                slashCount++;
                continue;
            }
            // slashCount counts the backslashes just before this quote. Any other character sets
            // it back to 0.
            if (aChar == '"' && slashCount == 0) {
                // The closing quote is followed by a comma unless it ends the name
                if (i + 1 == chars.length) {
                    // Closing quote ends the name
                    return null; // Everything is read
                }
                // The read part keeps both quotes. For "f,g",x=1 the read is "f,g" and the remain
                // is x=1, because i + 2 skips the closing quote and the comma after it.
                return new ReadForwardResult(
                        remain.substring(0, i + 1),
                        remain.substring(i + 2),
                        "\"\""
                );
            }
            slashCount = 0;
        }
        return null;
    }

    /**
     * Read the key
     * @return the key
     */
    private String readKey() {
        // This assumes a remain is left after the previous value. Text with no '=' makes
        // readTill's result decide what happens.
        result = result.readTill("=");
        return result.getRead();
    }

    /**
     * Is there anything left to read
     * @return <code>true</code> if there is a result and its remain is not empty
     */
    private boolean hasNext() {
        // Reading stops when result was cleared by the last value or when nothing is left after
        // the last comma.
        return result != null && !result.getRemain().isEmpty();
    }

    /**
     * The objectName should contain
     * One domain/packageName plus ":"
     * Some Key/Value pairs
     * Key := <java name>*
     * Example
     * a:b=c,d=12,e="f,g"
     * @param objectName the name object
     * @return Type safe property list
     * @throws MalformedObjectNameException when the name string does not match object name pattern
     */
    public static Map<String, String> readAsPropertyList(final String objectName)
            throws MalformedObjectNameException {
        final ObjectNameTokenizer objectNameTokenizer = new ObjectNameTokenizer(objectName);
        return objectNameTokenizer.getPropertyList();
    }
}
