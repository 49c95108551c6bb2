/*
 * Contract for one server instance, exposing the identity, commands, folders and properties that
 * install and control code read and set, and tying the instance back to its owning IServer.
 */
package com.valbevan.fusionreactor.imi;

import java.io.File;
import java.util.Properties;

/**
 * Raw Comparable, so compareTo takes any Object and the ordering is left to implementations.
 */
public interface IInstance extends Comparable {
   boolean isFRInstalled();

   void setFRInstalled(boolean installed);

   String getInstanceName();

   int getInstancePort();

   boolean equals(Object obj);

   String getPassword(String key);

   String getStartCommand();

   String getStopCommand();

   String getServiceName();

   Properties getProperties();

   void setProperties(Properties properties);

   IServer getServer();

   String getContainerName();

   File getDefaultWebDescriptor();

   File getNativeLibFolder();

   File getSharedLibFolder();

   void setStartCommand(String command);

   void setStopCommand(String command);

   void setServiceName(String serviceName);

   void setDefaultWebDescriptor(File descriptor);

   void setNativeLibFolder(File folder);

   void setSharedLibFolder(File folder);
}
