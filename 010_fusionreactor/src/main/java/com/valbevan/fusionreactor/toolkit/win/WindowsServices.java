package com.valbevan.fusionreactor.toolkit.win;

import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class WindowsServices {
   private static final Logger log = Logger.getLogger(WindowsServices.class.getName());

   private static final CommandFinder wmicFinder = new CommandFinder("wmic.exe");
   private static File wmic = null;

   /**
    * Checks whether the named service exists and is running.
    *
    * @param serviceName the name of the service
    * @return true if the service is running, false otherwise or if its state cannot be determined
    * @throws IllegalArgumentException if serviceName is null
    */
   public static boolean isRunning(final String serviceName) {
      if (serviceName == null) {
         throw new IllegalArgumentException("Service name has not been specified.");
      }
      // Any lookup or XML parsing failure is reported as not running rather than thrown. A missing
      // service also gives false.
      try {
         final IService s = getServiceByName(serviceName);
         if (s == null) {
            return false;
         }
         return s.getState() == IState.RUNNING;
      } catch (IOException e) {
         return false;
      } catch (ParserConfigurationException e) {
         return false;
      } catch (SAXException e) {
         return false;
      }
   }

   /**
    * Stops the specified service.
    *
    * @param service the Service object
    * @throws IOException               if an I/O errors occurs stopping the service
    * @throws IllegalArgumentException  if service is null
    * @throws IllegalStateException     if the Service object refers to a non-
    *                                   existent service
    */
   public static IService stop(final IService service) throws IOException {
      if (service == null) {
         throw new IllegalArgumentException("service is null");
      }
      stopServiceViaWmic(service.getServiceName());
      return service;
   }

   /**
    * Starts the specified service.
    *
    * @param service the Service object
    * @throws IOException              if an I/O errors occurs starting the service
    * @throws IllegalArgumentException if service is null
    * @throws IllegalStateException    if the Service object refers to a non-existent service
    */
   public static IService start(final IService service) throws IOException {
      if (service == null) {
         throw new IllegalArgumentException("service is null");
      }
      startServiceViaWmic(service.getServiceName());
      return service;
   }

   /**
    * Retrieves a list of all services.
    *
    * @return a Collection of Service instances.
    */
   public static Collection<IService> getServices() throws IOException, ParserConfigurationException, SAXException {
      return getServicesViaWmic();
   }

   /**
    * Gets the Services whose executable (taken from the command line) is within the specified path.
    *
    * @param path the path to look within.
    * @return a Collection of Service instances.
    */
   public static Collection<IService> getServicesWithPath(final File path) throws IOException, ParserConfigurationException, SAXException {
      // Compared with canonical exe paths below, so a relative or symlinked path is canonicalised
      // first.
      File directory = path;
      if (!path.getAbsolutePath().equals(path.getCanonicalPath())) {
         directory = new File(path.getCanonicalPath());
      }
      final Collection<IService> toReturn = new ArrayList<>();
      final Collection<IService> services = getServices();
      for (IService service : services) {
         final String cmd = service.getCommandLine();
         if (cmd == null) {
            continue;
         }
         try {
            String exe;
            if (cmd.startsWith("\"")) {
               // The search starts after the opening quote. With no closing quote, indexOf gives
               // -1 and substring throws, which the catch below turns into a skipped entry.
               exe = cmd.substring(1, cmd.indexOf("\"", 2));
            } else {
               // An unquoted command line is cut at its first space, so an unquoted path
               // containing spaces yields only its first segment.
               final int spaceIdx = cmd.indexOf(' ');
               if (spaceIdx != -1) {
                  exe = cmd.substring(0, spaceIdx);
               } else {
                  exe = cmd;
               }
            }
            final File exeFile = new File(new File(exe).getCanonicalPath());

            if (isInDirectory(directory, exeFile)) {
               toReturn.add(service);
            }
         } catch (StringIndexOutOfBoundsException e) {
            // service is invalid, can be listed weirdly sometimes... fail simply
            log.log(Level.WARNING, "Service " + cmd + " was not added, entry is not valid");
         }
      }
      return toReturn;
   }

   private static boolean isInDirectory(final File topDir, final File scanFile) {
      if (scanFile == null) {
         return false;
      } else if (scanFile.equals(topDir)) {
         return true;
      }
      return isInDirectory(topDir, scanFile.getParentFile());
   }

   /**
    * @param name the name of the service this method should access
    * @return returns a single service or null
    */
   public static IService getServiceByDisplayName(final String name) throws IOException, ParserConfigurationException, SAXException {
      // Matches on the display name (caption) rather than the service name. Only the first match
      // is returned.
      final String output = runWmic(new String[]{"service", "where", "caption='" + escapeWql(name) + "'", "get", "name,", "caption,", "state,", "pathname,", "processid", "/FORMAT:RAWXML"});
      final Collection<IService> services = parseXmlOutputToServices(output);
      if (services.isEmpty()) {
         return null;
      } else {
         return services.iterator().next();
      }
   }

   /**
    * @param wildcardCaption a WQL "like" pattern matched against the display name (caption) of the services
    * @return returns the services whose display name matches the pattern
    */
   public static Collection<IService> getServicesByWildcardDisplayName(final String wildcardCaption) throws IOException, ParserConfigurationException, SAXException {
      // The caption pattern is escaped like a literal, but WQL like wildcards such as % are left
      // untouched.
      final String output = runWmic(new String[]{"service", "where", "\"caption like '" + escapeWql(wildcardCaption) + "'\"", "get", "name,", "caption,", "state,", "pathname,", "processid", "/FORMAT:RAWXML"});
      return parseXmlOutputToServices(output);
   }

   /**
    * @param name the name of the service this method should access
    * @return returns a single service or null
    */
   public static IService getServiceByName(final String name) throws IOException, ParserConfigurationException, SAXException {
      // The name is escaped and wrapped in single quotes to form a WQL literal. Only the first
      // match is returned, or null when none match.
      final String output = runWmic(new String[]{"service", "where", "name='" + escapeWql(name) + "'", "get", "name,", "caption,", "state,", "pathname,", "processid", "/FORMAT:RAWXML"});
      final Collection<IService> services = parseXmlOutputToServices(output);
      if (services.isEmpty()) {
         return null;
      } else {
         return services.iterator().next();
      }
   }

   private static void stopServiceViaWmic(final String serviceName) throws IOException {
      final String output = runWmic(new String[]{"service", "where", "name='" + escapeWql(serviceName) + "'", "call", "stopservice"});
      // wmic reports an unmatched where-clause in its output rather than by failing, so the text
      // is checked for it.
      if (output.contains("No Instance(s) Available.")) {
         throw new IllegalStateException("Service " + serviceName + " cannot be found");
      }
   }

   private static void startServiceViaWmic(final String serviceName) throws IOException {
      final String output = runWmic(new String[]{"service", "where", "name='" + escapeWql(serviceName) + "'", "call", "startservice"});
      if (output.contains("No Instance(s) Available.")) {
         throw new IllegalStateException("Service " + serviceName + " cannot be found");
      }
   }

   /**
    * Escapes backslashes and single quotes so the value stays inside a quoted WQL string literal.
    */
   private static String escapeWql(final String value) {
      if (value == null) {
         return null;
      }
      // Backslashes are doubled before quotes are escaped, so the added escape backslash is not
      // doubled again. For example, O'Brien becomes O\'Brien.
      return value.replace("\\", "\\\\").replace("'", "\\'");
   }

   private static Collection<IService> getServicesViaWmic() throws IOException, ParserConfigurationException, SAXException {
      final String output = runWmic(new String[]{"service", "get", "name,", "caption,", "state,", "pathname,", "processid", "/FORMAT:RAWXML"});
      return parseXmlOutputToServices(output);
   }

   private static Collection<IService> parseXmlOutputToServices(final String output) throws ParserConfigurationException, SAXException, IOException {
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      // never resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      final SAXParser saxParser = factory.newSAXParser();
      final ServiceXmlSaxHandler handler = new ServiceXmlSaxHandler();
      saxParser.parse(new InputSource(new StringReader(output)), handler);
      return handler.getServices();
   }

   /**
    * Stored so any subsequent requests are faster than first one.
    *
    * @return Returns the wmic (WMI Commandline Utility) executable file.
    */
   private static synchronized File getWmicExe() {
      // The result is cached after the first successful lookup. The system property is read only
      // when the finder returns null, and the method throws if neither gives an existing file.
      if (wmic == null) {
         wmic = wmicFinder.find();
         if (wmic == null) {
            final String wmicOverride = System.getProperty("fr.wmic.exe.location");
            if (wmicOverride != null) {
               wmic = new File(wmicOverride);
            }
            if (wmic == null || !wmic.exists() || !wmic.isFile()) {
               throw new IllegalStateException("wmic.exe cannot be found");
            }
         }
         log.log(Level.INFO, "wmic.exe = " + wmic.getAbsolutePath());
      }
      return wmic;
   }

   /**
    * Runs the wmic command on the system with the given arguments and returns
    * a result.
    *
    * @param args the arguments to provide the wmic utility
    * @return the stdout output from wmic
    * @throws IOException if there was a problem running the command
    */
   private static String runWmic(final String[] args) throws IOException {
      if (args.length == 0) {
         throw new IllegalArgumentException("wmic.exe requires at least 1 argument");
      }

      final List<String> realArgs = new ArrayList<>();
      // The wmic path goes first, so callers pass only the wmic arguments.
      realArgs.add(/*index=*/0, getWmicExe().getAbsolutePath());
      realArgs.addAll(Arrays.asList(args));
      return OSUtils.runCommand(realArgs.toArray(new String[realArgs.size()]));
   }

   /**
    * Represents a Service managed by Windows Service Control Manager.
    */
   private static class WinService implements IService {
      private String serviceName = null;
      private String displayName = null;
      private IState state = IState.UNKNOWN;
      private String commandLine = null;
      private int pid = -1;

      public WinService() {
      }

      @Override
      public String getServiceName() {
         return serviceName;
      }

      public void setServiceName(final String name) {
         serviceName = name;
      }

      @Override
      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(final String name) {
         displayName = name;
      }

      @Override
      public IState getState() {
         return state;
      }

      public void setState(final IState state) {
         this.state = state;
      }

      @Override
      public String getCommandLine() {
         return commandLine;
      }

      public void setCommandLine(final String commandLine) {
         this.commandLine = commandLine;
      }

      @Override
      public String getDirectory() {
         if (commandLine == null) {
            return null;
         }
         // parse the command line
         final boolean quoted = commandLine.startsWith("\"");
         int exeEnd = quoted ? commandLine.indexOf('"', 1) : commandLine.toLowerCase().indexOf(".exe");
         if (!quoted && exeEnd != -1) {
            exeEnd += ".exe".length();
         }
         final String exe = (exeEnd == -1) ? commandLine : commandLine.substring(0, exeEnd);
         final int sepIndex = exe.lastIndexOf(File.separator);
         if (sepIndex == -1) {
            return null;
         }
         // Cuts at the last separator in the executable path. A leading quote is dropped, so
         // "\"C:\\a\\b.exe\"" gives C:\a.
         return quoted ? exe.substring(1, sepIndex) : exe.substring(0, sepIndex);
      }

      @Override
      public int getProcessId() {
         return pid;
      }

      public void setProcessId(final int id) {
         pid = id;
      }

      @Override
      public String toString() {
         if (state == IState.RUNNING) {
            return "Service(" + serviceName + ":" + state + ":" + pid + ":" + commandLine + ")";
         } else {
            return "Service(" + serviceName + ":" + state + ":" + commandLine + ")";
         }
      }
   }

   public interface IService {

      String getServiceName();

      String getDisplayName();

      IState getState();

      String getCommandLine();

      String getDirectory();

      int getProcessId();

   }

   public enum IState {
      /**
       * The codes are not in declaration order, so use getCode or fromInteger instead of ordinal.
       */
      UNKNOWN(-1), CONTINUE_PENDING(5), PAUSE_PENDING(6), PAUSED(7), RUNNING(4), START_PENDING(2), STOP_PENDING(3), STOPPED(1);

      private final int code;

      IState(final int code) {
         this.code = code;
      }

      public int getCode() {
         return this.code;
      }

      public static IState fromInteger(final int value) {
         switch (value) {
            case 1:
               return STOPPED;
            case 2:
               return START_PENDING;
            case 3:
               return STOP_PENDING;
            case 4:
               return RUNNING;
            case 5:
               return CONTINUE_PENDING;
            case 6:
               return PAUSE_PENDING;
            case 7:
               return PAUSED;
            // Any code not listed maps to UNKNOWN, the same as -1.
            default:
            case -1:
               return UNKNOWN;
         }
      }

      public static IState fromString(final String state) {
         // Matching ignores case. A null state throws.
         final String lower = state.toLowerCase();
         if (lower.equals("continue pending")) {
            return CONTINUE_PENDING;
         } else if (lower.equals("pause pending")) {
            return PAUSE_PENDING;
         } else if (lower.equals("paused")) {
            return PAUSED;
         } else if (lower.equals("running")) {
            return RUNNING;
         } else if (lower.equals("start pending")) {
            return START_PENDING;
         } else if (lower.equals("stop pending")) {
            return STOP_PENDING;
         } else if (lower.equals("stopped")) {
            return STOPPED;
         }
         return UNKNOWN;
      }
   }

   private static class ServiceXmlSaxHandler extends DefaultHandler {
      private final Collection<IService> services = new ArrayList<>();
      private WinService service;
      private String property;
      private String value;
      private boolean inValue;

      @Override
      public void startDocument() throws SAXException {
         // Clears the list so a handler reused for a second parse does not keep earlier services.
         services.clear();
         super.startDocument();
      }

      @Override
      public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
         super.startElement(uri, localName, qName, attributes);
         if (qName.equals("INSTANCE")) {
            service = new WinService();

         } else if (qName.equals("PROPERTY")) {
            property = attributes.getValue("NAME");

         } else if (qName.equals("VALUE")) {
            inValue = true;
            value = "";
         }
      }

      @Override
      public void characters(final char[] ch, final int start, final int length) throws SAXException {
         super.characters(ch, start, length);
         // Appends every chunk of text inside a VALUE element, as the parser may split it.
         if (inValue && length != 0) {
            value = value + new String(ch, start, length);
         }
      }

      @Override
      public void endElement(final String uri, final String localName, final String qName) throws SAXException {
         super.endElement(uri, localName, qName);
         if (qName.equals("INSTANCE")) {
            // service complete so add it to our list
            if (service != null) {
               // A service is added only when its INSTANCE element closes; the field is then reset
               // for the next one.
               services.add(service);
               service = null;
            }
         } else if (qName.equals("PROPERTY")) {
            property = null;

         } else if (qName.equals("VALUE")) {
            // Applies the captured text to the current instance under the enclosing PROPERTY
            // name.
            setProperty(property, value);
            inValue = false;
         }
      }

      private void setProperty(final String property, final String value) {
         // Property names are case-sensitive as wmic emits them. Unlisted properties are ignored.
         if (property.equals("Name")) {
            service.setServiceName(value);

         } else if (property.equals("Caption")) {
            service.setDisplayName(value);

         } else if (property.equals("PathName")) {
            service.setCommandLine(value);

         } else if (property.equals("State")) {
            final IState state = IState.fromString(value);
            service.setState(state);

         } else if (property.equals("ProcessId")) {
            // Integer.parseInt throws NumberFormatException if the value is not numeric.
            service.setProcessId(Integer.parseInt(value));
         }
      }

      public Collection<IService> getServices() {
         return services;
      }
   }
}
