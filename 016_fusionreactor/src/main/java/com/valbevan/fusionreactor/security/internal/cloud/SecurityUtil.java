package com.valbevan.fusionreactor.security.internal.cloud;

import java.util.Map;

public class SecurityUtil {

  public static String findCookie(Map headers, String cookieName) {
    // Header map keys are case-sensitive, so three common spellings are tried in turn.
    String cookies = (String) headers.get("Cookie");
    if (cookies == null) {
      cookies = (String) headers.get("COOKIE");
    }
    if (cookies == null) {
      cookies = (String) headers.get("cookie");
    }
    if (cookies != null) {
      String[] cookie = cookies.split(";");
      for (String aCookie : cookie) {
        String current = aCookie.trim();
        // Compares the text before the first '='. A cookie without '=' yields an empty value, and
        // an absent cookie yields null.
        String name = current.split("=")[0];
        if (name.equals(cookieName)) {
          // split only on the first '=' so empty values and values containing '=' are kept
          String[] parts = current.split("=", 2);
          return parts.length > 1 ? parts[1] : "";
        }
      }
    }
    return null;
  }

}
