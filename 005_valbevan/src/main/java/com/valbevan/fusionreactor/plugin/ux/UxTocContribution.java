package com.valbevan.fusionreactor.plugin.ux;

import com.valbevan.fusionreactor.plugin.security.Role;

/**
 * One menu entry contributed by an {@link com.valbevan.fusionreactor.plugin.caps.IUxContributor}:
 * the section it is listed under, its text, where it leads and the least role that sees it.
 */
public class UxTocContribution {

    private final String section;
    private final String name;
    private final boolean openInNewWindow;
    private final String path;
    private final boolean absoluteLink;
    private final Role minimumRole;

    /**
     * @param section         the menu section the entry is listed under
     * @param name            the text of the entry
     * @param openInNewWindow true to open the link in a new window
     * @param path            the link; below the plugin (starting with "/") unless absoluteLink
     * @param absoluteLink    true if path is a complete URL
     * @param minimumRole     the least role that sees the entry
     */
    public UxTocContribution(String section, String name, boolean openInNewWindow, String path, boolean absoluteLink,
                             Role minimumRole) {
        this.section = section;
        this.name = name;
        this.openInNewWindow = openInNewWindow;
        this.path = path;
        this.absoluteLink = absoluteLink;
        this.minimumRole = minimumRole;
    }

    public String getSection() {
        return section;
    }

    public String getName() {
        return name;
    }

    public boolean isOpenInNewWindow() {
        return openInNewWindow;
    }

    public String getPath() {
        return path;
    }

    public boolean isAbsoluteLink() {
        return absoluteLink;
    }

    public Role getMinimumRole() {
        return minimumRole;
    }
}
