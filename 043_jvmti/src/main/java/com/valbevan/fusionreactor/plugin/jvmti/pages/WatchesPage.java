package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.conf.IJvmtiConfig;
import com.valbevan.fusionreactor.plugin.jvmti.conf.WatchConfigEntry;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Adds, edits and removes the watch expressions shown beside the variables of a paused thread.
 * <ul>
 * <li>op=add without "watch": the pop-up asking for the expression; with "watch": adds it</li>
 * <li>op=post&amp;id=N&amp;value=...: replaces the expression of watch N</li>
 * <li>op=removeIt&amp;id=N: removes watch N</li>
 * </ul>
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class WatchesPage extends PageContributorImpl {
    public static final String PAGE_URL = "debugWatches";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IJvmtiConfig config;

    @Override
    protected void doCommand() throws Exception {
        String op = parameters.get("op");
        if ("add".equals(op)) {
            String watch = parameters.get("watch");
            if (watch == null) {
                setPageString(showAddModal());
                return;
            }
            if (watch.trim().isEmpty()) {
                setPageString(ResponsePage.errorResponse("A watch expression is required").toJSONString());
                return;
            }
            config.addWatch(watch.trim());
            setPageString(ResponsePage.successResponse("Watch added").toJSONString());
        } else if ("post".equals(op)) {
            long id = Long.parseLong(parameters.get("id"));
            String value = parameters.get("value");
            if (value == null || value.trim().isEmpty()) {
                config.removeWatch(id);
            } else if (!config.updateWatch(id, value.trim())) {
                setPageString(ResponsePage.errorResponse("No watch " + id).toJSONString(), "application/json",
                        "500 Internal Server Error");
                return;
            }
            setPageString("{\"error\":\"success\"}", "application/json", "200 OK");
        } else if ("removeIt".equals(op)) {
            config.removeWatch(Long.parseLong(parameters.get("id")));
            setPageString("{\"error\":\"success\"}", "application/json", "200 OK");
        } else {
            StringBuilder list = new StringBuilder();
            for (WatchConfigEntry entry : config.getWatches()) {
                list.append(entry.getWatch()).append('\n');
            }
            setPageString(list.toString(), "text/plain", "200 OK");
        }
    }

    /**
     * The pop-up with the expression field; submitting it adds the watch.
     */
    protected String showAddModal() {
        PopUpPageBuilder builder = new PopUpPageBuilder("watch_pop", "New Watch");
        FormSectionBuilder form = builder.addFormSection("watch_form", "");
        form.setShowHeader(false);
        form.addHeader("New Watch");
        TextField field = form.addTextField("watch", "Expression",
                "A Groovy expression evaluated in the frame of the paused thread (a CFML expression in a CFML page).");
        field.addKnownValidation(IControl.Validation.isRequired);
        String submit = Link.reactorCommand(PAGE_URL, "&op=add");
        IControl confirm = builder.addBottomButton("watch_submit_btn", "Add", submit);
        confirm.setEventFunction("submitFormStatic", new String[]{submit});
        return builder.toJSONString();
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    @Override
    protected String getRequiredUserLevel() {
        return "manager";
    }

    protected void bindConfig(IJvmtiConfig config) {
        this.config = config;
    }

    protected void unbindConfig(IJvmtiConfig config) {
        if (this.config == config) {
            this.config = null;
        }
    }
}
