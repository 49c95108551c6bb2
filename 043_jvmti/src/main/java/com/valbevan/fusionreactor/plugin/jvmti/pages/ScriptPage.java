/*
 * Serves a page for managing scripts from the injected inventory. doCommand first refuses the
 * request when scripting support is off or the installation checker reports a problem. It then
 * either renders the overview table or, when an "op" parameter is present, dispatches to an
 * action. Save, remove and enable answer with a redirect back to this page's URL, so the browser
 * reloads the table. Add and edit instead return an editor form whose Save button posts back with
 * op=save. Scripts are found by id by scanning the inventory's list on each request.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.impl.JVMTIComponent;
import com.valbevan.fusionreactor.plugin.jvmti.pages.errors.IInstallationChecker;
import com.valbevan.fusionreactor.plugin.jvmti.scripts.IScriptInventory;
import com.valbevan.fusionreactor.plugin.jvmti.scripts.Script;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.editor.EditorSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Activated immediately and without configuration; the two MANDATORY_UNARY references mean the
 * component activates only once one checker and one inventory are bound.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ScriptPage extends PageContributorImpl {

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IInstallationChecker checker;

    /**
     * Parallel to WIDTHS: five columns, but each row passes only four cell values, leaving the
     * last header empty.
     */
    private static final String[] HEADERS = new String[]{"Script", "Name", "MD5", "State", ""};
    /**
     * Column widths sum to 100 (25+25+30+10+10).
     */
    private static final double[] WIDTHS = new double[]{25, 25, 30, 10, 10};
    /**
     * Used both as this page's id and as the command target of every link built here.
     */
    public static final String PAGE_URL = "debugScripts";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IScriptInventory scriptsInv;

    /**
     * Order matters: the scripting flag is checked before the checker, and both are checked before
     * any parameter is read.
     */
    protected void doCommand() throws Exception {
        if (!JVMTIComponent.SCRIPT_SUPPORT_ENABLED) {
            setPageString(ResponsePage.errorResponse("Scripting is not available").toJSONString());
            return;
        }

        // A non-null result is already page content and is sent unchanged in place of this page.
        String error = this.checker.getErrorContent();
        if (error != null) {
            setPageString(error);
            return;
        }

        // Only the presence of the key is tested, so an unrecognised op value still goes to
        // doOperation rather than the table.
        if (this.parameters.containsKey("op")) {
            doOperation();
        } else {
            generateOverviewTable();
        }
    }

    protected void generateOverviewTable() throws InvalidSyntaxException {
        PageBuilder builder = new PageBuilder(this.getPageUrlId(), "Scripts");
        builder.addTopButton("btn_Add", "Add", Link.reactorCommand(PAGE_URL, "&op=add"));
        builder.addSetHomePageButton();
        builder.addRefreshControl(PageBuilder.RefreshValue.None);

        TableSectionBuilder table = builder.addTableSection("scripts", "Scripts");
        table.setShowHeader(false);
        table.setHeaders(HEADERS, WIDTHS);

        Collection<Script> scripts = this.scriptsInv.list();

        for (Script script : scripts) {
            // Rows are styled "success" or "error" by validity, and the State cell shows the
            // literal "true" or "false".
            RowBuilder scriptRow = table.addRow("row_id_" + script.getId(), script.isValid() ? "success" : "error", new String[]{script.getFilename(), script.getName(), script.getMd5CheckSum(), String.valueOf(script.isValid())});
            // A valid script gets a checked, disabled button, so only invalid scripts offer an
            // enable action; the command runs in the background.
            ButtonControl stateButton = new ButtonControl("state_" + script.getId(), "Enable", Link.reactorCommand(PAGE_URL, "&op=enable&id=" + script.getId()), script.isValid() ? IControl.Icon.check : IControl.Icon.uncheck, "backgroundCmd");
            stateButton.setShowLabel(false);
            if (script.isValid()) {
                stateButton.setDisabled(true);
            }
            scriptRow.addAction(stateButton);

            // Opens the editor form for this script via op=edit.
            ButtonControl saveButton = new ButtonControl("edit_" + script.getId(), "Edit", Link.reactorCommand(PAGE_URL, "&op=edit&id=" + script.getId()), IControl.Icon.edit, "backgroundCmd");
            saveButton.setShowLabel(false);
            scriptRow.addAction(saveButton);

            ButtonControl removeButton = new ButtonControl("remove_" + script.getId(), "Remove", Link.reactorCommand(PAGE_URL, "&op=remove&id=" + script.getId()), IControl.Icon.remove, "backgroundCmd");
            removeButton.setShowLabel(false);
            removeButton.setClassNames(" btn-danger");
            // The remove command is only sent after the user confirms this prompt.
            removeButton.setConfirmation("Do you really want to delete this script?");
            scriptRow.addAction(removeButton);

        }

        setPageString(builder.toJSONString());
    }

    /**
     * Ops are matched exactly and case-sensitively; a value matching none returns without setting
     * any page content.
     */
    public void doOperation() throws InvalidSyntaxException, IOException {
        String op = this.parameters.get("op");

        if (op.equals("save")) {
            doSave();
            return;
        }

        if (op.equals("add")) {
            showNewScriptPage();
            return;
        }

        if (op.equals("remove")) {
            doRemove();
            // The redirect is sent even when no script had the given id.
            setPageString(Link.redirectCommand(Link.reactorCommand(ScriptPage.PAGE_URL)));
            return;
        }

        if (op.equals("enable")) {
            doEnable();
            setPageString(Link.redirectCommand(Link.reactorCommand(ScriptPage.PAGE_URL)));
            return;
        }

        if (op.equals("edit")) {
            showEditScriptPage();
            return;
        }

    }

    /**
     * A missing id creates a new script from the code and name parameters; otherwise the matching
     * script is updated in place. An id matching nothing changes nothing but still redirects. A
     * non-numeric id makes Long.parseLong throw NumberFormatException, which this catch does not
     * handle.
     */
    public void doSave() {
        try {
            String id = this.parameters.get("id");
            if (id == null) {
                this.scriptsInv.create(this.parameters.get("code"), this.parameters.get("name"));
            } else {
                Script s = findById(Long.parseLong(id));
                if (s != null) {
                    s.setContents(this.parameters.get("code"));
                    s.setName(this.parameters.get("name"));
                }
            }

            setPageString(Link.redirectCommand(Link.reactorCommand(ScriptPage.PAGE_URL)));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Only an IOException from create reaches here; the reply is a JSON error with status
            // 503.
            setPageString(ResponsePage.errorResponse("Cannot save " + this.parameters.get("name")).toJSONString(), "application/json", "503 Service Unavailable");
        }
    }

    public void showNewScriptPage() {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Groovy Script");
        // The script supplies the jvmti_src_save function that the Save button calls.
        builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));

        FormSectionBuilder formSectionBuilder = builder.addFormSection("script_form", "");
        formSectionBuilder.setShowHeader(false);
        formSectionBuilder.addTextField("jvmti_script_name", "Script Name", "");

        EditorSection editorSection = new EditorSection("jvmti_source", "New Groovy Script", "", "groovy");
        editorSection.setShowHeader(false);
        builder.addSection(editorSection);

        // Save has no link of its own; it invokes jvmti_src_save with the save URL, so the client
        // script submits the form.
        ButtonControl saveBtn = builder.addBottomButton("save", "Save", null);
        // No id is appended, so doSave takes its create branch.
        saveBtn.setEventFunction("jvmti_src_save", new String[]{Link.reactorCommand(PAGE_URL, "&op=save")});

        builder.addBottomButton("cancel", "Cancel", Link.reactorCommand(PAGE_URL));
        setPageString(builder.toJSONString());
    }

    /**
     * An id matching no script leaves the page content unset; a missing or non-numeric id makes
     * parseLong throw.
     */
    public void showEditScriptPage() throws IOException {
        String id = this.parameters.get("id");
        Script s = findById(Long.parseLong(id));
        if (s != null) {
            String content = s.getContent();
            PageBuilder builder = new PageBuilder(this.getPageUrlId(), "Groovy Script");
            builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
            FormSectionBuilder formSectionBuilder = builder.addFormSection("script_form", "");
            formSectionBuilder.setShowHeader(false);
            formSectionBuilder.addTextField("jvmti_script_name", "Script Name", "", s.getName());
            EditorSection editorSection = new EditorSection("jvmti_source", "Edit Groovy Script", content, "groovy");
            editorSection.setShowHeader(false);
            builder.addSection(editorSection);
            ButtonControl btn = builder.addBottomButton("save", "Save", null);
            // Appending the script id makes doSave update this script instead of creating a new
            // one.
            btn.setEventFunction("jvmti_src_save", new String[]{Link.reactorCommand(ScriptPage.PAGE_URL, "&op=save&id=" + s.getId())});
            builder.addBottomButton("cancel", "Cancel", Link.reactorCommand(PAGE_URL));
            setPageString(builder.toJSONString());
        }
    }

    public void doRemove() {
        String id = this.parameters.get("id");
        Script s = findById(Long.parseLong(id));
        if (s != null) {
            this.scriptsInv.delete(s);
        }
    }

    public void doEnable() {
        String id = this.parameters.get("id");
        Script s = findById(Long.parseLong(id));
        if (s != null) {
            s.activate();
        }
    }

    /**
     * Linear scan returning the first script whose id matches, or null when none does.
     */
    private Script findById(long id) {
        List<Script> scripts = this.scriptsInv.list();
        for (Script script : scripts) {
            if (script.getId() == id) {
                return script;
            }
        }
        return null;
    }

    protected String getPageUrlId() {
        return PAGE_URL;
    }

    /**
     * Only users at the "manager" level may use this page.
     */
    protected String getRequiredUserLevel() {
        return "manager";
    }

    @SuppressWarnings("unused")
    protected void bindChecker(IInstallationChecker checker) {
        this.checker = checker;
    }

    @SuppressWarnings("unused")
    protected void unbindChecker(IInstallationChecker checker) {
        // The field is cleared only if it still holds the service being unbound, so a late unbind
        // of an old service does not wipe a newer binding.
        if (this.checker == checker)
            this.checker = null;
    }

    @SuppressWarnings("unused")
    protected void bindScriptsInv(IScriptInventory inventory) {
        this.scriptsInv = inventory;
    }

    protected void unbindScriptsInv(IScriptInventory inventory) {
        // Same guard as unbindChecker, applied to the inventory.
        if (this.scriptsInv == inventory)
            this.scriptsInv = null;
    }
}
