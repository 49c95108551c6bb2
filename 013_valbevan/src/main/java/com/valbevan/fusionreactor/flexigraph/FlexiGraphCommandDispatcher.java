package com.valbevan.fusionreactor.flexigraph;

import com.valbevan.fusionreactor.commands.AbstractCommand;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.flexigraph.dp.AverageJDBCTimeFGDP;
import com.valbevan.fusionreactor.flexigraph.dp.AverageRequestTimeFGDP;
import com.valbevan.fusionreactor.flexigraph.dp.CPUOccupancyFGDP;
import com.valbevan.fusionreactor.flexigraph.dp.JDBCRequestLoadFGDP;
import com.valbevan.fusionreactor.flexigraph.dp.MemoryHeapNonHeapFGDP;
import com.valbevan.fusionreactor.flexigraph.dp.MemoryHistoryFGDP;
import com.valbevan.fusionreactor.flexigraph.dp.MemoryMXBeansFGDP;
import com.valbevan.fusionreactor.flexigraph.dp.RequestLoadFGDP;
import com.valbevan.fusionreactor.flexigraph.dp.TimeBoundedGraphFGDP;
import com.valbevan.fusionreactor.logging.LogHandler;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Serves FlexiGraph requests as XML: it picks a data provider by graph key and writes its data,
 * configuration or help text.
 */
public class FlexiGraphCommandDispatcher extends AbstractCommand {

  /**
   * This array does the bulk of the work for the FlexiGraphs. Populated entirely
   * with data provider classes, it is simply enough to write a new class for a new
   * type of FlexiGraph and add the class to the array.
   */
  private static final Class handlerClasses[] = new Class[] {
    RequestLoadFGDP.class, MemoryHistoryFGDP.class, MemoryMXBeansFGDP.class,
    MemoryHeapNonHeapFGDP.class, CPUOccupancyFGDP.class,
    AverageRequestTimeFGDP.class, AverageJDBCTimeFGDP.class,
    JDBCRequestLoadFGDP.class
  };

  /**
   * Maps the graph key string to the constructor.
   */
  private static HashMap handlers = new HashMap();

  /**
   * Arguments to a FlexiGraph operation start here
   */

  /**
   * The FlexiGraph Key to use.
   */
  public static final String PARAM_KEY = "key";

  /**
   * The FlexiGraph Type. This may be one of many different options.
   */
  public static final String PARAM_TYPE = "type";

  /**
   * The FlexiGraph Type value expected for "give me the configuration XML".
   */
  public static final String PARAM_TYPE_CONFIG_XML = "config-xml";

  /**
   * The FlexiGraph Type value expected for "give me the configuration parameters".
   */
  public static final String PARAM_TYPE_CONFIG_PARAM = "config-params";

  /**
   * The FlexiGraph Type value expected for "give me the data".
   */
  public static final String PARAM_TYPE_DATA = "data";

  /**
   * The FlexiGraph Type value expected for "give me the help documentation".
   */
  public static final String PARAM_TYPE_HELP = "help";

  /** 
   * Instantiates each handler class once and maps its graph keyname
   * to the constructor for it. Only called once.
   */
  static {
    // Each provider is built once just to read its key; only the constructor is kept, so every
    // request gets a new instance. A class whose construction fails is skipped and its key stays
    // unregistered.
    for (int i = 0; i < handlerClasses.length; i++) {
      Class clazz = handlerClasses[i];
      try {
        Constructor c = handlerClasses[i].getConstructor(new Class[0]);
        FlexiGraphDataProvider fgdp = (FlexiGraphDataProvider) c
            .newInstance(new Object[0]);
        // If two providers report the same key, the later class in the array replaces the earlier
        // one.
        handlers.put(fgdp.getGraphKey(), c);
      } catch (Exception e) {
        System.err.println("During static initializer for FGCD: " + e);
      }
    }
  }

  public FlexiGraphDataProvider getFlexiGraphDataProvider(String graphKey)
      throws FlexiGraphException {
    // An unknown key gives a null constructor; the resulting exception is caught below and
    // reported as a missing provider.
    Constructor c = (Constructor) handlers.get(graphKey);
    try {
      return (FlexiGraphDataProvider) c.newInstance(new Object[0]);
    } catch (Exception e) {
      throw new FlexiGraphException("For graph key " + graphKey +
          ", could not locate a FlexiGraph Data Provider", e);
   }
  }

  /** 
   * Standard AbstractCommand call. Request parameters are read from the
   * "parameters" map.
   * @param objects Command arguments; not used here.
   */
  public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
    setMimeType("text/xml");
    write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

    if (this.parameters.get(PARAM_KEY) == null) {
      String message = "No graph key provided to the FG dispatcher";
      LogHandler.log("reactor", Level.WARNING, "While processing an FG request: " + message);
      write(message);
      return; // exit early
    }

    // Several graphs can be asked for in one request, e.g. "a,b-hour", and are then wrapped in one
    // FlexiGraphSet element.
    String[] graphKeys = ((String) this.parameters.get(PARAM_KEY)).split(",");
    if (graphKeys.length > 1) {
      write("<FlexiGraphSet>\n");
    }
    for (int i = 0; i < graphKeys.length; i++) {
      String graphKey = graphKeys[i];

      // Defaults the type to data. The same parameter map is changed here and reused for every key
      // in the loop.
      if (this.parameters.containsKey(PARAM_TYPE) == false) {
        this.parameters.put(PARAM_TYPE, PARAM_TYPE_DATA);
      }
      String dataType = (String) this.parameters.get(PARAM_TYPE);
      if ((graphKey == null) || (dataType == null)) {
        generateException("Graph key and data type may not be null");
        return; // exit early
      }

      FlexiGraphDataProvider fgdp;
      try {
        // The provider is looked up by the part before "-", so "a-hour" uses provider "a".
        fgdp = getFlexiGraphDataProvider(graphKey.split("-")[0]); //$NON-NLS-1$ 
      } catch (FlexiGraphException fge) {
        generateException("Couldn't find a data provider for " + graphKey); //$NON-NLS-1$
        return; // exit early
      }

      try {
        // Time-bounded providers default to minute. This is reset for every key so a period set by
        // an earlier key does not carry over.
        if (fgdp instanceof TimeBoundedGraphFGDP) {
          this.parameters.put("time", "minute");
        }

        if (graphKey.indexOf("-") > -1) {
          String[] components = graphKey.split("-");
          String period = components[1];
          graphKey = components[0];

          // A period suffix is only allowed for time-bounded providers.
          if (!(fgdp instanceof TimeBoundedGraphFGDP))
            throw new FlexiGraphException("Graph provider " + fgdp.key + " does not support minute/recent/complete data series.");
          if (period.equalsIgnoreCase("MINUTE")) {
            // do nothing -- this is the default
          } else if (period.equalsIgnoreCase("RECENT")) {
            this.parameters.put("time", "recent");
          } else if (period.equalsIgnoreCase("CUSTOM")) {
            this.parameters.put("time", "custom");
          } else if (period.equalsIgnoreCase("HOUR")) {
            this.parameters.put("time", "hour");
          } else {
            throw new FlexiGraphException("The time period " + period + " is invalid.");
          }
        }

        // Must come after the time parameter is set so the provider sees the chosen period.
        fgdp.setParameters(this.parameters);

        if (dataType.equals(PARAM_TYPE_CONFIG_PARAM))
          write(fgdp.getConfigurationAsParameterBlock());
        else if (dataType.equals(PARAM_TYPE_CONFIG_XML))
          write(fgdp.getConfigurationAsXML());
        else if (dataType.equals(PARAM_TYPE_DATA))
          write(fgdp.getData(graphKeys[i]));
        else if (dataType.equals(PARAM_TYPE_HELP))
          write(fgdp.getHelp());
      } catch (FlexiGraphException e) {
        // A provider error is written as escaped text and the loop goes on with the remaining
        // keys. An early return above skips the closing FlexiGraphSet tag.
        LogHandler.log("reactor", Level.WARNING, "While processing an FG request: " + e);
        write(escapeXml(e.getMessage()));
        e.printStackTrace();
      }
    }
    if (graphKeys.length > 1) {
      write("</FlexiGraphSet>");
    }
  }

  public void signalResponseServed() {
    clearWriteBuffer();
  }

  private void generateException(String message) {
    write("<pre>Exception processing FlexiGraph Command:<br><br>");
    write("EXCEPTION: " + escapeXml(message));
    write("</pre>");
  }

  /**
   * Escapes the five XML special characters; null passes through unchanged.
   */
  private static String escapeXml(String s) {
    if (s == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }
}
