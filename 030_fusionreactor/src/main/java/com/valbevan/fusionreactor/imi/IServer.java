/*
 * Describes an installed server product by numeric ID, display name and root path, and lists its
 * instances.
 */
package com.valbevan.fusionreactor.imi;

import java.util.List;

public interface IServer extends Comparable {
   /**
    * IDs run from 0 to 13 without gaps; each has a NAME_ constant with the same suffix, while
    * NAME_GERONIMO has no ID.
    */
   int ID_CFMX6 = 0;
   int ID_CFMX7 = 1;
   int ID_CFMX8 = 2;
   int ID_JRUN4 = 3;
   int ID_FDS2_JRUN = 4;
   int ID_FLEXJRUN = 5;
   int ID_TOMCAT = 6;
   int ID_JBOSS = 7;
   int ID_LCDS = 8;
   int ID_JETTY = 9;
   int ID_RAILO = 10;
   int ID_SERVLETEXEC = 11;
   int ID_OPENBD = 12;
   int ID_CFMX9 = 13;
   /**
    * Human-readable product names, tied to the IDs only by suffix, not by any lookup in this
    * interface.
    */
   String NAME_CFMX6 = "Macromedia ColdFusion MX 6";
   String NAME_CFMX7 = "Macromedia ColdFusion MX 7";
   String NAME_CFMX8 = "Adobe ColdFusion 8";
   String NAME_CFMX9 = "Adobe ColdFusion 9";
   String NAME_FDS2_JRUN = "Flex Data Services 2.0";
   String NAME_FLEXJRUN = "Macromedia Integrated Flex 1.5 Server";
   String NAME_GERONIMO = "Apache Geronimo";
   String NAME_JBOSS = "JBoss";
   String NAME_JETTY = "Jetty";
   String NAME_JRUN4 = "Macromedia JRun 4";
   String NAME_LCDS = "Adobe LiveCycle Data Services";
   String NAME_RAILO = "Railo";
   String NAME_SERVLETEXEC = "New Atlanta ServletExec";
   String NAME_TOMCAT = "Apache Tomcat";
   String NAME_OPENBD = "Open BlueDragon";

   List getInstances();

   String getRoot();

   int getId();

   String getName();

   String getUniqueName();
}
