package com.valbevan.fusionreactor.install;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads an XML file into a DOM, applies an XSL stylesheet, substitutes variables in the result,
 * and writes that result back over the file.
 */
public class XMLFileEditor extends FileEditor {
/**
 * The XML DocumentBuilder instance
 */
private DocumentBuilder builder;

/**
 * The parsed XML file as a Document
 */
private Document doc;

/**
 * The scratch pad after applying the stylesheet
 */
private StringWriter sw;

/**
 * The XSL variables that will be replaced in the output
 */
private Properties variables = new Properties();

/**
 * The stylesheet
 */
private File xslFile;

   
/**
 * Constructor
 */
public XMLFileEditor() throws FileEditorException {
    init();
}

/**
 * Constructor 
 * @param file The file to be edited
 * @throws FileEditorException
 */
public XMLFileEditor(File file) throws FileEditorException {
    super(file);
    init();
    load();
}

/**
 * Constructor 
 * @param fileName The name of the file to be edited
 * @throws FileEditorException
 */
public XMLFileEditor(String fileName) throws FileEditorException {
    super(fileName);
    init();
    load();
}

/**
 * Applies the stylesheet read from the given file
 * @param xslFile
 * @throws FileEditorException
 */
public void applyStylesheet(File xslFile) throws FileEditorException {
    this.xslFile = xslFile;
    validate(xslFile);
    // The output is held in sw until save(); the DOM itself is not changed.
    Source source = new DOMSource(doc);
    sw = new StringWriter();
    Result result = new StreamResult(sw);
    
    try {
        TransformerFactory factory = TransformerFactory.newInstance();
        Templates template = factory.newTemplates(new StreamSource(xslFile));
        Transformer transformer = template.newTransformer();
        transformer.transform(source, result);
    }
    catch (TransformerException ex) {
        throw new FileEditorException(ex);
    }
}

/**
 * Applies the stylesheet, reading from a resource on the classpath
 * @param xslResourceName
 * @throws FileEditorException
 */
public void applyStylesheet(String xslResourceName) throws FileEditorException {
    Source source = new DOMSource(doc);
    sw = new StringWriter();
    Result result = new StreamResult(sw);
    
    try {
        TransformerFactory factory = TransformerFactory.newInstance();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl.getResourceAsStream(xslResourceName);
        // getResource returns null for a missing resource, so this throws NullPointerException,
        // which the TransformerException catch does not wrap.
        xslFile = new File(cl.getResource(xslResourceName).getFile());
        Templates template = factory.newTemplates(new StreamSource(in));
        Transformer transformer = template.newTransformer();
        transformer.transform(source, result);
    }
    catch (TransformerException ex) {
        throw new FileEditorException(ex);
    }
}

/**
 * @return the variables
 */
public Properties getVariables() {
    return variables;
}

/**
 * @return File the stylesheet
 */
public File getXslFile() {
    return xslFile;
}

public void load() throws FileEditorException {
    try {
        validate(file);
        doc = builder.parse(file);
    }
    catch (Exception ex) {
        throw new FileEditorException(ex);
    }
}

public void load(String xmlResourceName) throws FileEditorException {
    try {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl.getResourceAsStream(xmlResourceName);
        // file points at the resource location, so a later save() writes there.
        file = new File(cl.getResource(xmlResourceName).getFile());
        doc = builder.parse(in);
    }
    catch (Exception ex) {
        throw new FileEditorException(ex);
    }
}

/**
 * Replaces the key with the value, in the output of the XSL
 */
private void applyVariables() {
    // Edits sw's buffer in place; only the first occurrence of each key is replaced, and later
    // keys see earlier replacements.
    StringBuffer buf = sw.getBuffer();
    Set<Map.Entry<Object, Object>> set = variables.entrySet();
    Iterator it = set.iterator();
    while(it.hasNext()) {
        Map.Entry me = (Map.Entry)it.next();
        String key = (String)me.getKey();
        String value = (String)me.getValue();
        int pos = buf.indexOf(key);
        int len = key.length();
        if(pos != -1)
            buf = buf.replace(pos, pos + len, value);
    }
}
/**
 * Writes the stylesheet output, not the loaded DOM, in UTF-8; before applyStylesheet sw is null
 * and the NullPointerException is wrapped.
 */
public void save() throws FileEditorException {
    try {
        if(backup)
            createBackup();
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        out.write(sw.toString());
        out.close();
    }
    catch (Exception ex) {
        throw new FileEditorException(ex);
    }
}

/**
 * @param variables the variables to set
 */
public void setVariables(Properties variables) {
    this.variables = variables;
    applyVariables();
}

/**
 * @param xslFile the xslFile to set
 */
public void setXslFile(File xslFile) {
    this.xslFile = xslFile;
}

public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("xml=");
    buf.append(file.getAbsolutePath());
    buf.append(", xsl= ");
    buf.append(xslFile.getAbsolutePath());
    buf.append(", variables= ");
    buf.append(variables);
    buf.append(System.getProperty("line.separator"));
    buf.append(sw);
    return buf.toString();
}

/**
 * Initializes the document builder, which ignores external entities
 * @throws FileEditorException
 */
private void init() throws FileEditorException {
    try {
        // Built only once per instance, on first call.
        if(builder == null) {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            builder = dbFactory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    // Returns an empty stream for every external entity or DTD, so parsing never
                    // fetches them.
                    return new InputSource(new ByteArrayInputStream(new byte[0]));
                }
            });
        }
    }
    catch (Exception ex) {
        throw new FileEditorException(ex);
    }
}

/**
 * Performs basic validation on the supplied file
 * @param inFile The file to validate
 * @throws FileEditorException
 */
private void validate(File inFile) throws FileEditorException {
    try {
        // A null file reaches getAbsolutePath and raises NullPointerException, which the catch
        // still wraps.
        if(inFile == null || !inFile.exists())
            throw new FileNotFoundException(inFile.getAbsolutePath());
        if(!inFile.canRead())
            throw new IOException("Cannot read file " + inFile.getAbsolutePath());
    }
    catch (Exception ex) {
        throw new FileEditorException(ex);
    }
}
}
