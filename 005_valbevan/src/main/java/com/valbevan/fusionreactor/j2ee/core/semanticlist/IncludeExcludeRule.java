/*
 * Holds one configured match rule and tests request text against it, either by exact string
 * equality or by a whole-string regex match. The constructor compiles the regex once and rethrows
 * any syntax error with a configuration-specific message, which IncludeExcludeList.configure
 * catches to skip the rule. matches builds the text to test from an optional hostname prefix
 * followed by either the bare URI or the URI with its query string. The name/value properties are
 * carried for callers that read them after this rule fires.
 */
package com.valbevan.fusionreactor.j2ee.core.semanticlist;

import com.valbevan.fusionreactor.j2ee.filter.surrogate.NVPair;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * An include or exclude rule within the FusionReactor configuration.
 *
 */
@SuppressWarnings("unchecked")
public class IncludeExcludeRule  {
  final boolean           isRegex;
  final boolean           prependHostname;
  final boolean           appendParameters;
  final String            string;
  final Pattern           compiledPattern;
  final NVPair            properties[];

  IncludeExcludeRule(boolean isRegex,
                    String  string,
                    boolean prependHostname,
                    boolean appendParameters,
                    NVPair[]  properties) throws PatternSyntaxException {
    this.isRegex          =  isRegex;
    this.string           =  string;
    this.prependHostname  =  prependHostname;
    this.appendParameters =  appendParameters;
    this.properties       =  properties;

    // compiledPattern is final, so each branch assigns it exactly once; the failure path throws
    // instead of assigning.
    if (isRegex) {
      PatternSyntaxException pse = null;
      try {
        this.compiledPattern = Pattern.compile(string);
      }
      catch (PatternSyntaxException internal_pse) {
        // Keeps the original pattern and error index and copies the stack trace, so the report
        // still points at the failing compile.
        pse = new PatternSyntaxException("FusionReactor Configuration - Restrictions IncludeExcludeRule Invalid: " + internal_pse.getDescription(), string, internal_pse.getIndex());
        pse.setStackTrace(internal_pse.getStackTrace());
        throw pse;
      }
    }
    else {
      this.compiledPattern = null;
    }
  }

  // Test a string to see if it matches the checks we are performing.
  // NOTE: This will be the request URI
  boolean matches(String url, String hostname, String urlWithParameters) {
    // E.g. hostname "h:80" with URI "/a" and prependHostname set gives "h:80/a", with no
    // separator; an absent Host header is appended as the text "null".
    StringBuffer completeMatchString = new StringBuffer(255);

    if (prependHostname) {
      completeMatchString.append(hostname);
    }

    // urlWithParameters is non-null here because the owning list builds it whenever any of its
    // rules, this one included, appends parameters.
    if (appendParameters) {
      completeMatchString.append(urlWithParameters);
    } else {
      completeMatchString.append(url);
    }

    if (isRegex) {
      // matches() needs the whole string to match, so "/a.*" accepts "/a/b" but "/a" does not.
      return compiledPattern.matcher(completeMatchString.toString()).matches();
    } else {
      return string.equals(completeMatchString.toString());
    }
  }

  public NVPair[] getProperties() {
    return properties;
  }

  /*
   *  Returns the value of the named property, or null if the rule has no such property.
   */
  public String getStringProperty(String property) {
    // Linear search returning the first property with this name; the value is cast to String.
    for (int i = 0; i < properties.length; i++) {
      if (properties[i].getName().equals(property)) {
        return (String)properties[i].getValue();
      }
    }
    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuffer props = new StringBuffer();
    // Each pair renders as "[name=value] "; an empty array prints "None".
    for (int p = 0; p < properties.length; p++) {
      props.append("[" + properties[p].getName() + "=" + properties[p].getValue().toString() + "] ");
    }

    return "Matching '"
            + string
            + "', "
            + ((isRegex) ? "Regex" : "String Comparison")
            + ", Prepend Hostname: "
            + prependHostname
            + ", Append Parameters: "
            + appendParameters
            + ", Properties: "
            + (properties != null && properties.length > 0 ? props.toString() : "None")
            ;
  }


}
