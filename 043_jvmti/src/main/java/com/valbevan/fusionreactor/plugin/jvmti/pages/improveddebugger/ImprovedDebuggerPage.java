/*
 * Builds the main debugger screen as an empty layout: a Sources and Classes selector on the left,
 * a code area in the middle and a breakpoint panel on the right, above a bottom area. doCommand
 * returns the checker's error content if there is any. Otherwise a request with op goes to
 * doOperation, and a request without op gets the full page from processFullPage. The selector, the
 * breakpoint panel and the column sections are marked updatable, and the outer view is rendered
 * with the hide class.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages.improveddebugger;

import com.valbevan.fusionreactor.plugin.jvmti.pages.errors.IInstallationChecker;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabSection;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableCell;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class ImprovedDebuggerPage extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IInstallationChecker checker;
    public static final String PAGE_URL = "debugDebugger";

    @Override
    protected void doCommand() throws Exception {

        String error = checker.getErrorContent();
        if (error != null) {
            setPageString(error);
            return;
        }

        String op = parameters.get("op");
        if (op != null) {
            doOperation(op);
        } else {
            PageBuilder builder = new PageBuilder("debuggerPage", "Debugger");
            // Return starts hidden through the hide class, and its events go to the
            // improvedDebuggerThreadReturn function.
            ButtonControl returnButton = builder.addTopButton("thread_Return", "Return", "", IControl.Icon.arrowUp);
            returnButton.setClassNames(" hide ");
            returnButton.setEventFunction("improvedDebuggerThreadReturn");


            builder.addTopButton("btn_Add", "New Breakpoint", Link.reactorCommand("debugNewTrigger"));
            // This settings icon opens the one-click breakpoint dialog served by
            // ImprovedDebuggerOneClickPage under the debugDebuggerOneClick id.
            ButtonControl oneClickButton = builder.addTopButton("btn_Add", "", "", IControl.Icon.settings);
            oneClickButton.setEventFunction("improvedDebuggerOneClickDialog", Link.reactorCommand("debugDebuggerOneClick"));

            // Scripts and stylesheets are linked from this bundle's own resources through
            // buildBundleResourceLink.
            builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
            builder.addJsSource(buildBundleResourceLink("/js/improveddebugger.js"));
            builder.addCssSource(buildBundleResourceLink("/css/sourcecodeviewer.css"));
            builder.addCssSource(buildBundleResourceLink("/css/loadedclassviewer.css"));
            builder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));
            builder.addCssSource(buildBundleResourceLink("/css/improveddebugger.css"));

            processFullPage(builder);
        }
    }

    private void doOperation(String op) {
        // Only getNoText writes output. It returns the same __debugCodePlaceHolder section that
        // processFullPage puts in the middle column, with its "No file is selected." text. Any
        // other op leaves the page string unset here.
        if (op.equals("getNoText")) {
            TextSection noSource = new TextSection("__debugCodePlaceHolder", "No file is selected.", "No file is selected.");
            setPageString(noSource.toJSONString());
        }
    }

    private void processFullPage(PageBuilder builder) {
        // Each tree starts with a single empty cell, so the Sources and Classes tabs begin as
        // empty tables.
        TreeTableSection sourceView = new TreeTableSection("__debugSourceFilesViewPlaceHolder", "", Collections.singletonList(new TreeTableCell("")));
        TreeTableSection clazzView = new TreeTableSection("__debugClassFilesViewPlaceHolder", "", Collections.singletonList(new TreeTableCell("")));

        sourceView.setUpdatable(true);
        clazzView.setUpdatable(true);

        TextSection noSource = new TextSection("__debugCodePlaceHolder", "No file is selected.", "No file is selected.");

        TabPageBuilder tbp = new TabPageBuilder("source_tab", "Sources");
        tbp.addSection(sourceView);
        TabPageBuilder tbpClazz = new TabPageBuilder("class_tab", "Classes");
        tbpClazz.addSection(clazzView);

        // Both tab pages sit in one tab section that shows no header and is marked updatable.
        TabSectionBuilder tsb = new TabSectionBuilder(new TabSection("selection_tabs", "clazz and source selector"));
        tsb.setShowHeader(false);
        tsb.addTabPage(tbp.getTabPage());
        tsb.addTabPage(tbpClazz.getTabPage());
        tsb.setAsUpdatable(true);

        TextSection breakpointConfigPH = new TextSection("__debugTriggersPlaceHolder", "");
        breakpointConfigPH.setUpdatable(true);

        // create split view for code view and breakpoints
        ColumnSection topSection = new ColumnSection("__topSection", "") {
            // Extends the base JSON map rather than adding child sections. The left, mid and right
            // keys each hold a one-element list, and the ratio string gives their widths as span3,
            // span7 and span3.
            @Override
            protected Map getJsonObject() {
                Map jsonObject = super.getJsonObject();
                jsonObject.put("type", "improvedDebugger");
                jsonObject.put("doTop", "true");
                jsonObject.put("left", new ArrayList<>(Collections.singletonList(tsb.getSection())));
                jsonObject.put("mid", new ArrayList<>(Collections.singletonList(noSource)));
                jsonObject.put("right", new ArrayList<>(Collections.singletonList(breakpointConfigPH)));
                jsonObject.put("ratio", "span3:span7:span3");
                return jsonObject;
            }
        };
        topSection.setUpdatable(true);

        // The bottom area is an empty anonymous subclass, so it adds nothing to the base JSON.
        ColumnSection bottomSection = new ColumnSection("__bottomSection", "") {};
        bottomSection.setUpdatable(true);

        ColumnSection columnSection = new ColumnSection("__improvedDebugView", "IDE") {
            // The outer view stacks topSection above bottomSection, each given a full-width
            // span12, under the improvedDebugger type.
            @Override
            protected Map getJsonObject() {
                Map jsonObject = super.getJsonObject();
                jsonObject.put("type", "improvedDebugger");
                jsonObject.put("top", new ArrayList<>(Collections.singletonList(topSection)));
                jsonObject.put("bottom", new ArrayList<>(Collections.singletonList(bottomSection)));
                jsonObject.put("ratio", "span12:span12");
                return jsonObject;
            }
        };
        // The view starts hidden and without a header; nothing in this class removes the hide
        // class.
        columnSection.addClass(" hide ");
        columnSection.setShowHeader(false);
        columnSection.setUpdatable(true);
        builder.addSection(columnSection);

        setPageString(builder.toJSONString());
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }


    protected void bindChecker(IInstallationChecker checker) {
        this.checker = checker;
    }

    /**
     * Clears the field only when the departing checker is the bound one, so a late unbind does not
     * drop a newer binding.
     */
    protected void unbindChecker(IInstallationChecker checker) {
        if (this.checker == checker)
            this.checker = null;
    }

}
