/*
 * Holds an id, a name and an insertion-ordered payload map, plus decoration and log-field string
 * arrays that both start empty. A context built from an id and a name alone starts live with an
 * empty LinkedHashMap. One built with a supplied payload starts not live. freeze() clears the live
 * flag, and no method sets it again. The getters hand back the stored map and arrays themselves.
 */
package com.valbevan.apm.transit.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class Context {
  private final String name;
  private Map<Object, Object> payload = new LinkedHashMap<Object, Object>();
  private boolean live = false;
  private String[] shortDecoration = new String[0];
  private String[] logFields = new String[0];
  private final String id;

  public Context( String id, String name ) {
    this.name = name;
    this.id = id;
    this.live = true;
  }

  /**
   * The delegated constructor sets live to true, so the false assignment has to come after that
   * call.
   */
  public Context( String id, String name, Map<Object, Object> payload ) {
    this( id, name );
    this.live = false;
    this.payload = payload;
  }

  public String getName() {
    return name;
  }

  public boolean isLive() {
    return live;
  }

  public Map<Object, Object> getPayload() {
    return payload;
  }

  protected void setProperties( Map<Object, Object> payload ) {
    this.payload = payload;
  }

  public void freeze() {
    live = false;
  }

  public String getId() {
    return id;
  }

  public String[] getShortDecoration() {
    return shortDecoration;
  }

  public String[] getLogFields() {
    return logFields;
  }

  public void setShortDecoration( String[] decoration ) {
    this.shortDecoration = decoration;
  }

  public void setLogFields( String[] fields ) {
    this.logFields = fields;
  }
}
