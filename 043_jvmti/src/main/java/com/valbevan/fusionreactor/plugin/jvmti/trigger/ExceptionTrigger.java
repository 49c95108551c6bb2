package com.valbevan.fusionreactor.plugin.jvmti.trigger;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

public class ExceptionTrigger implements ITrigger, ICell {

    @Expose private final String classname;
    @Expose private final boolean onCatch;
    @Expose private final boolean onThrow;

    private ExceptionTrigger() {
        classname = "";
        onCatch = true;
        onThrow = true;
    }

    public ExceptionTrigger(String classname, boolean onCatch, boolean onThrow) {
        this.classname = classname;
        this.onCatch = onCatch;
        this.onThrow = onThrow;
    }

    @Override
    public String getName() {
        return "Exception " + getClassname();
    }

    @Override
    public String getPath() {
        // The path splits the package into directories, so java.io.IOException gives
        // java/io/IOException.
        return classname.replace('.', '/');
    }

    public String getClassname() {
        return classname;
    }

    public boolean isOnCatch() {
        return onCatch;
    }

    public boolean isOnThrow() {
        return onThrow;
    }

    @Override
    public String toString() {
        // The two flags map to three labels. Whenever onCatch is false, the label reads On Throw,
        // whatever the value of onThrow.
        if (this.onCatch && this.onThrow) {
            return "Exception " + classname + " On Both Catch + Throw";
        } else if (this.onCatch) {
            return "Exception " + classname + " On Catch";
        } else {
            return "Exception " + classname + " On Throw";
        }
    }

    @Override
    public Cell getCell() {
        final StringBuilder nameStr = new StringBuilder();
        nameStr.append("Exception ");

        nameStr.append("<span class='traceClass'>");
        final String decompileClass = Formatter.htmlEscape(classname.replace("[]", ""));
        final String escapedClassname = Formatter.htmlEscape(classname);
        nameStr.append("<a class='decompileLink' href='")
              .append(Link.reactorCommand("decompile", "&classname=" + decompileClass))
              .append("'>").append(escapedClassname)
              .append("</a>");

        nameStr.append("</span>");

        // The same three-way flag choice as toString sets the suffix appended after the linked
        // class name.
        if (onCatch && onThrow) {
            nameStr.append(" On Both Catch + Throw");
        } else if (onCatch) {
            nameStr.append(" On Catch");
        } else {
            nameStr.append(" On Throw");
        }

        return new Cell(nameStr.toString());
    }
}
