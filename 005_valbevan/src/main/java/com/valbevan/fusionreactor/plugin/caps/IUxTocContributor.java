package com.valbevan.fusionreactor.plugin.caps;

import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;

import java.util.List;

/**
 * The Interface IUxTocContributor.
 */
public interface IUxTocContributor {
    /**
     * Returns a list of TOCElements that this Plugin wishes to contribute to the
     * UX Table of Contents (TOC).
     *
     * @return	a list of TOCElements or null if the Plugin has no TOC Contributions
     */
    public List<TOCElement> getTocContributions();
}
