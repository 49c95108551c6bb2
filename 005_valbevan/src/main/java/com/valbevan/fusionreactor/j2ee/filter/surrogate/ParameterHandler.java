/*
 * Parameter map copied from a given map, whose values must be String arrays. Lookups and name
 * listings read that copy.
 */
package com.valbevan.fusionreactor.j2ee.filter.surrogate;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ParameterHandler {
   Map storage;
   
   /**
    * The copy is shallow, so the String arrays themselves are still shared with the source map.
    */
   public ParameterHandler(Map parameters) {
     storage = new HashMap();
      storage.putAll(parameters);
   }
   
   /**
    * Returns only the first value: for {"id": ["7","9"]} the result is "7". An empty array would
    * throw here.
    */
   public String getParameter(String name) {
      String[] vals = (String[])storage.get(name);
      return ((vals != null) ? vals[0] : null);
   }
   
   public String[] getParameterValues(String name) {
      return (String[])storage.get(name);
   }
   
   public Enumeration getParameterNames() {
      Vector names = new Vector();
      
      Iterator iter = storage.keySet().iterator();
      while(iter.hasNext()) {
         names.add((String) iter.next());
      }
      
      return names.elements();
   }
   
   /**
    * The internal map itself is returned, so changes made through it change what this handler
    * reports.
    */
   public Map getParameterMap() {
      return storage;
   }
}
