package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.HtmlRenderer;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a page: a heading, controls above and below, a response message, sections, a footer, and the scripts
 * and style sheets the page loads.
 * <p>
 * The page is answered as JSON ({@link #toJSONString()}):
 * <pre>
 * {"id", "title", "showHeading", "showToc", "popup", "js": [...], "css": [...], "onLoad", "refresh",
 *  "refreshTimer", "response": {...}, "topControls": [...], "bottomControls": [...], "sections": [...], "footer"}
 * </pre>
 * and the same page as plain HTML by {@link #toHtml()} ({@link HtmlRenderer}). "refresh" is the refresh period
 * (seconds) chosen in the refresh control, "refreshTimer" that of a hidden timer; 0 is none.
 */
public class PageBuilder extends SectionContainerBuilder implements IPageBuilder {

    /**
     * Refresh periods, in seconds; toString() gives the number.
     */
    public enum RefreshValue {
        None(0), One(1), Two(2), Five(5), Ten(10), Thirty(30), Sixty(60);

        private final int value;

        RefreshValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the period of the given number of seconds, or None when there is none
         */
        public static RefreshValue getForValue(int value) {
            for (RefreshValue refreshValue : values()) {
                if (refreshValue.value == value) {
                    return refreshValue;
                }
            }
            return None;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * The id of the refresh control.
     */
    public static final String REFRESH_CONTROL_ID = "_refresh_control_";

    protected final String id;
    protected String heading;
    protected boolean showHeading = true;
    protected boolean showToc = true;
    protected String footer;
    protected String onLoadFunction;
    protected ResponsePage response;
    protected int refresh;
    protected int refreshTimer;
    protected final List<Section> sections = new ArrayList<Section>();
    protected final List<IControl> topControls = new ArrayList<IControl>();
    protected final List<IControl> bottomControls = new ArrayList<IControl>();
    protected final List<String> jsSources = new ArrayList<String>();
    protected final List<String> cssSources = new ArrayList<String>();

    /**
     * @param id      the page id, as the page is reached by (see {@link Link#reactorCommand(String)})
     * @param heading the page heading
     */
    public PageBuilder(String id, String heading) {
        this.id = id;
        this.heading = heading;
    }

    public String getId() {
        return id;
    }

    @Override
    protected String getContainerId() {
        return id;
    }

    @Override
    protected List<Section> getSections() {
        return sections;
    }

    @Override
    protected List<String> getJsSources() {
        return jsSources;
    }

    @Override
    protected List<String> getCssSources() {
        return cssSources;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getHeading() {
        return heading;
    }

    public void setShowHeading(boolean showHeading) {
        this.showHeading = showHeading;
    }

    /**
     * @param showToc whether to show the table of contents beside the page
     */
    public void setShowToc(boolean showToc) {
        this.showToc = showToc;
    }

    /**
     * Sets the (HTML) text shown under the sections.
     */
    public void setFooter(String footer) {
        this.footer = footer;
    }

    /**
     * Sets the client-side function run once the page has loaded.
     */
    public void setOnLoadFunction(String function) {
        this.onLoadFunction = function;
    }

    /**
     * Shows a command's outcome with the page; null shows none.
     */
    public void setResponse(ResponsePage response) {
        this.response = response;
    }

    /**
     * Adds a control to the bar above the sections.
     */
    public void addTopControl(IControl control) {
        topControls.add(control);
    }

    /**
     * Adds a control below the sections.
     */
    public void addBottomControl(IControl control) {
        bottomControls.add(control);
    }

    /**
     * Adds a button to the bar above the sections.
     */
    public ButtonControl addTopButton(String id, String label, String url) {
        ButtonControl button = new ButtonControl(id, label, url);
        addTopControl(button);
        return button;
    }

    /**
     * Adds a button, possibly disabled, to the bar above the sections.
     */
    public ButtonControl addTopButton(String id, String label, String url, boolean disabled) {
        ButtonControl button = addTopButton(id, label, url);
        button.setDisabled(disabled);
        return button;
    }

    public ButtonControl addTopButton(String id, String label, String url, IControl.Icon icon) {
        ButtonControl button = new ButtonControl(id, label, url, icon);
        addTopControl(button);
        return button;
    }

    /**
     * Adds a button below the sections.
     */
    public ButtonControl addBottomButton(String id, String label, String url) {
        ButtonControl button = new ButtonControl(id, label, url);
        addBottomControl(button);
        return button;
    }

    /**
     * Adds the button that makes this page the user's home page.
     */
    public ButtonControl addSetHomePageButton() {
        ButtonControl button = addTopButton("_set_home", "Set Home Page", "");
        button.setEventFunction("backgroundCmd", new String[] {Link.reactorCommand("home", "&newp=" + Formatter.urlEscape(id))});
        return button;
    }

    /**
     * Adds a button that reloads the page.
     */
    public ButtonControl addRefreshButton() {
        ButtonControl button = addTopButton("_refresh_button", "Refresh", Link.reactorCommand(id), IControl.Icon.reload);
        button.setEventFunction("refreshPage");
        button.setShowLabel(false);
        return button;
    }

    /**
     * Adds the control choosing how often the page reloads itself, initially never.
     */
    public SelectField addRefreshControl() {
        return addRefreshControl(RefreshValue.None);
    }

    /**
     * Adds the control choosing how often the page reloads itself.
     *
     * @param selected   the period chosen initially
     * @param selectable the periods offered (all when none are given)
     */
    public SelectField addRefreshControl(RefreshValue selected, RefreshValue... selectable) {
        RefreshValue[] offered = selectable == null || selectable.length == 0 ? RefreshValue.values() : selectable;
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (RefreshValue value : offered) {
            values.put(value.toString(), value.getValue() == 0 ? "None" : value.getValue() + " Seconds");
        }
        SelectField control = new SelectField(REFRESH_CONTROL_ID, "Refresh", values, selected.toString());
        control.setSort(false);
        control.setEventFunction("setRefresh");
        addTopControl(control);
        this.refresh = selected.getValue();
        return control;
    }

    /**
     * Reloads the page's updatable sections at the given period without showing a control.
     */
    public void addHiddenRefreshTimer(RefreshValue value) {
        this.refreshTimer = value == null ? 0 : value.getValue();
    }

    /**
     * Adds the button that switches the graphs' y axes between fitting the values and the series' scales; the page
     * is reloaded with the parameter "scaleYAxis".
     *
     * @param autoScale whether the axes fit the values now
     */
    public ButtonControl addScaleGraphMaxButton(boolean autoScale) {
        ButtonControl button = addTopButton("_scale_graph_max", autoScale ? "Scale To Series Maximum" : "Scale To Values",
                Link.reactorCommand(id, "&scaleYAxis=" + !autoScale));
        button.setEventFunction("scaleGraphMax", new String[] {String.valueOf(!autoScale)});
        return button;
    }

    /**
     * Adds the button that shows or hides the average of the graphed series; the page is reloaded with the
     * parameter "displayAverage".
     *
     * @param displayAverage whether the averages are shown now
     */
    public ButtonControl addDisplayGraphAverageButton(boolean displayAverage) {
        ButtonControl button = addTopButton("_display_graph_average", displayAverage ? "Hide Average" : "Display Average",
                Link.reactorCommand(id, "&displayAverage=" + !displayAverage));
        button.setEventFunction("toggleGraphAveraging", new String[] {String.valueOf(!displayAverage)});
        return button;
    }

    /**
     * @return whether this builds a pop-up rather than a page
     */
    protected boolean isPopUp() {
        return false;
    }

    /**
     * @return the page as a map of JSON values
     */
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("title", heading);
        json.put("showHeading", showHeading);
        json.put("showToc", showToc);
        json.put("popup", isPopUp());
        json.put("js", jsSources);
        json.put("css", cssSources);
        if (onLoadFunction != null) {
            json.put("onLoad", onLoadFunction);
        }
        json.put("refresh", refresh);
        json.put("refreshTimer", refreshTimer);
        if (response != null) {
            json.put("response", response.getJsonObject());
        }
        json.put("topControls", topControls);
        json.put("bottomControls", bottomControls);
        json.put("sections", sections);
        if (footer != null) {
            json.put("footer", footer);
        }
        return json;
    }

    public String toJSONString() {
        return SerializeJson.serialize(getJsonObject()).toString();
    }

    /**
     * @return the page as a plain HTML document
     */
    public String toHtml() {
        return HtmlRenderer.render(toJSONString());
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
