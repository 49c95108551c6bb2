/*
 * Installs and removes the plugin servlet in a ColdFusion server's web.xml, deletes plugin jars,
 * and keeps a shared installs file recording where the plugin is installed. Each constructor
 * builds a FileResolver for the server and, when it is valid, reads the head of web.xml to set the
 * server's ColdFusion version. That version then chooses the servlet class that addServletToWebXML
 * writes. Every path goes through resolve, so the web.xml edits, the jar deletions and the
 * installDir stored in installs entries all follow the resolver's layout. The public operations
 * report failure by returning false.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MIHelper {

    /**
     * Maps logical names such as web.xml, installDir and jar file names to paths for this server.
     */
    private FileResolver      resolver;

    /**
     * Plugin version; it forms the servlet jar file name and is stored in installs entries.
     */
    private String            extensionsVersion;

    /**
     * Server being worked on; checkCFVersion stores the detected version in this object.
     */
    private CFServerInfo      server;

    /**
     * Builds server info from a home directory and names it after the last path element, e.g. home
     * "/opt/cf/wwwroot" gives the name "wwwroot".
     */
    public MIHelper(String home, String version) {

        server = new CFServerInfo(new File(home).getName(), home, null, false);
        resolver = new FileResolver(server);
        extensionsVersion = version;

        // Version detection needs a resolvable web.xml, so it runs only when the resolver is
        // valid.
        if (resolver.isValid()) {
            checkCFVersion();
        }

    }

    /**
     * Uses the given server info as is, so the resolver and the version check act on the caller's
     * object.
     */
    public MIHelper(CFServerInfo info, String version) {

        server = info;
        resolver = new FileResolver(info);
        extensionsVersion = version;
        if (resolver.isValid()) {
            checkCFVersion();
        }

    }

    public boolean isValid() {

        return resolver.isValid();
    }

    /**
     * Checks the same condition as isValid.
     */
    public boolean isUninstallValid() {

        return resolver.isValid();

    }

    public String resolve(String fileName) {

        return resolver.resolve(fileName);

    }

    /**
     * Parses an XML file into a DOM and normalizes it, which merges adjacent text nodes.
     */
    private static Document createXMLDoc(File XMLFile) throws Exception {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        DocumentBuilder parser = factory.newDocumentBuilder();

        // external entities and DTDs resolve to empty input
        parser.setEntityResolver(new EntityResolver() {

            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
                IOException {
                return new InputSource(new ByteArrayInputStream(new byte[0]));
            }
        });

        Document doc = parser.parse(new FileInputStream(XMLFile));
        doc.getDocumentElement().normalize();

        return doc;
    }

    /**
     * Serializes the DOM back over the same file with indentation, overwriting it in place.
     */
    private static void writeXMLFile(File XMLFile, Document doc) throws Exception {

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");

        // The identity transform does not emit a DOCTYPE by itself, so the public and system ids
        // are copied into output properties to keep the declaration in the rewritten file.
        if (doc.getDoctype() != null) {
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doc.getDoctype()
                .getPublicId());
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doc.getDoctype()
                .getSystemId());
        }

        transformer.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(XMLFile)));
    }

    /**
     * Reads only the first 400 bytes of web.xml and decodes them with the platform charset. The
     * first marker found sets the version, checked from 10 downward, with the Macromedia MX marker
     * mapping to 7. If no marker matches or reading fails, the version stays as it was and any
     * error is printed.
     */
    private void checkCFVersion() {

        try {

            byte[] text = new byte[400];
            FileInputStream stream = new FileInputStream(resolve("web.xml"));
            stream.read(text);
            stream.close();

            String str = new String(text);
            if (str.indexOf("Adobe ColdFusion 10") != -1) {
                server.setCfVersion(10);
            } else if (str.indexOf("Adobe ColdFusion 9") != -1) {
                server.setCfVersion(9);
            } else if (str.indexOf("Adobe ColdFusion 8") != -1) {
                server.setCfVersion(8);
            } else if (str.indexOf("Macromedia Coldfusion MX") != -1) {
                server.setCfVersion(7);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

    }

    /**
     * Adds the plugin servlet to web.xml and rewrites the file. Any failure, such as a missing or
     * unparsable file, prints the error and returns false.
     */
    public boolean addServletToWebXML() {

        try {

            File webXMLFile = new File(resolve("web.xml"));
            Document doc = createXMLDoc(webXMLFile);
            Element webAppNode = doc.getDocumentElement();

            // An earlier entry with this id is removed first, so a repeated install replaces the
            // entry instead of adding a second one.
            Element e = findElement(webAppNode, "servlet", "id",
                    "FusionReactorColdFusionPluginServlet");
            if (e != null) {
                webAppNode.removeChild(e);
            }

            // first servlet node
            Element servletNode = doc.createElement("servlet");
            servletNode.setAttribute("id", "FusionReactorColdFusionPluginServlet");

            // <servlet-name>
            Element servletNameNode = doc.createElement("servlet-name");
            setTextContent("FusionReactorColdFusionPluginServlet", servletNameNode);
            servletNode.appendChild(servletNameNode);

            // <servlet-class>
            Element servletClassNode = doc.createElement("servlet-class");
            // A version above 6 registers the ColdFusion bootstrap servlet class, and lower
            // versions register the plugin class directly. The servlet.class init-param names the
            // plugin class in both cases.
            setTextContent(server.getCfVersion() > 6
                    ? "coldfusion.bootstrap.BootstrapServlet"
                    : "com.valbevan.fusionreactor.plugin.coldfusion.FusionReactorColdFusionPluginServlet",
                    servletClassNode);
            servletNode.appendChild(servletClassNode);

            // init-param 1
            Element servletInitParam1Node = doc.createElement("init-param");
            Element initParam1Name = doc.createElement("param-name");
            setTextContent("servlet.class", initParam1Name);
            servletInitParam1Node.appendChild(initParam1Name);
            Element initParam1Value = doc.createElement("param-value");
            setTextContent(
                    "com.valbevan.fusionreactor.plugin.coldfusion.FusionReactorColdFusionPluginServlet",
                    initParam1Value);
            servletInitParam1Node.appendChild(initParam1Value);
            servletNode.appendChild(servletInitParam1Node);

            // <load-on-startup>
            Element servletLoadNode = doc.createElement("load-on-startup");
            // Containers start servlets with lower load-on-startup values first, so 9999 puts this
            // servlet after those with smaller values.
            setTextContent("9999", servletLoadNode);
            servletNode.appendChild(servletLoadNode);

            // Inserted before the first servlet-mapping element, which keeps servlet declarations
            // ahead of the mappings. If no mapping exists, the reference is null and DOM appends
            // the servlet at the end.
            webAppNode.insertBefore(servletNode, findElement(webAppNode, "servlet-mapping"));

            writeXMLFile(webXMLFile, doc);

            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }

    /**
     * Replaces all children of the node with a single text node. Null or empty text leaves the
     * node with no children.
     */
    private void setTextContent(String textContent, Node thisNode) throws DOMException {

        // remove all child nodes if there are any
        Node child;
        while ((child = thisNode.getFirstChild()) != null) {
            thisNode.removeChild(child);
        }
        if (textContent != null && textContent.length() != 0) {
            thisNode.appendChild(thisNode.getOwnerDocument().createTextNode(textContent));
        }
    }

    /**
     * Deletes a file or a whole directory tree, children first, because File.delete only removes
     * empty directories. A path that does not exist is not an error, and a failed delete throws
     * with the file name.
     */
    private void deleteFile(File file) throws IOException {

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) { // listFiles returns null on an I/O error

                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException(file.getName() + " could not be removed");
        }
    }

    /**
     * Deletes the servlet jar for this version; e.g. version "2.0" resolves
     * "fr-coldfusion-plugin-servlet-2.0.jar". Returns true when the path does not resolve or the
     * file is absent, and otherwise the result of the delete.
     */
    public boolean deleteJar() {

        String jarPath = resolve("fr-coldfusion-plugin-servlet-" + extensionsVersion + ".jar");

        if (jarPath != null) {
            File jar = new File(jarPath);
            if (jar.exists()) {
                return jar.delete();
            }
        }
        return true;
    }

    /**
     * Works like deleteJar, but for the fixed name "fr-coldfusion-plugin-1.0.0.jar".
     */
    public boolean deleteOldJar() {

        String version = "1.0.0";

        String jarPath = resolve("fr-coldfusion-plugin-" + version + ".jar");

        if (jarPath != null) {
            File jar = new File(jarPath);
            if (jar.exists()) {
                return jar.delete();
            }
        }

        return true;
    }

    /**
     * Removes both the servlet with id FusionReactorColdFusionMonitor and the plugin servlet,
     * rewriting web.xml after each removal. Returns true without writing when neither is present,
     * and false on any exception.
     */
    public boolean removeServletFromWebXML() {

        try {
            File webXMLFile = new File(resolve("web.xml"));

            Document doc = createXMLDoc(webXMLFile);
            Element webAppNode = doc.getDocumentElement();

            Element e = findElement(webAppNode, "servlet", "id", "FusionReactorColdFusionMonitor");

            if (e != null) {
                webAppNode.removeChild(e);
                writeXMLFile(webXMLFile, doc);
            }

            e = findElement(webAppNode, "servlet", "id", "FusionReactorColdFusionPluginServlet");

            if (e == null) {
                return true;
            }

            webAppNode.removeChild(e);
            writeXMLFile(webXMLFile, doc);

            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }

    /**
     * Returns the first descendant with the tag name, or null.
     */
    private Element findElement(Element root, String tagName) {

        return findElement(root, tagName, null, null);
    }

    /**
     * Searches all descendants of root in document order, not only its direct children. With attr
     * null the first element with the tag wins; otherwise the first whose attribute equals value
     * wins. Returns null when nothing matches.
     */
    private Element findElement(Element root, String tagName, String attr, String value) {

        NodeList nl = root.getElementsByTagName(tagName);
        if (attr == null && nl.getLength() > 0) {
            return (Element) nl.item(0);
        }
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) nl.item(i);
                if (e.getAttribute(attr).equals(value)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Records this server in the installs file, which holds a serialized int count followed by
     * name, version and path string triples.
     */
    public boolean addInstallEntry() {

        try {
            // Holds String[] triples. Arrays compare by identity, so the set never merges equal
            // triples, and duplicates are dropped only by the path check below.
            Set installs = new HashSet();
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(FileResolver.getInstallsPath()));

                int num = in.readInt();
                for (int i = 0; i < num; i++) {
                    String name = (String) in.readObject();
                    String installVersion = (String) in.readObject();
                    String path = (String) in.readObject();
                    // Paths are compared ignoring case. An entry for this install dir with the
                    // same version and name means there is nothing to do, so the method returns
                    // without rewriting. Any other entry for this dir is dropped and replaced
                    // below.
                    if (path.equalsIgnoreCase(resolve("installDir"))) {
                        if (extensionsVersion.equals(installVersion) && server.getName().equals(name)) {
                            in.close();
                            return true;
                        }
                    } else {
                        installs.add(new String[] { name, installVersion, path });
                    }
                }
                in.close();
            } catch (Exception e) {}

            // E.g. a file holding [A, 1.0, /x] and [B, 1.0, /y], with this server A at version 2.0
            // in /x, is rewritten with a count of 2, B's triple and [A, 2.0, /x], in set iteration
            // order.
            installs.add(new String[] { server.getName(), extensionsVersion, resolve("installDir") });

            ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(FileResolver.getInstallsPath()));
            out.writeInt(installs.size());
            for (Iterator i = installs.iterator(); i.hasNext();) {
                String[] deets = (String[]) i.next();
                for (int j = 0; j < 3; j++) {
                    out.writeObject(deets[j]);
                }
            }
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }

    /**
     * Drops every installs entry whose path matches this install dir, ignoring case, then rewrites
     * the file, or deletes it when no entries remain. A missing file or an unknown class while
     * reading is ignored, and any other IOException returns false.
     */
    public boolean removeInstallEntry() {

        try {
            Set installs = new HashSet();
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new FileInputStream(FileResolver.getInstallsPath()));

                int num = in.readInt();
                for (int i = 0; i < num; i++) {
                    String instanceName = (String) in.readObject();
                    String installVersion = (String) in.readObject();
                    String path = (String) in.readObject();
                    if (!path.equalsIgnoreCase(resolve("installDir"))) {
                        installs.add(new String[] { instanceName, installVersion, path });
                    }
                }
            } catch (FileNotFoundException e) {} catch (ClassNotFoundException e) {} finally {
                if (in != null) {
                    in.close();
                }
            }

            if (installs.size() > 0) {
                ObjectOutputStream out = new ObjectOutputStream(
                        new FileOutputStream(FileResolver.getInstallsPath()));
                out.writeInt(installs.size());
                for (Iterator i = installs.iterator(); i.hasNext();) {
                    String[] deets = (String[]) i.next();
                    for (int j = 0; j < 3; j++) {
                        out.writeObject(deets[j]);

                    }
                }
                out.close();
            } else {
                // With no entries left the file is truncated and then deleted, so afterwards it
                // does not exist, even if it was missing before.
                FileOutputStream out = new FileOutputStream(FileResolver.getInstallsPath());
                out.flush();
                out.close();
                deleteFile(new File(FileResolver.getInstallsPath()));
            }

            return true;
        } catch (IOException e) {
            return false;
        }

    }

    public FileResolver getFileResolver() {

        return resolver;
    }

    public CFServerInfo getCFServerInfo() {

        return server;
    }

    @Override
    public String toString() {

        // Server text followed by the detected ColdFusion version.
        return server.toString() + " CFVERSION: " + server.getCfVersion();
    }

}
