/*
 * Builds the JMX MBean browser page as a JSON page description, with a tree of MBean categories on
 * the left and a tabbed panel on the right holding Attributes and Metadata tables for the selected
 * bean. doCommand either renders the whole page or, when the refresh parameter is "true", returns
 * only the tab panel; the leaf links in the tree request that partial form by carrying the bean's
 * object name and display name. Attribute values are read one at a time through the JMX service,
 * HTML-escaped, and shortened behind a click-to-expand cell once their text passes 240 characters.
 * Writable scalar attributes become text inputs for users that pass the InstanceAdministrator
 * check. Trackable attributes get buttons whose command URLs depend on the bean tracker's state
 * and on an optional CloudWatch service, and the OSGi bind and unbind methods set and clear every
 * service field.
 */
package com.valbevan.fusionreactor.plugins.beanviewer.internal.pages;

import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableCell;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableNode;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableSection;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.BeanTreeNode;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.beanviewer.IBeanLogger;
import com.valbevan.fusionreactor.plugins.beanviewer.internal.BeanTools;
import com.valbevan.fusionreactor.plugins.beanviewer.internal.holders.BeanTracker;
import com.valbevan.fusionreactor.plugins.cloudwatch.api.ICloudWatchService;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.logging.Level;

import javax.management.Descriptor;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MalformedObjectNameException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

/**
 * This class creates the JMX Bean Template page for the tabs
 */
@Component(policy = ConfigurationPolicy.IGNORE)
public class BeanViewPage extends PageContributorImpl {
    /**
     * Source tag passed with every log call in this class, so all of its messages share one origin
     * label.
     */
    private static final String LOGGER_SOURCE = "jmxBeansPage";

    /**
     * HTML data attribute written on each leaf link of the bean tree; it holds the HTML-escaped
     * command URL that reloads only the tab panel for that bean (see expandTree).
     */
    private static final String BEAN_NAVIGATE = "data-beanlink";

    /**
     * Max length for attributes to be displayed in single row
     */
    private static final int BEAN_ATTRIBUTE_MAX_LENGTH = 240;
    /**
     * Length of the shortened attribute value shown before expand
     */
    private static final int BEAN_ATTRIBUTE_SHORT_LENGTH = 200;
    /**
     * The name of this page
     */
    public static final String PAGE_NAME = "jmxbeans";
    /**
     * The display name of the bean passed as a parameter
     */
    static final String BEAN_HUMAN_NAME = "title";
    /**
     * Boolean value indicating if this is the first time the page is built or this is just an update command
     */
    static final String BEAN_NEW_TABS = "refresh";
    /**
     * The attribute to highlight should it exist and be in the current bean
     */
    static final String BEAN_HIGHLIGHT = "highlight";
    /**
     * The css for a row that contains data that can't be retrieved
     */
    static final String BEAN_UNAVALIABLE_CSS = "text-unavailable";
    /**
     * unavailable.. is used when a bean value is unavailable
     */
    static final String BEAN_UNAVALIABLE_TEXT = "unavailable";
    /**
     * Error message displayed when no MBean is selected
     */
    static final String NO_SELECTED_BEAN_TEXT = "No MBean has been selected";
    /**
     * Error message displayed when selected MBean can't be found
     */
    static final String NO_FOUND_BEAN_TEXT = "The MBean you are looking for couldn't be found!";
    /**
     * Error message displayed when no attributes can be found
     */
    static final String NO_BEAN_ATT_FOUND = "No attributes could be found for this bean";
    /**
     * Error message displayed when no metadata can be found
     */
    static final String NO_BEAN_META_FOUND = "No metadata could be found for this bean";
    /**
     * The raw/internal bean name passed as a parameter
     */
    static final String BEAN_OBJECT_NAME = "element";
    /**
     * The text after a click expandable attribute
     */
    static final String BEAN_ATTRIBUTE_EXPAND_TEXT = " - Click to show full value";

    /**
     * The three mandatory static references below are set through the bind methods before the page
     * is used, and every build path calls them without a null check.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IJMXService ijmxService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected BeanTracker savedBeans;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IBeanLogger logger;
    /**
     * Optional and dynamic, so the service can appear or vanish while a page is being built;
     * addTrackingControls copies it into a local before testing it for null.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile ICloudWatchService cloudwatch;
    /**
     * Dynamic but mandatory; both doCommand paths call getBeanInfo on it, and buildAttributes asks
     * it which attribute types can be tracked.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile BeanTools beanTools;

    @Override()
    protected void doCommand() {
        // Is this only an update of the tabs?
        boolean updateTabs = parameters.containsKey(BEAN_NEW_TABS) && parameters.get(BEAN_NEW_TABS).equals("true");

        // Only the exact string "true" selects the partial update; a missing parameter or any
        // other value rebuilds the full page, tree included.
        if (!updateTabs) {
            // Building whole page
            buildFullPage();
        } else {
            // Retrieve the correct bean using the URL
            String desiredElement = Formatter.urlUnEscape(parameters.get(BEAN_OBJECT_NAME));
            boolean beanExists = true;
            // A null result means the named bean could not be resolved; buildBeanDetails then
            // shows the not-found notices instead of tables with rows.
            MBeanInfo element = beanTools.getBeanInfo(desiredElement);
            if (element == null) beanExists = false;

            String beanName;
            // The display name arrives as its own parameter because this path never walks the bean
            // tree; it is HTML-unescaped before use, and the heading reads Undefined when it is
            // absent.
            if (parameters.containsKey(BEAN_HUMAN_NAME)) {
                beanName = Formatter.unEscapeHTML(parameters.get(BEAN_HUMAN_NAME));
            } else {
                beanName = "Undefined";
            }

            // Build and set the tab parts of the page
            TabSectionBuilder newTabs = buildBeanDetails(beanExists, beanName, desiredElement, element);
            // The response holds only the tab section, so the client gets the new right-hand panel
            // without the tree or page chrome.
            setPageString(newTabs.toJSONString());
        }
    }

    /**
     * Assembles the page in order: resolve the requested bean, lay out two columns, load the
     * bundle's CSS and JS, build the tree on the left, then build the detail tabs on the right.
     */
    protected void buildFullPage() {
        // Get all variables needed to create the right bean tree
        String desiredElement = Formatter.urlUnEscape(parameters.get(BEAN_OBJECT_NAME));

        // Detail mode needs a non-empty element parameter, and it is turned off again below if
        // getBeanInfo cannot resolve that name.
        boolean detail = desiredElement != null && !desiredElement.isEmpty();

        // In this map a Map value is a category; an empty Map marks a leaf bean whose key holds
        // the object name, as expandTree and beanName read it.
        Map<BeanTreeNode, Object> beanTree = ijmxService.getBeanTree();
        MBeanInfo element = null;
        if (detail) {
            element = beanTools.getBeanInfo(desiredElement);
            if (element == null) detail = false;
        }

        // getPageUrlId supplies the page id here and in the refresh links built by expandTree, so
        // both stay in step.
        PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), "JMX MBeans");

        // Create and set columned page layout
        ColumnSection layout = new ColumnSection("bean_layout", "Bean View");
        layout.setShowHeader(false);
        layout.setRatio(4);
        pageBuilder.addSection(layout);

        // Adds the correct CSS and JS functions to the page
        pageBuilder.addCssSource(buildBundleResourceLink("/css/bean.css"));

        pageBuilder.addJsSource(buildBundleResourceLink("/js/beanViewFunction.js"));

        // Adds the default buttons, set as home page and force refresh
        pageBuilder.addSetHomePageButton();
        pageBuilder.addRefreshButton();

        // The tree has a single column with an empty header cell; each node carries one cell
        // holding either a category label or a leaf link.
        TreeTableSection treeTableSection = new TreeTableSection("mbeans", "MXBeans", Collections.singletonList(new TreeTableCell
            ("")));
        treeTableSection.setExpandable(true);
        // The tree is marked not updatable, so its content is set only when the full page is
        // built.
        treeTableSection.setUpdatable(false);
        treeTableSection.setShowHeader(false);
        layout.addLeftSection(treeTableSection);

        // Both buttons raise the same treeCommand event and differ only in the argument, expandAll
        // or collapseAll.
        ButtonControl expandBtn = new ButtonControl("expand_btn", "Show All", "");
        expandBtn.setEventFunction("treeCommand", "expandAll");
        ButtonControl hideBtn = new ButtonControl("hide_btn", "Hide All", "");
        hideBtn.setEventFunction("treeCommand", "collapseAll");

        // Top controls are added in this order, Hide All before Show All.
        treeTableSection.addTopControl(hideBtn);
        treeTableSection.addTopControl(expandBtn);

        // Only Map-valued top-level entries become roots; any other value at this level is
        // skipped, while expandTree renders such values as plain text nodes deeper down.
        for (Map.Entry<BeanTreeNode, Object> entry : beanTree.entrySet()) {
            BeanTreeNode key = entry.getKey();
            Object value = entry.getValue();

            // Only categories are added as roots
            if (value instanceof Map) {
                TreeTableNode root = treeTableSection.createRoot(Collections.singletonList(new TreeTableCell(key.getKey())));
                // The requested object name is passed down so that the matching leaf cell gets the
                // highlight class.
                expandTree(root, (Map<BeanTreeNode, Object>) value, desiredElement);
            }
        }

        // Build and get the tab parts of the page
        TabSectionBuilder tabs = buildBeanDetails(detail, beanName(beanTree, desiredElement), desiredElement, element);
        // The panel's title comes from beanName's search of this same tree, whereas the partial
        // update in doCommand takes it from the title parameter.
        layout.addRightSection(tabs.getSection());

        // The page string carries the whole layout, tree and tabs, and replaces any earlier page
        // string.
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * Returns a builder with two tab pages, Attributes and Metadata, and adds the same kind of
     * warning notice to each when there is nothing to list.
     */
    protected TabSectionBuilder buildBeanDetails(boolean detail, String beanName, String beanElement, MBeanInfo element) {
        // If no MBean has been selected yet, set a generic title
        String title = "No MBean Selected";
        // The fallback title tells apart no request at all from a request whose bean is missing; a
        // present but empty element parameter still counts as a request.
        if (parameters.containsKey(BEAN_OBJECT_NAME)) title = "MBean Could Not Be Found";

        // Ensures that the given MBean is present and exists
        if (element == null) {
            // Forcing detail off here means element is non-null wherever detail is true below, so
            // the getAttributes and getOperations calls cannot hit a null element.
            detail = false;
        }

        // Build Tab Sections using the builder
        TabSectionBuilder beanTabs = new TabSectionBuilder(new TabSection("bean_tabs", detail ? beanName : title));

        // Create Tab Pages using the builder
        TabPageBuilder attTabs = beanTabs.addTabPage("at", "Attributes");

        // Build the attributes
        TableSection attributes = detail ? buildAttributes(element.getAttributes(), beanElement) : buildAttributes();
        // With detail off the table is the empty column layout only, and the notice added next
        // explains why it has no rows.
        attTabs.addSection(attributes);

        // The first branch fires only for a resolved bean with no attributes; a resolved bean with
        // attributes gets no notice.
        if (detail && element.getAttributes().length == 0) {
            attTabs.addTextSection(NO_BEAN_ATT_FOUND, "span12 alert alert-warn center");
        } else if (!detail && parameters.containsKey(BEAN_OBJECT_NAME)) {
            attTabs.addTextSection(NO_FOUND_BEAN_TEXT, "span12 alert alert-warn center");
        } else if (!detail) {
            attTabs.addTextSection(NO_SELECTED_BEAN_TEXT, "span12 alert alert-warn center");
        }

        // Build the metadata
        TabPageBuilder metaTab = beanTabs.addTabPage("met", "Metadata");
        // The metadata tab follows the same detail or empty choice as the attributes tab.
        TableSection meta = detail ? buildMetadata(element, beanElement) : buildMetadata();
        metaTab.addSection(meta);

        // Notify bean with no metadata that this bean has none
        if (detail && element.getAttributes().length == 0 && element.getConstructors().length == 0 && element.getNotifications().length == 0 && element
            .getOperations().length == 0) {
            // The no-metadata notice needs all four arrays (attributes, constructors,
            // notifications and operations) to be empty.
            metaTab.addTextSection(NO_BEAN_META_FOUND, "span12 alert alert-warn center");
        } else if (!detail && parameters.containsKey(BEAN_OBJECT_NAME)) {
            metaTab.addTextSection(NO_FOUND_BEAN_TEXT, "span12 alert alert-warn center");
        } else if (!detail) {
            metaTab.addTextSection(NO_SELECTED_BEAN_TEXT, "span12 alert alert-warn center");
        }

        // The caller either embeds the section in the full page or serialises the builder on its
        // own for a tab-only refresh.
        return beanTabs;
    }

    /**
     * Returns the attribute table with at most one row per attribute: an unavailable row when the
     * read fails and a value row when exactly one result comes back.
     */
    protected TableSection buildAttributes(MBeanAttributeInfo[] data, String objectName) {
        // Create the attributes table using the builder
        TableSection attributes = buildAttributes();

        // Check if this Bean has any attributes
        if (data == null || data.length == 0) {
            // A bean with no attributes yields the bare table, and buildBeanDetails adds the
            // warning beside it.
            return attributes;
        }

        // Sorts the passed array in place by name, with nameless entries last, so rows appear in
        // alphabetical order.
        Arrays.sort(data, new MBeanAttributeInfoComparator());

        // A MalformedObjectNameException thrown while reading any attribute ends the whole loop;
        // the rows added so far stay in the returned table.
        try {
            // Gather all attributes
            for (MBeanAttributeInfo att : data) {
                Collection<JMXResult> result = null;
                // Each attribute is queried on its own, so an attribute whose getter throws marks
                // only its own row unavailable and the loop goes on to the next one.
                try {
                    result = ijmxService.queryJMX(objectName, null, att.getName());
                } catch (UnsupportedOperationException e) {
                    // Track this occurrence
                    logger.log(Level.INFO, LOGGER_SOURCE,
                               objectName + " bean attribute property: \"" + att.getName() + "\" is not available");
                    // Each failure is logged twice: a short INFO line without a stack trace, and
                    // the same text with the exception at FINE for diagnosis.
                    logger.log(Level.FINE, LOGGER_SOURCE,
                               objectName + " bean attribute property: \"" + att.getName() + "\" is not available", e);

                } catch (RuntimeMBeanException e) {
                    // Track this occurrence
                    logger.log(Level.INFO, LOGGER_SOURCE,
                               objectName + " beans attribute property: \"" + att.getName() + "\" is not available");

                    // Same handling as above for an exception thrown inside the MBean's attribute
                    // getter.
                    logger.log(Level.FINE, LOGGER_SOURCE,
                               objectName + " bean attribute property: \"" + att.getName() + "\" is not available", e);
                } catch (RuntimeOperationsException e) {
                    // Track this occurrence
                    logger.log(Level.INFO, LOGGER_SOURCE,
                               objectName + " beans attribute property: \"" + att.getName() + "\" is not available");
                    // Same handling for an invalid operation reported by the MBean server.
                    logger.log(Level.FINE, LOGGER_SOURCE,
                               objectName + " bean attribute property: \"" + att.getName() + "\" is not available", e);
                } catch (RuntimeErrorException e) {
                    // Track this occurrence
                    logger.log(Level.INFO, LOGGER_SOURCE,
                               objectName + " beans attribute property: \"" + att.getName() + "\" is not available");
                    // Same handling when an Error thrown inside the MBean reaches the caller
                    // wrapped.
                    logger.log(Level.FINE, LOGGER_SOURCE,
                               objectName + " bean attribute property: \"" + att.getName() + "\" is not available", e);
                }

                // Result stays null only when one of the caught exceptions fired; such a row gets
                // four cells, the last one empty, and no tracking controls.
                if (result == null) {
                    attributes.addRowToTable(new Row(new String[] {att.getName(), BEAN_UNAVALIABLE_TEXT, att.getType(), ""},
                                                     BEAN_UNAVALIABLE_CSS));
                } else if (result.size() == 1) {
                    // If the attribute is present in the result
                    Object next = result.iterator().next().getAttribute(att.getName());
                    // The value is looked up in the single result by the attribute's own name; a
                    // null value becomes an unavailable row inside buildAttributeRow.
                    Row currentRow = buildAttributeRow(next, att, objectName);
                    attributes.addRowToTable(currentRow);

                    // Trackability depends only on the declared type; rows that are not trackable
                    // get an empty trailing cell instead of controls.
                    if (beanTools.isBeanTrackable(att.getType())) {
                        // Add the highlight class if this attribute is meant to be highlighted
                        if (parameters.containsKey(BEAN_HIGHLIGHT)) {
                            // Highlighting works only for trackable rows, and only when the
                            // highlight parameter equals the attribute name exactly.
                            String highlightName = parameters.get(BEAN_HIGHLIGHT);
                            if (highlightName != null && !highlightName.isEmpty()) {
                                if (highlightName.equals(att.getName())) {
                                    currentRow.addRowClass("highlight");
                                }
                            }
                        }

                        // Tracking state is keyed by the bean's object name plus the attribute
                        // name.
                        addTrackingControls(currentRow, objectName, att.getName());
                    } else {
                        currentRow.addCell(new Cell("", ""));
                    }
                }
            }
        } catch (MalformedObjectNameException e) {
            // Track this occurrence
            logger.log(Level.WARNING, LOGGER_SOURCE, "Could not get attribute values for the " + objectName + " bean");
            logger.log(Level.FINE, LOGGER_SOURCE, "Could not get attribute values for the " + objectName + " bean", e);
        }

        return attributes;
    }

    /**
     * Picks one of three renderings: an unavailable row when the value is null, an input for
     * writable scalars, or a read-only value that may collapse into a click-to-expand cell.
     */
    protected Row buildAttributeRow(Object attributeObject, MBeanAttributeInfo att, String beanName) {
        String value = "";
        String rowClass = "";
        String fullValue = null;
        String type = null;
        // A null value gets the unavailable text and CSS class while keeping its declared type in
        // the third cell.
        if (attributeObject != null) {
            // Only non-array, non-Collection values whose info says writable take this path; the
            // input is built by getWritableAttribute, and only for sufficient users.
            if (isBeanWritable(attributeObject, att)) {
                StringBuilder updateLink = new StringBuilder();
                // The query string names the bean, the attribute and its declared type, and ends
                // with an empty val parameter.
                updateLink.append("&name=");
                updateLink.append(Formatter.urlEscape(beanName));
                updateLink.append("&");
                updateLink.append("attribute");
                updateLink.append("=");
                updateLink.append(att.getName());
                updateLink.append("&");
                updateLink.append("type");
                updateLink.append("=");
                updateLink.append(att.getType());
                updateLink.append("&");
                updateLink.append("val");
                updateLink.append("=");
                // The jmxupdate command URL is handed to getWritableAttribute, which escapes it
                // into the input's data-url attribute.
                String link = Link.reactorCommand("jmxupdate", updateLink.toString());
                // Set the value and fullValue for the attribute based upon whether the object is a collection, array, or
                // simple object
                String[] values = getWritableAttribute(attributeObject, link, att.getType());
                // In writable rows type stays null, so they never take the expandable branch
                // below.
                value = values[0];
                fullValue = values[1];
            } else {
                // For read-only values the type is non-null only when the value is long or a
                // Collection, and that non-null type is what selects the expandable layout.
                String[] values = getAttributeValues(attributeObject, att.getType());
                value = values[0];
                fullValue = values[1];
                type = getAttributeType(attributeObject, att.getType());
            }

        } else {
            value = BEAN_UNAVALIABLE_TEXT;
            rowClass = BEAN_UNAVALIABLE_CSS;
        }

        Row currentRow;

        // Set a clickable row if the value is too long to be shown in a single row
        if (type != null) {
            // Building the value, a short and a long
            StringBuilder middle = new StringBuilder(64);
            // Both forms sit in one cell: the short span shows first and the long span starts
            // hidden, and the click-expand class on the cell marks it for toggling.
            middle.append("<span class=\"short\">");
            middle.append(value);
            middle.append("</span>");
            middle.append("<span class=\"long hidden\">");
            middle.append(fullValue);
            middle.append("</span>");
            // We have the 4 values
            currentRow = new Row(att.getName(), new String[] {att.getName(), middle.toString(), type, ""}, rowClass);

            // Add classes for row
            currentRow.getCell(1).setClassName("click-expand");
            // Expandable rows are bold, and this replaces any row class set in the constructor.
            currentRow.setRowClass("text-bold");
        } else {
            // We have the three values for a normal row
            String formatted = (att.getType() != null && att.getType().startsWith("[")) ? formatArrayName(att.getType()) : att.getType();
            // Normal rows have three cells; a type that starts with "[" is a JVM descriptor and is
            // made readable first, so "[I" shows as int[].
            currentRow = new Row(att.getName(), new String[] {att.getName(), value, formatted}, rowClass);
        }

        return currentRow;
    }

    /**
     * Turns a JVM descriptor such as "[[J" into long[][]: it counts the leading '[' characters,
     * maps the letter after them to a primitive or class name, then appends one "[]" per level.
     */
    protected String formatArrayName(String rawType) {
        // The type may be given as a Java name such as "java.lang.String[]" or as an internal descriptor such as
        // "[Ljava.lang.String;"

        if (rawType == null || rawType.isEmpty()) {
            // Null or empty input is returned as given, so the charAt calls below always have a
            // character to read.
            return rawType;
        }
        // With no space in the string indexOf returns -1, so parsing starts at index 0; with a
        // prefix such as "class [I" it starts just past the space.
        int classPosition = rawType.indexOf(' ') + 1;
        if ((rawType.charAt(classPosition) != '[') && (rawType.length() <= classPosition + 1) && !rawType.endsWith(";")) {
            return rawType;
        }
        // Three extra characters of room cover a typical one-dimension suffix such as "int[]".
        StringBuilder formatted = new StringBuilder(rawType.length() + 3);

        int arrays;
        // The loop body is empty on purpose; after it, arrays holds the nesting depth, for example
        // 2 for "[[J".
        for (arrays = 0; rawType.charAt(classPosition + arrays) == '['; arrays++) {
            ;
        }

        switch (rawType.charAt(classPosition + arrays)) {
            case 'B':
                formatted.append("byte");
                break;
            case 'C':
                formatted.append("char");
                break;
            case 'D':
                formatted.append("double");
                break;
            case 'F':
                formatted.append("float");
                break;
            case 'I':
                formatted.append("int");
                break;
            case 'J':
                formatted.append("long");
                break;
            case 'L':
                // For "[Ljava.lang.String;" this drops the leading L and the trailing ';', leaving
                // java.lang.String, which becomes java.lang.String[] after the loop below.
                formatted.append(rawType.substring(classPosition + arrays + 1, rawType.length() - 1));
                break;
            case 'S':
                formatted.append("short");
                break;
            case 'Z':
                formatted.append("boolean");
                break;
            // Any other letter, including the first letter of a plain name such as
            // java.lang.String[], returns the input unchanged.
            default:
                return rawType;
        }
        // One "[]" per leading '[' counted above, so depth 2 gives two pairs.
        for (int i = 0; i < arrays; i++) {
            formatted.append("[]");
        }
        // Example: "[Z" gives boolean[] and "[[D" gives double[][].
        return formatted.toString();
    }

    /**
     * Returns a type string only when the value should be shown as click-to-expand, and null
     * otherwise; buildAttributeRow uses that null to choose the plain three-cell row.
     */
    protected String getAttributeType(Object attributeObject, String basicType) {
        // Determine if the type should be saved.
        // Only when the string representation of the object exceeds
        // BEAN_ATTRIBUTE_MAX_LENGTH
        if (attributeObject.getClass().isArray()) {
            // Empty arrays never expand; getAttributeValues shows them as a short label such as
            // int[0].
            int length = Array.getLength(attributeObject);
            if (length == 0) {
                return null;
            } else {
                // The count rebuilds the length of "[a, b, c]" without building the string. For
                // {1, 22, 333} it is 1 + (1+2) + (2+2) + 3 + 1 = 12, which is under 240, so null
                // is returned.
                int sizeCalculation = 1; /* The "[" at the beggining of the toString() method */
                for (int i = 0; i < length; i++) {
                    // Null elements count as four characters, matching how getAttributeValues
                    // appends them, so both methods reach the same expand decision.
                    if (Array.get(attributeObject, i) != null) {
                        sizeCalculation += Array.get(attributeObject, i).toString().length();
                    } else {
                        sizeCalculation += "null".length();
                    }
                    if ((i + 1) != length) {
                        sizeCalculation += 2; /* The ", " between each value */
                    }
                }

                sizeCalculation++; /* The "]" at the end of the toString() */
                if (sizeCalculation > BEAN_ATTRIBUTE_MAX_LENGTH) {
                    // A component type's toString is "class java.lang.String" or just "int";
                    // taking everything after the first space gives java.lang.String or int, since
                    // indexOf returns -1 when there is no space.
                    String type = attributeObject.getClass().getComponentType().toString();
                    return type.substring(type.indexOf(" ") + 1) + "[]";
                } else {
                    // if the calculation is shorter than BEAN_ATTRIBUTE_MAX_LENGTH, no type.
                    return null;
                }
            }
        } else if (attributeObject instanceof Collection) {
            // Collections always expand, whatever their size, and keep the declared type from the
            // attribute info.
            return basicType;
        } else if (attributeObject.toString().length() > BEAN_ATTRIBUTE_MAX_LENGTH) {
            // Other values expand only when their toString is longer than 240 characters, the same
            // test getAttributeValues uses for its truncation branch.
            return basicType;
        } else {
            return null;
        }
    }

    /**
     * Returns {display value, full value}, both escaped for HTML; the full value is null when
     * nothing needs expanding, which keeps the pair in line with getAttributeType's null result.
     */
    protected String[] getAttributeValues(Object attributeObject, String basicType) {
        /* { value, fullValue } */
        String[] values = new String[] {null, null};

        // Arrays show either their whole content or a summary such as java.lang.String[3] - Click
        // to show full value, depending on the length of the content.
        if (attributeObject.getClass().isArray()) {
            int length = Array.getLength(attributeObject);
            if (length == 0) {
                String temp = attributeObject.getClass().getComponentType().toString();
                // An empty array shows as its component type plus "[0]", for example int[0], with
                // no full value.
                values[0] = temp.substring(temp.indexOf(" ") + 1) + "[0]".replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            } else {
                StringBuilder temp = new StringBuilder(attributeObject.getClass().getComponentType().toString());
                temp.delete(0, temp.indexOf(" ") + 1).append("[");

                // For a five-element int array this gives "int[5] - Click to show full value".
                values[0] = temp.append(length).append("]").append(BEAN_ATTRIBUTE_EXPAND_TEXT).toString();

                StringBuilder fullValue = new StringBuilder(128);
                fullValue.append("[");
                for (int i = 0; i < length; i++) {
                    fullValue.append(Array.get(attributeObject, i));
                    if ((i + 1) != length) {
                        fullValue.append(", ");
                    }
                }
                fullValue.append("]");
                // The length is taken before escaping, so the 240 limit is measured on the raw
                // text and entities do not push a value over it.
                int fullLength = fullValue.length();
                values[1] = fullValue.toString().replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");

                // If it is not necessary to expand the value
                if (fullLength <= BEAN_ATTRIBUTE_MAX_LENGTH) {
                    // Set the value to display, and null to the full value
                    values[0] = values[1];
                    // When the content fits, the full text becomes the displayed value and the
                    // pair is {content, null}.
                    values[1] = null;
                }
            }
        } else if (attributeObject instanceof Collection) {
            // Collections always show a summary such as "java.util.List Size: 3 - Click to show
            // full value", built from the declared type, with the full toString kept for
            // expansion.
            int size = ((Collection<?>) attributeObject).size();
            StringBuilder value = new StringBuilder(64);
            value.append(basicType).append(" Size: ").append(size).append(BEAN_ATTRIBUTE_EXPAND_TEXT);
            values[0] = value.toString();
            values[1] = attributeObject.toString().replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        } else if (attributeObject.toString().length() > BEAN_ATTRIBUTE_MAX_LENGTH) {
            // Build the short and long version of the attribute
            values[1] = attributeObject.toString().replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            // The cut is made on the escaped text, so it may split an entity such as "&lt;"; the
            // escaped text is always longer than 240, so 200 chars always exist.
            values[0] = values[1].substring(0, BEAN_ATTRIBUTE_SHORT_LENGTH) + "..." + BEAN_ATTRIBUTE_EXPAND_TEXT;
        } else {
            // Build a normal, short attribute that can simply be displayed as is
            values[0] = attributeObject.toString().replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        // The caller reads index 0 as the visible text and index 1 as the hidden long text.
        return values;
    }

    /**
     * Returns the same {value, fullValue} pair as getAttributeValues, but for sufficient users the
     * value is an HTML text input and the full value stays null.
     */
    protected String[] getWritableAttribute(Object attributeObject, String url, String type) {
        String[] values = new String[] {null, null};
        // The current value is escaped so it can sit inside the quoted value attribute of the
        // input.
        String sanitized = attributeObject.toString().replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        // Users below the InstanceAdministrator check get the read-only rendering, including
        // truncation for long values.
        if (isUserSufficient(Role.InstanceAdministrator)) {
            // The input carries the escaped jmxupdate URL in data-url and the updateEnter class,
            // the hooks that submit an edited value.
            values[0] = "<input type=\"text\" class=\"span12 updateEnter\" data-url=\"" + escapeHtml(url) + "\" value=\"" + sanitized + "\">";
        } else {
            values = getAttributeValues(attributeObject, type);
        }
        return values;
    }

    /**
     * Appends one cell to the row: full controls for users who may change tracking, only a chart
     * button for other users when the attribute is tracked, and an empty cell otherwise.
     */
    protected void addTrackingControls(Row row, String name, String attribute) {
        // Whether the attribute is tracked sets which button group starts hidden below.
        boolean isTracked = savedBeans.containsAttribute(name, attribute);
        boolean userChangeable = isUserSufficient(Role.InstanceAdministrator);

        // Set the url and graph link
        StringBuilder builder = new StringBuilder(64);
        builder.append("&name=");
        builder.append(Formatter.urlEscape(name));
        builder.append("&");
        builder.append("attribute");
        builder.append("=");
        builder.append(attribute);
        builder.append("&");
        builder.append("tracking");
        builder.append("=");
        // The jmxtrack URL ends with "tracking=", and the start and stop buttons append true or
        // false to it in their data-cmd.
        String url = Link.reactorCommand("jmxtrack", builder.toString());

        // The metric id from the tracker is used both as the graph link's name parameter and as
        // the CloudWatch series id.
        String chartLink = savedBeans.getMetricID(name, attribute);

        String htmlName = escapeHtml(name);
        String htmlUrl = escapeHtml(url);
        // Every value placed in an HTML attribute is escaped first, URLs included, because the
        // buttons are built as raw markup.
        String htmlChartUrl = escapeHtml(Link.reactorCommand("jmxGraph", "&name=" + chartLink));

        // If the tracking controls can be changed actively, build the full set of buttons for the row
        if (userChangeable) {
            // Both groups are always emitted, the start button in the first and chart, CloudWatch
            // and stop in the second, and the hidden class shows exactly one of them for the
            // current state.
            StringBuilder buttons = new StringBuilder(1100);
            buttons.append("<span class=\"btn-group");
            if (!isTracked) {
                buttons.append("\">");
            } else {
                buttons.append(" hidden\">");
            }
            buttons
                .append("<button id=\"")
                .append(htmlName)
                .append("track\" type=\"button\" name=\"")
                .append(htmlName)
                .append("\" title=\"Start Tracking\" class=\"btn btn-small no-text trackLink\"")
                .append(" data-cmd=\"")
                .append(htmlUrl)
                .append(true)
                .append("\"><i class=\"icon-play\"></i></button>");
            buttons.append("</span> <span class=\"btn-group");
            if (!isTracked) {
                buttons.append(" hidden\">");
            } else {
                buttons.append("\">");
            }
            buttons
                .append("<button id=\"")
                .append(htmlName)
                .append("chart\" type=\"button\" name=\"")
                .append(htmlName)
                .append("\" title=\"Show Graph\" class=\"btn btn-small no-text chartNav\"")
                .append(" data-link=\"").append(htmlChartUrl).append("\">")
                .append("<i class=\"icon-bar-chart\"></i></button>");

            // Reading the volatile field once into a local keeps the null check and the later
            // calls on the same instance even if the service is unbound meanwhile.
            ICloudWatchService cloud = cloudwatch;

            if (cloud != null) {
                // CloudWatch state is keyed by the same metric id as the graph link.
                boolean cloudTracked = cloud.isSeriesTracked(chartLink);
                StringBuilder popupBuilder = new StringBuilder(180);
                popupBuilder.append("&id=");
                popupBuilder.append(Formatter.urlEscape(name));
                popupBuilder.append("&");
                popupBuilder.append("at");
                popupBuilder.append("=");
                popupBuilder.append(attribute);
                // The popup command carries stoptracking=true only when the series is already
                // tracked, so a single button both starts and stops.
                if (cloudTracked) {
                    popupBuilder.append("&stoptracking=true");
                }
                popupBuilder.append("&");
                popupBuilder.append("bt");
                // The bt parameter repeats the "CL_" plus row id used as the button's id and
                // data-id, tying the popup command to this button.
                popupBuilder.append("=CL_");
                popupBuilder.append(row.getId());

                String cloudUrl = Link.reactorCommand("jmxcloudpop", popupBuilder.toString());
                String htmlRowId = escapeHtml(row.getId());
                buttons
                    .append("<button id=\"CL_")
                    .append(htmlRowId)
                    .append("\" type=\"button\" name=\"")
                    .append(htmlName)
                    .append("\" title=\"")
                    .append(cloudTracked ? "Stop CloudWatch Tracking" : "Start CloudWatch Tracking")
                    .append("\" class=\"btn btn-small cloudNav\"")
                    .append(" data-cmd=\"")
                    .append(escapeHtml(cloudUrl))
                    .append("\" data-id=\"CL_")
                    .append(htmlRowId)
                    .append("\"><i class=\"")
                    .append(cloudTracked ? IControl.Icon.stop : IControl.Icon.play)
                    .append("\"></i> CloudWatch</button>");
            }

            // The stop button sits in the same group as the chart button, so it is visible only
            // while the attribute is tracked.
            buttons
                .append("<button id=\"")
                .append(htmlName)
                .append("untrack\" type=\"button\" name=\"")
                .append(htmlName)
                .append("\" title=\"Stop Tracking\" class=\"btn btn-small no-text trackLink\"")
                .append(" data-cmd=\"")
                .append(htmlUrl)
                .append(false)
                .append("\"><i class=\"icon-remove\"></i></button>");
            buttons.append("</span>");
            // The buttonFlip class marks this cell as the one holding both button groups.
            row.addCell(new Cell(buttons.toString(), "buttonFlip"));

        } else if (isTracked) {
            // For some security roles, they may not be able to change the tracking statuses, but still be able to see the chart
            String buttons = "<button id=\"" +
                             htmlName +
                             "chart\" type=\"button\" name=\"" +
                             htmlName +
                             "\" title=\"Show Graph\" class=\"btn btn-small no-text chartNav\"" +
                             " data-link=\"" +
                             htmlChartUrl +
                             "\">" +
                             "<i class=\"icon-bar-chart\"></i></button>";
            // Read-only users still reach the graph of a tracked attribute but get no start or
            // stop buttons.
            row.addCell(new Cell(buttons, ""));
        } else {
            // An empty cell keeps the column count the same as rows that have controls.
            row.addCell(new Cell("", ""));
        }
    }

    /**
     * Escapes text for HTML content and quoted attributes; '&' is replaced first so the entities
     * added after it are not escaped again. For example, a<"b" becomes a&lt;&quot;b&quot;, and
     * null passes through.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Expects a non-null value, since it calls getClass; arrays and Collections are never treated
     * as writable, even when the attribute info says they are.
     */
    protected boolean isBeanWritable(Object attributeObject, MBeanAttributeInfo attributeInfo) {
        if (!attributeObject.getClass().isArray() && !(attributeObject instanceof Collection)) {
            if (attributeInfo.isWritable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the empty four-column attributes table that every attributes path starts from, so
     * the detail and empty cases share one layout.
     */
    protected TableSection buildAttributes() {
        TableSection attributes = new TableSection("bean_attributes", "Attributes");

        // Name column is 20%, value column is 45%, type column is 20% and tracking column is 20%
        attributes.setColumnProperties(new String[] {"Name", "Value", "Type", ""}, new double[] {20, 45, 20, 20});
        // Headers are hidden, so the column names serve only as column properties.
        attributes.setShowHeader(false);

        return attributes;
    }

    /**
     * Lists the bean's info, then each attribute, each operation with its parameters, and each
     * notification, each group headed by a red label row and an orange sub-label row, with
     * descriptor fields after their owner.
     */
    protected TableSection buildMetadata(MBeanInfo data, String elementName) {
        TableSection meta = buildMetadata();

        if (data == null) {
            // A null MBeanInfo gives just the empty two-column table.
            return meta;
        }

        meta.addRowToTable(buildRow(new String[] {"MBean Info", ""}, "tree-colour red"));
        meta.addRowToTable(buildRow(new String[] {"Info:", ""}, "tree-colour orange"));

        // Add generic information
        meta.addRowToTable(buildRow(new String[] {"Object Name", elementName}));
        meta.addRowToTable(buildRow(new String[] {"Class Name", data.getClassName()}));
        meta.addRowToTable(buildRow(new String[] {"Description", data.getDescription()}));

        // Add descriptor fields
        String[] fieldNames = data.getDescriptor().getFieldNames();
        // The descriptor heading row is added only when the descriptor has at least one field.
        if (fieldNames.length > 0) {
            meta.addRowToTable(buildRow(new String[] {"Info Descriptor:", ""}, "tree-colour orange"));
            for (String field : fieldNames) {
                // The field value goes through calculateValue, as in the later descriptor loops, so
                // a null value shows as empty.
                meta.addRowToTable(buildRow(new String[] {field, calculateValue(data.getDescriptor().getFieldValue(field))}));
            }
        }

        // Add information belonging to the attributes
        MBeanAttributeInfo[] attributes = data.getAttributes();
        // Every attribute gets the same seven fixed rows, then its descriptor fields when there
        // are any.
        for (MBeanAttributeInfo info : attributes) {
            meta.addRowToTable(buildRow(new String[] {"MBean Attribute Info", ""}, "tree-colour red"));
            meta.addRowToTable(buildRow(new String[] {"Attribute:", ""}, "tree-colour orange"));

            meta.addRowToTable(buildRow(new String[] {"Name", info.getName()}));
            meta.addRowToTable(buildRow(new String[] {"Description", info.getDescription()}));
            meta.addRowToTable(buildRow(new String[] {"Readable", String.valueOf(info.isReadable())}));
            meta.addRowToTable(buildRow(new String[] {"Writable", String.valueOf(info.isWritable())}));
            meta.addRowToTable(buildRow(new String[] {"Is", String.valueOf(info.isIs())}));
            meta.addRowToTable(buildRow(new String[] {"Type", info.getType()}));

            Descriptor descriptor = info.getDescriptor();
            fieldNames = descriptor.getFieldNames();
            if (fieldNames.length > 0) {
                meta.addRowToTable(buildRow(new String[] {"Attribute Descriptor:", ""}, "tree-colour orange"));
                // getFieldValues returns values in the same order as the names passed in, so index
                // i pairs each name with its value.
                Object[] values = descriptor.getFieldValues(fieldNames);
                for (int i = 0; i < fieldNames.length; i++) {
                    meta.addRowToTable(buildRow(new String[] {fieldNames[i], calculateValue(values[i])}));
                }
            }
        }

        // Add information belonging to the operations
        MBeanOperationInfo[] operations = data.getOperations();
        // Each operation shows name, description, impact and return type, then its descriptor
        // fields and one block per parameter.
        for (MBeanOperationInfo operation : operations) {
            meta.addRowToTable(buildRow(new String[] {"MBean Operation Info", ""}, "tree-colour red"));
            meta.addRowToTable(buildRow(new String[] {"Operation:", ""}, "tree-colour orange"));

            meta.addRowToTable(buildRow(new String[] {"Name", operation.getName()}));
            meta.addRowToTable(buildRow(new String[] {"Description", operation.getDescription()}));
            // Impact is shown as the raw int code of the standard MBeanOperationInfo constants,
            // not as a label.
            meta.addRowToTable(buildRow(new String[] {"Impact", String.valueOf(operation.getImpact())}));
            meta.addRowToTable(buildRow(new String[] {"Return Type", operation.getReturnType()}));

            Descriptor descriptor = operation.getDescriptor();
            fieldNames = descriptor.getFieldNames();
            if (fieldNames.length > 0) {
                meta.addRowToTable(buildRow(new String[] {"Operation Descriptor:", ""}, "tree-colour orange"));
                Object[] values = descriptor.getFieldValues(fieldNames);
                for (int i = 0; i < fieldNames.length; i++) {
                    meta.addRowToTable(buildRow(new String[] {fieldNames[i], calculateValue(values[i])}));
                }
            }

            MBeanParameterInfo[] signatures = operation.getSignature();
            if (signatures.length > 0) {
                for (int i = 0; i < signatures.length; i++) {
                    // Parameters are labelled from zero, "Parameter 0", "Parameter 1" and so on,
                    // and their descriptor fields follow without a heading row of their own.
                    meta.addRowToTable(buildRow(new String[] {"Parameter " + i, ""}, "tree-colour orange"));

                    meta.addRowToTable(buildRow(new String[] {"Name", signatures[i].getName()}));
                    meta.addRowToTable(buildRow(new String[] {"Description", signatures[i].getDescription()}));
                    meta.addRowToTable(buildRow(new String[] {"Type", signatures[i].getType()}));

                    Descriptor paramDescriptor = signatures[i].getDescriptor();
                    String[] paramFields = paramDescriptor.getFieldNames();

                    for (int j = 0; j < paramFields.length; j++) {
                        meta.addRowToTable(buildRow(new String[] {paramFields[j], calculateValue(paramDescriptor.getFieldValue(paramFields[j]))}));
                    }
                }
            }
        }

        // Add information belonging to notifications
        MBeanNotificationInfo[] notifications = data.getNotifications();
        // Each notification lists its name, its description and its notification types.
        for (MBeanNotificationInfo notes : notifications) {
            meta.addRowToTable(buildRow(new String[] {"MBean Notification Info", ""}, "tree-colour red"));
            meta.addRowToTable(buildRow(new String[] {"Notification:", ""}, "tree-colour orange"));

            meta.addRowToTable(buildRow(new String[] {"Name", notes.getName()}));
            meta.addRowToTable(buildRow(new String[] {"Description", notes.getDescription()}));
            // Arrays.toString renders the type list in brackets, for example
            // [jmx.attribute.change].
            meta.addRowToTable(buildRow(new String[] {"Notif Types", Arrays.toString(notes.getNotifTypes())}));

            Descriptor descriptor = notes.getDescriptor();
            fieldNames = descriptor.getFieldNames();
            if (fieldNames.length > 0) {
                meta.addRowToTable(buildRow(new String[] {"Notification Descriptor:", ""}, "tree-colour orange"));
                Object[] values = descriptor.getFieldValues(fieldNames);
                for (int i = 0; i < fieldNames.length; i++) {
                    meta.addRowToTable(buildRow(new String[] {fieldNames[i], calculateValue(values[i])}));
                }
            }
        }

        return meta;
    }

    /**
     * Calculates value to be used in {@link #buildMetadata(MBeanInfo, String)}
     * <p>
     * This will return the value if not null otherwise it returns an empty string
     *
     * @param value the values to check
     * @return the value as a string or empty if null
     */
    private String calculateValue(Object value) {
        // Descriptor fields may hold null values; an empty string keeps the row's value cell
        // present.
        if (value == null) return "";
        return value.toString();
    }

    /**
     * Creates the empty two-column metadata table shared by the detail and empty cases.
     */
    protected TableSection buildMetadata() {
        TableSection meta = new TableSection("bean_metadata", "Metadata");

        // Add columns
        // Name column is 15%, value column is 85%
        meta.setColumnProperties(new String[] {"Name", "Value"}, new double[] {15, 85});
        // As with the attributes table, headers are hidden.
        meta.setShowHeader(false);

        return meta;
    }

    protected Row buildRow(String[] items) {
        // Plain data rows use the last-text-left class; heading rows pass their own tree-colour
        // classes through the overload below.
        return buildRow(items, "last-text-left");
    }

    /**
     * The class is set after construction, so it replaces any class the Row constructor set.
     */
    protected Row buildRow(String[] items, String clazz) {
        Row row = new Row(items);
        row.setRowClass(clazz);
        return row;
    }

    /**
     * Adds one child to root for each entry in the map, recursing into non-empty maps, so the
     * displayed tree has the same nesting as the bean tree map.
     */
    @SuppressWarnings("unchecked")
    protected void expandTree(TreeTableNode root, Map<BeanTreeNode, Object> beanTree, String name) {
        for (Map.Entry<BeanTreeNode, Object> entry : beanTree.entrySet()) {
            // If it is a dynamic category instead of another category
            Object value = entry.getValue();
            // An empty map marks a leaf bean and becomes a link; a non-empty map becomes a
            // category node whose children are built by recursion.
            if (value instanceof Map) {
                TreeTableNode treeTableNode;
                if (((Map<?, ?>) value).isEmpty()) {
                    // The link query carries element with the URL-escaped object name,
                    // refresh=true and title with the URL-escaped display name, which sends
                    // doCommand down its tab-only path.
                    StringBuilder refreshHomeLink = new StringBuilder();
                    refreshHomeLink.append("&");
                    refreshHomeLink.append(BEAN_OBJECT_NAME);
                    refreshHomeLink.append("=");
                    refreshHomeLink.append(Formatter.urlEscape(entry.getKey().getObjectName()));
                    refreshHomeLink.append("&");
                    refreshHomeLink.append(BEAN_NEW_TABS);
                    refreshHomeLink.append("=");
                    refreshHomeLink.append("true".trim());
                    refreshHomeLink.append("&");
                    refreshHomeLink.append(BEAN_HUMAN_NAME);
                    refreshHomeLink.append("=");
                    refreshHomeLink.append(Formatter.urlEscape(entry.getKey().toString()));

                    String url = Link.reactorCommand(getPageUrlId(), refreshHomeLink.toString());
                    // The command URL is HTML-escaped because it is placed inside the data
                    // attribute named by BEAN_NAVIGATE.
                    StringBuilder full = new StringBuilder("<a class='beanNavigate fakeNav' " + BEAN_NAVIGATE + "=\"" + escapeHtml(url) + "\">");
                    // Every leaf runs one metadata query through checkIfBeanServer while the tree
                    // is built; beans whose class is MBeanServerDelegate get a purple dot and all
                    // others an orange one.
                    if (checkIfBeanServer(entry.getKey().getObjectName())) {
                        full.append("<i class=\"icon-circle purple\"></i>");
                    } else {
                        full.append("<i class=\"icon-circle orange\"></i>");
                    }
                    // The label is escaped here because the cell below has escaping turned off.
                    full.append(escapeHtml(String.valueOf(entry.getKey())));
                    full.append("</a>");

                    TreeTableCell treeTableCell = new TreeTableCell(full.toString());
                    // Escaping is off so the anchor and icon markup render as HTML; the label and
                    // URL inside them were escaped above.
                    treeTableCell.setEscape(false);
                    // The leaf whose object name equals the requested element is highlighted; a
                    // null object name never matches.
                    if (entry.getKey().getObjectName() != null && entry.getKey().getObjectName().equals(name)) {
                        treeTableCell.setClasses("highlight");
                    }
                    treeTableNode = new TreeTableNode(Collections.singletonList(treeTableCell));
                } else {
                    // Adds the sub-tree Node
                    treeTableNode = new TreeTableNode(Collections.singletonList(new TreeTableCell(entry.getKey().getKey())));
                    // Assemble the nodes
                    expandTree(treeTableNode, (Map<BeanTreeNode, Object>) value, name);
                }
                // Leaf and category nodes are both added to the current root, in the map's
                // iteration order.
                root.addChild(treeTableNode);

            } else {
                // Any other value is added as a plain node
                root.addChild(new TreeTableNode(Collections.singletonList(new TreeTableCell(value.toString()))));
            }
        }
    }

    /**
     * <p>
     * Returns if the bean is a server bean. This is a bean where the <code>class name</code> is one of
     * <ul>
     * <li>{@code javax.management.MBeanServerDelegate}</li>
     * </ul>
     *
     * @param beanName the name to look up
     * @return if the given bean is a server bean
     */
    protected boolean checkIfBeanServer(String beanName) {
        // Returns true only when exactly one MBean matches the name and its class name is exactly
        // javax.management.MBeanServerDelegate; every other outcome returns false.
        try {
            // There should only be one match, as it is not possible in JMX to have beans with the same absolute object name
            Collection<MBeanInfo> elements = ijmxService.getMetaData(beanName, null);
            // Zero or several matches are logged as a warning and treated as not a server bean.
            if (elements.size() != 1) {
                // Track this occurrence
                logger.log(Level.WARNING, LOGGER_SOURCE,
                           "Unexpected amount of beans found. Bean: \"" + beanName + "\", found " + elements.size() + " result(s).");
                return false;
            }
            MBeanInfo element = elements.iterator().next();
            if (element.getClassName().equals("javax.management.MBeanServerDelegate")) {
                return true;
            }
            return false;
        } catch (MalformedObjectNameException e) {
            // Track this occurrence
            logger.log(Level.WARNING, LOGGER_SOURCE, "MalformedNamedObject. Bean: \"" + beanName + "\"");
            // A malformed name is logged at WARNING, with the stack trace at FINE, and the method
            // falls through to false.
            logger.log(Level.FINE, LOGGER_SOURCE, "MalformedNamedObject. Bean: \"" + beanName + "\"", e);
        }
        return false;
    }

    /**
     * Depth-first search for the display name of the leaf whose object name equals name; the first
     * match wins and null means no leaf matched.
     */
    @SuppressWarnings("unchecked")
    protected String beanName(Map<BeanTreeNode, Object> beanTree, String name) {
        for (Map.Entry<BeanTreeNode, Object> entry : beanTree.entrySet()) {
            // If it is a dynamic category instead of another category
            Object value = entry.getValue();
            if (value instanceof Map) {
                // Leaves are recognised the same way expandTree recognises them, so the name found
                // here is the label shown in the tree.
                if (((Map<?, ?>) value).isEmpty()) {
                    // If it is a link to the home
                    if (entry.getKey().getObjectName() != null && entry.getKey().getObjectName().equals(name)) {
                        // Get the displayed name of the bean
                        return entry.getKey().toString();
                    }
                } else {
                    // If it is a sub-tree, try to find the name in that tree
                    String result = beanName((Map<BeanTreeNode, Object>) value, name);
                    // A null result from a subtree means keep looking in the next sibling.
                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        // A null return gives a null beanName to buildBeanDetails, which uses it as the tab title
        // only when detail is true.
        return null;
    }

    protected String getPageUrlId() {
        // Overriding this changes both the page id and the target of the tree's refresh links.
        return PAGE_NAME;
    }

    @Override
    protected String getRequiredLicenceLevel() {
        // The licence level this page asks for, as returned to the contributor base class.
        return "enterprise_edition";
    }

    /*
     * ----- OSGI Annotation methods ----------------------------------------- /
     */

    protected void bindIjmxService(IJMXService ijmxService) {
        // The bind methods are called by the component runtime as services arrive; each unbind
        // below clears the field only when the departing instance is the one currently held.
        this.ijmxService = ijmxService;
    }

    protected void unbindIjmxService(IJMXService service) {
        // The identity check keeps a replacement that was bound before this unbind call from being
        // wiped out.
        if (this.ijmxService == service) {
            this.ijmxService = null;
        }
    }

    protected void bindSavedBeans(BeanTracker savedBeans) {
        this.savedBeans = savedBeans;
    }

    protected void unbindSavedBeans(BeanTracker tracker) {
        if (this.savedBeans == tracker) {
            this.savedBeans = null;
        }
    }

    protected void bindLogger(IBeanLogger logger) {
        this.logger = logger;
    }

    protected void unbindLogger(IBeanLogger logger) {
        if (this.logger == logger) {
            this.logger = null;
        }
    }

    protected void bindCloudwatch(ICloudWatchService cloudwatch) {
        // Binding writes the volatile field, which addTrackingControls reads once per call.
        this.cloudwatch = cloudwatch;
    }

    protected void unbindCloudwatch(ICloudWatchService service) {
        // After this clears the field, later pages simply leave out the CloudWatch button.
        if (this.cloudwatch == service) {
            this.cloudwatch = null;
        }
    }

    protected void bindBeanTools(BeanTools beanTools) {
        this.beanTools = beanTools;
    }

    protected void unbindBeanTools(BeanTools tools) {
        if (this.beanTools == tools) {
            this.beanTools = null;
        }
    }

    /* ---------------- help classes ---------------- */
    static class MBeanAttributeInfoComparator implements Comparator<MBeanAttributeInfo> {

        /**
         * Orders by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
         * "alpha"; null entries and entries with null names go last. For names b, null and a the
         * order becomes a, b, null.
         */
        @Override
        public int compare(MBeanAttributeInfo o1, MBeanAttributeInfo o2) {
            // Null equals
            if (o1 == null || o1.getName() == null) {
                if (o2 == null || o2.getName() == null) {
                    // Two nameless or null entries count as equal, so their order is not decided
                    // here.
                    return 0;
                } else {
                    // Null attributes will come last
                    return 1;
                }
            } else {
                if (o2 == null || o2.getName() == null) {
                    // A named entry sorts before a nameless one, the mirror of the branch above,
                    // which keeps the comparison symmetric.
                    return -1;
                } else {
                    return o1.getName().compareTo(o2.getName());
                }
            }
        }
    }
}
