package com.valbevan.fusionreactor.plugin.jvmti.heap.pages;

import com.valbevan.fusionreactor.plugin.jvmti.GCPathEntry;
import com.valbevan.fusionreactor.plugin.jvmti.IGCRootsListener;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.heap.config.IHeapConfig;
import com.valbevan.fusionreactor.plugin.jvmti.impl.NamingUtils;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableCell;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableNode;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableSection;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

/**
 * A page which finds the current rooted references in the Java heap
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@SuppressWarnings("unused") // This class is used as a component so the fields are "unused"
public class HeapGcRootsPage extends PageContributorImpl {
    /**
     * Page id used in reactor command links, including the per-row buttons built in createNode.
     */
    public static final String PAGE_URL = "debugGcRoots";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IDecompiler decompiler;


    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IHeapConfig heapConfig;

    /**
     * Static because createNode and generate are static; they stay null until activate has run.
     */
    private static String fieldUrl;
    private static String staticFieldUrl;
    private static String arrayUrl;

    @Override
    protected void activate(ComponentContext componentContext) {
        super.activate(componentContext);
        // Load up all the icons.
        fieldUrl = buildBundleResourceLink("/icons/Field.gif");
        staticFieldUrl = buildBundleResourceLink("/icons/StaticField.gif");
        arrayUrl = buildBundleResourceLink("/icons/array.png");
    }

    @Override
    protected void doCommand() throws Exception {
        // The class to search for, given in display form and converted to a JVM signature before
        // the native call.
        String searchClass = parameters.get("search");

        if (searchClass == null || searchClass.isEmpty()) {
            setPageString(ResponsePage.errorResponse("'search' parameter is missing").toJSONString());
            return;
        }

        String sig = NamingUtils.displayToSignature(searchClass);


        // Each of limit, maxDepth and timeout can be overridden per request; a non-numeric value
        // throws NumberFormatException. Depth and timeout otherwise come from the config, where -1
        // means unlimited.
        int uiLimit = 500;
        String uiLimitString = parameters.get("limit");
        if (uiLimitString != null) {
            uiLimit = Integer.parseInt(uiLimitString);
        }
        int maxDepth = heapConfig.getGcRootsMaxDepth();
        String maxDepthString = parameters.get("maxDepth");
        if (maxDepthString != null) {
            maxDepth = Integer.parseInt(maxDepthString);
        }

        boolean timedOut = false;
        long timeout = heapConfig.getGcRootsApiTimeout();
        
        String timeoutString = parameters.get("timeout");
        if (timeoutString != null) {
            timeout = Long.parseLong(timeoutString);
        }

        GCRootListener listener = new GCRootListener();
        // A timeout is not an error: whatever root the listener received before the timeout is
        // still rendered, and a notice is added offering a rerun.
        try {
            JvmtiApi.gcRoots(listener, sig, timeout, maxDepth);
        } catch ( TimeoutException te) {
            timedOut = true;
        }
        

        GCPathEntry root = listener.getRoot();

        PageBuilder builder = new PageBuilder("gcRoots", "Garbage Collection Roots for " + searchClass);
        builder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));
        builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
        
        if (timedOut) {
            String settingsLink = Link.reactorCommand("debugHeapConfig");
            // The rerun link doubles the timeout, e.g. 5000 ms becomes 10000 ms. The class name is
            // URL encoded because it becomes a query parameter.
            String link = Link.reactorCommand("debugGcRoots", "&search=" + URLEncoder.encode(searchClass, "UTF-8") + "&timeout=" + (timeout * 2));
            
            StringBuilder message = new StringBuilder();
            message.append("The Garbage Collection roots scanner timed out after <b>");
            message.append(timeout);
            message.append("</b> ms, ");
            message.append("Click <a class='frNavigate' href='");
            // The link is HTML escaped because it is placed inside a single-quoted href attribute.
            message.append(escapeHtml(link));
            message.append("'>here</a> re-run the page with the timeout doubled (");
            message.append(timeout * 2);
            message.append(" ms) or increase the timeout setting in the <a class='frNavigate' href='");
            message.append(settingsLink);
            message.append("'>Memory->Settings</a> page");
            
            builder.addTextSection(message.toString(), " left alert alert-info");
        }

        // The listener may never be called, so the root can be null as well as empty.
        if (root == null || root.getQuantity() == 0) {
            // The search text comes from the request and is escaped before it is put into HTML.
            builder.addTextSection("Cannot find any live objects for " + "class " + escapeHtml(searchClass), " left alert alert-info");
        } else {
            builder.addTextSection("Garbage Collections roots is not complete.   Only 10 levels of depth are currently being shown and any " + "node which is less than " + ("5% of its parent have been excluded."), " left alert alert-info");
            builder.addSection(generate(root, decompiler.isAvailable(), uiLimit));
        }

        setPageString(builder.toJSONString());
    }

    /**
     * Escapes the five HTML special characters, including both quote kinds, so the result can be
     * used in text and in either style of quoted attribute.
     */
    private static String escapeHtml(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Create a single {@link TreeTableNode} for the provided {@link GCPathEntry}
     * <p>
     * The node shows the reference class (optionally as a decompile link) and field name, or the
     * reference kind when there is no class, along with the quantity and size of the reference.
     *
     * @param pathEntry     the reference to convert
     * @param decompileLink whether to include a link to decompile with the output
     * @param isRoot        is this the GC Root entry
     * @param rootSize      the size of the GC root entry
     * @return the new tree table node
     */
    public static TreeTableNode createNode(GCPathEntry pathEntry, boolean decompileLink, boolean isRoot, long rootSize) {
        // Builds one row of the tree. The cells are created with escaping turned off because they
        // hold markup built here.
        int refKind = pathEntry.getReferenceKind();

        StringBuilder nameStr = new StringBuilder();
        String classname = null;
        
        Class referenceClass = pathEntry.getReferenceClass();
        if (referenceClass != null) {
            classname = NamingUtils.internalToDisplay(referenceClass.getName());
            nameStr.append("<span class='traceClass'>");
            if (decompileLink) {
                String decompileClass = classname.replace("[]", "");
                nameStr.append("<a class='decompileLink' href='").append(Link.reactorCommand("decompile", "&classname=" + decompileClass)).append("'>").append(classname).append("</a>");
            } else {
                nameStr.append(classname);
            }
            nameStr.append("</span>");

            String fieldName = pathEntry.getFieldName();
            if (fieldName != null) {
                nameStr.append(".<span class='traceMethod'>");
                nameStr.append(fieldName);
                nameStr.append("</span>");
            }
        } else {
            nameStr.append("<b>");
            String referenceType = GCPathEntry.referenceKindToString(pathEntry.getReferenceKind());
            nameStr.append(referenceType);
            nameStr.append("</b>");
        }

        TreeTableCell nameCell = new TreeTableCell(nameStr.toString());
        nameCell.setEscape(false);

        TreeTableCell quantityCell = new TreeTableCell(Formatter.addCommas(pathEntry.getQuantity()));
        quantityCell.setEscape(false);
        quantityCell.setClasses("jvmti-mid-col");

        // The size is given as a share of the root size, e.g. 512 of 2048 shows " 25.0%". The root
        // row is always 100%, and a root size of zero gives NaN or Infinity rather than an
        // exception.
        double percentage = ((double) pathEntry.getSize() / rootSize) * 100d;

        String button = "<button "+
            "id=\"gcRoots_1\" "+
            "type=\"button\" "+
            "name=\"gcRoots_1\" "+
            "title=\"GC Roots\" "+
            "class=\"btn btn-small no-text doCommand " +(isRoot || classname==null ? "disabled" : "")+ "\" "+
            ""+(isRoot || classname==null ? "disabled=\"\"" : "")+ ""+
            "data-id=\"gcRoots_1\" "+
            "data-cmd=\"?p="+PAGE_URL+"&amp;search="+classname+"\"><i "+
            "class=\"icon-sitemap icon-rotate-180\"></i></button>";
        
        TreeTableCell sizeCell = new TreeTableCell(Formatter.addCommas(pathEntry.getSize()) + " (" + String.format("%4.1f", percentage) + "%)" + button);
        sizeCell.setEscape(false);
        sizeCell.setClasses("right-col");

        TreeTableNode node = new TreeTableNode(Arrays.asList(nameCell, quantityCell, sizeCell));

        // Set an icon based on the reference kind: 8 static field, 2 field, 3 array element
        if (refKind == GCPathEntry.JVMTI_HEAP_REFERENCE_STATIC_FIELD) {
            node.setIcon(staticFieldUrl, "Static Field Reference");
        } else if (refKind == GCPathEntry.JVMTI_HEAP_REFERENCE_FIELD) {
            node.setIcon(fieldUrl, "Field Reference");
        } else if (refKind == GCPathEntry.JVMTI_HEAP_REFERENCE_ARRAY_ELEMENT) {
            node.setIcon(arrayUrl, "Array Element Reference");
        }

        return node;
    }

    /**
     * Given the root entry, generate the {@link TreeTableSection} for UI construction
     * <p>
     * This sets up the headers etc
     *
     * @param root          the root path entry - this has the current tree
     * @param decompileLink whether to include a link to the decompiler in our data model
     * @param uiLimit       the requested UI limit
     * @return the new {@link TreeTableSection} that can be added to a {@link PageBuilder}
     */
    public static TreeTableSection generate(GCPathEntry root, boolean decompileLink, int uiLimit) {
        ArrayList<TreeTableCell> varColumns = new ArrayList<>();

        TreeTableCell nameHeaderCell = new TreeTableCell("Reference Path");
        nameHeaderCell.setWidth(65);
        varColumns.add(nameHeaderCell);

        TreeTableCell countHeaderCell = new TreeTableCell("Retaining Quantity");
        countHeaderCell.setWidth(15);
        countHeaderCell.setClasses("text-right");
        varColumns.add(countHeaderCell);

        TreeTableCell sizeHeaderCell = new TreeTableCell("Retaining Size");
        sizeHeaderCell.setWidth(20);
        sizeHeaderCell.setClasses("text-right button-offset");
        varColumns.add(sizeHeaderCell);

        TreeTableSection treeTable = new TreeTableSection("__gcroots_treetable", "", varColumns);
        treeTable.setShowHeader(false);
        treeTable.setClass("gcroots-table");
        treeTable.setExpandable(true);
        treeTable.setInitialStateExpanded(false);
        // The root size is passed down unchanged so that every row's percentage is relative to the
        // root and not to its parent.
        TreeTableNode rootTreeNode = createNode(root, decompileLink, true, root.getSize());
        treeTable.addRoot(rootTreeNode);

        addChildren(rootTreeNode, root, decompileLink, root.getSize(), uiLimit);

        return treeTable;
    }

    /**
     * Convert the current children of the parent path entry to UI
     * <p>
     * This is a recursive call to {@link #addChildren(TreeTableNode, GCPathEntry, boolean, long, int)} for the children of the entry
     *
     * @param parentTreeNode the parent {@link TreeTableNode}
     * @param parentPathEntry the parent {@link GCPathEntry}
     * @param decompileLink whether to include the decompile link in the UI
     * @param rootSize      the size of the GC root entry
     * @param uiLimit       the number of rows still allowed below the root
     * @return the number of rows still allowed once these children are added
     */
    public static int addChildren(TreeTableNode parentTreeNode, GCPathEntry parentPathEntry, boolean decompileLink, long rootSize, int uiLimit) {
        List<GCPathEntry> children = parentPathEntry.getChildren();

        if (children != null) {
            for (GCPathEntry child : children) {
                if (uiLimit <= 0) {
                    break;
                }
                TreeTableNode childTreeNode = createNode(child, decompileLink, false, rootSize);
                parentTreeNode.addChild(childTreeNode);

                uiLimit = addChildren(childTreeNode, child, decompileLink, rootSize, uiLimit - 1);
            }
        }
        return uiLimit;
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    protected void bindDecompiler(IDecompiler decompiler) {
        this.decompiler = decompiler;
    }

    protected void unbindDecompiler(IDecompiler decompiler) {
        if (this.decompiler == decompiler) {
            this.decompiler = null;
        }
    }

    protected void bindHeapConfig(IHeapConfig heapConfig) {
        this.heapConfig = heapConfig;
    }

    protected void unbindHeapConfig(IHeapConfig config) {
        if (heapConfig == config) {
            heapConfig = null;
        }
    }

    /**
     * Keeps only the last root it is passed; it stays null when the native call reports nothing.
     */
    public static class GCRootListener implements IGCRootsListener {
        private GCPathEntry root;

        @Override
        public void gcRoots(GCPathEntry root) {
            this.root = root;
        }

        public GCPathEntry getRoot() {
            return root;
        }
    }
}
