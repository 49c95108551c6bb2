package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.IClassListener;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.pages.errors.IInstallationChecker;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableCell;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableNode;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableSection;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.json.simple.JSONArray;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class LoadedClassViewerPage extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IDecompiler decompiler;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IInstallationChecker checker;

    public static final String PAGE_URL = "debugLoadedClassViewer";
    /**
     * Sorted set shared across requests. The sorting makes root and child nodes appear in
     * alphabetical order, and names re-added by a later full render collapse into the existing
     * entries.
     */
    private TreeSet<String> classNameStore = new TreeSet<>();

    @Override
    protected void doCommand() throws Exception {
        // A non-null error from the checker becomes the whole response, and no tree is built.
        String error = checker.getErrorContent();
        if (error != null) {
            setPageString(error);
            return;
        }

        PageBuilder builder = new PageBuilder("loadedClassViewerPage", "Class Viewer");
        builder.addSetHomePageButton();
        builder.addRefreshButton();
        builder.addCssSource(buildBundleResourceLink("/css/loadedclassviewer.css"));
        builder.addJsSource(buildBundleResourceLink("/js/loadedclassviewer.js"));

        processFullPage(builder);
    }

    private void processFullPage(PageBuilder builder) {

        // Only the exact string "true" selects the lazy-expansion reply. classPath is unescaped
        // here but is used only on that path.
        boolean treeUpdate = parameters.containsKey("refreshTree") && parameters.get("refreshTree").equals("true");
        String classPath = Formatter.urlUnEscape(parameters.get("classPath"));

        ColumnSection classViewerColumns = new ColumnSection("__class_viewer_col", "Class Viewer");
        classViewerColumns.setShowHeader(false);
        classViewerColumns.setRatio(4);

        TreeTableSection treeTableSection = new TreeTableSection("loaded_classes", "Loaded CLasses",
                Collections.singletonList(new TreeTableCell("")));
        ButtonControl refreshControl = new ButtonControl("btn__table_class_refresh", "", "", IControl.Icon.reload);
        treeTableSection.addTopControl(refreshControl);

        treeTableSection.setExpandable(true);
        treeTableSection.setUpdatable(false);
        treeTableSection.setShowHeader(false);
        treeTableSection.setClickableNodeNames(true);

        classViewerColumns.addLeftSection(treeTableSection);

        // For a lazy expansion the response is just the child nodes as a JSON array, not the page
        // assembled by the caller.
        if (treeUpdate) {
            updateProjectView(classPath);
            return;
        }

        // The store is filled before splitting. For example, java.lang.String yields the root
        // "java", while a default-package class named Foo has no dot and becomes a leaf link
        // directly.
        storeClassNames(classNameStore);
        Set<String> roots = new HashSet<>();
        for (String clazzName : classNameStore) {

            String[] split = clazzName.split("\\.");
            if (split.length > 1) {
                // The roots set keeps one node per first segment, so java.lang.String and
                // java.util.List add a single "java" root.
                if (!roots.contains(split[0])) {
                    TreeTableCell treeTableCell = new TreeTableCell(split[0]);
                    TreeTableNode treeTableNode = new TreeTableNode(Collections.singletonList(treeTableCell));
                    // The lazy URL points back to this page with the first segment as classPath,
                    // which checkChildren then expands by one level.
                    treeTableNode.setLazyUrl(
                            Link.reactorCommand(getPageUrlId(), "&classPath=" + Formatter.urlEscape(split[0]) + "&refreshTree=true"));

                    treeTableSection.addRoot(treeTableNode);

                    treeTableCell.setClasses(" package ");

                    roots.add(split[0]);
                }
            } else {
                String url = Link.reactorCommand("decompile", "&classname=" + Formatter.urlEscape(clazzName) + "&full&refresh=true&sourcePage=classViewer");
                String link = "<a class='classFileNavigate fakeNav'data-sourcefilelink=\"" + url + "\">";
                link += clazzName;
                link += "</a>";
                TreeTableCell treeTableCell = new TreeTableCell("");
                treeTableCell.setValue(link);
                treeTableCell.setClasses(" classFile typeJavaFile");
                treeTableCell.setEscape(false);
                TreeTableNode treeTableNode = new TreeTableNode(Collections.singletonList(treeTableCell));
                treeTableSection.addRoot(treeTableNode);
                roots.add(clazzName);
            }
        }

        // The right column holds this placeholder until a class is chosen.
        TextSection noSource = new TextSection("decompiled_src", "No class file selected! Please select a file to view.",
                "No class file selected!");
        classViewerColumns.addRightSection(noSource);

        builder.addSection(classViewerColumns);
        setPageString(builder.toJSONString());
    }

    /**
     * Serialises the child nodes for classPath as a JSON array and makes that array the entire
     * response.
     */
    private void updateProjectView(String classPath) {
        TreeTableNode[] nodes = checkChildren(classPath);

        JSONArray arr = new JSONArray();
        for (TreeTableNode node: nodes) {
            arr.add(node.toJSON());
        }

        setPageString(arr.toJSONString());
    }

    private void storeClassNames(TreeSet<String> cache) {
        JvmtiApi.listClasses(new IClassListener() {
            @Override
            public void classFound(Class clazz) {
                if (decompiler.canDecompile(clazz)) {
                    cache.add(clazz.getName());
                }
            }
        });
    }

    private TreeTableNode[] checkChildren(String classPath) {
        List<TreeTableNode> nodes = new ArrayList<>();
        List<String> seenPackageNames = new ArrayList<>();
        for (String clazzName : classNameStore) {
            // The prefix test alone would let classPath com.foo match com.foobar.X. The segment
            // comparison below rejects that case because foo differs from foobar.
            if (clazzName.startsWith(classPath)) {
                String[] classPathSplit = classPath.split("\\.");
                String[] clazzNameSplit = clazzName.split("\\.");

                if (classPathSplit.length > 0 && clazzNameSplit.length > 0) {

                    int packageIndex = classPathSplit.length - 1;
                    // if the package names at this part are the same
                    if (classPathSplit[packageIndex].equals(clazzNameSplit[packageIndex])) {
                        // The remainder starts with a dot, so its split has an empty first
                        // element. For classPath com.foo, the class com.foo.Qux leaves .Qux,
                        // giving two parts (a class leaf), and com.foo.bar.Baz leaves .bar.Baz,
                        // giving three parts (subpackage bar). A name equal to classPath leaves an
                        // empty remainder of one part and adds nothing.
                        String remainingPackage = clazzName.substring(classPath.length());
                        String[] split = remainingPackage.split("\\.");
                        if (split.length == 2) {
                            String url = Link.reactorCommand("decompile",
                                    "&classname=" + Formatter.urlEscape(clazzName) + "&full&refresh=true&sourcePage=classViewer");
                            String link = "<a class='classFileNavigate fakeNav'data-sourcefilelink=\"" + url + "\">";
                            link += split[1];
                            link += "</a>";

                            TreeTableCell treeTableCell = new TreeTableCell("");
                            treeTableCell.setValue(link);
                            treeTableCell.setClasses(" classFile typeJavaFile");
                            treeTableCell.setEscape(false);

                            TreeTableNode treeTableNode = new TreeTableNode(Collections.singletonList(treeTableCell));
                            nodes.add(treeTableNode);
                        } else if (split.length > 2) {
                            String dir = split[1];
                            // Many classes under the same subpackage reach this branch, so
                            // seenPackageNames keeps one node per name within this reply. Its lazy
                            // URL extends classPath by that name, for example com.foo.bar.
                            if (!seenPackageNames.contains(dir)) {
                                TreeTableCell treeTableCell = new TreeTableCell(dir);
                                TreeTableNode treeTableNode = new TreeTableNode(Collections.singletonList(treeTableCell));
                                treeTableNode.setLazyUrl(Link
                                        .reactorCommand(getPageUrlId(), "&classPath=" + Formatter.urlEscape(classPath + "." + dir) + "&refreshTree=true"));
                                nodes.add(treeTableNode);
                                treeTableCell.setClasses(" package ");
                                seenPackageNames.add(dir);
                            }
                        }
                    }
                }
            }
        }
        return nodes.toArray(new TreeTableNode[0]);
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    protected void bindDecompiler(final IDecompiler decompiler) {
        this.decompiler = decompiler;
    }

    protected void unbindDecompiler(final IDecompiler decompiler) {
        // Clears the reference only when the instance being unbound is the one held, so a
        // replacement that was bound first is kept.
        if (this.decompiler == decompiler) {
            this.decompiler = null;
        }
    }

    protected void bindChecker(final IInstallationChecker checker) {
        this.checker = checker;
    }

    protected void unbindChecker(final IInstallationChecker checker) {
        if (this.checker == checker) {
            this.checker = null;
        }
    }
}
