package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.page.controls.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The common state of form fields. Besides the keys of {@link Control} a field writes "value", and when set
 * "info", "special" (a short text shown beside the input, e.g. a unit), "placeholder", "validation" (the names of
 * its {@link com.valbevan.fusionreactor.plugin.template.page.controls.IControl.Validation}s) and
 * "customValidation" (names of client-side check functions).
 */
public abstract class Field extends Control implements IField {

    protected String value;
    protected String info;
    protected String special;
    protected String placeHolder;
    protected final List<Validation> validations = new ArrayList<Validation>();
    protected final List<String> customValidations = new ArrayList<String>();

    protected Field(String id, String label, String value) {
        super(id, label);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Sets a short text shown beside the input, e.g. a unit or a hint.
     */
    public void setSpecial(String special) {
        this.special = special;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public Field addKnownValidation(Validation validation) {
        if (validation != null && !validations.contains(validation)) {
            validations.add(validation);
        }
        return this;
    }

    /**
     * Adds a client-side check function, by name, the value must pass.
     */
    public Field addValidation(String function) {
        if (function != null && !customValidations.contains(function)) {
            customValidations.add(function);
        }
        return this;
    }

    public List<Validation> getValidations() {
        return validations;
    }

    /**
     * Runs the known validations on a value.
     *
     * @return the first validation the value fails, or null when it passes all
     */
    public Validation validate(String value) {
        for (Validation validation : validations) {
            if (!validation.validate(value)) {
                return validation;
            }
        }
        return null;
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("value", value);
        if (info != null && info.length() > 0) {
            json.put("info", info);
        }
        if (special != null && special.length() > 0) {
            json.put("special", special);
        }
        if (placeHolder != null) {
            json.put("placeholder", placeHolder);
        }
        if (!validations.isEmpty()) {
            json.put("validation", validations);
        }
        if (!customValidations.isEmpty()) {
            json.put("customValidation", customValidations);
        }
        return json;
    }
}
