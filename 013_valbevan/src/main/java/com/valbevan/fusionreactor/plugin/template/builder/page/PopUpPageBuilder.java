package com.valbevan.fusionreactor.plugin.template.builder.page;

import java.util.Map;

/**
 * Builds a pop-up: a page shown over the current one, with buttons at its foot and, unless hidden, a close
 * button. Its JSON is that of a page with "popup" true and "hideClose".
 */
public class PopUpPageBuilder extends PageBuilder {

    private boolean hideClose;

    public PopUpPageBuilder(String id, String title) {
        super(id, title);
        setShowToc(false);
    }

    /**
     * Leaves out the close button, e.g. when the pop-up's own buttons close it.
     */
    public void hideClose() {
        this.hideClose = true;
    }

    @Override
    protected boolean isPopUp() {
        return true;
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("hideClose", hideClose);
        return json;
    }
}
