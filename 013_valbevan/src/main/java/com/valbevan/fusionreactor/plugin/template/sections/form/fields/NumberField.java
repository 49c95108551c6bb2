package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * A text input for a number; the kind of number is checked as one of the field's validations.
 */
public class NumberField extends TextField {

    /**
     * The numbers a {@link NumberField} accepts.
     */
    public enum NumberFieldType {
        /** Any whole number. */
        INTEGER,
        /** A whole number of zero or more. */
        POSITIVE_INTEGER,
        /** Any number. */
        DECIMAL
    }

    private final NumberFieldType numberType;

    public NumberField(String id, String label, String value, NumberFieldType numberType) {
        super(id, label, value);
        this.numberType = numberType == null ? NumberFieldType.INTEGER : numberType;
        if (this.numberType == NumberFieldType.POSITIVE_INTEGER) {
            addKnownValidation(Validation.isPositiveInteger);
        }
    }

    /**
     * @param units a short text shown beside the input, e.g. "seconds"
     */
    public NumberField(String id, String label, String value, String units, NumberFieldType numberType) {
        this(id, label, value, numberType);
        setSpecial(units);
    }

    public NumberFieldType getNumberType() {
        return numberType;
    }

    /**
     * @return whether the value (when given) is a number of this field's kind
     */
    public boolean isValidNumber(String value) {
        if (value == null || value.trim().length() == 0) {
            return true;
        }
        String v = value.trim();
        try {
            if (numberType == NumberFieldType.DECIMAL) {
                Double.parseDouble(v);
                return true;
            }
            long n = Long.parseLong(v);
            return numberType != NumberFieldType.POSITIVE_INTEGER || n >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected String getControlType() {
        return "number";
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("numberType", numberType.name());
        return json;
    }
}
