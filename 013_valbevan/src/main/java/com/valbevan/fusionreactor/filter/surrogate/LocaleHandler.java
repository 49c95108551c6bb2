/*
 * Copies a request's preferred locale and its full locale list at construction, so both can be
 * read later without the request. Each getLocales call returns a fresh Enumeration over the stored
 * Vector.
 */
package com.valbevan.fusionreactor.filter.surrogate;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class LocaleHandler
{
    Locale preferredLocale;
    Vector locales;
    
    public LocaleHandler(HttpServletRequest sr){
        locales = new Vector();
        
        preferredLocale = sr.getLocale();
        
        Enumeration e = sr.getLocales(); 
        while(e.hasMoreElements()) {
            locales.add((Locale) e.nextElement());
        }
    }
    
    public Locale getLocale()
    {
        return preferredLocale;
    }

    public Enumeration getLocales()
    {
        return locales.elements();
    }
}
