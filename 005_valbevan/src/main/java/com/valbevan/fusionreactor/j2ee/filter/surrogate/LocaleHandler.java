/*
 * Copy of a request's preferred locale and its ordered list of accepted locales, taken at
 * construction; later reads never query the request again.
 */
package com.valbevan.fusionreactor.j2ee.filter.surrogate;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class LocaleHandler {
   Locale preferredLocale;
   Vector locales = new Vector();
   
   public LocaleHandler(HttpServletRequest request) {
      preferredLocale = request.getLocale();
      Enumeration localeNames = request.getLocales();
      while(localeNames.hasMoreElements()) {
         locales.add((Locale) localeNames.nextElement());
      }
   }
   
   public Locale getLocale() {
      return preferredLocale;
   }

   /**
    * Each call returns a new enumeration over the same stored list.
    */
   public Enumeration getLocales() {
      return locales.elements();
   }   
}
