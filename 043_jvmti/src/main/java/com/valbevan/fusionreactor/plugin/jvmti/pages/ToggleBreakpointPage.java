/*
 * Handles breakpoint requests from the source view for one file and line: removing, toggling or
 * adding a breakpoint, and adding or toggling one of its locations. Existing breakpoints are found
 * as OSGi service registrations filtered by filename and linenumber properties, trying the given
 * name first and then its base file name. New breakpoints are created through the injected
 * listener factory, with a listener chosen from the injected config. Each reply is a JSON map
 * echoing filename and lineNo plus an exists, enabled or change entry, or else a JSON error.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListenerFactory;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.ILocation;
import com.valbevan.fusionreactor.plugin.jvmti.conf.IJvmtiConfig;
import com.valbevan.fusionreactor.plugin.jvmti.impl.InteractiveBreakpoint;
import com.valbevan.fusionreactor.plugin.jvmti.impl.RateLimitedBreakpoint;
import com.valbevan.fusionreactor.plugin.jvmti.impl.StandardUseModelListener;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.LineTrigger;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE )
@Service
public class ToggleBreakpointPage extends PageContributorImpl
{
  public static final String PAGE_URL = "debugToggleBreakpoint";
  @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
  protected IJvmtiConfig config;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IBreakpointListenerFactory factory;

  /**
   * Signals that neither the given filename nor its base name matched a registration; doCommand
   * turns it into a JSON error response.
   */
  private static class BreakpointNotFoundException extends Exception {
	  public BreakpointNotFoundException() {}
  }

  @Override
  protected void doCommand() throws Exception
  {
    // filename = the source file in question
    // lineNo = the line number in that file we want to set a breakpoint on
    String op = parameters.get("op");
    String filename = parameters.get("filename");
    // fullfilename is used only by the two location ops, as the location name to match.
    String fullfilename = parameters.get("fullfilename");
    String lineNoS = parameters.get("lineNo");
    // Only filename is checked up front; a missing or non-numeric lineNo makes parseInt throw, and
    // this method does not catch that exception.
    if( filename == null || filename.isEmpty() )
    {
      setPageString(ResponsePage.errorResponse("Cannot add break point without source file.").toJSONString());
      return;
    }
    try {
      Map<String, Object> result = new HashMap<String, Object>();
      result.put("filename", filename);
      result.put("lineNo", lineNoS);
      // Any op not named in a case falls through to a plain toggle.
      switch (op) {
        case "remove":{
          boolean deleted = remove(filename, Integer.parseInt(lineNoS));
          // remove returns false on success, so "exists" is false once the breakpoint is deleted.
          result.put("exists", deleted);
          break;
        }
        case "add-location":{
          addLocation(filename, Integer.parseInt(lineNoS), fullfilename, result);
          break;
        }
        case "toggle-location":{
          toggleLocation(filename, Integer.parseInt(lineNoS), fullfilename, result);
          break;
        }
        case "add":{
          boolean enabled = add(filename, Integer.parseInt(lineNoS));
          result.put("enabled", enabled);
          break;
        }
        default:{
          boolean enabled = toggle(filename, Integer.parseInt(lineNoS));
          result.put("enabled", enabled);
        }
      }
      setPageString(SerializeJson.serialize(result).toString(), "application/json", "200 OK");
    } catch(BreakpointNotFoundException bnfe) {
      setPageString(ResponsePage.errorResponse("Cannot find breakpoint for "+filename+":"+lineNoS).toJSONString(), "application/json", "200 OK");
    }
  }

  @Override
  protected String getPageUrlId()
  {
    return PAGE_URL;
  }

  // escape characters that have a special meaning in an OSGi filter value
  private static String escapeFilterValue(String value) {
    // Prefixes each backslash, parenthesis and asterisk with a backslash, as OSGi filter syntax
    // requires. A name like a(b)*.java becomes a\(b\)\*.java, so it can neither break nor widen
    // the filter.
    if (value == null) return null;
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i ++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '(' || c == ')' || c == '*') sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }

  protected IBreakpointRegistration getRegistration(String filename, int line) throws InvalidSyntaxException {
    IBreakpointRegistration bpReg=null;
    BundleContext ctx = context.getBundleContext();
    ServiceReference<IBreakpointRegistration>[] refs;
    refs = (ServiceReference<IBreakpointRegistration>[]) ctx.getServiceReferences(IBreakpointRegistration.class.getName(), "(&(filename=" + escapeFilterValue(filename) + ")(linenumber=" + line + "))");
    if (refs != null) {
      for (int i = 0; i < refs.length; i ++) {
        // Returns the first reference whose service can still be obtained, skipping any that give
        // null; no match at all returns null.
        bpReg = ctx.getService(refs[i]);
        if (bpReg != null) return bpReg;
      }
    }
    return null;
  }

  /**
   * Tries the exact filename, then its base name; false means a breakpoint was removed, and an
   * exception means neither lookup matched.
   */
  public boolean remove(String filename, int line) throws InvalidSyntaxException, BreakpointNotFoundException {
    IBreakpointRegistration bpReg = getRegistration(filename, line);
    if (bpReg != null) {
      factory.remove(bpReg);
      return false;
    }
    // For /src/com/Foo.java the fallback looks up Foo.java; when filename is already a bare name,
    // the same lookup simply runs twice.
    File f = new File(filename);
    IBreakpointRegistration relBp = getRegistration(f.getName(), line);
    if (relBp != null) {
      factory.remove(relBp);
      return false;
    }
    throw new BreakpointNotFoundException();
  }

  public void toggleLocation(String filename, int line, String location, Map<String, Object> result) throws InvalidSyntaxException, BreakpointNotFoundException {
    // Without a location nothing is looked up, and the reply only reports no change.
    if ((location == null) || location.isEmpty()) {
      result.put("change", false);
      return;
    }
    IBreakpointRegistration bpReg = getRegistration(filename, line);
    if (bpReg == null) {
      File f = new File(filename);
      bpReg = getRegistration(f.getName(), line);
    }
    if (bpReg == null) throw new BreakpointNotFoundException();
    boolean hasEnabledLocation = false;
    // Flips every location whose file name equals the requested one, then ORs the resulting flags
    // of all locations. The breakpoint therefore stays enabled while at least one location is
    // enabled.
    for (ILocation loc : bpReg.getLocations()) {
      if (location.equals(loc.getFileName())) {
        boolean newEnabledVal = !loc.isEnabled();
        result.put("change", true);
        result.put("locationEnabled", newEnabledVal);
        loc.setEnabled(newEnabledVal);
      }
      hasEnabledLocation |= loc.isEnabled();
    }
    // The combined flag goes to setEnabledNoLocationsUpdate rather than to the setEnabled call
    // used by toggle.
    bpReg.setEnabledNoLocationsUpdate(hasEnabledLocation);
  }

  public boolean toggle(String filename, int line) throws InvalidSyntaxException, BreakpointNotFoundException {
    IBreakpointRegistration bpReg = getRegistration(filename, line);
    if (bpReg != null) {
      // Returns the state read back after the flip, so true means the breakpoint is now enabled.
      bpReg.setEnabled(!bpReg.isEnabled());
      return bpReg.isEnabled();
    }
    File f = new File(filename);
    IBreakpointRegistration relBp = getRegistration(f.getName(), line);
    if (relBp != null) {
      relBp.setEnabled(!relBp.isEnabled());
      return relBp.isEnabled();
    }
    throw new BreakpointNotFoundException();
  }

  public boolean add(String filename, int line) throws InvalidSyntaxException {
    IBreakpointRegistration bpReg = getRegistration(filename, line);
    if (bpReg == null) {
      File f = new File(filename);
      // Unlike remove and toggle, this skips the base-name lookup when filename already is a base
      // name, so the same query is not repeated.
      if (!f.getName().equals(filename)) bpReg = getRegistration(f.getName(), line);
    }
    // Adding never toggles: a new registration reports true, and an existing one just reports its
    // current enabled state.
    if (bpReg == null) {
      createBreakpointRegistration(filename, line);
      return true;
    }
    return bpReg.isEnabled();
  }

  public void addLocation(String filename, int line, String location, Map<String, Object> result) throws InvalidSyntaxException {
    if ((location == null) || location.isEmpty()) {
      result.put("change", false);
      return;
    }
    // Only creates a breakpoint: if one already exists for this file and line, the reply is change
    // false and its locations are left untouched.
    IBreakpointRegistration bpReg = getRegistration(filename, line);
    if (bpReg == null) {
      File f = new File(filename);
      if (!f.getName().equals(filename)) bpReg = getRegistration(f.getName(), line);
    }
    if (bpReg == null) {
      IBreakpointRegistration newBpReg = createBreakpointRegistration(filename, line);
      // The new breakpoint keeps only the requested location enabled; if that location is unknown,
      // the registration still exists but the reply reports no change.
      ILocation enabledLocation = newBpReg.getLocation(location);
      if (enabledLocation == null) {
        result.put("change", false);
        return;
      }
      for (ILocation loc : newBpReg.getLocations()) {
        if (loc != enabledLocation) loc.setEnabled(false);
        else result.put("change", true);
      }
      return;
    }
    result.put("change", false);
  }

  private IBreakpointRegistration createBreakpointRegistration(String filename, int line) {
    // A positive UI timeout picks StandardUseModelListener, otherwise InteractiveBreakpoint, and a
    // positive fire count then wraps either one in RateLimitedBreakpoint. For example, timeout 30
    // with fire count 5 gives a RateLimitedBreakpoint around a StandardUseModelListener, while 0
    // and 0 give a bare InteractiveBreakpoint.
    int timeout = config.getUIBreakpointTimeout();
    IBreakpointListener listener;
    if (timeout > 0) {
      listener = new StandardUseModelListener(false, true, timeout, -1L, false);
    } else {
      listener = new InteractiveBreakpoint();
    }
    int rateLimit = config.getUIBreakpointFireCount();
    if(rateLimit > 0) {
      listener = new RateLimitedBreakpoint(listener, rateLimit);
    }
    // The trigger uses the filename exactly as received, not its base name.
    return factory.register(new LineTrigger(filename, line), listener, true);
  }

  //---------------------------------------------------------------------------------------------+
  //  service interface
  //---------------------------------------------------------------------------------------------+

  protected void bindConfig(final IJvmtiConfig config)
  {
    this.config = config;
  }


  protected void unbindConfig(final IJvmtiConfig config)
  {
    // Identity check so that a stale unbind does not clear a newer config.
    if( this.config == config )
    {
      this.config = null;
    }
  }

  protected void bindFactory(final IBreakpointListenerFactory factory)
  {
    this.factory = factory;
  }


  protected void unbindFactory(final IBreakpointListenerFactory factory)
  {
    // Same identity check for the factory, which every create and remove call depends on.
    if( this.factory == factory )
    {
      this.factory = null;
    }
  }
}
