package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.BooleanSelector;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.DescriptionField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.HeaderField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.HiddenField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextAreaField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;

import java.util.List;
import java.util.Map;

/**
 * Fills a {@link FormSection} field by field.
 */
public class FormSectionBuilder {

    /**
     * Where the submit button is shown.
     */
    public enum Position {
        Top, Bottom
    }

    private final FormSection section;
    private int headerCount;

    public FormSectionBuilder(FormSection section) {
        this.section = section;
    }

    public FormSection getSection() {
        return section;
    }

    public void setShowHeader(boolean showHeader) {
        section.setShowHeader(showHeader);
    }

    /**
     * @param tab the id of the heading whose group is shown first
     */
    public void setSelectedTab(String tab) {
        section.setSelectedTab(tab);
    }

    /**
     * Adds a heading; its id is made from the label.
     */
    public HeaderField addHeader(String label) {
        return addHeader("__header_" + (headerCount++) + "_" + (label == null ? "" : label.replaceAll("\\W+", "_")), label);
    }

    /**
     * Adds a heading with the given id, which {@link #setSelectedTab(String)} can name.
     */
    public HeaderField addHeader(String id, String label) {
        HeaderField header = new HeaderField(id, label);
        section.addField(header);
        return header;
    }

    /**
     * Adds a line of (HTML) text.
     */
    public DescriptionField addDescriptionField(String text) {
        return addDescriptionField(text, null);
    }

    /**
     * Adds a line of (HTML) text with the given CSS classes.
     */
    public DescriptionField addDescriptionField(String text, String className) {
        DescriptionField field = new DescriptionField(text, className);
        section.addField(field);
        return field;
    }

    /**
     * Adds a line of (HTML) text at the top of the selected tab's group (at the top of the form when no tab is
     * selected), e.g. the outcome of a test run from that tab.
     */
    public DescriptionField addDescriptionFieldToSelectedTab(String text, String className) {
        DescriptionField field = new DescriptionField(text, className);
        List<IField> fields = section.getFields();
        int index = 0;
        String tab = section.getSelectedTab();
        if (tab != null) {
            for (int i = 0; i < fields.size(); i++) {
                if (tab.equals(fields.get(i).getId())) {
                    index = i + 1;
                    break;
                }
            }
        }
        section.addField(index, field);
        return field;
    }

    public TextField addTextField(String id, String label, String info) {
        return addTextField(id, label, info, "");
    }

    public TextField addTextField(String id, String label, String info, String value) {
        TextField field = new TextField(id, label, value, "", info);
        section.addField(field);
        return field;
    }

    /**
     * Adds a text field with every option.
     *
     * @param placeHolder the text shown while the input is empty
     * @param special     a short text shown beside the input
     * @param validation  a check the value must pass (may be null)
     * @param className   the CSS classes of the field
     */
    public TextField addTextField(String id, String label, String info, String value, String placeHolder, String special,
                                  IControl.Validation validation, String className) {
        TextField field = new TextField(id, label, value, placeHolder, info);
        field.setSpecial(special);
        if (validation != null) {
            field.addKnownValidation(validation);
        }
        field.setClassNames(className);
        section.addField(field);
        return field;
    }

    public TextAreaField addTextAreaField(String id, String label, String info, String value) {
        TextAreaField field = new TextAreaField(id, label, value, info);
        section.addField(field);
        return field;
    }

    /**
     * Adds a password field, initially empty.
     */
    public PasswordField addPasswordTextField(String id, String label, String info) {
        PasswordField field = new PasswordField(id, label, "", info);
        section.addField(field);
        return field;
    }

    public HiddenField addHiddenTextField(String id, String value) {
        HiddenField field = new HiddenField(id, value);
        section.addField(field);
        return field;
    }

    /**
     * @param required whether a value must be given
     */
    public NumberField addNumberField(String id, String label, String info, String value, boolean required,
                                      NumberField.NumberFieldType type) {
        return addNumberField(id, label, info, value, null, required, type);
    }

    /**
     * @param units    a short text shown beside the input, e.g. "(KB)"
     * @param required whether a value must be given
     */
    public NumberField addNumberField(String id, String label, String info, String value, String units, boolean required,
                                      NumberField.NumberFieldType type) {
        NumberField field = new NumberField(id, label, value, type);
        field.setInfo(info);
        field.setSpecial(units);
        if (required) {
            field.addKnownValidation(IControl.Validation.isRequired);
        }
        section.addField(field);
        return field;
    }

    /**
     * @param values the option values mapped to their labels
     */
    public SelectField addDropDownSelector(String id, String label, String info, Map values, String value) {
        SelectField field = new SelectField(id, label, values, value, info);
        section.addField(field);
        return field;
    }

    /**
     * Adds a choice between "true" and "false" shown with the given labels.
     */
    public SelectField addBooleanSelector(String id, String label, String info, String trueLabel, String falseLabel,
                                          boolean value) {
        BooleanSelector field = new BooleanSelector(id, label, trueLabel, falseLabel, String.valueOf(value), info);
        section.addField(field);
        return field;
    }

    public ButtonField addButtonField(String id, String label, String url) {
        ButtonField field = new ButtonField(id, label, url);
        section.addField(field);
        return field;
    }

    /**
     * @param eventFunction the client-side function called, with the URL as its argument, on a click
     */
    public ButtonField addButtonField(String id, String label, String url, String eventFunction) {
        ButtonField field = new ButtonField(id, label, url, eventFunction);
        section.addField(field);
        return field;
    }

    /**
     * Adds a control below the form.
     */
    public void addBottomControl(IControl control) {
        section.addBottomControl(control);
    }

    /**
     * Sets the submit button.
     *
     * @param before client-side function run before sending (may be null)
     * @param after  client-side function given the answer (may be null)
     */
    public void setSubmitButton(String label, String url, String before, String after, Position position) {
        section.setSubmit(label, url, before, after, null, position(position));
    }

    public void setSubmitButton(String label, String url, Position position) {
        section.setSubmit(label, url, null, null, null, position(position));
    }

    /**
     * @param function client-side function that sends the form instead of the default
     */
    public void setSubmitButton(String label, String url, Position position, String function) {
        section.setSubmit(label, url, null, null, function, position(position));
    }

    private static String position(Position position) {
        return position == Position.Top ? "top" : "bottom";
    }
}
