package com.valbevan.fusionreactor.install;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Edits a key=value text file held as lines by the base class; the parsed values live in props,
 * and save() writes them back over the original lines so comments and ordering are kept.
 */
public class PropertyFileEditor extends ASCIIFileEditor  {

private boolean modified = false;
    
private Properties props = new Properties();
    
private String valueSeparator = ",";
   
/**
 * Constructor
 */
public PropertyFileEditor() {
}

/**
 * Constructor 
 * @param file The file to be edited
 * @throws FileEditorException
 */
public PropertyFileEditor(File file) throws FileEditorException {
    super(file);
    load();
}

/**
 * Constructor 
 * @param fileName The name of the file to be edited
 * @throws FileEditorException
 */
public PropertyFileEditor(String fileName) throws FileEditorException {
    super(fileName);
    load();
}

/**
 * Insert the given value into a parameter
 * @param key the name of the parameter
 * @param value the value to be inserted
 * @param leading the string occurring in the value of the property
 * @return the existing value
 * @throws FileEditorException
 */
public String insertValue(String key, String value, String leading) throws FileEditorException {
    // A missing key makes before null and the NullPointerException is rethrown as
    // FileEditorException.
    try {
        String before = props.getProperty(key);
        // If leading is absent indexOf gives -1, so p becomes leading.length() - 1 and the insert
        // lands at that offset; for before "a,b", leading "a" gives p 1, prefix "a", suffix ",b",
        // result "a,X,,b".
        int p = before.indexOf(leading) + leading.length();
        String prefix = before.substring(0, p).trim();
        String suffix = before.substring(p).trim();
        value = prefix + valueSeparator + value + valueSeparator + suffix;
        props.setProperty(key, value);            
        return before;
    } catch(Exception ex) {
        throw new FileEditorException(ex);
    }
}

/**
 * Insert the given value into a parameter
 * @param key the name of the parameter
 * @param value the value to be inserted
 * @param leading the string occurring in the value of the property
 * @param separator the separator to be used
 * @return the existing value
 * @throws FileEditorException
 */
public String insertValue(String key, String value, String leading, String separator) throws FileEditorException {
    try {
        String before = props.getProperty(key);
        // Same offset rule as the other overload, using the given separator instead of
        // valueSeparator.
        int p = before.indexOf(leading) + leading.length();
        String prefix = before.substring(0, p).trim();
        String suffix = before.substring(p).trim();
        value = prefix + separator + value + separator + suffix;
        props.setProperty(key, value);            
        return before;
    } catch(Exception ex) {
        throw new FileEditorException(ex);
    }
}

/**
 * Append a value (separated by the value separator)
 * @param key the property key
 * @param value the value to be appended
 * @return the original value
 * @throws FileEditorException
 */
public String appendValue(String key, String value) throws FileEditorException {
    String before = props.getProperty(key);
    String after;
    // A missing key becomes just the value, with no leading separator; a null value then stores an
    // empty string.
    if(before == null) {
        after = value;
        if(after == null)
            after = "";
    } else
        after = before + valueSeparator + value;
    props.setProperty(key, after);            
    return before;
}

/**
 * Append a value (separated using a given separator)
 * @param key the property key
 * @param value the value to be appended
 * @param separator the separator to be used
 * @return the original value
 * @throws FileEditorException
 */
public String appendValue(String key, String value, String separator) throws FileEditorException {
    String before = props.getProperty(key);
    String after;
    if(before == null) {
        after = value;
        if(after == null)
            after = "";
    } else
        after = before + separator + value;
    props.setProperty(key, after);            
    return before;
}

/**
 * Delete a value from a property
 * @param key the property key
 * @param valueToRemove the value to be removed
 * @throws FileEditorException
 */
public String deleteFromValue(String key, String valueToRemove) throws FileEditorException {
    if(key == null || key.length() == 0)
        return null;
    String before = props.getProperty(key);
    // valueToRemove is a regular expression, and every match is removed, not only the first; a
    // missing key throws NullPointerException here, which is not wrapped.
    String after = before.replaceAll(valueToRemove, "");
    after = after.trim();
    // Only a leading separator is stripped; removing the last item of "a,b" leaves "a," with a
    // trailing separator.
    if(after.startsWith(valueSeparator))
        after = after.substring(valueSeparator.length());
    props.setProperty(key, after);
    return before;
}

/**
 * Delete a value from a property
 * @param key the property key
 * @param valueToRemove the value to be removed
 * @param separator the separator to use
 * @throws FileEditorException
 */
public String deleteFromValue(String key, String valueToRemove, String separator) throws FileEditorException {
    if(key == null || key.length() == 0)
        return null;
    String before = props.getProperty(key);
    String after = before.replaceAll(valueToRemove, "");
    after = after.trim();
    // Same as the other overload but strips the given separator.
    if(after.startsWith(separator))
        after = after.substring(separator.length());
    props.setProperty(key, after);
    return before;
}

/**
 * Delete a property
 * @param key the property key
 */
public void deleteProperty(String key) {
    if(key == null || key.length() == 0)
        return;
    props.remove(key);
}

public String getProperty(String key) {
    return props.getProperty(key);
}

/**
 * @return the props
 */
public Properties getProps() {
    return props;
}

/**
 * Gets the value separator character
 * @return String
 */
public String getValueSeparator() {
    return valueSeparator;
}

/**
 * Prepend a value (separated by the value separator)
 * @param key the property key
 * @param value the value to be prepended
 * @return the original value
 * @throws FileEditorException
 */
public String prependValue(String key, String value) throws FileEditorException {
    String before = props.getProperty(key);
    String after;
    // A missing key becomes just the value; a null value stores an empty string.
    if(before == null) {
        after = value;
        if(after == null)
            after = "";
    } else
        after = value + valueSeparator + before;
    props.setProperty(key, after);            
    return before;
}

/**
 * Prepend a value (separated using a given separator)
 * @param key the property key
 * @param value the value to be prepended
 * @param separator the separator to be used
 * @return the original value
 * @throws FileEditorException
 */
public String prependValue(String key, String value, String separator) throws FileEditorException {
    String before = props.getProperty(key);
    String after;
    if(before == null) {
        after = value;
        if(after == null)
            after = "";
    } else
        after = value + separator + before;
    props.setProperty(key, after);            
    return before;
}

/**
 * Sets a property to the specified value
 * @param key the name of the property
 * @param value the value
 * @return the previous value
 * @throws FileEditorException
 */
public String setProperty(String key, String value) throws FileEditorException {
    String previous = props.getProperty(key);
    props.setProperty(key, value);            
    return previous;
}

/**
 * @param props the props to set
 */
public void setProps(Properties props) throws FileEditorException {
    this.props = props;
}

/**
 * Sets the value separator character
 * @param valueSeparator
 */
public void setValueSeparator(String valueSeparator) {
    this.valueSeparator = valueSeparator;
}

public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(this.getClass().getName());
    buf.append("; " + hashCode());
    buf.append("; valueSeparator=" + valueSeparator);
    buf.append("; properties=" + props.size());
    buf.append("; props=" + props.toString());
    buf.append("\n");
    buf.append(super.toString());
    return buf.toString();
}

/**
 * Reparses all lines into a fresh Properties, discarding unsaved edits.
 */
public void load() throws FileEditorException {
    super.load();
    props = new Properties();
    String line;
    Iterator it = lines.iterator();
    while(it.hasNext()) {
        line = (String)it.next();
        // Lines of two characters or fewer are skipped before trimming, so indented comments are
        // not skipped here and parse as keys only if they hold '='.
        if(line.startsWith("#") || line.length() <= 2)
            continue;
        line = line.trim();
        // add all continuation lines
        while(line.endsWith("\\") && it.hasNext()) {
            String s = (String)it.next();
            line = line.substring(0, line.length() - 1) + s.trim();
        }
        int p = line.indexOf('=');
        // A line with no '=' or starting with '=' is ignored.
        if(p > 0) {
            String name = line.substring(0, p).trim();
            String value = line.substring(p + 1).trim();
            props.setProperty(name, value);
        }
    }
}

/**
 * Rewrites each existing key=value line in place, removes lines for deleted keys, and then appends
 * keys that had no line.
 */
public void save() throws FileEditorException {
    List allKeys = new ArrayList();
    // for each value, verify whether exists in the props file
    // if it exists, keep
    // if not, remove
    Enumeration e = props.keys();
    while(e.hasMoreElements()) {
        allKeys.add(e.nextElement());
    }
    for(int n = 0; n < lines.size(); n++) {
        String line = (String)lines.get(n);
        // The key is taken untrimmed here while load() trimmed it, so "a = 1" looks up "a " and is
        // removed.
        if(line.startsWith("#") || line.indexOf('=') <= 0)
            continue;
        int p = line.indexOf('=');
        String key = line.substring(0, p);
        String value = props.getProperty(key);
        if(value == null) {
            // Decrement so the loop revisits the index now holding the following line.
            lines.remove(n);
            n--;
        }
        else {
            line = key + "=" + value;
            // Continuation lines of a rewritten entry are left in place after it.
            lines.set(n, line + "\n");
            allKeys.remove(key);
        }
    }
    // now add any remaining new properties
    Iterator it = allKeys.iterator();
    while(it.hasNext()) {
        String key = (String)it.next();
        String value = props.getProperty(key, "");
        String newLine = key + "=" + value + "\n";
        lines.add(newLine);
    }
    super.save();
}
}
