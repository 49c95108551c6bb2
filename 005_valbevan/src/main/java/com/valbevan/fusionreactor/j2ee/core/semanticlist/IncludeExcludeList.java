/*
 * Builds an ordered set of URL-matching rules from a flat string map of configuration keys and
 * uses them to decide whether an HTTP request passes. configure reads "<prefix>.count" and
 * "<prefix>.meaning", then the per-index keys, building an IncludeExcludeRule for each index and
 * dropping any whose regex fails to compile. getDecision walks the rules in order and the first
 * match decides: in include mode a match passes and no match fails, in exclude mode the reverse.
 * Until configure completes, or after zero, every request passes.
 */
package com.valbevan.fusionreactor.j2ee.core.semanticlist;

import com.valbevan.fusionreactor.j2ee.core.FusionReactor;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.NVPair;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

/**
 * An include or exclude rule within the FusionReactor configuration.
 *
 */
@SuppressWarnings("unchecked")
public class IncludeExcludeList {
  /**
   * Set true only as the last step of configure; while false, getDecision lets every request
   * through.
   */
  private boolean isConfigured;

  public static final int TYPE_INCLUDE                    =  0;
  public static final int TYPE_EXCLUDE                    =  1;

  private int type                                        =  TYPE_INCLUDE;

  /**
   * Lets getDecision skip building the URI-plus-query string when no rule appends parameters; that
   * string stays null otherwise.
   */
  private boolean atLeastOneRuleRequiresParameterMatch    =  false;

  String listname;
  String keyPrefix;

  IncludeExcludeRule rules[];

  public int getType()                      { return type; }

  /**
   * Clears the flags but keeps rules, type and names, so the list reverts to passing everything
   * until configure runs again.
   */
  public void zero() {
    isConfigured                            =  false;
    atLeastOneRuleRequiresParameterMatch    =  false;
  }

  public boolean isConfigured()             { return isConfigured; }

  /**
   * Reports disabled both when unconfigured and when configuration produced no usable rules, e.g.
   * a count of zero or every regex invalid.
   */
  public void outputStartupMessages() {
    if (!isConfigured || rules == null || rules.length <= 0) {
      FusionReactor.log(listname + " is disabled.");
    } else {
      FusionReactor.log(listname + " is enabled in " + decodeType(getType()) + " mode with " + rules.length + " rule(s).");
      for (int ri = 0; ri < rules.length; ri++) {
        FusionReactor.log(listname + " rule " + ri + ": " + rules[ri].toString());
      }
    }
  }

  public static String decodeType(int type) {
    switch(type) {
      case TYPE_INCLUDE:    return "include";
      case TYPE_EXCLUDE:    return "exclude";
      default:              return "unknown";
    }
  }

  public void configure(Map<String, String> config, String keyPrefix, String listname, String[] proplist) throws Exception {
    this.keyPrefix = keyPrefix;
    this.listname = listname;
    int    count                          = 0;
    boolean isRegex                       = false;
    boolean prependHostname               = false;
    boolean appendParams                  = false;
    String  string                        = null;
    Vector<NVPair> properties               = null;
    String  name                          = null;
    String  value                         = null;
    String  meaningString                 = null;

    // Integer.valueOf throws NumberFormatException for a missing or non-numeric count, which
    // propagates out before isConfigured is set.
    count                                 =  Integer.valueOf(config.get(keyPrefix + ".count"));

    meaningString                         =  config.get(keyPrefix + ".meaning");

    // Any meaning other than INCLUDE, ignoring case, selects exclude mode; a missing meaning key
    // throws NullPointerException here.
    if (meaningString.equalsIgnoreCase("INCLUDE")) {
      type                                =  TYPE_INCLUDE;
    }
    else {
      type                                =  TYPE_EXCLUDE;
    }

    ArrayList<IncludeExcludeRule> ruleList = new ArrayList<IncludeExcludeRule>(count);

    // Per-rule keys take the form "<prefix>.<c>.<field>", e.g. prefix "r" and c = 0 read the
    // pattern from "r.0.string"; Boolean.parseBoolean treats a missing flag as false.
    for (int c=0; c < count; c++) {
      isRegex                             =  Boolean.parseBoolean(config.get(keyPrefix + "." + c + ".regex"));
      string                              =  config.get(keyPrefix + "." + c + ".string");
      prependHostname                     =  Boolean.parseBoolean(config.get(keyPrefix + "." + c + ".prepend_hostname"));
      appendParams                        =  Boolean.parseBoolean(config.get(keyPrefix + "." + c + ".append_parameters"));

      if (appendParams) {
        atLeastOneRuleRequiresParameterMatch = true;
      }

      properties                          =  new Vector<NVPair>();

      // Only names in proplist whose key is present become properties, in proplist order.
      if (proplist != null && proplist.length > 0) {
        for (int pl = 0; pl < proplist.length; pl++) {
          name = keyPrefix + "." + c + "." + proplist[pl];
          value = config.get(name);
          if (value != null) {
            properties.add(new NVPair(proplist[pl], value));
          }
        }
      }

      try {
        ruleList.add(new IncludeExcludeRule(
            isRegex,
            string,
            prependHostname,
            appendParams,
            properties.toArray(new NVPair[0])
        ));
      } catch (PatternSyntaxException pse) {
        // Skip rules with an invalid pattern, with a log line
        FusionReactor.log(listname + " rule " + c + " has an invalid regex and was ignored: " + pse.getMessage());
      }
    }
    // Dropped rules shrink the array, so the indices logged by outputStartupMessages can differ
    // from the configuration index c.
    rules                                 =  ruleList.toArray(new IncludeExcludeRule[ruleList.size()]);

    isConfigured                          =  true;
  }

  public IncludeExcludeListDecision getDecision(HttpServletRequest request) {
    if (!isConfigured) {
      return new IncludeExcludeListDecision(true, null, getType());
    }

    // With no usable rules the outcome equals the no-match case: include mode rejects, exclude
    // mode accepts.
    if (rules == null || rules.length == 0) {
      return getType() == TYPE_INCLUDE
               ?   new IncludeExcludeListDecision(false, null, getType())
               :   new IncludeExcludeListDecision(true, null, getType());
    }

    String urlWithParameters = null;
    StringBuffer paramString = null;
    // E.g. URI "/a" with query "x=1" gives "/a?x=1"; an absent or empty query gives just "/a".
    if (atLeastOneRuleRequiresParameterMatch) {
      String queryString = request.getQueryString();
      if (queryString == null) {
        queryString = "";
      }
      paramString = new StringBuffer(queryString);
      if (paramString.length() > 0) {
        urlWithParameters = request.getRequestURI() + "?" + paramString.toString();
      } else {
        urlWithParameters = request.getRequestURI();
      }
    }

    // The first matching rule wins, so configured order matters; the rule that fired is returned
    // so callers can read its properties.
    for (int r = 0; r < rules.length; r++) {
      IncludeExcludeRule currentRule = rules[r];

      if (currentRule.matches(request.getRequestURI(), request.getHeader("Host"), urlWithParameters)) {
        return getType() == TYPE_INCLUDE
          ?   new IncludeExcludeListDecision(true, currentRule, getType())
          :   new IncludeExcludeListDecision(false, currentRule, getType());
      }
    }

    return getType() == TYPE_INCLUDE
             ?   new IncludeExcludeListDecision(false, null, getType())
             :   new IncludeExcludeListDecision(true, null, getType());
  }

  /**
   * Discards which rule fired and keeps only the pass/fail result.
   */
  public boolean passes(HttpServletRequest request) {
    return getDecision(request).getResult();
  }
}
