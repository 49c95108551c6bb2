/*
 * Gives JSON-renderable objects a common shape: each subclass supplies its attributes, and the
 * rendered text nests them under the single key given at construction.
 */
package com.valbevan.fusionreactor.plugin.logging.json;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.HashMap;
import java.util.Map;

/**
 * An abstract jsonString that can be sent for the respoce
 *
 */
public abstract class CustomSerializable implements IJson {

   private final String name;

   CustomSerializable(String name) {
      this.name = name;
   }

   @Override
   public final String toJSONString() {
      // A one-entry wrapper, so the output is the name mapped to whatever getAttribs() returns.
      Map<String, Object> container = new HashMap<>();
      container.put(name, getAttribs());
      return SerializeJson.serialize(container).toString();
   }

   protected abstract Map<String, Object> getAttribs();
}
