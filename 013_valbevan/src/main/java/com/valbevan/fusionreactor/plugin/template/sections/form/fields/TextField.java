package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * A one-line text input.
 */
public class TextField extends Field {

    private String autoCompleteUrl;

    public TextField(String id, String label, String value) {
        super(id, label, value);
    }

    /**
     * @param placeHolder the text shown while the input is empty
     * @param info        the (HTML) text that explains the field
     */
    public TextField(String id, String label, String value, String placeHolder, String info) {
        super(id, label, value);
        if (placeHolder != null && placeHolder.length() > 0) {
            this.placeHolder = placeHolder;
        }
        this.info = info;
    }

    /**
     * Sets a link answering, as a JSON array, the values that complete the text typed so far (sent in the "term"
     * parameter).
     */
    public void setAutoCompleteUrl(String autoCompleteUrl) {
        this.autoCompleteUrl = autoCompleteUrl;
    }

    @Override
    protected String getControlType() {
        return "text";
    }

    @Override
    protected java.util.Map<String, Object> getJsonObject() {
        java.util.Map<String, Object> json = super.getJsonObject();
        if (autoCompleteUrl != null) {
            json.put("autoCompleteUrl", autoCompleteUrl);
        }
        return json;
    }
}
