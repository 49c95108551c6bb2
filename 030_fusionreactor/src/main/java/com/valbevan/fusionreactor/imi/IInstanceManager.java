/*
 * Finds servers under a folder to a given depth or at a known server ID, lists their instances,
 * and installs, uninstalls, starts and stops them; install and uninstall can also fail with
 * InstanceManagerException.
 */
package com.valbevan.fusionreactor.imi;

import com.valbevan.fusionreactor.install.InstanceManagerException;

import java.io.File;
import java.util.List;

public interface IInstanceManager {
   List discover(File root, int depth);

   IServer discoverManually(int serverId, File root);

   boolean removeServer(String name);

   List getInstances(boolean refresh);

   IInstance getInstance(String name);

   boolean uninstallInstance(IInstance instance, boolean flag) throws InstanceManagerException;

   boolean installInstance(IInstance instance, IInstanceDetails details) throws InstanceManagerException;

   boolean isInstanceRunning(IInstance instance);

   boolean stopInstance(IInstance instance);

   boolean startInstance(IInstance instance);

   String[] getSupportedContainers();
}
