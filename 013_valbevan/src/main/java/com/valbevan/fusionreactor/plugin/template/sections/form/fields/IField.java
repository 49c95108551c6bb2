package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

/**
 * A form field: a control with a name (its id, the request parameter it is sent as), a value, an explanatory
 * info text and validations. Fields may also stand on their own as page or section controls.
 */
public interface IField extends IControl {

    public String getValue();

    public void setValue(String value);

    /**
     * Sets the (HTML) text that explains the field.
     */
    public void setInfo(String info);

    /**
     * Adds a check the value must pass.
     *
     * @return this field
     */
    public IField addKnownValidation(Validation validation);
}
