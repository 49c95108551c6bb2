package com.valbevan.fusionreactor.plugin.template.page;

import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Writes the JSON of a page, pop-up, response, redirect or single section as a plain HTML document that works
 * without scripts: links are links, forms are posted, tables sort through their header links.
 * <p>
 * It reads the JSON back rather than the objects, so whatever a page writes into its JSON (also from overridden
 * sections) is what is shown. Sections are drawn by their "type" (see the section classes for their data); a type
 * it does not know shows its data as text. Values documented as HTML (cell values, text sections, info texts)
 * are written as they are; everything else is escaped. Client-side functions and templates are not run, so the
 * controls that only call a function are shown without action.
 */
public final class HtmlRenderer {

    private static final String STYLE = "body{font-family:Arial,Helvetica,sans-serif;font-size:13px;margin:10px}"
            + "table{border-collapse:collapse}table.data{width:100%}table.data th,table.data td{border:1px solid #ccc;"
            + "padding:3px 5px;text-align:left;vertical-align:top}table.data th{background:#eee}"
            + "tr.striped:nth-child(even){background:#f7f7f7}.extra{font-size:11px;color:#666}"
            + ".section{margin:10px 0}.controls{margin:6px 0}.controls a,.controls span.control{margin-right:8px}"
            + ".alert{padding:8px;border:1px solid #ccc;background:#f4f4f4}.alert-error,.error{background:#fbe3e4}"
            + ".alert-warn,.warning{background:#fff6bf}.alert-info,.info{background:#e8f1fb}.success{background:#e6efc2}"
            + ".hide{display:none}.center{text-align:center}pre{background:#f7f7f7;padding:6px;overflow:auto}"
            + ".response{padding:8px;margin:8px 0;border:1px solid #ccc}.footer{margin-top:10px;font-size:11px;color:#666}";

    private HtmlRenderer() {
    }

    /**
     * @param json the JSON a page contributor answered
     * @return the HTML document showing it
     */
    public static String render(String json) {
        Object parsed = SerializeJson.deSerialize(json);
        if (parsed == null) {
            return document("", "<pre>" + esc(json) + "</pre>", 0);
        }
        return render(parsed);
    }

    /**
     * @param parsed the JSON a page contributor answered, parsed into maps and lists
     * @return the HTML document showing it
     */
    public static String render(Object parsed) {
        if (parsed instanceof Map) {
            Map map = (Map) parsed;
            if (map.containsKey("redirect")) {
                String url = str(map.get("redirect"));
                return "<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0;url=" + esc(url)
                        + "\"></head><body><a href=\"" + esc(url) + "\">Continue</a></body></html>";
            }
            if (map.containsKey("sections")) {
                return page(map);
            }
            if (map.containsKey("response") && map.size() == 1) {
                StringBuilder body = new StringBuilder();
                response(asMap(map.get("response")), body);
                return document(str(asMap(map.get("response")).get("title")), body.toString(), 0);
            }
            if (map.containsKey("type") && map.containsKey("id")) {
                StringBuilder body = new StringBuilder();
                section(map, body);
                return document(str(map.get("title")), body.toString(), 0);
            }
        }
        return document("", "<pre>" + esc(String.valueOf(SerializeJson.serialize(parsed))) + "</pre>", 0);
    }

    private static String page(Map page) {
        StringBuilder body = new StringBuilder();
        String title = str(page.get("title"));
        if (!Boolean.FALSE.equals(page.get("showHeading")) && title.length() > 0) {
            body.append("<h1>").append(title).append("</h1>\n");
        }
        if (page.get("response") != null) {
            response(asMap(page.get("response")), body);
        }
        controls(asList(page.get("topControls")), body);
        for (Object section : asList(page.get("sections"))) {
            section(asMap(section), body);
        }
        controls(asList(page.get("bottomControls")), body);
        if (page.get("footer") != null) {
            body.append("<div class=\"footer\">").append(str(page.get("footer"))).append("</div>\n");
        }
        if (!Boolean.TRUE.equals(page.get("popup"))) {
            body.append("<div class=\"footer\">").append(IPage.COPYRIGHT_HTML_STRING).append("</div>\n");
        }
        int refresh = num(page.get("refresh"));
        if (refresh <= 0) {
            refresh = num(page.get("refreshTimer"));
        }
        StringBuilder head = new StringBuilder();
        for (Object css : asList(page.get("css"))) {
            head.append("<link rel=\"stylesheet\" href=\"").append(esc(str(css))).append("\">");
        }
        return document(title, head.toString(), body.toString(), refresh);
    }

    private static String document(String title, String body, int refresh) {
        return document(title, "", body, refresh);
    }

    private static String document(String title, String head, String body, int refresh) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>");
        html.append(esc(stripTags(title))).append("</title>");
        if (refresh > 0) {
            html.append("<meta http-equiv=\"refresh\" content=\"").append(refresh).append("\">");
        }
        html.append("<style>").append(STYLE).append("</style>").append(head).append("</head>\n<body>\n");
        html.append(body).append("</body></html>\n");
        return html.toString();
    }

    private static void response(Map response, StringBuilder out) {
        String type = str(response.get("type"));
        out.append("<div class=\"response ").append(esc(type)).append("\"><b>").append(str(response.get("title")))
                .append("</b>");
        String message = str(response.get("message"));
        if (message.length() > 0) {
            out.append(": ").append(message);
        }
        out.append("</div>\n");
    }

    // ------------------------------------------------------------------------------------------------ controls

    private static void controls(List controls, StringBuilder out) {
        if (controls.isEmpty()) {
            return;
        }
        out.append("<div class=\"controls\">");
        for (Object control : controls) {
            control(asMap(control), out);
        }
        out.append("</div>\n");
    }

    private static void control(Map control, StringBuilder out) {
        String kind = str(control.get("control"));
        if ("select".equals(kind) || "options".equals(kind) || "boolean".equals(kind)) {
            out.append("<span class=\"control\">");
            if (str(control.get("label")).length() > 0) {
                out.append(esc(str(control.get("label")))).append(' ');
            }
            select(control, out);
            out.append("</span>");
            return;
        }
        if ("toggle".equals(kind)) {
            String selected = str(control.get("selected"));
            out.append("<span class=\"control\">");
            for (Object b : asList(control.get("buttons"))) {
                Map button = asMap(b);
                boolean isSelected = selected.equals(str(button.get("id")));
                if (isSelected) {
                    out.append("<b>");
                }
                control(button, out);
                if (isSelected) {
                    out.append("</b>");
                }
            }
            out.append("</span>");
            return;
        }
        if ("search".equals(kind)) {
            String url = str(control.get("url"));
            int q = url.indexOf('?');
            out.append("<form class=\"control\" method=\"get\" action=\"").append(esc(q >= 0 ? url.substring(0, q) : url))
                    .append("\" style=\"display:inline\">");
            if (q >= 0) {
                for (String pair : url.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    String name = eq >= 0 ? pair.substring(0, eq) : pair;
                    String value = eq >= 0 ? pair.substring(eq + 1) : "";
                    out.append("<input type=\"hidden\" name=\"").append(esc(Formatter.urlUnEscape(name)))
                            .append("\" value=\"").append(esc(Formatter.urlUnEscape(value))).append("\">");
                }
            }
            out.append("<input type=\"text\" name=\"search\" placeholder=\"").append(esc(str(control.get("label"))))
                    .append("\"><input type=\"submit\" value=\"Search\"></form>");
            return;
        }
        String label = str(control.get("label"));
        String icon = str(control.get("icon"));
        if (label.length() == 0 || Boolean.FALSE.equals(control.get("showLabel"))) {
            label = icon.length() > 0 ? icon.replace("icon-", "") : str(control.get("id"));
        }
        String url = linkOf(control);
        if (url != null && !Boolean.TRUE.equals(control.get("disabled"))) {
            out.append("<a class=\"control\" href=\"").append(esc(url)).append('"');
            if (control.get("confirmation") != null) {
                out.append(" onclick=\"return confirm('").append(esc(Formatter.jsEscape(str(control.get("confirmation")))))
                        .append("')\"");
            }
            out.append(">[").append(esc(label)).append("]</a>");
        } else {
            out.append("<span class=\"control\">[").append(esc(label)).append("]</span>");
        }
    }

    /**
     * @return the link a control leads to: its URL, else the first argument of its event function that is a page
     * link, else null
     */
    private static String linkOf(Map control) {
        String url = str(control.get("url"));
        if (url.length() > 0) {
            return url;
        }
        Map event = asMap(control.get("event"));
        for (Object arg : asList(event.get("args"))) {
            String a = str(arg);
            if (a.startsWith("reactor?") || a.startsWith("?p=")) {
                return a;
            }
        }
        return null;
    }

    private static void select(Map field, StringBuilder out) {
        boolean multiple = Boolean.TRUE.equals(field.get("multiple"));
        String value = str(field.get("value"));
        List<String> selected = multiple ? java.util.Arrays.asList(value.split(",")) : Collections.singletonList(value);
        out.append("<select name=\"").append(esc(str(field.get("id")))).append('"');
        if (multiple) {
            out.append(" multiple");
        }
        if (Boolean.TRUE.equals(field.get("disabled"))) {
            out.append(" disabled");
        }
        out.append('>');
        for (Object o : asList(field.get("options"))) {
            Map option = asMap(o);
            String v = str(option.get("value"));
            out.append("<option value=\"").append(esc(v)).append('"');
            if (selected.contains(v)) {
                out.append(" selected");
            }
            out.append('>').append(esc(str(option.get("label")))).append("</option>");
        }
        out.append("</select>");
    }

    // ------------------------------------------------------------------------------------------------ sections

    private static void section(Map section, StringBuilder out) {
        String type = str(section.get("type"));
        String cls = str(section.get("class"));
        out.append("<div class=\"section ").append(esc(type)).append(' ').append(esc(cls)).append("\" id=\"")
                .append(esc(str(section.get("id")))).append("\">\n");
        String title = str(section.get("title"));
        if (!Boolean.FALSE.equals(section.get("showHeader")) && title.length() > 0) {
            out.append("<h2>").append(title).append("</h2>\n");
        }
        controls(asList(section.get("topControls")), out);
        Map data = asMap(section.get("data"));
        if ("table".equals(type) || "scroll-table".equals(type) || "collapsible-table".equals(type)) {
            table(section, data, out);
        } else if ("form".equals(type)) {
            form(data, out);
        } else if ("graph".equals(type)) {
            graph(data, out);
        } else if ("treetable".equals(type)) {
            treeTable(section, data, out);
        } else if ("tabs".equals(type)) {
            for (Object t : asList(data.get("tabs"))) {
                Map tab = asMap(t);
                out.append("<h3>").append(str(tab.get("heading"))).append("</h3>\n");
                for (Object s : asList(tab.get("sections"))) {
                    section(asMap(s), out);
                }
            }
        } else if ("columns".equals(type)) {
            int ratio = data.get("ratio") == null ? 50 : num(data.get("ratio"));
            out.append("<table width=\"100%\"><tr><td valign=\"top\" width=\"").append(ratio).append("%\">\n");
            for (Object s : asList(data.get("left"))) {
                section(asMap(s), out);
            }
            out.append("</td><td valign=\"top\">\n");
            for (Object s : asList(data.get("right"))) {
                section(asMap(s), out);
            }
            out.append("</td></tr></table>\n");
        } else if ("editor".equals(type)) {
            editor(data, out);
        } else if ("file".equals(type)) {
            out.append("<pre>").append(esc(str(data.get("content")))).append("</pre>\n");
        } else if (data.get("html") != null) {
            out.append(str(data.get("html"))).append('\n');
        } else if (data.get("text") != null) {
            out.append("<div>").append(str(data.get("text"))).append("</div>\n");
        } else if ("code".equals(str(data.get("template")))) {
            out.append("<pre>").append(str(asMap(data.get("values")).get("content"))).append("</pre>\n");
        } else if (data.get("values") != null) {
            Map values = asMap(data.get("values"));
            if (!values.isEmpty()) {
                out.append("<table class=\"data\">");
                for (Object e : values.entrySet()) {
                    Map.Entry entry = (Map.Entry) e;
                    out.append("<tr><th>").append(esc(str(entry.getKey()))).append("</th><td>")
                            .append(entry.getValue() instanceof String ? esc(str(entry.getValue()))
                                    : esc(String.valueOf(SerializeJson.serialize(entry.getValue()))))
                            .append("</td></tr>");
                }
                out.append("</table>\n");
            }
        } else if (!data.isEmpty()) {
            out.append("<pre>").append(esc(String.valueOf(SerializeJson.serialize(data)))).append("</pre>\n");
        }
        controls(asList(section.get("bottomControls")), out);
        out.append("</div>\n");
    }

    private static void table(Map section, Map data, StringBuilder out) {
        List headers = asList(data.get("headers"));
        List widths = asList(data.get("widths"));
        boolean orderable = Boolean.TRUE.equals(data.get("orderable"));
        int orderBy = data.get("orderBy") == null ? -1 : num(data.get("orderBy"));
        boolean ascending = !Boolean.FALSE.equals(data.get("ascending"));
        String rowClass = Boolean.FALSE.equals(data.get("striped")) ? "" : "striped";
        out.append("<table class=\"data\">\n");
        if (!headers.isEmpty()) {
            out.append("<thead><tr>");
            for (int i = 0; i < headers.size(); i++) {
                out.append("<th");
                if (i < widths.size() && num(widths.get(i)) > 0) {
                    out.append(" width=\"").append(num(widths.get(i))).append("%\"");
                }
                out.append('>');
                String header = str(headers.get(i));
                if (orderable) {
                    boolean nextAscending = i != orderBy || !ascending;
                    String link = str(data.get("orderUrl")) + "&" + str(data.get("orderParameter")) + "="
                            + Formatter.urlEscape(i + (nextAscending ? ":asc" : ":desc"));
                    out.append("<a href=\"").append(esc(link)).append("\">").append(header).append("</a>");
                    if (i == orderBy) {
                        out.append(ascending ? " &#9650;" : " &#9660;");
                    }
                } else {
                    out.append(header);
                }
                out.append("</th>");
            }
            out.append("</tr></thead>\n");
        }
        out.append("<tbody>\n");
        List rows = asList(data.get("rows"));
        if (rows.isEmpty()) {
            out.append("<tr><td colspan=\"").append(Math.max(1, headers.size())).append("\">")
                    .append(str(section.get("empty"))).append("</td></tr>\n");
        }
        for (Object r : rows) {
            row(asMap(r), rowClass, out);
        }
        out.append("</tbody>\n");
        if (data.get("footer") != null) {
            out.append("<tfoot>");
            row(asMap(data.get("footer")), "", out);
            out.append("</tfoot>\n");
        }
        out.append("</table>\n");
        int total = num(data.get("total"));
        if (data.get("limit") != null && total > rows.size()) {
            out.append("<div class=\"extra\">Showing ").append(rows.size()).append(" of ").append(total).append("</div>\n");
        }
    }

    private static void row(Map row, String rowClass, StringBuilder out) {
        out.append("<tr class=\"").append(esc((rowClass + " " + str(row.get("class"))).trim())).append('"');
        if (row.get("id") != null) {
            out.append(" id=\"").append(esc(str(row.get("id")))).append('"');
        }
        out.append('>');
        if (Boolean.TRUE.equals(row.get("checkable"))) {
            out.append("<td><input type=\"checkbox\" name=\"selected\" value=\"").append(esc(str(row.get("id"))))
                    .append("\"></td>");
        }
        for (Object c : asList(row.get("cells"))) {
            Map cell = asMap(c);
            out.append("<td");
            if (cell.get("class") != null) {
                out.append(" class=\"").append(esc(str(cell.get("class")))).append('"');
            }
            if (cell.get("title") != null) {
                out.append(" title=\"").append(esc(stripTags(str(cell.get("title"))))).append('"');
            }
            if (num(cell.get("colspan")) > 1) {
                out.append(" colspan=\"").append(num(cell.get("colspan"))).append('"');
            }
            out.append('>').append(str(cell.get("value")));
            for (Object extra : asList(cell.get("extra"))) {
                out.append("<div class=\"extra\">").append(str(extra)).append("</div>");
            }
            out.append("</td>");
        }
        List actions = asList(row.get("actions"));
        if (!actions.isEmpty()) {
            out.append("<td>");
            for (Object action : actions) {
                control(asMap(action), out);
            }
            out.append("</td>");
        }
        out.append("</tr>\n");
        for (Object extraRow : asList(row.get("extraRows"))) {
            out.append("<tr class=\"extra\">");
            for (Object value : asList(extraRow)) {
                out.append("<td>").append(str(value)).append("</td>");
            }
            out.append("</tr>\n");
        }
        for (Object subRow : asList(row.get("subRows"))) {
            row(asMap(subRow), "extra", out);
        }
    }

    private static void form(Map data, StringBuilder out) {
        Map submit = asMap(data.get("submit"));
        String action = str(submit.get("url"));
        if (str(data.get("description")).length() > 0) {
            out.append("<p>").append(str(data.get("description"))).append("</p>\n");
        }
        out.append("<form method=\"post\"");
        if (action.length() > 0) {
            out.append(" action=\"").append(esc(action)).append('"');
        }
        out.append(">\n");
        if ("top".equals(submit.get("position"))) {
            submitButton(submit, out);
        }
        out.append("<table class=\"form\">\n");
        for (Object f : asList(data.get("fields"))) {
            Map field = asMap(f);
            String kind = str(field.get("control"));
            String id = esc(str(field.get("id")));
            String cls = esc(str(field.get("classNames")));
            if ("hidden".equals(kind)) {
                out.append("<tr class=\"hide\"><td colspan=\"3\"><input type=\"hidden\" name=\"").append(id)
                        .append("\" value=\"").append(esc(str(field.get("value")))).append("\"></td></tr>\n");
                continue;
            }
            if ("header".equals(kind)) {
                out.append("<tr><th colspan=\"3\" id=\"").append(id).append("\"><h3>").append(str(field.get("label")))
                        .append("</h3></th></tr>\n");
                continue;
            }
            if ("description".equals(kind)) {
                out.append("<tr><td colspan=\"3\" class=\"").append(cls).append("\">").append(str(field.get("value")))
                        .append("</td></tr>\n");
                continue;
            }
            if ("spacer".equals(kind)) {
                out.append("<tr><td colspan=\"3\">&nbsp;</td></tr>\n");
                continue;
            }
            out.append("<tr class=\"").append(cls).append("\"><td><label for=\"").append(id).append("\">")
                    .append(Boolean.TRUE.equals(field.get("hideButtonLabel")) ? "" : str(field.get("label")))
                    .append("</label></td><td>");
            String disabled = Boolean.TRUE.equals(field.get("disabled")) ? " disabled" : "";
            String required = asList(field.get("validation")).contains("isRequired") ? " required" : "";
            if ("select".equals(kind) || "options".equals(kind) || "boolean".equals(kind)) {
                select(field, out);
            } else if ("textarea".equals(kind)) {
                out.append("<textarea name=\"").append(id).append("\" id=\"").append(id).append("\" rows=\"5\" cols=\"60\"")
                        .append(disabled).append(required).append('>').append(esc(str(field.get("value"))))
                        .append("</textarea>");
            } else if ("button".equals(kind)) {
                control(field, out);
            } else {
                out.append("<input type=\"").append("password".equals(kind) ? "password" : "text").append("\" name=\"")
                        .append(id).append("\" id=\"").append(id).append("\" value=\"").append(esc(str(field.get("value"))))
                        .append('"');
                if (field.get("placeholder") != null) {
                    out.append(" placeholder=\"").append(esc(str(field.get("placeholder")))).append('"');
                }
                out.append(disabled).append(required).append('>');
            }
            if (field.get("special") != null) {
                out.append(' ').append(str(field.get("special")));
            }
            out.append("</td><td class=\"extra\">").append(str(field.get("info"))).append("</td></tr>\n");
        }
        out.append("</table>\n");
        if (!submit.isEmpty() && !"top".equals(submit.get("position"))) {
            submitButton(submit, out);
        }
        out.append("</form>\n");
    }

    private static void submitButton(Map submit, StringBuilder out) {
        if (!submit.isEmpty()) {
            out.append("<input type=\"submit\" value=\"").append(esc(str(submit.get("label")))).append("\">\n");
        }
    }

    private static void graph(Map data, StringBuilder out) {
        Map dataSets = asMap(data.get("dataSets"));
        for (Object g : asList(data.get("graphs"))) {
            Map graph = asMap(g);
            String label = str(graph.get("xAxisLabel"));
            out.append("<div class=\"graph\"><h4>").append(esc(label.length() > 0 ? label : str(graph.get("id"))))
                    .append("</h4>\n");
            Object dataSet = dataSets.get(str(graph.get("id")) + "_data");
            if (dataSet != null) {
                out.append("<table class=\"data\"><tr><th>Name</th><th>Value</th></tr>");
                for (Object p : asList(dataSet)) {
                    Map point = asMap(p);
                    out.append("<tr><td>").append(esc(str(point.get("name")))).append("</td><td>")
                            .append(esc(str(point.get("y")))).append("</td></tr>");
                }
                out.append("</table>\n");
            }
            out.append("<table class=\"data\"><tr><th>Series</th><th>Points</th><th>Last value</th></tr>");
            for (Object p : asList(graph.get("panels"))) {
                String units = str(asMap(p).get("yAxisUnits"));
                for (Object s : asList(asMap(p).get("series"))) {
                    Map series = asMap(s);
                    List points = asList(series.get("data"));
                    String last = "";
                    if (!points.isEmpty()) {
                        List point = asList(points.get(points.size() - 1));
                        last = point.isEmpty() ? "" : str(point.get(point.size() - 1)) + units;
                    }
                    out.append("<tr><td title=\"").append(esc(str(series.get("description")))).append("\">")
                            .append(esc(str(series.get("legend")))).append("</td><td>")
                            .append(series.get("data") == null ? "" : String.valueOf(points.size())).append("</td><td>")
                            .append(esc(last)).append("</td></tr>");
                }
            }
            out.append("</table></div>\n");
        }
        if (data.get("dataLocation") != null) {
            out.append("<div class=\"extra\"><a href=\"").append(esc(str(data.get("dataLocation"))))
                    .append("\">Data</a></div>\n");
        }
    }

    private static void treeTable(Map section, Map data, StringBuilder out) {
        List columns = asList(data.get("columns"));
        out.append("<table class=\"data\">\n<thead><tr>");
        for (Object c : columns) {
            Map column = asMap(c);
            out.append("<th");
            if (num(column.get("width")) > 0) {
                out.append(" width=\"").append(num(column.get("width"))).append("%\"");
            }
            out.append('>').append(cellValue(column)).append("</th>");
        }
        out.append("</tr></thead>\n<tbody>\n");
        List roots = asList(data.get("roots"));
        if (roots.isEmpty() && section.get("empty") != null) {
            out.append("<tr><td colspan=\"").append(Math.max(1, columns.size())).append("\">")
                    .append(str(section.get("empty"))).append("</td></tr>\n");
        }
        for (Object root : roots) {
            treeNode(asMap(root), 0, out);
        }
        out.append("</tbody></table>\n");
    }

    private static void treeNode(Map node, int depth, StringBuilder out) {
        out.append("<tr>");
        boolean first = true;
        for (Object c : asList(node.get("cells"))) {
            Map cell = asMap(c);
            out.append("<td");
            if (cell.get("class") != null) {
                out.append(" class=\"").append(esc(str(cell.get("class")))).append('"');
            }
            if (cell.get("tooltip") != null) {
                out.append(" title=\"").append(esc(stripTags(str(cell.get("tooltip"))))).append('"');
            }
            if (first) {
                out.append(" style=\"padding-left:").append(5 + depth * 16).append("px\"");
            }
            out.append('>');
            if (first) {
                Map icon = asMap(node.get("icon"));
                if (icon.get("url") != null) {
                    out.append("<img src=\"").append(esc(str(icon.get("url")))).append("\" title=\"")
                            .append(esc(str(icon.get("title")))).append("\"> ");
                }
            }
            out.append(cellValue(cell));
            if (first && node.get("lazyUrl") != null) {
                out.append(" <a href=\"").append(esc(str(node.get("lazyUrl")))).append("\">[+]</a>");
            }
            out.append("</td>");
            first = false;
        }
        out.append("</tr>\n");
        for (Object child : asList(node.get("children"))) {
            treeNode(asMap(child), depth + 1, out);
        }
    }

    private static String cellValue(Map cell) {
        String value = str(cell.get("value"));
        return Boolean.TRUE.equals(cell.get("escape")) ? esc(value) : value;
    }

    private static void editor(Map data, StringBuilder out) {
        String[] lines = str(data.get("content")).split("\r?\n", -1);
        Map gutter = asMap(data.get("gutterValues"));
        java.util.Map<Integer, String> marks = new java.util.HashMap<Integer, String>();
        for (Object b : asList(data.get("breakpoints"))) {
            marks.put(num(asMap(b).get("row")), str(asMap(b).get("class")));
        }
        for (Object m : asList(data.get("markers"))) {
            Map marker = asMap(m);
            for (int row = num(marker.get("startRow")); row <= num(marker.get("endRow")); row++) {
                String cls = marks.get(row);
                marks.put(row, (cls == null ? "" : cls + " ") + str(marker.get("class")));
            }
        }
        boolean numbers = !Boolean.FALSE.equals(data.get("showLineNumbers")) && !Boolean.FALSE.equals(data.get("showGutter"));
        out.append("<pre class=\"editor\">");
        for (int i = 0; i < lines.length; i++) {
            String cls = marks.get(i);
            if (cls != null) {
                out.append("<span class=\"").append(esc(cls)).append("\" style=\"background:#fff6bf\">");
            }
            if (numbers) {
                Object shown = gutter.get(String.valueOf(i + 1));
                String number = shown == null ? String.valueOf(i + 1) : str(shown);
                out.append(String.format("%5s  ", number));
            }
            out.append(esc(lines[i]));
            if (cls != null) {
                out.append("</span>");
            }
            out.append('\n');
        }
        out.append("</pre>\n");
    }

    // ------------------------------------------------------------------------------------------------ helpers

    private static String esc(String text) {
        return Formatter.htmlEscape(text);
    }

    private static String stripTags(String text) {
        return text == null ? "" : text.replaceAll("<[^>]*>", "");
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static int num(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : (int) Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map asMap(Object value) {
        return value instanceof Map ? (Map) value : Collections.emptyMap();
    }

    private static List asList(Object value) {
        return value instanceof List ? (List) value : Collections.emptyList();
    }
}
