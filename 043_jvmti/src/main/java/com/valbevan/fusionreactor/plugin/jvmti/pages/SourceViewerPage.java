/*
 * Serves a source-code browser page with a tree of configured source roots on the left and a
 * read-only editor showing breakpoints on the right, plus a pop-up for managing those roots.
 * doCommand checks the installation first, then sends requests with an "op" parameter to the
 * configuration operations and all other requests to processFullPage. Within processFullPage,
 * "refresh" requests return only the editor JSON for one file and "refreshTree" requests return
 * one directory level of tree nodes, so the browser fills in folders lazily. Each configuration
 * operation changes the shared ISourceInventory and then redraws the configuration table from it.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.pages.errors.IInstallationChecker;
import com.valbevan.fusionreactor.plugin.jvmti.source.ISourceInventory;
import com.valbevan.fusionreactor.plugin.jvmti.source.SourceRoot;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.editor.Breakpoint;
import com.valbevan.fusionreactor.plugin.template.sections.editor.EditorSection;
import com.valbevan.fusionreactor.plugin.template.sections.editor.Marker;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableCell;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableNode;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiLookup;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.json.simple.JSONArray;

/**
 * A declarative-services component that is activated immediately and needs no configuration. Its
 * four service references are injected through the bind and unbind methods at the end of the
 * class.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class SourceViewerPage extends PageContributorImpl {

    /**
     * Supplies error content that replaces the whole page when the installation is not usable.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IInstallationChecker checker;

    /**
     * Holds the source roots. Every tree, editor load and configuration operation reads or changes
     * this one inventory.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ISourceInventory sources;

    /**
     * This reference is optional and dynamic, so it can become null at any time. When it is null
     * the editor simply shows no breakpoints.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile IJvmtiLookup debugLookup;

    /**
     * Only used to tell whether the running server is Lucee, which changes how breakpoints are
     * looked up and toggled.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IServerLookup serverLookup;

    /**
     * The page id returned by getPageUrlId. The tree node links are built from it, while the
     * configuration links spell out the same "debugSources" id directly.
     */
    public static final String PAGE_URL = "debugSources";

    // The tree view collapses chains of directories that contain only a single
    // directory into one dotted node. Directories with these names (and hidden
    // directories) are never collapsed.
    private static final String[] DIRECTORY_CONCAT_EXCLUSIONS = {"java", "test", "resources", "src", ".idea"};

    /**
     * Extensions set by the system property come first, followed by the built-in list. Empty
     * entries, such as the leading one when the property is unset or the ", ," in the list, are
     * skipped by isViewableFile.
     */
    private static final String VIEWABLE_FILES = System.getProperty("fr.jvmti.debugger.enabled.files", "") +
            ",.java, .cfc, .cfm, .groovy, .jsp, .json, .txt, .js, .xml, .yml, , .yaml, .py, .ts, .php, .config, .ru, .sh, .rb, .log, .html, .md";

    /**
     * Called when a FusionReactor command referencing this page's ID is received.
     */
    protected void doCommand() throws Exception {
        // A non-null error ends the request before anything else is built or any operation is run.
        String error = checker.getErrorContent();
        if (error != null) {
            setPageString(error);
            return;
        }

        // Call the template builder to create a base page
        PageBuilder builder = new PageBuilder("sourcesPage", "Sources");

        builder.addSetHomePageButton();

        // add the source viewer css
        builder.addCssSource(buildBundleResourceLink("/css/sourcecodeviewer.css"));
        // add the source viewer js
        builder.addJsSource(buildBundleResourceLink("/js/sourcecodeviewer.js"));

        // Operation requests write their own pop-up or JSON response, so the base builder prepared
        // above is only used for the full page.
        if (parameters.containsKey("op")) {
            try {
                doOperation();
            } catch (Exception e) {
                // Only operation failures are caught here. They are returned as a JSON error with
                // a 200 status, so the client reads the failure from the body, while exceptions
                // from processFullPage propagate out of doCommand.
                Log.logError("SourceViewerPage operation error", e);
                // respond with a JSON error
                setPageString(ResponsePage.errorResponse(e.getMessage()).toJSONString(), "application/json", "200 OK");
            }
        } else {
            // process full page
            processFullPage(builder);
        }
    }

    private void processFullPage(PageBuilder builder) {
        // Both flags count only when the parameter is exactly "true". Any other value falls
        // through to a full page render.
        boolean update = parameters.containsKey("refresh") && parameters.get("refresh").equals("true");
        boolean treeUpdate = parameters.containsKey("refreshTree") && parameters.get("refreshTree").equals("true");
        // Any request can carry addSource, and it is handled before the early returns below, so a
        // partial refresh can also register a root.
        String addSource = Formatter.urlUnEscape(parameters.get("addSource"));
        String sourcePath = Formatter.urlUnEscape(parameters.get("sourcePath"));

        // Add a Column section for the left and right columns
        ColumnSection sourceViewerColumns = new ColumnSection("__source_viewer_col", "Source Code Viewer");
        sourceViewerColumns.setShowHeader(false);
        sourceViewerColumns.setRatio(4);

        if (addSource != null) {
            // Trailing slashes are stripped so that "/work/app//" and "/work/app" are treated as
            // the same root. The root is added only when the inventory lookup finds no match.
            addSource = addSource.replaceAll("/+$", "");
            if (sources.lookup(addSource) == null) {
                sources.addRoot(new SourceRoot(new File(addSource)));
            }
        }

        // Both partial updates return before the root list is read. They write their own JSON
        // instead of the page builder's output.
        if (update) {
            updateCodeViewer(sourcePath, sourceViewerColumns);
            return;
        } else if (treeUpdate) {
            updateProjectView(sourcePath);
            return;
        }

        // The tree shows roots in the inventory's order, which the configuration page's up and
        // down buttons change.
        SourceRoot[] roots = sources.getRoots().toArray(new SourceRoot[0]);

        if (roots.length > 0) {
            builder.addSection(sourceViewerColumns);

            // tree table section listing the source roots
            TreeTableSection treeTableSection = new TreeTableSection("src_files",
                    "Sources",
                    Collections.singletonList(new TreeTableCell("")));
            // Nodes are not updatable and are built from a single empty-header column. Folders
            // load their children through the lazy URL set in getTreeNode.
            treeTableSection.setExpandable(true);
            treeTableSection.setUpdatable(false);
            treeTableSection.setShowHeader(false);
            treeTableSection.setClickableNodeNames(true);

            // button that opens the source configuration
            ButtonControl buttonControl = new ButtonControl("btn__Table_Source_Config",
                    "Configure Sources",
                    Link.reactorCommand("debugSources", "&op=config")
            );
            treeTableSection.addTopControl(buttonControl);

            // The refresh button carries no link or label, only the reload icon.
            ButtonControl refreshControl = new ButtonControl("btn__table_source_refresh", "", "", IControl.Icon.reload);
            treeTableSection.addTopControl(refreshControl);

            // Each root becomes a top-level node labelled with its absolute path.
            updateSources(treeTableSection, roots);

            sourceViewerColumns.addLeftSection(treeTableSection);

            // This text section reuses the id "src_code", which the editor section built in
            // updateCodeViewer also uses, so it marks the place a selected file will occupy.
            TextSection noSource = new TextSection("src_code",
                    "No source file selected! Please select a file to view.",
                    "No source file selected!");

            sourceViewerColumns.addRightSection(noSource);

            // Output the JSON of the page
            setPageString(builder.toJSONString());
        } else {
            // With no roots there are no columns at all, just a warning whose link opens the Add
            // Source pop-up.
            CustomSectionBuilder customSectionBuilder = builder.addTextSection("No source directories are configured.  Please click <a class='jvmtilink' href='" +
                    Link.reactorCommand("debugSources", "&op=add") + "'>here</a> to configure the location for your source code.", " left alert alert-warn");
            customSectionBuilder.setAsUpdatable(true);
            setPageString(builder.toJSONString());
        }
    }

    /**
     * Validity is checked before the enabled flag, so an invalid root is shown as invalid even
     * when it is also disabled.
     */
    private void updateSources(TreeTableSection treeTableSection, SourceRoot[] roots) {
        // for each of our 'roots', lets add a root to the tree table section
        for (SourceRoot root : roots) {
            File file = new File(root.getAbsolutePath());
            if (!root.isValid()) {
                treeTableSection.addRoot(getTreeNode(file, false, true, false));
            } else if (!root.isEnabled()) {
                treeTableSection.addRoot(getTreeNode(file, false, false, true));
            } else {
                treeTableSection.addRoot(getTreeNode(file, false));
            }
        }
    }

    /**
     * Answers a refreshTree request with the immediate children of one directory, as a JSON array
     * of sorted tree nodes.
     */
    private void updateProjectView(String sourcePath) {
        File currentFile = new File(sourcePath);
        TreeTableNode[] nodes = checkChildren(currentFile);

        // A node whose first cell has the value "src" is placed first, others are ordered by cell
        // value, and nodes with no value go last. File cells hold anchor markup rather than a bare
        // name, so they are compared by that markup and do not mix alphabetically with folder
        // names.
        Arrays.sort(nodes, new Comparator<TreeTableNode>() {
            @Override
            public int compare(TreeTableNode o1, TreeTableNode o2) {
                // Every node built by getTreeNode has exactly one cell, so the first value is the
                // whole label.
                TreeTableCell singleValue = (TreeTableCell) o1.getValues().toArray()[0];
                TreeTableCell singleValue2 = (TreeTableCell) o2.getValues().toArray()[0];
                if (singleValue != null && singleValue.getValue() != null) {
                    if (singleValue2 != null && singleValue2.getValue() != null) {
                        if (singleValue.getValue().equals("src")) {
                            return -1;
                        } else if (singleValue2.getValue().equals("src")) {
                            return 1;
                        } else {
                            return singleValue.getValue().compareTo(singleValue2.getValue());
                        }
                    } else {
                        return -1; // v1 wins
                    }
                } else if (singleValue2 != null && singleValue2.getValue() != null) {
                    return 1; // v2 wins
                } else {
                    return 0;
                }
            }
        });

        // Only the node array is written, not a full page, because the client inserts these nodes
        // under the expanded folder.
        JSONArray arr = new JSONArray();
        for (TreeTableNode node : nodes) {
            arr.add(node.toJSON());
        }
        setPageString(arr.toJSONString());
    }

    /**
     * Answers a refresh request with the JSON of a single editor section. When sourcePath is
     * missing, no response content is set.
     */
    private void updateCodeViewer(String sourcePath, ColumnSection sourceViewerColumns) {
        // lets load the contents of our text source file
        if (sourcePath != null) {
            String content;

            // Whether a file is viewable only decides whether its content is loaded. Breakpoint
            // support is decided separately by isBreakpointAllowed.
            if (isViewableFile(sourcePath)) {
                content = sources.loadFile(sourcePath, sourcePath);
            } else {
                // lets add some contents to the editor section
                content = "/**\n" +
                        "* This file type is not currently on the list of file inclusions to view.\n" +
                        "* You can manually enable this by adding\n" +
                        "* -Dfr.jvmti.debugger.enabled.files=\".comma,.separated,.list,.of,.file,.extensions\".\n" +
                        "* to your java arguments.\n" +
                        "**/\n";
            }


            // Only the displayed title gets the invisible left-to-right mark in front of a leading
            // "/". The unmarked path is kept for breakpoint lookup, file naming and the Lucee full
            // filename.
            String originalSourcePath = sourcePath;
            if (sourcePath.startsWith("/")) {
                sourcePath = "\u200e" + sourcePath;
            }

            // TODO: Fill in the appropriate type (java, cfml, js, etc.)
            EditorSection editorSection = new EditorSection("src_code", sourcePath, content, "java");
            editorSection.setReadOnly(true);
            editorSection.setMinLines(null);
            editorSection.setMaxLines(null);

            // For example, "/site/index.cfm" on a Lucee server sets this flag, while the same path
            // on any other server, or "/site/App.java" on Lucee, does not.
            boolean isLuceeFile = this.serverLookup.getServer().getServer() == Server.LUCEE &&
                    (originalSourcePath.endsWith(".cfm") || originalSourcePath.endsWith(".cfc"));
            // Breakpoints are added before the gutter handler, so existing breakpoints show even
            // for file types where clicking cannot set new ones.
            addBreakpointsToEditor(editorSection, originalSourcePath, isLuceeFile);

            File file = new File(originalSourcePath);
            if (isBreakpointAllowed(file)) {
                String fileName = file.getName();
                editorSection.setGutterClickFunction("toggle_breakpoint");
                Map<String, Object> clickData = new HashMap<>();
                clickData.put("filename", fileName);
                // The client posts gutter clicks to the debugToggleBreakpoint page. Only the bare
                // file name is sent, except on Lucee, where the escaped full path is added too.
                clickData.put("url", "?p=debugToggleBreakpoint");
                if (isLuceeFile) {
                    clickData.put("fullfilename", Formatter.urlEscape(originalSourcePath));
                }
                editorSection.setGutterClickData(clickData);
            }

            sourceViewerColumns.addRightSection(editorSection);
            setPageString(editorSection.toJSONString());
        }
    }

    /**
     * Lists one directory's children as tree nodes labelled by name, not by full path. A missing
     * or unreadable directory yields an empty array.
     */
    private TreeTableNode[] checkChildren(File fileToCheck) {
        ArrayList<TreeTableNode> nodes = new ArrayList<>();

        File[] children = getChildren(fileToCheck);
        if (children.length == 0) {
            return nodes.toArray(new TreeTableNode[0]);
        }

        for (File file : children) {
            if (isIncludedFile(file)) {
                nodes.add(getTreeNode(file, true));
            }
        }

        return nodes.toArray(new TreeTableNode[0]);
    }

    /**
     * Child nodes use this form, which marks nothing as invalid or disabled.
     */
    private TreeTableNode getTreeNode(File file, boolean useName) {
        return getTreeNode(file, useName, false, false);
    }

    /**
     * Builds one node whose single cell holds raw HTML, because escaping is turned off. Files get
     * a navigation link that triggers a refresh request, and directories get a label plus a lazy
     * URL for their children. Invalid and disabled roots show their absolute path and a tooltip
     * instead of any link or lazy loading.
     */
    private TreeTableNode getTreeNode(File file, boolean useName, boolean invalidRoot, boolean disabledRoot) {
        TreeTableCell treeTableCell = new TreeTableCell("");
        TreeTableNode treeTableNode = new TreeTableNode(Collections.singletonList(treeTableCell));

        treeTableCell.setEscape(false);
        StringBuilder classesToAdd = new StringBuilder();

        if (invalidRoot || disabledRoot) {
            treeTableCell.setValue(file.getAbsolutePath());
            if (invalidRoot) {
                classesToAdd.append(" invalidRoot ");
                treeTableCell.setTooltip("This source is invalid! Sources must exist and they must be a directory.");
            } else {
                classesToAdd.append(" disabledRoot ");
                treeTableCell.setTooltip("This source is disabled in the configuration.");
            }
        }

        // Only ".java" and ".jsp" files get the Java file style. Every other file, including
        // ".cfc", gets the generic style.
        if (file.isFile()) {
            if (file.getName().endsWith(".java") || file.getName().endsWith(".jsp")) {
                classesToAdd.append(" typeJavaFile ");
            } else {
                classesToAdd.append(" typeOtherFile ");
            }
            // The absolute path is URL-escaped into the link, and processFullPage unescapes it
            // back into sourcePath when the link is followed.
            String url = Link.reactorCommand(getPageUrlId(), "&sourcePath=" + Formatter.urlEscape(file.getAbsolutePath()) + "&refresh=true");
            String link = "<a class='sourceFileNavigate fakeNav'" + "data-sourcefilelink=\"" + url + "\">";

            if (useName) {
                link += file.getName();
            } else {
                link += file.getAbsolutePath();
            }

            link += "</a>";
            // For invalid or disabled roots the cell keeps the plain absolute path set above, so
            // the link built here is discarded.
            if (!invalidRoot && !disabledRoot) {
                treeTableCell.setValue(link);
            }
            treeTableCell.setClasses(" sourceFile " + classesToAdd.toString());
        } else {

            // Chains of single-subdirectory folders are merged into one dotted label. For example,
            // "com" holding only "example", which holds only "app", becomes "com.example.app". The
            // lazy URL then points at ".../com/example/app", so expanding the node skips the
            // folders in between.
            StringBuilder mergedPath = new StringBuilder();
            if (useName) {
                mergedPath.append(file.getName());
            } else {
                mergedPath.append(file.getAbsolutePath());
            }

            String absPath = file.getAbsolutePath();
            // The merge stops at the first excluded or hidden directory, at a directory holding
            // more than one entry, or at a single entry that is a file. So "proj" holding only
            // "src" stays "proj".
            if (isIncludedDir(file)) {
                File[] childrenOfDir = getChildren(file);
                while (childrenOfDir.length == 1 && childrenOfDir[0].isDirectory() && isIncludedDir(childrenOfDir[0])) {
                    mergedPath.append(".").append(childrenOfDir[0].getName());
                    absPath = childrenOfDir[0].getAbsolutePath();
                    childrenOfDir = getChildren(childrenOfDir[0]);
                }
            }

            treeTableCell.setValue(mergedPath.toString());

            // The empty check uses the first directory, not the end of the merged chain. A merged
            // chain always has at least one child here, so it is always marked expandable.
            if (!disabledRoot && !invalidRoot) {
                if (getChildren(file).length > 0) {
                    classesToAdd.append(" projectViewFolder ");
                    treeTableNode.setLazyUrl(Link.reactorCommand(getPageUrlId(), "&sourcePath=" + Formatter.urlEscape(absPath) + "&refreshTree=true"));
                } else {
                    classesToAdd.append(" projectViewFolderEmpty ");
                }
            }

            treeTableCell.setClasses(classesToAdd.toString());
        }

        return treeTableNode;
    }

    /**
     * Returns an empty array for a null file and for a path that listFiles cannot read, such as a
     * missing directory or a regular file. Callers can therefore test the length without checking
     * for null.
     */
    private File[] getChildren(File root) {
        if (root != null) {
            File[] list = root.listFiles();
            if (list == null) return new File[0];

            List<File> children = new ArrayList<>();
            for (File file : list) {
                if (isIncludedFile(file)) {
                    children.add(file);
                }
            }

            return children.toArray(new File[0]);
        }
        return new File[0];
    }

    /**
     * Fetches the breakpoint lines for the file from the debugger lookup. The Lucee form also
     * passes the full path, while the other form matches by bare file name only.
     */
    private void addBreakpointsToEditor(EditorSection editorSection, String filepath, boolean useFullFileName) {
        Map<Integer, Boolean> lineNumbers = new HashMap<>();

        if (debugLookup != null) {
            String fileName = new File(filepath).getName();
            lineNumbers = useFullFileName ?
                    debugLookup.getLocationsForFile(fileName, filepath) :
                    debugLookup.getLocationsForFile(fileName); // only return breakpoints for this file
        }

        for (Map.Entry<Integer, Boolean> bpLineNumberEntry : lineNumbers.entrySet()) {
            int bpLineNumber = bpLineNumberEntry.getKey();
            boolean enabled = bpLineNumberEntry.getValue();

            editorSection.addBreakpoint(new Breakpoint(bpLineNumber - 1, enabled ? "bp-active" : "bp-disabled"));
            editorSection.addMarker(new Marker(bpLineNumber - 1, 0, bpLineNumber - 1, 999,
                    enabled ? "bp-mark-red" : "bp-mark-gray", true, true));
        }
    }

    ///// Exclusion Methods ////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isViewableFile(String sourcePath) {
        // The list is split on every call, so extensions from the system property are read from
        // the value captured when the class was loaded.
        String[] inclusions = SourceViewerPage.VIEWABLE_FILES.split(",");
        for (String inclusion : inclusions) {
            String toCheck = inclusion.trim();
            // This is a plain suffix match. For example, "/a/Main.java" matches ".java" and stops
            // at the first hit, while "/a/Main.class" matches nothing and returns false.
            if (!toCheck.isEmpty() && sourcePath.endsWith(toCheck)) {
                return true;
            }
        }
        return false;
    }

    private boolean isIncludedFile(File file) {
        return true;
    }

    /**
     * Decides whether a directory may take part in name merging. "src", "java", "test",
     * "resources" and ".idea" return false, as does any name starting with a dot such as ".git". A
     * name like "com" returns true.
     */
    private boolean isIncludedDir(File file) {
        for (String exclusion : DIRECTORY_CONCAT_EXCLUSIONS) {
            String fileName = file.getName();
            if (fileName.equals(exclusion) || fileName.startsWith(".")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gutter clicks are enabled only for names ending in one of the suffixes in SourceRoot's
     * suffix set, which is separate from the viewable list.
     */
    private boolean isBreakpointAllowed(File file) {
        for (String fileType : SourceRoot.getFileSuffixSet()) {
            if (file.getName().endsWith(fileType)) {
                return true;
            }
        }

        return false;
    }

    ///// Config Methods ///////////////////////////////////////////////////////////////////////////////////////////////

    private void generateOverviewTable() {
        // Draws the Configure Sources pop-up: one row per root, in inventory order, each with up,
        // down, enable or disable, and remove actions. It is the response to config and to every
        // operation that changes a root.
        PopUpPageBuilder builder = new PopUpPageBuilder("config_pop", "Configure Sources");

        // Add behavior and styling to the configuration modal
        builder.addJsSource(buildBundleResourceLink("/js/sourcecodeviewer.js"));
        builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
        builder.addCssSource(buildBundleResourceLink("/css/sourcecodeviewer.css"));
        builder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));

        Collection<SourceRoot> roots = sources.getRoots();
        builder.addBottomButton("btn_Add", "Add Source", Link.reactorCommand("debugSources", "&op=add"));

        // The counter is 1-based. It keeps the row and button ids unique and sets the disabled
        // state of the end buttons.
        int i = 1;
        int size = roots.size();
        if (size == 0) {
            CustomSectionBuilder customSectionBuilder = builder.addTextSection("No source directories are configured. Please click <a class='jvmtilink' href='" +
                Link.reactorCommand("debugSources", "&op=add") + "'>here</a> to add a source directory.", " left alert alert-warn");
            customSectionBuilder.setAsUpdatable(true);
        } else {
            TableSectionBuilder table = builder.addTableSection("jvmti_sources", "Source Configuration");
            table.setShowHeader(false);

            for (SourceRoot root : roots) {
                String id = root.getId();

                String rootAbsolutePath = root.getAbsolutePath();
                if (rootAbsolutePath.startsWith("/")) {
                    rootAbsolutePath = "\u200e" + rootAbsolutePath;
                }

                // Rows for invalid roots get the "error" class, but they still offer every action.
                RowBuilder sourceRow = table.addRow("row_id_" + i,
                        " sourceConfigRow " + (root.isValid() ? "" : " error "),
                        new String[]{rootAbsolutePath});

                // The root id is URL-escaped twice before being put in the command link. The
                // operation reads it back from the "id" parameter for the inventory lookup.
                ButtonControl upButton = new ButtonControl("up_" + i, "Up",
                        Link.reactorCommand("debugSources", "&op=up&id=" + Formatter.urlEscape(Formatter.urlEscape(id))),
                        IControl.Icon.arrowUp, "backgroundCmd");
                upButton.setShowLabel(false);
                // With 3 roots, row 1 has up disabled and row 3 has down disabled, so a root
                // cannot be moved past either end.
                upButton.setDisabled((i == 1));
                sourceRow.addAction(upButton);

                ButtonControl downButton = new ButtonControl("down_" + i, "Down",
                        Link.reactorCommand("debugSources", "&op=down&id=" + Formatter.urlEscape(Formatter.urlEscape(id))),
                        IControl.Icon.arrowDown, "backgroundCmd");
                downButton.setShowLabel(false);
                downButton.setDisabled((i >= size));
                sourceRow.addAction(downButton);

                // The label names the action the button will take, and the icon shows the current
                // state. Disabled roots also get the warning style.
                ButtonControl stateButton = new ButtonControl("state_" + i, (root.isEnabled() ? "Disable" : "Enable"),
                        Link.reactorCommand("debugSources", "&op=toggleState&id=" + Formatter.urlEscape(Formatter.urlEscape(id))),
                        (root.isEnabled() ? IControl.Icon.check : IControl.Icon.uncheck), "backgroundCmd");
                stateButton.setShowLabel(false);
                if (!root.isEnabled()) {
                    stateButton.setClassNames(" btn-warning");
                }
                sourceRow.addAction(stateButton);

                ButtonControl removeButton = new ButtonControl("remove_" + i, "Remove",
                        Link.reactorCommand("debugSources", "&op=remove&id=" + Formatter.urlEscape(Formatter.urlEscape(id))),
                        IControl.Icon.remove, "backgroundCmd");
                removeButton.setShowLabel(false);
                removeButton.setClassNames(" btn-danger");
                sourceRow.addAction(removeButton);

                i++;
            }
        }

        setPageString(builder.toJSONString());
    }

    /**
     * Every action that changes a root redraws the overview table so the pop-up shows the new
     * order or state. An op value that is not recognised writes no response.
     */
    private void doOperation() {
        String op = parameters.get("op");

        if (op.equals("config")) {
            generateOverviewTable();
        } else if (op.equals("addConfirm")) {
            doAddConfirm();
            generateOverviewTable();
        } else if (op.equals("add")) {
            showAddModal();
        } else if (op.equals("remove")) {
            doRemove();
            generateOverviewTable();
        } else if (op.equals("toggleState")) {
            toggleState();
            generateOverviewTable();
        } else if (op.equals("up")) {
            up();
            generateOverviewTable();
        } else if (op.equals("down")) {
            down();
            generateOverviewTable();
        }
    }

    /**
     * Shows the Add Source form. The directory field autocompletes through the debugRestFilename
     * page, and both buttons submit the form through jvmtiSubmitForm.
     */
    private void showAddModal() {
        PopUpPageBuilder builder = new PopUpPageBuilder("add_pop", "Add Source");

        // Add behavior to the add source modal
        builder.addJsSource(buildBundleResourceLink("/js/sourcecodeviewer.js"));
        builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));

        FormSectionBuilder formSectionBuilder = builder.addFormSection("add_form", "");
        formSectionBuilder.setShowHeader(false);
        formSectionBuilder.addHeader("Add Source");
        TextField textField = formSectionBuilder.addTextField("filename",
                "Directory",
                "Source Root");
        textField.setAutoCompleteUrl(Link.reactorCommand("debugRestFilename"));

        formSectionBuilder.addTextField("x", "", "", "", "", "", null, "popup hide");

        IControl add = builder.addBottomButton("add_submit_btn", "Confirm", "");
        // Confirm posts the form to addConfirm, which adds the root and then returns the overview
        // table.
        add.setEventFunction("jvmtiSubmitForm", new String[]{Link.reactorCommand("debugSources", "&op=addConfirm")});

        IControl back = builder.addBottomButton("add_submit_btn", "Back", "");
        back.setEventFunction("jvmtiSubmitForm", new String[]{Link.reactorCommand("debugSources", "&op=config")});

        // The close control is hidden, so the pop-up is left through Back, which returns to the
        // configuration table.
        builder.hideClose();

        setPageString(builder.toJSONString());
    }

    /**
     * Adds the submitted directory as a root without first looking it up, unlike the addSource
     * path in processFullPage.
     */
    private void doAddConfirm() {
        String filename = parameters.get("filename");

        sources.addRoot(new SourceRoot(new File(filename)));
    }

    /**
     * Ids that are not found are ignored, so a repeated remove request still just redraws the
     * table.
     */
    private void doRemove() {
        String id = parameters.get("id");
        SourceRoot root = sources.lookup(id);
        if (root != null) {
            sources.remove(root);
        }
    }

    /**
     * Flips the root's enabled flag directly on the inventory's object. In the tree, disabled
     * roots are then shown without links or lazy loading.
     */
    private void toggleState() {
        String id = parameters.get("id");
        SourceRoot root = sources.lookup(id);
        if (root != null) {
            root.setEnabled(!root.isEnabled());
        }
    }

    /**
     * Moves the root earlier in the inventory order that both the tree and the overview table use.
     * Unknown ids are ignored.
     */
    public void up() {
        String id = parameters.get("id");
        SourceRoot root = sources.lookup(id);
        if (root != null) {
            sources.increasePriority(root);
        }
    }

    /**
     * Moves the root later in that order. Unknown ids are ignored.
     */
    public void down() {
        String id = parameters.get("id");
        SourceRoot root = sources.lookup(id);
        if (root != null) {
            sources.decreasePriority(root);
        }
    }

    /**
     * The user level required to access this page.
     */
    protected String getRequiredUserLevel() {
        // Only users at the "manager" level can open this page.
        return "manager";
    }

    protected String getPageUrlId() {
        return PAGE_URL;
    }

    protected void bindChecker(IInstallationChecker checker) {
        this.checker = checker;
    }

    /**
     * The field is cleared only when it still holds the instance being unbound. This way a
     * replacement that was bound first is not wiped out, and the same rule applies to the other
     * unbind methods.
     */
    protected void unbindChecker(IInstallationChecker checker) {
        if (this.checker == checker) {
            this.checker = null;
        }
    }

    protected void bindSources(ISourceInventory sources) {
        this.sources = sources;
    }

    protected void unbindSources(ISourceInventory inventory) {
        if (sources == inventory) {
            sources = null;
        }
    }

    protected void bindDebugLookup(IJvmtiLookup debugLookup) {
        this.debugLookup = debugLookup;
    }

    /**
     * Because this reference is dynamic, it may be unbound while requests are running.
     * addBreakpointsToEditor checks it for null before using it.
     */
    protected void unbindDebugLookup(IJvmtiLookup lookup) {
        if (debugLookup == lookup) {
            debugLookup = null;
        }
    }

    protected void bindServerLookup(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }

    protected void unbindServerLookup(IServerLookup lookup) {
        if (serverLookup == lookup) {
            serverLookup = null;
        }
    }
}
