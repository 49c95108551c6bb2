/*
 * Produces HTML strings for a form laid out as a table inside a bordered three-column frame.
 * tableStart closes the caller's open cell, adds border and content rows and opens a centered
 * table. Each row is built from a row-start call, an input or select, and a matching end call, and
 * tableEnd closes the table and emits the closing border block. Callers must keep that order,
 * because each piece opens tags the next one closes. The many overloads only fill defaults (empty
 * units or value, no validation, size, maxlength and colspan unset) and forward to the full
 * version.
 */
package com.valbevan.fusionreactor.ui;

public abstract class FormTableLayout {
  /**
   * Starts with a closing cell tag, so it must be called while a cell of a three-cell row is open.
   * It ends that row, adds a border row spanning three columns, then opens the middle cell of a
   * new content row, leaving it open for the table.
   */
  public static String startLayoutBlock() {
    return "</td><td valign='bottom' align='right'><img src='" + Layout.frServe("transparent.gif") + "'><br>" +
        "</td></tr><tr class='formBorder'>" +
        "<td colspan=\"3\"><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" +
        "</tr>" +
        "<tr class='formContent'>" +
        "<td valign=\"top\" class='formContent'>" +
        "<img src='" + Layout.frServe("transparent.gif") + "'><br>" +
        "</td>" +
        "<td class='formContent'>";
  }

  /**
   * Closes the middle content cell opened by startLayoutBlock, adds a border row, then starts a
   * row and leaves its second cell and a font tag open for whatever follows.
   */
  public static String endLayoutBlock() {
    return "</td><td><img src='" + Layout.frServe("transparent.gif") + "'><br>" +
        "</td></tr><tr class='formBorder'>" +
        "<td colspan=\"3\"><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" +
        "</tr>" +
        "<tr>" +
        "<td><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" +
        "<td><font face=\"Arial,Helvetica\">";
  }

  public static String tableHeader(String section) {
    return tableHeader(section, true);
  }

  /**
   * Wraps the section text in a formSection div, optionally preceded by a line break.
   */
  public static String tableHeader(String section, boolean leadingBreak) {
    return (leadingBreak ? "<br>" : "") + "<div class='formSection'>" + section + "</div>";
  }

  public static String tableStart() {
    return tableStart("90%");
  }

  /**
   * The width is any HTML width string; tableStart() uses "90%".
   */
  public static String tableStart(String width) {
    return startLayoutBlock()
        + "<div align='center'><br><table width='" + width + "' cellspacing='0' cellpadding='0' border='0'>";
  }

  /**
   * Closes the centered table and its div, then emits the closing layout block.
   */
  public static String tableEnd() {
    return "</table></div>" + endLayoutBlock();
  }

  public static String tableRowStart(String id, String name) {
    return tableRowStart(id, name, "", 1);
  }

  public static String tableRowStart(String id, String name, String units) {
    return tableRowStart(id, name, units, 1);
  }

  public static String tableRowStart(String id, String name, int colspan) {
    return tableRowStart(id, name, "", colspan);
  }

  /**
   * Opens a row of four cells: a valid.gif marker named with the id, the name, and the input cell
   * left open for the caller. Empty units add nothing, and "ms" adds a line break and "(ms)" in a
   * units span; units must be non-null. A colspan above 1 is added to the input cell.
   */
  public static String tableRowStart(String id, String name, String units, int colspan) {
    return "<tr>" +
        "<td width='15' valign='top'><img src='" + Layout.frServe("valid.gif") + "' name='" + id + "'></td>" +
        "<td width='20%' nowrap valign='top'>" +
        name + "&nbsp;" + (units.length() == 0 ? "" : "<br><span class='units'>(" + units + ")</span>") + "</td>" +
        "<td width='30%' valign='top' " + (colspan > 1 ? "colspan=" + colspan : "") + ">";
  }


  public static String tableWarnCriticalRowStart(String id1, String id2, String name) {
    return tableWarnCriticalRowStart(id1, id2, name, "");
  }

  /**
   * Like tableRowStart, but with two stacked markers named id1 and id2 and a 15% input cell.
   * tableWarnCriticalRowSeparator then opens a second 15% cell, and tableRowEnd finishes the row.
   */
  public static String tableWarnCriticalRowStart(String id1, String id2, String name, String units) {
    return "<tr>" +
        "<td width='15' valign='top'><img src='" + Layout.frServe("valid.gif") + "' name='" + id1 + "'><br><img src='" + Layout.frServe("valid.gif") + "' name='" + id2 + "'></td>" +
        "<td width='20%' nowrap valign='top'>" +
        name + "&nbsp;" + (units.length() == 0 ? "" : "<br><span class='units'>(" + units + ")</span>") + "</td>" +
        "<td width='15%' valign='top'>";
  }

  /**
   * Closes the first value cell with a trailing space and opens the second.
   */
  public static String tableWarnCriticalRowSeparator() {
    return "&nbsp;</td>" +
        "<td width='15%' valign='top'>";
  }

  /**
   * Closes the open input cell, then adds a 50% description cell followed by two line breaks and
   * closes the row.
   */
  public static String tableRowEnd(String descr) {
    return "&nbsp;</td>" +
        "<td width='50%' valign='top'>" + descr + "<br><br></td>" +
        "</tr>";
  }

  public static String tableLongRowStart(String id, String name) {
    return tableLongRowStart(id, name, "");
  }

  /**
   * The input cell spans two columns at 80%, so there is no description cell and the row ends with
   * tableLongRowEnd. An empty units string adds nothing, as in tableRowStart.
   */
  public static String tableLongRowStart(String id, String name, String units) {
    return "<tr>" +
        "<td width='15' valign='top'><img src='" + Layout.frServe("valid.gif") + "' name='" + id + "'></td>" +
        "<td width='20%' nowrap valign='top'>" +
        name + "&nbsp;" + (units.equals("") ? "" : "<br><span class='units'>(" + units + ")</span>") + "</td>" +
        "<td width='80%' valign='top' colspan='2'>";
  }

  public static String tableLongRowEnd() {
    return "</td>" +
        "</tr>";
  }

  public static String tableRowDescription(String descr) {
    return tableRowDescription(descr, false, false);
  }

  public static String tableRowDescription(String descr, boolean leadingBreak) {
    return tableRowDescription(descr, leadingBreak, false);
  }

  /**
   * A single cell spanning four columns, which matches the four cells of a normal row; optionally
   * centered and preceded by a break.
   */
  public static String tableRowDescription(String descr, boolean leadingBreak, boolean center) {
    return "<tr><td colspan='4'" + (center ? " align='center'" : "") + ">" + (leadingBreak ? "<br>" : "") + descr + "<br></td></tr>";
  }

  /**
   * The empty first cell lines the button up under the name column, and the description spans the
   * last two columns.
   */
  public static String tableButtonRow(String label, String onclick, String description) {
    return "<tr><td></td><td width='20%'>" +
        "<input type='button' value='" + label + "' onclick=" + onclick + ">" +
        "</td><td width='80%' colspan='2'>" + description + "</td></tr>";
  }

  public static String tableTextInputRow(String id, String name, String descr, String value) {
    return tableTextInputRow(id, name, descr, value, "", false, 0, 0);
  }

  public static String tableTextInputRow(String id, String name, String descr, String value, String units) {
    return tableTextInputRow(id, name, descr, value, units, false, 0, 0);
  }

  public static String tableTextInputRow(String id, String name, String descr, String value, boolean validate) {
    return tableTextInputRow(id, name, descr, value, "", validate, 0, 0);
  }

  public static String tableTextInputRow(String id, String name, String descr, String value, int size) {
    return tableTextInputRow(id, name, descr, value, "", false, size, 0);
  }

  public static String tableTextInputRow(String id, String name, String descr, String value, String units, int size) {
    return tableTextInputRow(id, name, descr, value, units, false, size, 0);
  }

  public static String tableTextInputRow(String id, String name, String descr, String value, String units, boolean validate) {
    return tableTextInputRow(id, name, descr, value, units, validate, 0, 0);
  }

  public static String tableTextInputRow(String id, String name, String descr, String value, boolean validate, int size) {
    return tableTextInputRow(id, name, descr, value, "", validate, size, 0);
  }

  /**
   * This readonly variant shows no units and passes maxlength 0, so no maxlength attribute is
   * written.
   */
  public static String tableTextInputRow(String id, String name, String descr, String value, boolean validate, int size, boolean readonly) {
    return tableRowStart(id, name, "")
        + undecoratedInput(id, value, validate, size, 0, readonly)
        + tableRowEnd(descr);
  }

  public static String tableTextInputRow(String id, String name, String descr, String value, String units, boolean validate, int size) {
    return tableTextInputRow(id, name, descr, value, units, validate, size, 0);
  }

  /**
   * Full version: row start with units, a text input sharing the row's id, then the description
   * cell.
   */
  public static String tableTextInputRow(String id, String name, String descr, String value, String units, boolean validate, int size, int maxlength) {
    return tableRowStart(id, name, units)
        + undecoratedInput(id, value, validate, size, maxlength)
        + tableRowEnd(descr);
  }

  public static String undecoratedInput(String id) {
    return undecoratedInput(id, "", false, 0, 0);
  }

  public static String undecoratedInput(String id, String value) {
    return undecoratedInput(id, value, false, 0, 0);
  }

  public static String undecoratedInput(String id, boolean validate) {
    return undecoratedInput(id, "", validate, 0, 0);
  }

  public static String undecoratedInput(String id, int size) {
    return undecoratedInput(id, "", false, size, 0);
  }

  public static String undecoratedInput(String id, String value, int size) {
    return undecoratedInput(id, value, false, size, 0);
  }

  public static String undecoratedInput(String id, String value, boolean validate) {
    return undecoratedInput(id, value, validate, 0, 0);
  }

  public static String undecoratedInput(String id, boolean validate, int size) {
    return undecoratedInput(id, "", validate, size, 0);
  }

  public static String undecoratedInput(String id, String value, boolean validate, int size) {
    return undecoratedInput(id, value, validate, size, 0);
  }

  /**
   * An empty value, a size of 0 or less, or a maxlength of 0 or less leaves that attribute out;
   * value must be non-null. With validate, a change calls updateMarker with the id, the same name
   * the row's marker image carries. For example, id "port", value "8080", size 5 gives name, id,
   * value and size='5' and nothing else.
   */
  public static String undecoratedInput(String id, String value, boolean validate, int size, int maxlength) {
    return "<input name='" + id + "' id='" + id + "' type='text'"
        + (value.equals("") ? "" : " value='" + value + "'")
        + (validate ? " onchange='updateMarker(\"" + id + "\")'" : "")
        + (size > 0 ? " size='" + size + "'" : "")
        + (maxlength > 0 ? " maxlength='" + maxlength + "'" : "")
        + ">";
  }

  /**
   * The same as the five-argument version, plus the READONLY attribute when ro is true; when false
   * only an extra space is written.
   */
  public static String undecoratedInput(String id, String value, boolean validate, int size, int maxlength, boolean ro) {
    String readonly = ro ? "READONLY" : "";
    return "<input name='" + id + "' id='" + id + "' type='text'"
        + (value.equals("") ? "" : " value='" + value + "'")
        + (validate ? " onchange='updateMarker(\"" + id + "\")'" : "")
        + (size > 0 ? " size='" + size + "'" : "")
        + (maxlength > 0 ? " maxlength='" + maxlength + "'" : "")
        + " " + readonly
        + ">";
  }


  public static String tableSelectRow(String id, String name, String descr, SelectOption[] options) {
    return tableSelectRow(id, name, descr, options, "", "", "", false);
  }

  public static String tableSelectRow(String id, String name, String descr, SelectOption[] options, String selected) {
    return tableSelectRow(id, name, descr, options, selected, "", "", false);
  }

  public static String tableSelectRow(String id, String name, String descr, SelectOption[] options, String selected, String units) {
    return tableSelectRow(id, name, descr, options, selected, units, "", false);
  }

  /**
   * Forwards to the select builder that takes the ro flag, so a true ro disables the select.
   */
  public static String tableSelectRow(String id, String name, String descr, SelectOption[] options, String selected, String units, String onChangeHandler, boolean ro) {
    return tableRowStart(id, name, units)
        + undecoratedSelect(id, options, selected, onChangeHandler, ro)
        + tableRowEnd(descr);
  }

  public static String undecoratedSelect(String id, SelectOption[] options) {
    return undecoratedSelect(id, options, "", "");
  }

  public static String undecoratedSelect(String id, SelectOption[] options, String selected) {
    return undecoratedSelect(id, options, selected, "");
  }

  /**
   * The select has a name but no id attribute, and an empty handler leaves out onchange. A hidden
   * option is written only when its value equals selected, so a hidden current value still shows
   * and stays chosen. With options a (hidden) and b, selected "a" lists both with a selected, and
   * selected "b" lists only b. Every option whose value equals selected is marked.
   */
  public static String undecoratedSelect(String id, SelectOption[] options, String selected, String onChangeHandler) {
    String htmlString = "<select name='" + id + "'";
    if (!onChangeHandler.equals("")) {
      htmlString += " onchange='" + onChangeHandler + "'";
    }
    htmlString += ">";

    for (int i = 0; i < options.length; i++) {
      if (!options[i].hidden || (options[i].value.equals(selected))) {
        htmlString += "<option value='" + options[i].value + "'";
        if (options[i].value.equals(selected)) {
          htmlString += " selected";
        }
        htmlString += ">" + options[i].label + "</option>";
      }
    }
    htmlString += "</select>";
    return htmlString;
  }

  /**
   * Identical to the four-argument version, except that ro adds DISABLED to the select tag.
   */
  public static String undecoratedSelect(String id, SelectOption[] options, String selected, String onChangeHandler, boolean ro) {
    String readonly = ro ? "DISABLED" : "";
    String htmlString = "<select name='" + id + "'";
    if (!onChangeHandler.equals("")) {
      htmlString += " onchange='" + onChangeHandler + "'";
    }
    htmlString += " " + readonly;
    htmlString += ">";

    for (int i = 0; i < options.length; i++) {
      if (!options[i].hidden || (options[i].value.equals(selected))) {
        htmlString += "<option value='" + options[i].value + "'";
        if (options[i].value.equals(selected)) {
          htmlString += " selected";
        }
        htmlString += ">" + options[i].label + "</option>";
      }
    }
    htmlString += "</select>";
    return htmlString;
  }

  public static String undecoratedTextarea(String id, int rows, int cols) {
    return undecoratedTextarea(id, rows, cols, "", false);

  }

  public static String undecoratedTextarea(String id, int rows, int cols, boolean validate) {
    return undecoratedTextarea(id, rows, cols, "", validate);

  }

  public static String undecoratedTextarea(String id, int rows, int cols, String value) {
    return undecoratedTextarea(id, rows, cols, value, false);
  }

  /**
   * The value goes between the tags, so an empty value gives an empty textarea. It has a name but
   * no id, and validate adds the same updateMarker call as text inputs.
   */
  public static String undecoratedTextarea(String id, int rows, int cols, String value, boolean validate) {
    return "<textarea rows='" + rows + "' cols='" + cols + "' name='" + id + "'"
        + (validate ? " onchange='updateMarker(\"" + id + "\")'" : "")
        + ">"
        + value
        + "</textarea>";

  }

  public static String tableRowCenteredFormSubmit(String buttonName) {
    return tableRowCenteredFormSubmit(buttonName, "", 4);
  }

  public static String tableRowCenteredFormSubmit(String buttonName, String hiddenInputs) {
    return tableRowCenteredFormSubmit(buttonName, hiddenInputs, 4);
  }

  public static String tableRowCenteredFormSubmit(String buttonName, int columnSpan) {
    return tableRowCenteredFormSubmit(buttonName, "", columnSpan);
  }

  /**
   * hiddenInputs is inserted unchanged before the button. The button calls doSubmit() on click
   * rather than submitting directly, and the default span of 4 matches the four cells of a normal
   * row.
   */
  public static String tableRowCenteredFormSubmit(String buttonName, String hiddenInputs, int columnSpan) {
    return "<tr>"
        + "<td colspan='" + columnSpan + "' align='center'>"
        + hiddenInputs
        + "<input type='button' onclick='doSubmit()' value='" + buttonName + "'><br><br></td>"
        + "</tr>";
  }


}
