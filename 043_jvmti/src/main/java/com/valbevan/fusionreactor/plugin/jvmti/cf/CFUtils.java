/*
 * Locates the ColdFusion or Lucee/Railo page context for a thread stopped at a breakpoint. It also
 * builds generated class names and string forms of values that tolerate a failing toString().
 * getPageContext takes the declaring class of the breakpoint frame, or of a frame further up the
 * stack, and classifies it by name and superclass. It then scans that frame's local variables
 * through listener callbacks for the objects it needs. Each listener adds to a shared list,
 * because anonymous classes can only capture effectively final locals; the first entry, or null,
 * is returned.
 */
package com.valbevan.fusionreactor.plugin.jvmti.cf;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.ILocalVariableListener;
import com.valbevan.fusionreactor.plugin.jvmti.IStackTraceListener;
import com.valbevan.fusionreactor.plugin.jvmti.LocalVariable;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CFUtils {
    /**
     * Appends "$func" and the upper-cased method name to the base class name, so a method named
     * getUser adds $funcGETUSER. getPageContext's first branch tests for that "$func" marker.
     */
    public static String getClassName(File f, String methodName) {
        StringBuffer buf = new StringBuffer(getClassNameBase(f));
        buf.append("$func");
        buf.append(methodName.toUpperCase());
        return buf.toString();
    }
    
    
    /**
     * 
     * Convert from a cf or cfc file to a CF generated class name
     * 
     * @param f template file
     * @return generated class name
     */
    public static String getClassName(File f) {
        return com.valbevan.fusionreactor.toolkit.cf.CFUtils.toClassName(f);
    }
    
    /**
     * 
     * Convert from a cf or cfc file to a base (without the $funcMETHODNAME) CF generated class name
     * 
     * @param f template file
     * @return generated class base name
     */
    public static String getClassNameBase(File f) {
        return com.valbevan.fusionreactor.toolkit.cf.CFUtils.toClassName(f);
    }
    
    public final static String valueOf(LocalVariable obj)
    {
      // A null wrapper prints as "null"; otherwise the wrapped value goes through the Object
      // overload.
      if (obj == null) return "null";
      
      return valueOf(obj.getValue());
    }
    
    public static String valueOf(Object obj)
    {
      return valueOf(obj, null);
    }
    
    /**
     * Returns the toString() text. When toString throws, it returns the class name, '@', a hex
     * hash and a "toString() failed" note instead. A hashCode string passed by the caller replaces
     * the computed hash. If computing the hash also throws, only the class name and the note are
     * returned.
     */
    public static String valueOf(Object obj, String hashCode)
    {
      if (obj == null) {
        return "null";
      }

      String hash = hashCode;
      try
      {
        String text = String.valueOf(obj);
        
        // String.valueOf passes on a null returned by toString(). Calling length() turns that into
        // a NullPointerException, so a null result also takes the fallback path.
        text.length();
        
        return text;
      }
      catch (Throwable e1)
      {
        try {
          if (hash == null) {
            hash = Integer.toHexString(obj.hashCode());
          }
          
          return obj.getClass().getName() + "@" + hash + " toString() failed";
        } catch(Exception e2) {
          return  obj.getClass().getName() + " toString() failed";
        }
      }
    }
    
    public static IPageContext getPageContext(BreakpointEvent event) {
        return getPageContext(event, 0);
    }
    
    /**
     * frameOffset 0 uses the breakpoint frame itself. Larger values index the frames in the order
     * listStack reports them, and the same offset is passed to listVariables. The stack must hold
     * more than frameOffset frames, or get throws IndexOutOfBoundsException.
     */
    public static IPageContext getPageContext(final BreakpointEvent event, int frameOffset) {
        BreakpointLocation location = event.getSource();
        final ThreadContext context = event.getThreadContext();
        
        final List<IPageContext> pageContext = new ArrayList<IPageContext>();
        Class c = location.getMember().getDeclaringClass();
        if (frameOffset > 0) {
            List<BreakpointLocation> locations = new ArrayList<BreakpointLocation>();
            event.listStack(new IStackTraceListener() {
                public void frame(BreakpointLocation location) {
                    locations.add(location);
                }
            });
            c = locations.get(frameOffset).getMember().getDeclaringClass();
        }
        
        String classname = c.getName();
        
        // UDF method class: both the parentPage and __localScope locals are needed. The listener
        // stops the scan as soon as it has both, and a CFFunctionContext is built only if both
        // turned up.
        if (classname.startsWith("cf") && classname.contains("$func")) {
            Class parent = c.getSuperclass();
            if (parent != null && parent.getName().equals("coldfusion.runtime.UDFMethod")) {
                final Map<String, Object> found = new HashMap<String, Object>();
                event.listVariables(new ILocalVariableListener() {
                    public boolean variable(String name, Object o, String jniType) {
                      if (name.equals("parentPage")) {
                        found.put("parentPage", o);
                      }
                      if (name.equals("__localScope")) {
                        found.put("__localScope", o);
                      }
                      if (found.size() == 2) {
                        return false;
                      }
                      return true;
                    }
                }, frameOffset, 2);
                if (found.size() == 2) {
                    pageContext.add(new CFFunctionContext(found.get("parentPage"), found.get("__localScope"), context.getThread()));
                }
            }
        } else if (classname.startsWith("cf") && (classname.contains("2ecfm") || classname.contains("2ecfc"))) {
            Class parent = c.getSuperclass();
            if (parent != null && parent.getName().equals("coldfusion.runtime.CFPage")) {
            event.listVariables(new ILocalVariableListener() {

                public boolean variable(String name, Object o, String jniType) {
                    if (name.equals("this")) {
                        if (o != null && parent.isInstance(o)) {
                            pageContext.add(new CFPageContext(o, context.getThread()));
                        } else {
                            Log.logError("Wrong this " + (o != null ? o.getClass().getName() : "null"));
                        }
                        // Returning false ends the scan once this is seen, whether or not it
                        // matched.
                        return false;
                    }
                    return true;
                }
            }, frameOffset, 1);
            } else {
                Log.logError("Wrong parent " + (parent != null ? parent.getName() : "null"));
            }
        } else if (c.getName().endsWith("$cf") || c.getName().contains("$cf$")) {
            event.listVariables(new ILocalVariableListener() {
                public boolean variable(String name, Object o, String jniType) {
                  if ((name.equals("this"))) {
                    if ((o != null) 
                        && ((o.getClass().getName().equals("lucee.runtime.PageContextImpl")) 
                            || (o.getClass().getName().equals("railo.runtime.PageContextImpl"))))
                      {
                        pageContext.add(new RailoPageContext(o));
                        return false;
                      }
                  }
                  return true;
                }
            }, frameOffset, event.getThreadContext().getStackFrameDepth());
        }
        // Reached when no branch matched, a superclass check failed or the wanted locals were
        // absent.
        if (pageContext.isEmpty()) {
            return null;
        }
        return pageContext.get(0);
    }
}
