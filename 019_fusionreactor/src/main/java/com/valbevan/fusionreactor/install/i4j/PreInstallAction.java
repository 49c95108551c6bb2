/*
 * Runs as an install4j install step before files are copied: it stops running server instances and
 * removes leftovers of older installs, steered by JVM system properties. performAction checks
 * fusionreactor.update and fusionreactor.version. An update from a version starting "2.0" or "3"
 * stops every instance found under the fusionreactor.home "instance" folder (2.0 also deletes help
 * CVS folders) and returns. Any other run stops the instance picked on the instance and
 * server-home screens and, for a version starting "1", undoes that install's config edits,
 * registry key, shortcuts and vpd entries. The stop helpers only configure the shared executeBean;
 * promptToStartServer then runs it, so that order is required.
 */
package com.valbevan.fusionreactor.install.i4j;

import com.install4j.api.InstallAction;
import com.install4j.api.InstallerWizardContext;
import com.install4j.api.ProgressInterface;
import com.install4j.api.UserCanceledException;
import com.install4j.api.Util;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.api.windows.WinRegistry;
import com.valbevan.fusionreactor.install.ASCIIFileEditor;
import com.valbevan.fusionreactor.install.ExecArgs;
import com.valbevan.fusionreactor.install.ExecuteBean;
import com.valbevan.fusionreactor.install.FileEditorException;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.install.PropertyFileEditor;
import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.install.ServiceControl;
import com.valbevan.fusionreactor.install.ServiceControlException;
import com.valbevan.fusionreactor.install.XMLFileEditor;
import com.valbevan.fusionreactor.installer.SetupLogger;

import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Performs a number of pre-installation procedures. First stops the current
 * server instance, then removes obsolete files and shortcuts left by
 * version 1 installations.
 *
 * For an update install from version 2.0 or 3, all known instances are stopped
 * instead; for 2.0 the obsolete CVS folders in the help are removed as well.
 */
public class PreInstallAction extends InstallAction {

  /**
   * One bean is shared by every stop; each stop helper overwrites its command and arguments before
   * promptToStartServer may execute it, so settings from an earlier stop are replaced rather than
   * accumulated.
   */
  private ExecuteBean executeBean = new ExecuteBean(new SetupLogger());
  private InstanceInfo instanceInfo;
  private ProgressInterface progress;
  /**
   * Loaded once when the action is built; every user-facing text and dialog choice is looked up
   * here by a preinstall key.
   */
  private ResourceBundle messages = ResourceBundle.getBundle("messages");
  private ServerInfo serverInfo;

  /**
   * Fixed share of the overall install progress given to this action.
   */
  public int getPercentOfTotalInstallation() {
    return 30;
  }

  @Override
  public boolean performAction(InstallerWizardContext ctx, ProgressInterface progressInterface) throws UserCanceledException {
    // Stored first because every helper reports through this field.
    progress = progressInterface;
    // Boolean.getBoolean is true only when the property text equals "true", ignoring case; unset
    // or any other text means a normal install.
    if (Boolean.getBoolean("fusionreactor.update")) {
      // Prefix match on the version: "2.0.3" matches, "2.1" does not and falls through to the
      // selected-instance path, as does an unset property (default "").
      if (System.getProperty("fusionreactor.version", "").startsWith("2.0")) {
        progressInterface.setPercentCompleted(50);
        cleanupVersion2();
        progressInterface.setPercentCompleted(100);
        return true;
      } else if (System.getProperty("fusionreactor.version", "").startsWith("3")) {
        progressInterface.setPercentCompleted(50);
        cleanupVersion3();
        progressInterface.setPercentCompleted(100);
        return true;
      }
    }

    // get the selected server and stop it.
    instanceInfo = ((InstanceScreen) ctx.getCustomScreenOfClass(InstanceScreen.class)).getInstanceInfo();
    serverInfo = ((ServerHomeScreen) ctx.getCustomScreenOfClass(ServerHomeScreen.class)).getServerInfo();
    progressInterface.setPercentCompleted(40);
    // Needs instanceInfo and serverInfo assigned just above, since stopCurrentInstance reads both
    // fields.
    stopCurrentInstance();

    // cleanup any files from older versions and vestigial structures
    if (System.getProperty("fusionreactor.version", "").startsWith("1")) {
      // Runs after the stop, so the old instance is no longer using the files being edited.
      cleanupVersion1();
    }
    progressInterface.setPercentCompleted(100);
    return true;
  }
	  
	  
  /**
   * Depth-first: a directory's children are deleted before the directory itself, because
   * File.delete fails on a non-empty directory. Failed deletes return false and are ignored, and a
   * path that does not exist is simply left alone.
   */
  private void deleteRecursively(File file) {
    File[] files;
    if (file.isDirectory()) {
      files = file.listFiles();
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          deleteRecursively(files[i]);
        }
        files[i].delete();
      }
    }
    file.delete();
  }
	  
	  
  /**
   * Paths are relative to fusionreactor.home; the deletes run only when that home is an existing
   * directory.
   */
  private void deleteCvsDirectories() {
    File fusionReactorDir = new File(System.getProperty("fusionreactor.home"));
    if (fusionReactorDir.isDirectory()) {
      deleteRecursively(new File(fusionReactorDir, "html/help/CVS"));
      deleteRecursively(new File(fusionReactorDir, "html/help/whgdata/CVS"));
      deleteRecursively(new File(fusionReactorDir, "html/help/whxdata/CVS"));
    }
  }
	  
	  
  /**
   * For a service, a stopped service is not stopped again; the user is instead asked whether to
   * start the server later, and choice 0 sets fusionreactor.start.server. If the state cannot be
   * read, the code assumes it may be running and prepares "net stop <service>". Without a service,
   * the instance's stop command is used; with no stop command, the user is shown a message and
   * nothing is stopped.
   */
  private void stopCurrentInstance() {
    String serviceName = instanceInfo.getServiceName();
    String serverName = serverInfo.getUniqueName();
    String instanceName = instanceInfo.getName();
    if (serviceName != null) {
      try {
        ServiceControl control = new ServiceControl(serviceName);
        if (!control.isRunning()) {
          Object[] args = new Object[]{instanceName, serverName};
          MessageFormat mf = new MessageFormat(messages.getString("preinstall.msg16"));
          String msg = mf.format(args);
          String[] choices = new String[]{messages.getString("preinstall.msg17"),
                                          messages.getString("preinstall.msg18")};
          // showOptionDialog returns the index of the chosen button, so 0 is the first choice
          // (preinstall.msg17).
          if (Util.showOptionDialog(msg, choices, 3) == 0) {
            System.setProperty("fusionreactor.start.server", "true");
          }
          return;
        }
      } catch (ServiceControlException e) {
        // service state unknown, try to stop it anyway
      }
      // Windows "net stop" stops the service by name; waiting for completion keeps file changes
      // from starting while the server still runs.
      executeBean.setWaitForCompletion(true);
      executeBean.setCommand("net");
      executeBean.setArguments(new String[]{"stop", serviceName});
    } else {
      String command = instanceInfo.getStopCommand();
      if (command == null) {
        Object[] args = new Object[]{instanceName, serverName};
        MessageFormat mf = new MessageFormat(messages.getString("preinstall.msg2"));
        Util.showMessage(mf.format(args), 1);
        return;
      }

      // ExecArgs splits the configured command text into program, argument list and working
      // directory for the bean.
      ExecArgs execArgs = new ExecArgs(command);
      executeBean.setWaitForCompletion(true);
      executeBean.setCommand(execArgs.getCommand());
      executeBean.setArguments(execArgs.getArguments());
      executeBean.setCurrentDirectory(execArgs.getDirectory());
    }

    promptToStartServer(serverName, instanceName);
  }

  /**
   * Same stop logic as stopCurrentInstance, but for an instance passed in by stopAllInstances, and
   * a service that is already stopped is skipped without asking the user anything.
   */
  private void stopInstance(InstanceInfo info, String serverName) {
    String serviceName = info.getServiceName();
    String instanceName = info.getName();
    if (serviceName != null) {
      try {
        ServiceControl control = new ServiceControl(serviceName);
        if (!control.isRunning()) {
          return;
        }
      } catch (ServiceControlException e) {
        // service state unknown, try to stop it anyway
      }
      executeBean.setWaitForCompletion(true);
      executeBean.setCommand("net");
      executeBean.setArguments(new String[]{"stop", serviceName});
    } else {
      String command = info.getStopCommand();
      if (command == null) {
        Object[] args = new Object[]{instanceName, serverName};
        MessageFormat mf = new MessageFormat(messages.getString("preinstall.msg2"));
        Util.showMessage(mf.format(args), 1);
        return;
      }

      ExecArgs execArgs = new ExecArgs(command);
      executeBean.setWaitForCompletion(true);
      executeBean.setCommand(execArgs.getCommand());
      executeBean.setArguments(execArgs.getArguments());
      executeBean.setCurrentDirectory(execArgs.getDirectory());
    }

    promptToStartServer(serverName, instanceName);
  }

  /**
   * Shows the stop status, then asks the user; only choice 0 sets fusionreactor.start.server and
   * executes the stop prepared in executeBean. Any other choice leaves the server untouched, and
   * nothing is executed.
   */
  private void promptToStartServer(String serverName, String instanceName) {
    Object[] args = new Object[]{instanceName, serverName};
    MessageFormat mf = new MessageFormat(messages.getString("preinstall.msg1"));
    progress.setStatusMessage(mf.format(args));

    mf = new MessageFormat(messages.getString("preinstall.msg13"));
    String msg = mf.format(args);
    String[] choices = new String[]{messages.getString("preinstall.msg14"),
                                    messages.getString("preinstall.msg15")};
    if (Util.showOptionDialog(msg, choices, 1) == 0) {
      System.setProperty("fusionreactor.start.server", "true");
      executeBean.execute();
    }
  }
	  
	  
  /**
   * Windows deletes one .lnk from the desktop special folder; macOS does nothing; Linux and
   * Solaris try the same FusionReactor folder and .desktop file under both ~/Desktop and
   * ~/.gnome-desktop. A folder delete only succeeds when it is empty, and failures are ignored.
   */
  private void removeDesktopShortcuts() {
    progress.setStatusMessage(messages.getString("preinstall.msg9"));
    if (Util.isWindows()) {
      File desktopFolder = WinFileSystem.getSpecialFolder(1, true);
      File shortcut = new File(desktopFolder, "Fusion Reactor.lnk");
      progress.setDetailMessage(shortcut.getAbsolutePath());
      shortcut.delete();
      progress.setPercentCompleted(77);
    } else if (Util.isMacOS()) {
    } else if (Util.isLinux() || Util.isSolaris()) { // try for both linux and solaris
      File parentFolder = new File(System.getProperty("user.home"), "Desktop");
      File linuxShortcutDir = new File(parentFolder, "FusionReactor");
      linuxShortcutDir.delete();
      File linuxShortcutFile = new File(parentFolder, "FusionReactor.desktop");
      linuxShortcutFile.delete();

      parentFolder = new File(System.getProperty("user.home"), ".gnome-desktop");
      linuxShortcutDir = new File(parentFolder, "FusionReactor");
      linuxShortcutDir.delete();
      linuxShortcutFile = new File(parentFolder, "FusionReactor.desktop");
      linuxShortcutFile.delete();
    }
    progress.setStatusMessage("");
    progress.setDetailMessage("");
    progress.setPercentCompleted(80);
  }

  /**
   * Call order keeps progress rising: the steps end at 50, 60, 70 (Windows only), 75, 80 and 90
   * percent in that order.
   */
  private void cleanupVersion1() {
    updateWebDescriptor();
    updateJvmConfig();
    if (Util.isWindows()) {
      deleteRegistryKey();
    }
    removeStartMenuShortcuts();
    removeDesktopShortcuts();
    removeVpdEntries();
  }

  private void cleanupVersion2() {
    stopAllInstances();
    deleteCvsDirectories();
  }

  private void cleanupVersion3() {
    stopAllInstances();
  }

  /**
   * Builds the property set InstanceManager needs with an empty name and port, since the installer
   * itself is no instance. If fusionreactor.home is unset, File(null, "instance") resolves
   * "instance" against the working directory. Each found instance is looked up by name on its
   * server and stopped in turn, which may prompt the user once per instance.
   */
  private void stopAllInstances() {
    String home = System.getProperty("fusionreactor.home");
    // Instances are read from the "instance" folder under fusionreactor.home.
    // The installer runs in no instance, so the properties name no current instance.
    Properties current = new Properties();
    current.setProperty("name", "");
    current.setProperty("webserver.port", "");
    if (home != null) {
      current.setProperty("install_location", home);
    }
    List instances = (InstanceManager.getManagerInstance(new File(home, "instance"), new SetupLogger(), current)).getInstances();
    for (Iterator i = instances.iterator(); i.hasNext(); ) {
      FusionReactorInstance frInstance = (FusionReactorInstance) i.next();
      ServerInfo server = frInstance.getServerInfo();
      stopInstance(server.getInstance(frInstance.getInstanceName()), server.getUniqueName());
    }
  }

  /**
   * Removes the old library folder from java.library.path and the old jar from java.class.path in
   * the properties file named by fr.jvmConfigFile. Example: home C:\FR gives C:/FR/lib and
   * C:/FR/lib/fusionreactor.jar, with backslashes turned into slashes. Any error is reported with
   * the file and the exception message, and the finally block always moves progress to 60.
   */
  private void updateJvmConfig() {
    String jvmConfigFile = System.getProperty("fr.jvmConfigFile");
    try {
      if (jvmConfigFile != null) {
        progress.setStatusMessage(messages.getString("preinstall.msg5"));
        progress.setDetailMessage(jvmConfigFile);
        PropertyFileEditor properties = new PropertyFileEditor();
        properties.setFile(new File(jvmConfigFile));
        properties.load();

        String replacement = new File(System.getProperty("fusionreactor.home"), "lib").getCanonicalPath();
        replacement = replacement.replace('\\', '/');
        progress.setDetailMessage("Updating java.library.path");
        properties.deleteFromValue("java.library.path", replacement);

        replacement = replacement + "/fusionreactor.jar";
        progress.setDetailMessage("Updating java.class.path");
        properties.deleteFromValue("java.class.path", replacement);
        properties.save();
      }
    } catch (Exception e) {
      Object[] args = new Object[]{jvmConfigFile, e.getMessage()};
      MessageFormat mf = new MessageFormat(messages.getString("preinstall.msg12"));
      Util.showMessage(mf.format(args), 0);
    } finally {
      progress.setStatusMessage("");
      progress.setDetailMessage("");
      progress.setPercentCompleted(60);
    }
  }

  /**
   * Deletes the key named by fusionreactor.regkey.uninstall; when that property is unset, nothing
   * is deleted and only the progress moves to 70.
   */
  private void deleteRegistryKey() {
    String registryKey = System.getProperty("fusionreactor.regkey.uninstall");
    try {
      if (registryKey != null) {
        progress.setStatusMessage(messages.getString("preinstall.msg7"));
        progress.setDetailMessage(registryKey);
        WinRegistry.deleteKey(3, registryKey, false);
      }
    } catch (Exception e) {
      Object[] args = new Object[]{registryKey, e.getMessage()};
      MessageFormat mf = new MessageFormat(messages.getString("preinstall.msg6"));
      Util.showMessage(mf.format(args), 0);
    } finally {
      progress.setStatusMessage("");
      progress.setDetailMessage("");
      progress.setPercentCompleted(70);
    }
  }

  private void removeStartMenuShortcuts() {
    progress.setStatusMessage(messages.getString("preinstall.msg8"));
    if (Util.isWindows()) {
      // If a "Programme" subfolder is missing, the code falls back to "Programs" in the same
      // start-menu folder; the three links are deleted first, so the final folder delete can
      // succeed once the folder is empty.
      File startMenuFolder = WinFileSystem.getSpecialFolder(2, true);
      File german = new File(startMenuFolder, "Programme");
      if (!german.exists()) {
        File parent = german.getParentFile();
        german = new File(parent, "Programs");
      }

      File shortcut = new File(german, "FusionReactor/Administrator.lnk");
      progress.setDetailMessage(shortcut.getAbsolutePath());
      shortcut.delete();
      progress.setPercentCompleted(71);

      shortcut = new File(german, "FusionReactor/Help.lnk");
      progress.setDetailMessage(shortcut.getAbsolutePath());
      shortcut.delete();
      progress.setPercentCompleted(72);

      shortcut = new File(german, "FusionReactor/Uninstall FusionReactor.lnk");
      progress.setDetailMessage(shortcut.getAbsolutePath());
      shortcut.delete();
      progress.setPercentCompleted(73);

      shortcut = new File(german, "FusionReactor");
      progress.setDetailMessage(shortcut.getAbsolutePath());
      shortcut.delete();
      progress.setPercentCompleted(74);

    }
    progress.setStatusMessage("");
    progress.setDetailMessage("");
    progress.setPercentCompleted(75);
  }

  /**
   * Removes every line containing "FusionReactor" from vpd.properties in the Windows directory, or
   * in /root elsewhere. canWrite is false for a missing file, so an absent file is skipped without
   * error.
   */
  private void removeVpdEntries() {
    progress.setStatusMessage(messages.getString("preinstall.msg10"));
    File vpdFile = null;
    try {
      if (Util.isWindows()) {
        vpdFile = new File(WinFileSystem.getWindowsDirectory(), "vpd.properties");
      } else {
        vpdFile = new File("/root/vpd.properties");
      }

      if (vpdFile != null && vpdFile.canWrite()) {
        progress.setDetailMessage(vpdFile.getAbsolutePath());
        ASCIIFileEditor vpdFileEditor = new ASCIIFileEditor(vpdFile);
        vpdFileEditor.load();
        vpdFileEditor.removeLinesWith("FusionReactor");
        vpdFileEditor.save();
      }
    } catch (FileEditorException e) {
      Object[] args = new Object[]{vpdFile, e.getMessage()};
      MessageFormat mf = new MessageFormat(messages.getString("preinstall.msg11"));
      Util.showMessage(mf.format(args), 0);
    } finally {
      progress.setStatusMessage("");
      progress.setDetailMessage("");
      progress.setPercentCompleted(90);
    }
  }

  /**
   * Rewrites the web descriptor named by fr.webDescriptor in place by applying
   * remove-fusionreactor.xsl to it. On failure, the file name is passed twice in the message
   * arguments, matching the placeholders of preinstall.msg4.
   */
  private void updateWebDescriptor() {
    String webDescriptor = System.getProperty("fr.webDescriptor");
    try {
      if (webDescriptor != null) {
        progress.setStatusMessage(messages.getString("preinstall.msg3"));
        progress.setDetailMessage(webDescriptor);
        XMLFileEditor web = new XMLFileEditor();
        web.setFile(new File(webDescriptor));
        web.load();
        web.applyStylesheet("remove-fusionreactor.xsl");
        web.save();
      }
    } catch (FileEditorException e) {
      Object[] args = new Object[]{webDescriptor, e.getMessage(), webDescriptor};
      MessageFormat mf = new MessageFormat(messages.getString("preinstall.msg4"));
      Util.showMessage(mf.format(args), 0);
    } finally {
      progress.setStatusMessage("");
      progress.setDetailMessage("");
      progress.setPercentCompleted(50);
    }
  }
}
