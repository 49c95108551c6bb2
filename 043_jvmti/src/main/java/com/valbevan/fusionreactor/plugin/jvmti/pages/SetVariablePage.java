/*
 * Changes one variable in a paused thread's stack frame. It uses the request's path, thread, hit,
 * frame and value parameters. The frame's local variables are collected into a map, and CF scopes
 * are added when a page context exists for that frame. The path is resolved against both, and the
 * value string is converted to the target's type before writing. A one-segment path writes a local
 * through the parked thread context; longer paths write through the resolved VariablePath. Success
 * returns a JSON success body, while any Throwable is logged and answered with status 500.
 */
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
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.util.Collection;
import java.util.HashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Reference(name = "interactiveHandler", referenceInterface = IInteractiveHandler.class, cardinality = ReferenceCardinality.MANDATORY_UNARY)
public class SetVariablePage extends AbstractPausedThreadPage {
    public static final String PAGE_URL = "debugSetVariable";

    protected void doCommand() throws Exception {
        String path = this.parameters.get("path");
        final String threadId = this.parameters.get("thread");
        final String hitId = this.parameters.get("hit");
        // Without a "frame" parameter the top frame, offset 0, is used.
        int frameOffset = 0;
        String frameOffsetString = this.parameters.get("frame");
        if (frameOffsetString != null) frameOffset = Integer.parseInt(frameOffsetString);

        final String valueString = this.parameters.get("value");

        // Starts as the whole path so the error message names something even if resolution fails
        // early.
        String name = path;

        try {
            // Parsed inside the try, so a missing or non-numeric thread or hit id is reported
            // through the 500 response.
            ParkedThreadContext hit = getHitForOperation(Long.parseLong(threadId), Long.parseLong(hitId));
            final HashMap<String, LocalVariable> variables = new HashMap<>();

            // With no matching hit nothing is written, yet the success body is still returned.
            if (hit != null) {
                hit.listVariables(new ILocalVariableListener() {
                    public boolean variable(String name, Object o, String jniType) {
                        // A repeated name overwrites the earlier entry, so the last one reported
                        // wins.
                        variables.put(name, new LocalVariable(jniType, o));
                        return true;
                    }
                }, frameOffset, 1);

                // Stays null when the frame has no CF page context, so only locals can be
                // resolved.
                Collection<IScope> scopes = null;
                IPageContext cfContext = CFUtils.getPageContext(hit.getEvent(), frameOffset);
                if (cfContext != null)
                    scopes = cfContext.getScopes();

                VariablePath variablePath = VariablePath.getByPath(scopes, variables, path);
                VariablePathNode last = variablePath.getLastNode();
                name = last.getName();

                // A single-segment path is a plain local, converted using the type recorded when
                // the locals were listed.
                if (variablePath.length() == 1) {
                    LocalVariable localVariable = variables.get(name);
                    hit.setVariable(frameOffset, name, LocalVariable.toObject(localVariable.getType(), valueString));
                } else {
                    LocalVariable val = last.getVariable();
                    // When the last node carries no variable, the value is converted as a String.
                    if (val == null)
                        variablePath.set(LocalVariable.toObject(String.class, valueString));
                    else {
                        variablePath.set(LocalVariable.toObject(val.getType(), valueString));
                    }
                }
            }

            setPageString("{\"error\":\"success\"}", "application/json", "200 OK");
        } catch (Throwable t) {
            Log.logError("SetVariablePage error", t);
            setPageString(ResponsePage.errorResponse("Cannot set " + name + " to " + valueString).toJSONString(), "application/json", "500 Internal Server Error");
        }
    }

    protected String getPageUrlId() {
        return PAGE_URL;
    }
}
