/*
 * Handles field-modification breakpoints in two stages and then overwrites the field with a
 * configured value. The first FieldModificationEvent only asks for a completion event. When the
 * FieldModificationCompleteEvent arrives, the stored string is converted to the field's type and
 * written into the target object by reflection.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.LocalVariable;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldModificationCompleteEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldModificationEvent;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

import java.lang.reflect.Field;

public class SetFieldListener implements IBreakpointListener, ICell {

    @Expose
    private final String value;

    private SetFieldListener() {
        this.value = "";
    }

    public SetFieldListener(final String value) {

        this.value = value;
    }

    public String getNewValue() {

        return value;
    }

    @Override
    public int breakpointHit(final BreakpointEvent event) {

        // The first event does not write anything; returning FIELD_MODIFICATION_COMPLETE asks for
        // the follow-up event that carries the object and field to write.
        if (event instanceof FieldModificationEvent) {
            return FIELD_MODIFICATION_COMPLETE;
        }
        if (event instanceof FieldModificationCompleteEvent) {
            setField((FieldModificationCompleteEvent) event);
        }
        return CONTINUE;
    }

    protected void setField(FieldModificationCompleteEvent event) {

        Object o = event.getObject();
        Field f = event.getField();
        try {
            // LocalVariable.toObject converts the string to the field's declared type first. A
            // conversion or access failure is logged and not rethrown, so breakpointHit still
            // returns CONTINUE.
            f.set(o, LocalVariable.toObject(f.getType(), value));
        } catch (Exception e) {
            Log.logError(
                    "Failed to set field " + f + " to " + o,
                    e);
        }
    }

    @Override public Cell getCell() {

        // The value is HTML-escaped because the cell text is rendered as markup.
        return new Cell("Set Field = " + Formatter.htmlEscape(value));
    }
}
