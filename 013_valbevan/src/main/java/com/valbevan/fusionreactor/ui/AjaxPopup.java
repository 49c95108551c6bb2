/*
 * Builds the HTML for a modal popup and the pieces that go inside it, all by string concatenation.
 * An instance holds the popup's size, close handler, title and subtitle, and getPopup wraps a
 * caller's content and buttons in a framed table with a scrolling content area. The static helpers
 * build subtitle divs, finish screens, button runs, checkboxes, content tables and an Enter-key
 * script, which callers join into the content and buttons strings they pass to getPopup. Stage is
 * an abstract hook that takes submitted parameters and returns a string, and PopupCompositeContent
 * pairs one content string with one buttons string.
 */
package com.valbevan.fusionreactor.ui;

import java.util.Map;

/**
 * Provides a structure for a wizard popup logic.
 */

public class AjaxPopup {

  /**
   * Outer popup size in pixels; getPopup also derives the inner content area's size from these two
   * values.
   */
  private int width;
  private int height;
  /**
   * JavaScript placed unchanged in the close image's onClick attribute.
   */
  private String closeString;
  private String title;
  private String subtitle;

  public AjaxPopup(int w, int h, String close, String title, String subTitle) {
    this.title = title;
    this.width = w;
    this.height = h;
    this.subtitle = subTitle;
    this.closeString = close;
  }

  /**
   * The default subtitle is a non-breaking space, so the subtitle div still has content.
   */
  public AjaxPopup(int w, int h, String close, String title) {
    this(w, h, close, title, "&nbsp;");
  }

  public AjaxPopup(int w, int h, String close) {
    this(w, h, close, "");
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  /**
   * getPopup never writes the subtitle itself, so callers put this div into the content they pass;
   * setSubtitle changes what it returns.
   */
  public String getSubtitleDiv() {
    return getSubtitleDiv(subtitle);
  }

  public static String getSubtitleDiv(String subtitle) {

    return "<div class='popupSubtitle'><center>" + subtitle + "</center></div>";
  }

  /**
   * getContentTable leaves its table open, so the stage output here carries the closing cell, row
   * and table tags; the content title is a blank space.
   */
  public static String getFinishContent(int height) {
    return getSubtitleDiv("&nbsp;") + getContentTable(
        "<p><b>Finished</b></p></td></tr></table>", "&nbsp;", height);
  }

  /**
   * The message is inserted as given, ahead of the same closing tags as the no-message version.
   */
  public static String getFinishContent(int height, String message) {
    return getSubtitleDiv("&nbsp;") + getContentTable(message + "</td></tr></table>", "&nbsp;",
        height);
  }

  public static String getFinishButton(String onClickCommand) {
    return getButtons(new String[]{"finish"}, new String[]{"Finish"},
        new String[]{onClickCommand});
  }

  /**
   * The three arrays are parallel, so index i of each describes one button; values and onClicks
   * must be at least as long as names or an ArrayIndexOutOfBoundsException is thrown. An empty
   * names array returns "". Every button is preceded by a non-breaking space, so names {"a","b"}
   * give two spaced inputs.
   */
  public static String getButtons(String[] names, String[] values, String[] onClicks) {
    String buttons = "";
    for (int i = 0; i < names.length; ++i) {
      buttons += "&nbsp;<input type='button' id='" + names[i] + "' name='" + names[i] + "' value='" + values[i] + "' onClick='" + onClicks[i] + "'>";
    }
    return buttons;
  }

  // makes a checkbox followed by its label in a 12px font
  public static String getCheckbox(String id, String label, boolean checked) {
    // The id is used as both name and id, and an unchecked box adds no attribute.
    return "<div class='popupCheckbox'><input type='checkbox' name='"
        + id + "' id='" + id + "'" + (checked ? "checked='true'" : "")
        + "><span  style='font-size:12px'>" + label
        + "</input>"
        + "</div>";
  }

  /**
   * Returns null when stageOutput is null. The height is a percentage, so 80 gives height='80%'. A
   * 25px bold title row comes first and the stage output row second, and the table element is left
   * open.
   */
  public static String getContentTable(String stageOutput, String contentTitle, int height) {
    StringBuffer buf;
    if (stageOutput != null) {
      buf = new StringBuffer();
      buf.append("<table height='" + height
          + "%' width='100%' border='0' style='max-width: 100%; word-wrap: break-word; table-layout: fixed;' >");
      buf.append("<tr height='25px'><td align='center' valign='top' style='font-weight: bold;'>");
      buf.append(contentTitle);
      buf.append("</td></tr>");

      buf.append("<tr><td class='popupTd' align='left' valign='top'>");
      buf.append(stageOutput);
      buf.append("</td></tr>");
      return buf.toString();
    }
    return null;
  }

  /**
   * Replaces any earlier document keypress handler. It reads charCode when keyCode is 0 and
   * keyCode otherwise. On 13, the Enter key, it clicks the element whose id is onEnterTarget and
   * returns false to cancel the key's default action.
   */
  public static String onEnterScript(String onEnterTarget) {
    StringBuffer buf = new StringBuffer();
    buf.append("<script language='javascript' id='buttonOnEnter'>");
    buf.append("$(document)[0].onkeypress = function(e) {");
    buf.append("var code;");
    buf.append("if (!e) e=window.event;");
    buf.append("if ((e.charCode) && (e.keyCode==0)){code = e.charCode;}");
    buf.append("else {code = e.keyCode;}");
    buf.append("if(code == 13) {");
    buf.append("$('#" + onEnterTarget + "').click();");
    buf.append("return false;");
    buf.append("}};");
    buf.append("</script>");
    return buf.toString();
  }

  /**
   * Subclasses receive the raw submitted parameter map and return a string.
   */
  public static abstract class Stage {

    /**
     * Process the submission of the current stage.
     *
     * @param params parameters sent by the current stage
     */
    public abstract String process(Map params);
  }

  /**
   * Layout of a given stage: the content presented in the popup window and its buttons.
   */
  public static class PopupCompositeContent {

    /**
     * Both fields stay null when the no-argument constructor is used.
     */
    private String content;
    private String buttons;

    public PopupCompositeContent() {
    }

    public PopupCompositeContent(String content, String buttons) {
      this.content = content;
      this.buttons = buttons;
    }

    public String getContent() {
      return content;
    }

    public void setContent(String s) {
      this.content = s;
    }

    public String getButtons() {
      return buttons;
    }

    public void setButtons(String s) {
      this.buttons = s;
    }
  }

  /**
   * The inner area is the popup less 18px per side and 75px of height. For width 600 and height
   * 400: modalWidth 564, modalHeight 325, modalPaddingHalf 165, and the outer margins are -300 and
   * -210. Integer division truncates odd sizes.
   */
  public String getPopup(String content, String buttons) {
    int modalWidth = width - 18 - 18;
    int modalHeight = height - 75;
    int modalPaddingHalf = (height - 70) / 2;

    StringBuffer buffer = new StringBuffer();

    buffer.append("<style type='text/css'> html, body { height:'100%'; width:'100%'; overflow:hidden; }</style>");
    buffer.append("<div id='fade' class='popupBackground'></div>");
    buffer.append("<div id='popup' class='popupForeground' style='width:" + width + "px; height:"
        + height + "px; margin-left: -" + (width / 2) + "px; margin-top: -" + ((height / 2) + 10)
        + "px;'>");

    // The top row places corner images in the outer cells and a transparent image in the middle
    // cell that takes the full width.
    buffer.append("<table width='100%' height='100%' cellspacing='0' cellpadding='0' border='0' class='content'><tr>" +
        "<td valign='top' align='left'><img src='" + Layout.frServe("cornerNW.gif") + "'><br></td>" +
        "<td width='100%'><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" +
        "<td valign='top' align='right'><img src='" + Layout.frServe("cornerNE.gif") + "'><br>" +
        "</td></tr>");
    buffer.append("<tr height='20px'><td colspan='2' valign='top' style='padding-left:15px'>");
    buffer.append("<div class='formSection'>" + title + "</div>"
        + "</td><td align='right' style='padding-right:15px' valign='top'>");

    // The close button is an image input whose click runs closeString.
    buffer.append("<div><input type='image' src='" + Layout.frServe("popupClose.png")
        + "' name='close' id='close' onClick='" + closeString + "'>");

    buffer.append("</div></td></tr>");

    buffer.append("<tr class='formBorder'><td colspan='3'><img src='" + Layout.frServe("transparent.gif") + "' ><br></td></tr>");
    buffer.append("<tr class='formContent' height='100%'><td colspan='3' valign='top'>");

    // The content div has the id updateContent and scrolls vertically when the content is taller
    // than modalHeight.
    buffer.append("<div id='updateContent' class='popupContent' style='overflow-y:auto; width:"
        + modalWidth + "px; height:" + modalHeight + "px; margin-left: -"
        + (modalWidth / 2) + "px; margin-top: -" + modalPaddingHalf
        + "px; padding-top: 5px;'>");
    buffer.append(content);
    buffer.append("</div>");
    buffer.append("</td></tr>");

    buffer.append("<tr class='formBorder'><td colspan='3'><img src='" + Layout.frServe("transparent.gif") + "' ><br></td></tr>");

    buffer.append("<tr height='30px'><td colspan='3' style='padding: 5px 15px 0px 15px;'>" +
        "<div class='popupButtons' id='updateButtons'>");

    // Null buttons become a non-breaking space, which keeps the button row's height.
    buffer.append(buttons != null ? buttons : "&nbsp;");
    buffer.append("</div></td></tr>");

    // The bottom row mirrors the top row with the two lower corner images.
    buffer.append("<tr><td valign='bottom' align='left'><img src='" + Layout.frServe("cornerSW.gif") + "'><br></td>" +
        "<td><img src='" + Layout.frServe("transparent.gif") + "'><br></td>" +
        "<td valign='bottom' align='right'><img src='" + Layout.frServe("cornerSE.gif") + "'><br></td>" +
        "</tr></table>");
    buffer.append("</div>");

    return buffer.toString();
  }

}
