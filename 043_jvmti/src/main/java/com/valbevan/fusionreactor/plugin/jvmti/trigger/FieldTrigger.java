package com.valbevan.fusionreactor.plugin.jvmti.trigger;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

/**
 * The meta data for a watcher that is attached to a field to trigger when that field is used.
 */
public class FieldTrigger implements ITrigger, ICell {

    @Expose private final String classname;
    @Expose private final String fieldName;
    @Expose private final boolean onAccess;
    @Expose private final boolean onModification;


    /**
     * Constructor for GSON, Never use this.
     */
    private FieldTrigger() {
        // Defaults to both access and modification so a record missing the flags watches every
        // use.
        classname = "";
        fieldName = "";
        onAccess = true;
        onModification = true;
    }

    /**
     * Construct a trigger to watch a field
     *
     * @param classname
     *     The classname of the field
     * @param fieldName
     *     The name of the field to watch
     * @param onAccess
     *     Should the watch be capturing access to the field
     * @param onModification
     *     Should the watch be capturing modifications to the field
     */
    public FieldTrigger(String classname,
                        String fieldName,
                        boolean onAccess,
                        boolean onModification) {
        this.classname = classname;
        this.fieldName = fieldName;
        this.onAccess = onAccess;
        this.onModification = onModification;
    }

    @Override
    public String getName() {
        return "Field " + classname + "." + fieldName;
    }

    @Override
    public String getPath() {
        // Unlike the method and line triggers, dots become slashes here, e.g. "a.b.C" with "f"
        // gives "a/b/C/f".
        return classname.replace('.', '/') + '/' + fieldName;
    }

    @Override
    public String toString() {
        // With both flags false the final branch still reports On Modification.
        if (onAccess && onModification) {
            return "Field " + classname + "." + fieldName
              + " On Both Access + Modification";
        } else if (onAccess) {
            return "Field " + classname + "." + fieldName
              + " On Access";
        } else {
            return "Field " + classname + "." + fieldName
              + " On Modification";
        }
    }

    public String getClassname() {
        return classname;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isOnAccess() {
        return onAccess;
    }

    public boolean isOnModification() {
        return onModification;
    }

    @Override
    public Cell getCell() {
        final StringBuilder nameStr = new StringBuilder();
        nameStr.append("Field ");

        nameStr.append("<span class='traceClass'>");
        // Brackets are stripped only from the link target; the visible text keeps the array form.
        final String decompileClass = Formatter.htmlEscape(classname.replace("[]", ""));
        final String escapedClassname = Formatter.htmlEscape(classname);
        nameStr.append("<a class='decompileLink' href='").append(Link.reactorCommand("decompile",
            "&classname=" + decompileClass)).append("'>").append(escapedClassname).append("</a>");
        nameStr.append("</span>");

        nameStr.append(".<span class='traceMethod'>");
        nameStr.append(Formatter.htmlEscape(fieldName));
        nameStr.append("</span>");


        if (onAccess && onModification) {
            nameStr.append(" On Both Access + Modification");
        } else if (onAccess) {
            nameStr.append(" On Access");
        } else {
            nameStr.append(" On Modification");
        }
        return new Cell(nameStr.toString());
    }
}
