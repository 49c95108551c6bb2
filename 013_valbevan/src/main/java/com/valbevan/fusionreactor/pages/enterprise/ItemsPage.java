package com.valbevan.fusionreactor.pages.enterprise;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

import java.util.List;
import java.util.Map;

/**
 * A page that manages a list of items kept in the configuration under one prefix (for example the servers of the
 * Enterprise Dashboard, "remoting.server."): a table of the items and a form that adds a new item or, when the "id"
 * parameter names one, edits it.
 * <p>
 * Requests: "cmd=delete&amp;id=N" deletes item N ({@link #doOverrideDelete(Map)}); "submit" saves the form, whose
 * fields are named {@link #getFormIdPrefix()} + "__" + name: {@link #doBeforeSubmit(Map)} checks the submitted
 * values and turns them into configuration changes (keys with "__" for "."), which are then applied. A "checkid"
 * entry among those changes is not stored: it is passed on to the table of the answer (the item to test).
 */
public abstract class ItemsPage extends PageContributorImpl {

    /**
     * The parameter naming the item to edit or delete.
     */
    protected static final String ITEM_ID_PARAMETER = "id";

    private static final String CMD_PARAMETER = "cmd";
    private static final String DELETE_CMD = "delete";
    private static final String SUBMIT_PARAMETER = "submit";
    private static final String CHECK_ID = "checkid";

    /**
     * @return the configuration the items are kept in
     */
    public abstract IConfiguration getConfiguration();

    /**
     * @return the title of the form (adding or editing)
     */
    public abstract String getFormTitle();

    /**
     * @return the label of the form's submit button
     */
    public abstract String getFormSubmitButtonLabel();

    /**
     * @return the title of the table of items
     */
    public abstract String getTableTitle();

    /**
     * @return the configuration key holding the number of items, raised by one when an item is added; "" when the
     * page keeps no count
     */
    public abstract String getConfigCountString();

    /**
     * @return the text the table shows when there are no items
     */
    public abstract String getEmptyMessage();

    /**
     * @return the prefix of the items' configuration keys, e.g. "remoting.server."
     */
    public abstract String getConfigPrefix();

    /**
     * @return the heading of the page
     */
    public abstract String getPageTitle();

    /**
     * @return the id of the table of contents section the page belongs to
     */
    public abstract String getPageParentId();

    public abstract String[] getTableHeaders();

    public abstract double[] getTableWidths();

    /**
     * @return the rows of the table of items, with their actions
     */
    public abstract List<Row> getTableRows();

    /**
     * @param idPlaceholder the id of the item the form is for: a new id when adding, else the current item's id
     * @return the fields of the form
     */
    public abstract List<IField> getFormFields(String idPlaceholder);

    /**
     * @return the id a new item gets
     */
    public abstract String getNewItemId();

    /**
     * Deletes the item named by the "id" parameter.
     *
     * @return the outcome, shown above the page
     */
    public abstract ResponsePage doOverrideDelete(Map parameters);

    /**
     * Checks the submitted form and turns it into the configuration changes to apply.
     *
     * @return the changes (keys with "__" for "."; the value "__DELETE__" removes a key)
     * @throws SubmitException when the submitted values are not valid; nothing is saved
     */
    public abstract Map doBeforeSubmit(Map parameters) throws SubmitException;

    /**
     * @return whether the form adds a new item, i.e. no "id" parameter names an item to edit
     */
    public boolean isAdd() {
        String id = parameters.get(ITEM_ID_PARAMETER);
        return id == null || id.trim().length() == 0;
    }

    /**
     * @return the id of the item being edited, null when adding
     */
    public String getCurrentItemId() {
        return parameters.get(ITEM_ID_PARAMETER);
    }

    /**
     * @return the prefix of the form's field names: the configuration prefix with "__" for ".", e.g.
     * "remoting__server__"
     */
    public String getFormIdPrefix() {
        return getConfigPrefix().replace(".", "__");
    }

    @Override
    public void doCommand() throws Exception {
        ResponsePage response = null;
        if (DELETE_CMD.equals(parameters.get(CMD_PARAMETER))) {
            response = doOverrideDelete(parameters);
            // the item is gone: show the form for a new one
            parameters.remove(CMD_PARAMETER);
            parameters.remove(ITEM_ID_PARAMETER);
        } else if (parameters.containsKey(SUBMIT_PARAMETER)) {
            parameters.remove(SUBMIT_PARAMETER);
            response = submit();
        }
        buildPage(response);
    }

    @SuppressWarnings("unchecked")
    private ResponsePage submit() {
        Map changes;
        try {
            changes = doBeforeSubmit(parameters);
        } catch (SubmitException e) {
            return ResponsePage.errorResponse(e.getMessage());
        }
        if (changes == null) {
            return ResponsePage.errorResponse("Nothing to save.");
        }

        Object checkId = changes.remove(CHECK_ID);
        if (checkId != null) {
            parameters.put(CHECK_ID, String.valueOf(checkId));
        }

        String countKey = getConfigCountString();
        if (isAdd() && countKey != null && countKey.length() > 0) {
            changes.put(countKey, String.valueOf(getConfiguration().getIntValue(countKey, 0) + 1));
        }

        try {
            getConfiguration().applyChanges(changes);
        } catch (ConfigurationInvalidException e) {
            return ResponsePage.errorResponse("Validation Error", e.getMessage());
        }
        return ResponsePage.successResponse("Saved");
    }

    private void buildPage(ResponsePage response) {
        PageBuilder pageBuilder = new PageBuilder(getPageId(), getPageTitle());
        if (response != null) {
            pageBuilder.setResponse(response);
        }

        TableSectionBuilder table = pageBuilder.addTableSection(getPageId() + "_items", getTableTitle());
        table.setHeaders(getTableHeaders(), getTableWidths());
        table.setEmptyMessage(getEmptyMessage());
        for (Row row : getTableRows()) {
            table.addRow(row);
        }

        boolean add = isAdd();
        FormSectionBuilder form = pageBuilder.addFormSection(getPageId() + "_form", getFormTitle());
        FormSection section = form.getSection();
        for (IField field : getFormFields(add ? getNewItemId() : getCurrentItemId())) {
            section.addField(field);
        }
        String submitParameters = "&" + SUBMIT_PARAMETER + (add ? "" : "&" + ITEM_ID_PARAMETER + "=" + getCurrentItemId());
        form.setSubmitButton(getFormSubmitButtonLabel(), Link.reactorTocCommand(getPageId(), submitParameters, getPageParentId()),
                FormSectionBuilder.Position.Bottom);

        setPageString(pageBuilder.toJSONString());
    }
}
