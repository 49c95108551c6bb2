package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.File;
import java.util.Arrays;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.json.simple.JSONArray;

/**
 * Completes file and directory names for the path fields of the debugger's settings forms: the
 * text typed so far comes as "term", and the answer is a JSON array of up to MAX_ENTRIES paths
 * that start with it (directories end with the separator).
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class RestFilenamePage extends PageContributorImpl {

    public static final String PAGE_URL = "debugRestFilename";

    private static final int MAX_ENTRIES = 50;

    @Override
    protected void doCommand() throws Exception {
        String term = parameters.get("term");
        if (term == null) {
            term = parameters.get("q");
        }
        JSONArray answer = new JSONArray();
        if (term != null && !term.isEmpty()) {
            File typed = new File(term);
            boolean inDirectory = term.endsWith("/") || term.endsWith(File.separator);
            File dir = inDirectory ? typed : typed.getParentFile();
            String prefix = inDirectory ? "" : typed.getName();
            File[] children = dir == null ? null : dir.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    if (child.getName().startsWith(prefix)) {
                        answer.add(child.getPath() + (child.isDirectory() ? File.separator : ""));
                        if (answer.size() >= MAX_ENTRIES) {
                            break;
                        }
                    }
                }
            }
        }
        setPageString(answer.toJSONString(), "application/json", "200 OK");
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    @Override
    protected String getRequiredUserLevel() {
        return "manager";
    }
}
