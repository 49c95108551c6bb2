package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.help.linked.ILinkedHelpProvider;

/**
 * Gives plugin pages the shared help provider, the one {@link com.valbevan.fusionreactor.core.HelpTool} holds: help
 * texts and manual links by key. Without a help service it answers placeholders.
 */
public class HelpTool {

    private HelpTool() {
    }

    public static ILinkedHelpProvider getHelp() {
        return com.valbevan.fusionreactor.core.HelpTool.getHelp();
    }
}
