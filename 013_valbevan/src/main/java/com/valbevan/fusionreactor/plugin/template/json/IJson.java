package com.valbevan.fusionreactor.plugin.template.json;

import org.json.simple.JSONAware;

/**
 * Anything that writes itself as JSON text. Pages, sections, controls and fields all implement it, and
 * {@link SerializeJson} embeds an IJson value as the text its {@link #toJSONString()} returns, so a page is
 * serialised by serialising the tree of its parts. Extending JSONAware lets json-simple containers embed these
 * objects the same way.
 */
public interface IJson extends JSONAware {

    /**
     * @return this object as JSON text
     */
    public String toJSONString();
}
