package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.IInteractiveHandler;
import com.valbevan.fusionreactor.plugin.jvmti.ILocalVariableListener;
import com.valbevan.fusionreactor.plugin.jvmti.LocalVariable;
import com.valbevan.fusionreactor.plugin.jvmti.cf.CFUtils;
import com.valbevan.fusionreactor.plugin.jvmti.cf.IPageContext;
import com.valbevan.fusionreactor.plugin.jvmti.cf.IScope;
import com.valbevan.fusionreactor.plugin.jvmti.impl.ParkedThreadContext;
import com.valbevan.fusionreactor.plugin.jvmti.impl.VariablePath;
import com.valbevan.fusionreactor.plugin.jvmti.impl.VariablePathNode;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableCell;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.json.simple.JSONArray;

/**
 * Answers the children of a variable of a paused thread's frame, for the variables tree of the
 * thread page, as a JSON array of tree nodes. The variable is named by its path from a frame local
 * or CF scope, e.g. "/this/map/__frjvmtiGroup100".
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Reference(name = "interactiveHandler", referenceInterface = IInteractiveHandler.class, cardinality = ReferenceCardinality.MANDATORY_UNARY)
public class GetVariableChildrenPage extends AbstractPausedThreadPage {
    public static final String PAGE_URL = "debugGetVariableChildren";

    @Override
    protected void doCommand() throws Exception {
        final String path = this.parameters.get("path");
        final String threadId = this.parameters.get("thread");
        final String hitId = this.parameters.get("hit");
        int frameOffset = 0;
        String frameOffsetString = this.parameters.get("frame");
        if (frameOffsetString != null) frameOffset = Integer.parseInt(frameOffsetString);

        try {
            ParkedThreadContext hit = getHitForOperation(Long.parseLong(threadId), Long.parseLong(hitId));
            JSONArray nodes = new JSONArray();
            if (hit != null) {
                final HashMap<String, LocalVariable> variables = new HashMap<>();
                hit.listVariables(new ILocalVariableListener() {
                    public boolean variable(String name, Object o, String jniType) {
                        variables.put(name, new LocalVariable(jniType, o));
                        return true;
                    }
                }, frameOffset, 1);

                Collection<IScope> scopes = null;
                IPageContext cfContext = CFUtils.getPageContext(hit.getEvent(), frameOffset);
                if (cfContext != null)
                    scopes = cfContext.getScopes();

                VariablePath variablePath = VariablePath.getByPath(scopes, variables, path);
                for (VariablePath child : variablePath.getChildPaths()) {
                    nodes.add(createNode(child, hit.getId(), threadId, frameOffset).toJSON());
                }
            }
            setPageString(nodes.toJSONString(), "application/json", "200 OK");
        } catch (Throwable t) {
            Log.logError("GetVariableChildrenPage error", t);
            setPageString(ResponsePage.errorResponse("Cannot read the children of " + path).toJSONString(), "application/json",
                    "500 Internal Server Error");
        }
    }

    /**
     * One child: its value (editable values can be set in place), and a link to its own children
     * when it has a value or is a group of fields or entries.
     */
    protected TreeTableNode createNode(VariablePath child, long hitId, String threadId, int frameOffset) {
        VariablePathNode last = child.getLastNode();
        LocalVariable variable = last.getVariable();
        String childPath = child.toString();
        String params = "&hit=" + hitId + "&thread=" + threadId + "&path=" + Formatter.urlEscape(childPath) + "&frame=" + frameOffset;

        TreeTableCell cell;
        if (last.isStaticNode()) {
            cell = new TreeTableCell("<span class='var var-name'>Static Fields</span>");
        } else if (last.isInheritedNode()) {
            cell = new TreeTableCell("<span class='var var-name'>Inherited Fields</span>");
        } else if (last.isCollectionGroupNode() || last.isMoreNode()) {
            cell = new TreeTableCell("<span class='var var-name'>" + Formatter.htmlEscape(displayName(last)) + "</span>");
        } else {
            String nameKey = "<span class='var var-name'>" + Formatter.htmlEscape(last.getName()) + "</span> = ";
            boolean editable = variable != null && variable.isEditable() && !last.isReadOnly();
            cell = new TreeTableCell(editable ? nameKey : ThreadPage.buildValueString(Formatter.htmlEscape(last.getName()), variable));
            cell.setTooltip(Formatter.jsEscape(ThreadPage.buildTooltip(variable)));
            if (editable) {
                cell.setEdit(CFUtils.valueOf(variable.getValue()));
                cell.setEditUrl(Link.reactorCommand(SetVariablePage.PAGE_URL, params));
            }
        }
        cell.setEscape(false);

        TreeTableNode node = new TreeTableNode(Collections.singletonList(cell));
        boolean hasValue = variable != null && variable.getValue() != null && !(variable.isEditable() && !last.isReadOnly());
        if (last.isStaticNode() || last.isInheritedNode() || last.isCollectionGroupNode() || hasValue) {
            node.setLazyUrl(Link.reactorCommand(PAGE_URL, params));
        }
        if (last.isStaticNode()) {
            node.setIcon(buildBundleResourceLink("/icons/StaticField.gif"), "Static Fields");
        } else if (!last.isReadOnly()) {
            node.setIcon(buildBundleResourceLink("/icons/Field.gif"), "Field");
        }
        return node;
    }

    /**
     * Group nodes are named by the marker and their offset; they are shown as "[offset...]".
     */
    private static String displayName(VariablePathNode node) {
        String name = node.getName();
        if (node.isCollectionGroupNode()) {
            return "[" + name.substring(VariablePathNode.GROUP_NAME.length()) + "...]";
        }
        return "...";
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }
}
