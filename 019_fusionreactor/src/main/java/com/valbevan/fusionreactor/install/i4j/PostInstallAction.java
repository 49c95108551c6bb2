/*
 * Configures the product once install4j has copied the files: it either creates a new monitored
 * server instance or, in update mode, refreshes the instances that already exist. On a new
 * install, performAction reads the user/group, instance and server-home wizard screens and builds
 * a FusionReactorInstance. It creates that instance through an InstanceManager rooted at
 * installDir/instance and rewrites every instance's instancemanager.instances list. On Unix-like
 * systems it then sets ownership and modes, and it edits JVM start settings where an early Java 6
 * is found. After that it starts the server, runs the selected custom tasks, writes servers.xml
 * and records the install in system Preferences. The fields that performAction sets first are read
 * by nearly every helper, and one ExecuteBean is reconfigured by each caller before it runs, so a
 * setting a caller leaves unset keeps the previous caller's value.
 */
package com.valbevan.fusionreactor.install.i4j;

import com.install4j.api.CustomTaskSetup;
import com.install4j.api.FileOptions;
import com.install4j.api.InstallAction;
import com.install4j.api.InstallerWizardContext;
import com.install4j.api.ProgressInterface;
import com.install4j.api.UserCanceledException;
import com.install4j.api.Util;
import com.install4j.api.windows.WinFileSystem;
import com.valbevan.fusionreactor.core.security.AccessLevel;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.install.ASCIIFileEditor;
import com.valbevan.fusionreactor.install.ExecArgs;
import com.valbevan.fusionreactor.install.ExecuteBean;
import com.valbevan.fusionreactor.install.FileEditorException;
import com.valbevan.fusionreactor.install.FusionReactorInstance;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.install.InstanceManagerException;
import com.valbevan.fusionreactor.install.InstanceManagerPermissionsException;
import com.valbevan.fusionreactor.install.NativeLibManager;
import com.valbevan.fusionreactor.install.PropertyFileEditor;
import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.install.ServerManager;
import com.valbevan.fusionreactor.install.ServiceControl;
import com.valbevan.fusionreactor.install.ServiceControlException;
import com.valbevan.fusionreactor.installer.SetupLogger;
import com.valbevan.fusionreactor.licensing.License;
import com.valbevan.fusionreactor.licensing.LicenseStore;

import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PostInstallAction extends InstallAction {

   /**
    * Screen classes are looked up by name through loadClass the first time performAction needs
    * them, then cached in these static fields for the life of the class.
    */
   static Class userGroupScreenClass;

   static Class instanceScreenClass;

   static Class serverHomeScreenClass;

   /**
    * Set at the start of performAction; later used for custom tasks, the program group, Start menu
    * entries and installFile copies.
    */
   private InstallerWizardContext wizardContext;

   /**
    * Shared runner for the chmod, chown, net start and server start commands; every user sets
    * command and arguments on it before calling execute.
    */
   private ExecuteBean executeBean;

   /**
    * Null until performAction runs; it is the root for the instance folder, the etc/lib sources,
    * shortcuts and the home stored in Preferences.
    */
   private File installDir;

   /**
    * Owner passed to chown. New installs take it from the user/group screen when that screen
    * exists, updates take it from detectOwnership, and a failed detection resets it to nobody.
    */
   private String user = "nobody";

   private String group = "bin";

   /**
    * Taken from the instance screen on new installs; it supplies the service name, start command
    * and library folders used by the later steps.
    */
   private InstanceInfo instanceInfo;

   /**
    * Cleared by the start methods when there is neither a service nor a start command, which turns
    * openInBrowser into a no-op.
    */
   private boolean launchEnabled;

   private ProgressInterface progress;

   /**
    * Bundle named messages; the postinstall.msgN keys hold the MessageFormat patterns shown to the
    * user.
    */
   private ResourceBundle messages;

   /**
    * Both server fields come from the server-home screen; serverManager is read only when
    * servers.xml is written.
    */
   private ServerInfo serverInfo;

   private ServerManager serverManager;

   /**
    * The bundle is loaded eagerly, so a missing messages bundle makes construction fail with
    * MissingResourceException.
    */
   public PostInstallAction() {
      messages = ResourceBundle.getBundle( "messages" );
      launchEnabled = true;
      executeBean = new ExecuteBean( new SetupLogger() );
   }

   /**
    * Runs the command with Runtime.exec and returns its standard output, one element per line, in
    * order. Only stdout is read, which is why isJava6OnUnix sends java -version through a script
    * that redirects 2>&1 to a file and cats it. The method returns when stdout reaches end of
    * stream and does not look at the exit code.
    */
   public String[] execute( String[] command ) throws IOException {
      debugLog( "execute: comand=" + Arrays.asList( command ) );
      List list = new ArrayList();
      Process process = Runtime.getRuntime().exec( command );
      BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
      String line;
      while( ( line = bufferedReader.readLine() ) != null ) {
         list.add( line );
      }
      bufferedReader.close();
      debugLog( "execute: result=" + list );
      return (String[])list.toArray( new String[list.size()] );
   }

   /**
    * A fixed 60 is reported as this action's share of the total installation progress.
    */
   public int getPercentOfTotalInstallation() {
      return 60;
   }

   /**
    * The installation's instance manager. The installer runs in no instance, so the properties
    * it is given name no current instance; they give the installation's folder.
    */
   private InstanceManager getInstanceManager( File instanceFolder ) {
      Properties current = new Properties();
      current.setProperty( "name", "" );
      current.setProperty( "webserver.port", "" );
      // installDir has to be set before this is called; performAction sets it first, before any
      // path that reaches here.
      current.setProperty( "install_location", installDir.getAbsolutePath() );
      return InstanceManager.getManagerInstance( instanceFolder, new SetupLogger(), current );
   }

   /**
    * Returns false only when an update from 2.0 or 3.x throws InstanceManagerException. Failures
    * on the new-install path are shown with Util.showMessage and the steps continue, so that path
    * ends by returning true.
    */
   public boolean performAction( InstallerWizardContext context, ProgressInterface progress ) throws UserCanceledException {
      installDir = context.getInstallationDirectory();
      wizardContext = context;
      this.progress = progress;

      //Handle server updates
      if( Boolean.getBoolean( "fusionreactor.update" ) ) {
         // Update mode needs the system property fusionreactor.update to be true, and the prefix
         // of fusionreactor.version then picks the branch. Example: 2.0.5 takes this branch and
         // 3.1 takes the next one, while 1.x or any other value falls through to the new-install
         // steps even in update mode.
         if( System.getProperty( "fusionreactor.version", "" ).startsWith( "2.0" ) ) {
            try {
               updateInstances();
               registerPreferences();
               updateSystemPrefs();
               return true;
            } catch( InstanceManagerException ex ) {
               Object[] messageArgs = new Object[] { ex.getMessage() };
               Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg42" ) )).format( messageArgs ), 0 );
               return false;
            }
         } else if( System.getProperty( "fusionreactor.version", "" ).startsWith( "3" ) ) {
            try {
               // Only the 3.x update removes key images that do not match the license, and it does
               // so before the instances are refreshed; unlike the 2.0 branch, it does not call
               // updateSystemPrefs.
               removeStaleKeyImages();
               updateInstances();
               registerPreferences();
               return true;
            } catch( InstanceManagerException ex ) {
               Object[] messageArgs = new Object[] { ex.getMessage() };
               Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg42" ) )).format( messageArgs ), 0 );
               return false;
            }
         }

      }

      //Handle new installs
      progress.setPercentCompleted( 1 );
      // If the screen is absent, user and group keep their defaults nobody and bin. From here on,
      // progress climbs 1, 2, 5, 50, 55, 60, 85, 90 and 100 as the steps complete.
      UserGroupScreen userGroupScreen = (UserGroupScreen)context.getCustomScreenOfClass( userGroupScreenClass == null ? (userGroupScreenClass = loadClass( "com.valbevan.fusionreactor.install.i4j.UserGroupScreen" )) : userGroupScreenClass );
      if( userGroupScreen != null ) {
         user = userGroupScreen.getUser();
         group = userGroupScreen.getGroup();
      }

      progress.setPercentCompleted( 2 );
      // The instance and server-home screens are used without a null check, so both have to be
      // part of the wizard.
      InstanceScreen instanceScreen = (InstanceScreen)context.getCustomScreenOfClass( instanceScreenClass == null ? (instanceScreenClass = loadClass( "com.valbevan.fusionreactor.install.i4j.InstanceScreen" )) : instanceScreenClass );
      instanceInfo = instanceScreen.getInstanceInfo();
      ServerHomeScreen serverHomeScreen = (ServerHomeScreen)context.getCustomScreenOfClass( serverHomeScreenClass == null ? (serverHomeScreenClass = loadClass( "com.valbevan.fusionreactor.install.i4j.ServerHomeScreen" )) : serverHomeScreenClass );
      serverInfo = serverHomeScreen.getServerInfo();
      serverManager = serverHomeScreen.getServerManager();

      //Get values from wizard screens
      int port = instanceScreen.getPort();
      // The port and reactor name read here are applied to the instance after any old reactor.conf
      // has been loaded.
      String instanceName = instanceScreen.getReactorName();

      //Setup FusionReactor instance
      FusionReactorInstance fi = new FusionReactorInstance();
      // The instance is built in layers: home, server and instance name first, then the old 1.x
      // configuration, then the wizard values, then the install.* keys.
      fi.setFusionReactorHome( installDir );
      fi.setServerInfo( serverInfo );
      fi.setInstanceName( instanceInfo.getName() );

      //Fill instance properties with any existing properties
      if( System.getProperty( "fusionreactor.version", "" ).startsWith( "1" ) ) {
         loadReactorConf( fi );
      }

      //Fill instance properties with values from wizard screens
      fi.setWebServerPort( port );
      fi.setReactorInstanceName( instanceName );

      //Fill instance properties with select installation properties
      Properties props = fi.getProperties();
      // fillInstallProperties writes into the object it is given and returns that same object,
      // which is then handed to setProperties.
      Properties installProps = fillInstallProperties( props );
      fi.setProperties( installProps );

      //create new instance via instance manager
      File instanceConfigHome = new File( installDir, "instance" );
      // The result of mkdirs is not checked, and a folder that already exists is accepted.
      instanceConfigHome.mkdirs();
      InstanceManager im = getInstanceManager( instanceConfigHome );
      progress.setPercentCompleted( 5 );
      // Passwords are set before createInstance so that they are part of the created instance:
      // PRIMARY goes to administrator, SECONDARY to instanceadministrator and TERTIARY to
      // observer. If creation fails, the error is shown and the install continues.
      try {
         fi.setPassword( "administrator", instanceScreen.getPassword( AccessLevel.PRIMARY ) );
         fi.setPassword( "observer", instanceScreen.getPassword( AccessLevel.TERTIARY ) );
         fi.setPassword( "instanceadministrator", instanceScreen.getPassword( AccessLevel.SECONDARY ) );
         im.createInstance( fi );
      } catch( InstanceManagerException | InstanceManagerPermissionsException ex ) {
         Util.showMessage( ex.getLocalizedMessage(), 0 );
      }
      progress.setPercentCompleted( 50 );

      //update list of instances in each instance's configuration properties
      try {
         // Adds the new reactor name to the list kept by every instance; any exception is shown
         // with msg50 and does not stop the install.
         updateInstanceList( fi );
      } catch( Exception ex ) {
         Object[] messageArgs = new Object[] { fi.getReactorInstanceName(), ex.getMessage() };
         Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg50" ) )).format( messageArgs ), 0 );
      }
      // Acts on Windows only; on other systems addStartMenuEntry does nothing.
      addStartMenuEntry( fi );

      //install logs and serializer files
      if( System.getProperty( "fusionreactor.version", "" ).startsWith( "1" ) ) {
         installLogsAndSerializer( fi );
      }

      // On Unix-like systems the chosen user:group gets the install folder, the web descriptor's
      // .bak copy and the shared library folder and jar, and the jar is set to 644. chownFile
      // skips paths that do not exist, so a missing .bak is passed over.
      if( !Util.isWindows() ) {
         chownInstallDir();
         chownFile( new File( instanceInfo.getDefaultWebDescriptor() + ".bak" ), user, group );
         File sharedLibFolder = new File( instanceInfo.getSharedLibFolder() );
         chownFile( sharedLibFolder, user, group );
         File sharedLib = new File( sharedLibFolder, "fusionreactor.jar" );
         chownFile( sharedLib, user, group );
         chmodFile( sharedLib, "644" );

         //Make sure the native library folder and libraries are accessible
         String[] nativeLibraries = NativeLibManager.getNativeLibraryNames();
         // The native folder's owner and mode are set again on every pass, so with three library
         // names the folder is chowned and chmodded three times; each library ends up with mode
         // 755.
         for( int i = 0; i < nativeLibraries.length; i++ ) {
            File nativeLibFolder = new File( instanceInfo.getNativeLibFolder() );
            chownFile( nativeLibFolder, user, group );
            chmodFile( nativeLibFolder, "755" );
            File lib = new File( nativeLibFolder, nativeLibraries[i] );
            chownFile( lib, user, group );
            chmodFile( lib, "755" );
         }
         // Runs only on non-Windows systems; setWebPort leaves the file alone when the port is
         // 8088.
         setWebPort( fi.getWebServerPort() );

         progress.setPercentCompleted( 55 );
      }

      //Apply the boot classpath fix to Linux and Solaris servers running an early Java 6
      if( Util.isLinux() || Util.isSolaris() ) {
         // verifyServer acts only for the three server ids it checks; its errors are shown with
         // msg42 and the install goes on.
         try {
            this.verifyServer( serverInfo );
         } catch( Exception ex ) {
            Object[] messageArgs = new Object[] { ex.getMessage() };
            Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg42" ) )).format( messageArgs ), 0 );
         }
      }

      progress.setPercentCompleted( 60 );

      //Start server
      startServer();
      // startServer always returns true, and it runs the command only when
      // fusionreactor.start.server is true.
      progress.setPercentCompleted( 85 );

      //Run last tasks
      runCustomTasks( fi );
      // Custom tasks run after the start step, because the browser launch opens the instance's
      // local web port; that task first waits 7 seconds.
      progress.setPercentCompleted( 90 );

      writeServersXml();
      progress.setPercentCompleted( 100 );
      // Ownership is applied again after servers.xml and the files written by the start and task
      // steps, so these also belong to the chosen user.
      chownInstallDir();

      // registerPreferences runs first, so the preference files already exist when
      // updateSystemPrefs changes their owner and mode.
      registerPreferences();
      updateSystemPrefs();

      //For these server types, tell the user where the native libraries are
      switch( fi.getServerInfo().getId() ) {
         // Only these four server ids get the message naming the native library folder; any other
         // id leaves the switch with nothing shown.
         case ServerInfo.ID_TOMCAT:
         case ServerInfo.ID_JBOSS:
         case ServerInfo.ID_JETTY:
         case ServerInfo.ID_OPENBD:
            Object[] messageArgs = new Object[] { instanceInfo.getNativeLibFolder() };
            Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg47" ) )).format( messageArgs ), 1 );
      }

      return true;
   }

   /**
    * Copies each non-null server and instance value into its install.* key. A null value leaves an
    * existing key untouched rather than removing it: with no service name, an install.serviceName
    * loaded earlier from reactor.conf stays.
    */
   private Properties fillInstallProperties( Properties props ) {
      String val = null;
      if( (val = this.serverInfo.getName()) != null ) {
         props.setProperty( "install.serverName", val );
      }

      if( (val = this.serverInfo.getUniqueName()) != null ) {
         props.setProperty( "install.serverUniqueName", val );
      }

      if( (val = this.instanceInfo.getName()) != null ) {
         props.setProperty( "install.instanceName", val );
      }

      if( (val = this.instanceInfo.getServiceName()) != null ) {
         props.setProperty( "install.serviceName", val );
      }

      if( (val = this.instanceInfo.getStartCommand()) != null ) {
         props.setProperty( "install.startCommand", val );
      }

      if( (val = this.instanceInfo.getStopCommand()) != null ) {
         props.setProperty( "install.stopCommand", val );
      }

      if( (val = this.instanceInfo.getDefaultWebDescriptor()) != null ) {
         props.setProperty( "install.defaultWebDescriptor", val );
      }

      if( (val = this.instanceInfo.getNativeLibFolder()) != null ) {
         props.setProperty( "install.nativeLibFolder", val );
      }

      if( (val = this.instanceInfo.getSharedLibFolder()) != null ) {
         props.setProperty( "install.sharedLibFolder", val );
      }

      return props;
   }

   /**
    * Adds the etc/lib boot classpath jar to the server's JVM start settings. For ID_CFMX8 the
    * runtime/bin/jvm.config is edited with no version check. For ID_JRUN4 bin/jvm.config is edited
    * only when the Java in its java.home reports 1.6.0_0. For ID_RAILO the bundled jre is checked
    * and fixResinConfig edits the start script or conf. Any other id only sets and clears the
    * status text.
    */
   private void verifyServer( ServerInfo server ) throws FileEditorException, IOException {
      progress.setStatusMessage( messages.getString( "postinstall.msg43" ) );

      File home = null;
      debugLog( "Verifying " + server.getUniqueName() );

      //Verify JVM
      File jvmConfig;
      if( server.getId() == ServerInfo.ID_CFMX8 ) {
         jvmConfig = new File( server.getHome(), "runtime/bin/jvm.config" );
         debugLog( "jvm.config=" + jvmConfig );
         if( jvmConfig != null ) {
            this.fixJvmConfig( jvmConfig );
         }
      } else if( server.getId() == ServerInfo.ID_JRUN4 ) {
         jvmConfig = new File( server.getHome(), "bin/jvm.config" );
         debugLog( "jvm.config=" + jvmConfig );
         if( jvmConfig != null ) {
            PropertyFileEditor ped = new PropertyFileEditor( jvmConfig );
            // The Java home to test is read from java.home in the same jvm.config that would be
            // edited.
            String javaHome = ped.getProperty( "java.home" );
            home = new File( javaHome );
            if( this.isJava6OnUnix( home ) ) {
               this.fixJvmConfig( jvmConfig );
            }
         }
      } else if( server.getId() == ServerInfo.ID_RAILO ) {
         home = new File( server.getHome(), "jre" );
         if( this.isJava6OnUnix( home ) ) {
            this.fixResinConfig( new File( server.getHome() ) );
         }
      }

      this.progress.setStatusMessage( "" );
   }

   /**
    * Merges every key from conf/reactor.conf under the fusionreactor.home directory into the
    * instance properties, overwriting keys of the same name. If reading fails, msg30 is shown and
    * the instance keeps the properties it had.
    */
   private void loadReactorConf( FusionReactorInstance fi ) {
      try {
         Properties loadProps = new Properties();
         File config = new File( System.getProperty( "fusionreactor.home" ), "conf/reactor.conf" );
         loadProps.load( new FileInputStream( config ) );
         Properties instanceProps = fi.getProperties();
         instanceProps.putAll( loadProps );
      } catch( Exception ex ) {
         Object[] messageArgs = new Object[] { ex.getMessage() };
         Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg30" ) )).format( messageArgs ), 0 );
      }

   }

   /**
    * Runs chmod -f with the given mode on an existing path and waits for it to finish; on Windows,
    * or when the path does not exist, nothing happens. The mode is passed as is, so the symbolic
    * +x used by fixResinConfig works as well as octal 644. Failures show msg40 with the path, the
    * error, the mode and the path again.
    */
   private void chmodFile( File fileOrDir, String mode ) {
      if( !Util.isWindows() ) {
         try {
            if( fileOrDir.exists() ) {
               this.executeBean.setWaitForCompletion( true );
               executeBean.setCommand( "chmod" );
               executeBean.setArguments( new String[] { "-f", mode, fileOrDir.getAbsolutePath() } );
               Object[] messageArgs = new Object[] { fileOrDir };
               MessageFormat mf = new MessageFormat( messages.getString( "postinstall.msg39" ) );
               progress.setStatusMessage( mf.format( messageArgs ) );
               executeBean.execute();
            }
         } catch( Exception ex ) {
            Object[] messageArgs = new Object[] { fileOrDir, ex.getMessage(), mode, fileOrDir };
            Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg40" ) )).format( messageArgs ), 0 );
         }
      }

   }

   /**
    * Runs chown -f with user:group on an existing path and waits for it to finish. Example: user
    * tomcat and group staff give the argument tomcat:staff. On Windows, or for a missing path, it
    * does nothing, and errors show msg38.
    */
   private void chownFile( File fileOrDir, String user, String group ) {
      if( !Util.isWindows() ) {
         try {
            if( fileOrDir.exists() ) {
               this.executeBean.setWaitForCompletion( true );
               executeBean.setCommand( "chown" );
               executeBean.setArguments( new String[] { "-f", user + ":" + group, fileOrDir.getAbsolutePath() } );
               Object[] messageArgs = new Object[] { fileOrDir };
               MessageFormat mf = new MessageFormat( messages.getString( "postinstall.msg37" ) );
               progress.setStatusMessage( mf.format( messageArgs ) );
               executeBean.execute();
            }
         } catch( Exception ex ) {
            Object[] messageArgs = new Object[] { fileOrDir, ex.getMessage(), fileOrDir };
            Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg38" ) )).format( messageArgs ), 0 );
         }
      }

   }

   /**
    * Gives the whole install tree to user:group recursively, then sets 775 on installDir itself
    * only, because this chmod is not recursive. Both commands share one try, so an exception from
    * chown skips the chmod and shows msg34.
    */
   private void chownInstallDir() {
      if( !Util.isWindows() ) {
         try {
            //Need to make the instance accessible by the non-root user.
            executeBean.setWaitForCompletion( true );
            executeBean.setCommand( "chown" );
            executeBean.setArguments( new String[] { "-fR", user + ":" + group, installDir.getAbsolutePath() } );
            progress.setStatusMessage( messages.getString( "postinstall.msg35" ) );
            executeBean.execute();

            executeBean.setCommand( "chmod" );
            executeBean.setArguments( new String[] { "-f", "775", installDir.getAbsolutePath() } );
            progress.setStatusMessage( messages.getString( "postinstall.msg35" ) );
            executeBean.execute();

         } catch( Exception ex ) {
            Object[] messageArgs = new Object[] { installDir.getAbsolutePath(), installDir.getAbsolutePath() };
            Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg34" ) )).format( messageArgs ), 0 );
         }
      }

   }

   /**
    * Linux and Solaris only. It flushes the system Preferences root so the store under
    * /etc/.java/.systemPrefs is written. It then gives the com/valbevan subtree to user:group
    * recursively with mode 755, and gives the two root files .system.lock and .systemRootModFile
    * mode 644. A failed flush is shown, but the ownership steps still run; the dots printed to
    * stdout mark progress.
    */
   private void updateSystemPrefs() {
      if( Util.isLinux() || Util.isSolaris() ) {
         //Flush the system prefs and hand them to the server user so they are accessible without root
         System.out.print( "Updating System Prefs " );
         String systemPrefsPath = "/etc/.java/.systemPrefs/com/valbevan";
         try {
            //Update prefs hierarchy:
            Preferences.systemRoot().flush();
            System.out.print( "." );
         } catch( BackingStoreException ex ) {
            Object[] messageArgs = new Object[] { ex };
            Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg41" ) )).format( messageArgs ), 0 );
         }
         //Update prefs files
         try {
            progress.setStatusMessage( messages.getString( "postinstall.msg35" ) );

            this.executeBean.setWaitForCompletion( true );
            executeBean.setCommand( "chown" );
            executeBean.setArguments( new String[] { "-R", user + ":" + group, systemPrefsPath } );
            executeBean.execute();
            executeBean.setCommand( "chmod" );
            executeBean.setArguments( new String[] { "-R", "755", systemPrefsPath } );
            executeBean.execute();
            System.out.print( "." );

            executeBean.setCommand( "chown" );
            executeBean.setArguments( new String[] { "-f", user + ":" + group, "/etc/.java/.systemPrefs/.system.lock" } );
            executeBean.execute();
            executeBean.setCommand( "chmod" );
            executeBean.setArguments( new String[] { "-f", "644", "/etc/.java/.systemPrefs/.system.lock" } );
            executeBean.execute();
            System.out.print( "." );

            executeBean.setCommand( "chown" );
            executeBean.setArguments( new String[] { "-f", user + ":" + group, "/etc/.java/.systemPrefs/.systemRootModFile" } );
            executeBean.execute();
            executeBean.setCommand( "chmod" );
            executeBean.setArguments( new String[] { "-f", "644", "/etc/.java/.systemPrefs/.systemRootModFile" } );
            executeBean.execute();
            System.out.print( "." );
         } catch( Exception ex ) {
            Object[] messageArgs = new Object[] { systemPrefsPath, ex.getMessage(), "755", systemPrefsPath };
            Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg40" ) )).format( messageArgs ), 0 );
         }
         System.out.println( "." );
      }

   }

   /**
    * Copies source to dest in 4096-byte blocks and returns quietly when source is null or missing.
    * On any failure it compares the MD5 of both files and stays silent if they already match.
    * Otherwise msg49 is printed to stderr and shown, naming the etc/lib folder as the place
    * holding the source files.
    */
   private void copyFile( File source, File dest ) {
      try {
         if( source == null || !source.exists() ) {
            return;
         }

         int offset = 0;
         byte[] buffer = new byte[4096];
         int totalRead = 0;
         int blockSize = 0;

         InputStream is = new FileInputStream( source );
         OutputStream os = new FileOutputStream( dest );
         // offset never changes from 0, so every block is read into, and written from, the start
         // of the buffer.
         while( (blockSize = is.read( buffer, offset, buffer.length )) != -1 ) {
            os.write( buffer, offset, blockSize );
            totalRead += blockSize;
         }
         is.close();
         os.close();
      } catch( Exception ex ) {
         try {
            // An exception while comparing, for example a dest that cannot be read, is swallowed
            // and the failure message below is shown.
            if( this.sameMd5( source, dest ) ) {
               return;
            }
         } catch( Exception ex2 ) {
         }

         Object[] messageArgs = new Object[] { source.getName(), dest.getAbsolutePath(), ex.getMessage(), new File( installDir, "etc/lib" ) };
         String msg = (new MessageFormat( messages.getString( "postinstall.msg49" ) )).format( messageArgs );
         System.err.println( msg );
         Util.showMessage( msg, 0 );
      }

   }

   /**
    * Writes a freedesktop-style .desktop Link entry named after the reactor instance. It points at
    * the main page on the local web port and uses the PNG icon from etc/img. The file is returned
    * even when writing failed, in which case msg7 is shown first.
    */
   private File createDesktopLink( File desktopDir, FusionReactorInstance fi ) {
      String instanceName = fi.getReactorInstanceName();
      File icon = new File( installDir, "etc/img/icon.png" );
      File link = new File( desktopDir, instanceName + ".desktop" );
      try {
         PrintWriter pw = new PrintWriter( new FileWriter( link ) );
         pw.println( "[Desktop Entry]" );
         pw.println( "Version=1.0" );
         pw.println( "Encoding=UTF-8" );
         pw.println( "Type=Link" );
         pw.println( "URL=http://localhost:" + fi.getWebServerPort() + "/fusionreactor/fhtml.cfm?mode=main" );
         pw.println( "Icon=" + icon.getCanonicalPath() );
         pw.println( "Name=" + instanceName );
         pw.close();
      } catch( IOException ex ) {
         Object[] messageArgs = new Object[] { link, ex.getMessage() };
         Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg7" ) )).format( messageArgs ), 2 );
      }
      return link;
   }

   /**
    * Picks the folder by system: on Windows the folder WinFileSystem returns for id 1, on macOS
    * ~/Desktop, each getting a .url file. Linux and Solaris try ~/Desktop and then
    * ~/.gnome-desktop, and write a .desktop file only if the chosen folder is writable. Any other
    * system gets nothing.
    */
   private void createDesktopShortcut( FusionReactorInstance fi ) {
      String instanceName = fi.getReactorInstanceName();
      File instDir = new File( new File( installDir, fi.getInstanceFolder() ), instanceName );

      if( Util.isWindows() ) {
         createUrlShortcut( WinFileSystem.getSpecialFolder( 1, true ), fi );
      } else if( Util.isMacOS() ) {
         createUrlShortcut( new File( System.getProperty( "user.home" ), "Desktop" ), fi );
      } else if( Util.isLinux() || Util.isSolaris() ) {
         File desktopDir = new File( System.getProperty( "user.home" ), "Desktop" );
         if( !desktopDir.canWrite() ) {
            desktopDir = new File( System.getProperty( "user.home" ), ".gnome-desktop" );
         }
         if( desktopDir.canWrite() ) {
            createDesktopLink( desktopDir, fi );
         }
      }

   }

   private File createUrlShortcut( File dir, FusionReactorInstance fi ) {
      String instanceName = fi.getReactorInstanceName();
      File icon = new File( installDir, "etc/img/icon.ico" );
      File url = new File( dir, instanceName + ".url" );
      try {
         PrintWriter pw = new PrintWriter( new FileWriter( url ) );
         pw.println( "[InternetShortcut]" );
         pw.println( "URL=http://localhost:" + fi.getWebServerPort() + "/fusionreactor/fhtml.cfm?mode=main" );
         pw.println( "IconFile=" + icon.getCanonicalPath() );
         pw.println( "IconIndex=0" );
         pw.close();
      } catch( IOException ex ) {
         Object[] messageArgs = new Object[] { url, ex.getMessage() };
         Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg7" ) )).format( messageArgs ), 0 );
      }
      return url;
   }

   /**
    * Deletes depth first: each subfolder is emptied by a recursive call before the folder holding
    * it is deleted. The results of delete are ignored, so a file that cannot be removed stays
    * without notice. A missing path is not a directory and just gets one delete call. Status and
    * detail text are cleared as each call, nested or not, returns.
    */
   private void deleteRecursively( File toDelete ) {
      if( toDelete.isDirectory() ) {
         Object[] messageArgs = new Object[] { toDelete.getAbsolutePath() };
         MessageFormat mf = new MessageFormat( messages.getString( "postinstall.msg32" ) );
         progress.setStatusMessage( mf.format( messageArgs ) );
         File[] files = toDelete.listFiles();
         for( int i = 0; i < files.length; i++ ) {
            if( files[i].isDirectory() ) {
               deleteRecursively( files[i] );
            }
            progress.setDetailMessage( files[i].getAbsolutePath() );
            files[i].delete();
         }
      }
      progress.setDetailMessage( toDelete.getAbsolutePath() );
      toDelete.delete();
      progress.setStatusMessage( "" );
      progress.setDetailMessage( "" );
   }

   private void removeStaleKeyImages() {
      try {
         // Keeps only the key image that matches the licensed edition: EDITION_KEY5 keeps
         // key5.gif, EDITION_KEY4 keeps key4.gif, and any other edition loses both. If the license
         // cannot be loaded or read, the catch deletes both images.
         License.Edition edition = LicenseStore.load( installDir ).getEdition();
         if( !edition.equals( License.Edition.EDITION_KEY5 ) ) {
            (new File( installDir, "html/key5.gif" )).delete();
         }
         if( !edition.equals( License.Edition.EDITION_KEY4 ) ) {
            (new File( installDir, "html/key4.gif" )).delete();
         }
      } catch( Exception ex ) {
         (new File( installDir, "html/key4.gif" )).delete();
         (new File( installDir, "html/key5.gif" )).delete();
      }

   }

   /**
    * Reads the whole file into an array sized from File.length and refuses files larger than
    * Integer.MAX_VALUE bytes.
    */
   private byte[] readFileBytes( File f ) throws IOException {
      InputStream is = new FileInputStream( f );
      long length = f.length();
      if( length > 2147483647L ) {
         throw new IOException( "File is too large: " + f );
      } else {
         byte[] bytes = new byte[(int)length];
         int offset = 0;

         int numRead;
         // Reads until the array is full or read returns -1; a file that ends sooner than its
         // reported length throws below.
         for( ; offset < bytes.length && (numRead = is.read( bytes, offset, bytes.length - offset )) >= 0; offset += numRead ) {
         }

         if( offset < bytes.length ) {
            throw new IOException( "Could not completely read file " + f.getName() );
         } else {
            is.close();
            return bytes;
         }
      }
   }

   /**
    * Loads application.properties through the class loader on every call and returns the key's
    * value, or null if the key is absent. If load throws IOException, the key is set to empty
    * text, so that is what gets returned.
    */
   private String getAppProperty( String key ) {
      Properties p = new Properties();

      try {
         p.load( this.getClass().getClassLoader().getResourceAsStream( "com/valbevan/fusionreactor/application.properties" ) );
      } catch( IOException ex ) {
         p.setProperty( key, "" );
      }

      return p.getProperty( key );
   }

   /**
    * Walks the install4j custom tasks in collection order and acts only on selected ones, by id;
    * any other id is ignored.
    */
   private void runCustomTasks( FusionReactorInstance fi ) {
      Collection tasks = this.wizardContext.getCustomTasks();
      Iterator taskIterator = tasks.iterator();
      while( taskIterator.hasNext() ) {
         CustomTaskSetup task = (CustomTaskSetup)taskIterator.next();
         if( task.isSelected() ) {
            String id = task.getId();
            // Exceptions from creating the shortcut are swallowed, so a failed desktop icon never
            // stops the remaining tasks.
            if( id.compareTo( "CREATEDESKTOPICON" ) == 0 ) {
               try {
                  createDesktopShortcut( fi );
               } catch( Exception ex ) {
               }
            }

            if( id.compareTo( "LAUNCHFUSIONREACTOR" ) == 0 ) {
               try {
                  // The 7-second wait runs on the installer's own thread before the browser opens.
                  Thread.sleep( 7000L );
               } catch( Exception ex ) {
               }

               openInBrowser( fi );
            }
         }
      }

   }

   /**
    * Reads both files in full and compares their MD5 digests with MessageDigest.isEqual. A missing
    * or oversized file throws instead of returning false.
    */
   private boolean sameMd5( File file1, File file2 ) throws IOException, NoSuchAlgorithmException {
      byte[] buff1 = this.readFileBytes( file1 );
      byte[] buff2 = this.readFileBytes( file2 );
      MessageDigest m1 = MessageDigest.getInstance( "MD5" );
      MessageDigest m2 = MessageDigest.getInstance( "MD5" );
      m1.update( buff1 );
      m2.update( buff2 );
      return MessageDigest.isEqual( m1.digest(), m2.digest() );
   }

   /**
    * On Linux, Solaris, macOS and HP-UX it takes the first output line of ls -ld on installDir;
    * the third and fourth whitespace tokens are the owner and group. Example: drwxr-xr-x 5 tomcat
    * staff 4096 ... gives user tomcat and group staff. Any failure, including too few tokens,
    * resets them to nobody and bin.
    */
   private void detectOwnership() {
      if( Util.isLinux() || Util.isSolaris() || Util.isMacOS() || Util.isHpux() ) {
         try {
            String out = UserGroupScreen.execute( new String[] { "ls", "-ld", installDir.getAbsolutePath() } )[0];
            StringTokenizer st = new StringTokenizer( out );
            st.nextToken();
            st.nextToken();
            user = st.nextToken();
            group = st.nextToken();
         } catch( Exception ex ) {
            user = "nobody";
            group = "bin";
         }
      }

   }

   /**
    * Linux and Solaris only; everywhere else it returns false. A temp script runs
    * javaHome/bin/java -version with stderr merged into a temp file and cats that file. The script
    * is made executable and run through execute, then the first output line is tested. Both temp
    * files are deleted afterwards.
    */
   private boolean isJava6OnUnix( File javaHome ) throws IOException {
      boolean isJava6 = false;
      this.debugLog( "isJava6OnUnix: javaHome=" + javaHome );
      if( Util.isSolaris() || Util.isLinux() ) {
         String javaCmd = javaHome + "/bin/java";
         this.debugLog( "isJava6OnUnix: javaCmd=" + javaCmd );
         String tmpDir = System.getProperty( "java.io.tmpdir" );
         File scriptFile = File.createTempFile( "frcjv", ".sh", new File( tmpDir ) );
         File outFile = File.createTempFile( "frcjv", ".out", new File( tmpDir ) );
         PrintWriter pw = new PrintWriter( new FileWriter( scriptFile ) );
         pw.println( "#!/bin/sh" );
         pw.println( javaCmd + " -version > " + outFile + " 2>&1" );
         pw.println( "cat " + outFile );
         pw.close();
         this.execute( new String[] { "chmod", "+x", scriptFile.getPath() } );
         String[] out = this.execute( new String[] { scriptFile.getPath() } );
         // The pattern needs the text 1.6.0_0 somewhere in the first line. Example: java version
         // "1.6.0_03" matches, while "1.6.0_10" does not.
         if( out != null && out.length > 0 && out[0].matches( ".*1\\.6\\.0_0.*" ) ) {
            isJava6 = true;
         }

         scriptFile.delete();
         outFile.delete();
      }

      return isJava6;
   }

   private void openInBrowser( final FusionReactorInstance fi ) {
      if( this.launchEnabled ) {
         Thread t = new Thread() {
            public void run() {
               try {
                  Util.showUrl( new URL( "http://localhost:" + fi.getWebServerPort() ) );
               } catch( MalformedURLException ex ) {
                  Object[] messageArgs = new Object[] { ex.getMessage() };
                  Util.showMessage( (new MessageFormat( PostInstallAction.this.messages.getString( "postinstall.msg6" ) )).format( messageArgs ), 0 );
               }

            }
         };
         t.setDaemon( true );
         t.start();
      }

   }

   /**
    * Prints to stdout whenever the fusionreactor.setup.debug property is set to any value,
    * including an empty one.
    */
   private void debugLog( Object msg ) {
      String debug = System.getProperty( "fusionreactor.setup.debug" );
      if( debug != null ) {
         System.out.println( msg );
      }

   }

   /**
    * Edits java.args in jvm.config, keeping a backup before saving. The jar entry is deleted from
    * the value and only then prepended with a space separator, so a file edited on an earlier run
    * starts again from a value without the entry.
    */
   private void fixJvmConfig( File jvmConfig ) throws FileEditorException {
      this.progress.setDetailMessage( MessageFormat.format( this.messages.getString( "postinstall.msg44" ), new Object[] { jvmConfig } ) );
      PropertyFileEditor ped = new PropertyFileEditor( jvmConfig );
      ped.setBackup( true );
      File jar = new File( this.installDir, "etc/lib/fix6519088-1.0.0.jar" );
      String bcp = "-Xbootclasspath/p:" + jar.getAbsolutePath();
      ped.deleteFromValue( "java.args", bcp, "" );
      ped.prependValue( "java.args", bcp, " " );
      ped.save();
      this.progress.setDetailMessage( "" );
   }

   /**
    * If the start script in the server home is writable, every jre/bin/java in it is commented out
    * with "# ". A new java line is appended that adds the jar and sets java.library.path to the
    * server home, and the script is made executable. Otherwise, if conf/resin.conf is writable, a
    * <jvm-arg> line for the jar is inserted there. If neither is writable, nothing changes.
    */
   private void fixResinConfig( File serverHome ) throws FileEditorException {
      File jar = new File( this.installDir, "etc/lib/fix6519088-1.0.0.jar" );
      String bcp = jar.getAbsolutePath();
      this.debugLog( "Verifying " + serverHome );
      String msg;
      File startBat;
      if( (new File( serverHome, "start" )).canWrite() ) {
         startBat = new File( serverHome, "start" );
         msg = MessageFormat.format( this.messages.getString( "postinstall.msg44" ), new Object[] { startBat } );
         this.progress.setDetailMessage( msg );
         this.debugLog( msg );
         ASCIIFileEditor afe = new ASCIIFileEditor( startBat );
         afe.setBackup( true );
         afe.load();
         afe.replaceAll( "jre/bin/java", "# jre/bin/java" );
         // The appended line ends with \n and comes after the commented-out original lines.
         afe.getLines().add( "jre/bin/java -Xbootclasspath/p:" + bcp + " -Djava.library.path=" + serverHome.getAbsolutePath() + " -jar lib/start.jar server.xml\n" );
         afe.save();
         this.chmodFile( startBat, "+x" );
         this.progress.setDetailMessage( "" );
         this.debugLog( afe );
      } else if( (new File( serverHome, "conf/resin.conf" )).canWrite() ) {
         startBat = new File( serverHome, "conf/resin.conf" );
         msg = MessageFormat.format( this.messages.getString( "postinstall.msg44" ), new Object[] { startBat } );
         this.progress.setDetailMessage( msg );
         this.debugLog( msg );
         ASCIIFileEditor afe = new ASCIIFileEditor( startBat );
         afe.setBackup( true );
         afe.load();
         int lineNum = 1;
         String startIndent = "";
         int start = -1;
         String[] lines = ((String[])afe.getLines().toArray( new String[0] ));

         int line;
         // lineNum counts from 1 up to the first line holding <jvm-arg>, and start ends as that
         // tag's column. Example: the tag at line index 2, column 4 gives lineNum 3, so the entry
         // goes in at index 2, above it, with four spaces of indent. If no line has the tag, start
         // stays -1 and the entry is added at the end with no indent.
         for( line = 0; line < lines.length && (start = lines[line].indexOf( "<jvm-arg>" )) == -1; ++line ) {
            ++lineNum;
         }

         // The loop variable is reused to build an indent of start spaces; a start of -1 adds
         // none.
         for( line = 0; line < start; ++line ) {
            startIndent = startIndent + " ";
         }

         String entry = startIndent + "<jvm-arg>-Xbootclasspath/p:" + this.installDir.getAbsolutePath() + "/etc/lib/fix6519088-1.0.0.jar</jvm-arg>";
         entry = entry + System.getProperty( "line.separator" );
         afe.getLines().add( lineNum - 1, entry );
         afe.save();
         this.chmodFile( startBat, "+x" );
         this.progress.setDetailMessage( "" );
         this.debugLog( afe );
      }

   }

   /**
    * Serializes the ServerManager's server list with java.beans.XMLEncoder into
    * etc/conf/server/servers.xml, replacing the file. Any failure, including a missing folder,
    * shows msg29.
    */
   private void writeServersXml() {
      try {
         File serversXml = new File( this.installDir, "etc/conf/server/servers.xml" );
         XMLEncoder e = new XMLEncoder( new FileOutputStream( serversXml ) );
         e.writeObject( serverManager.getServers() );
         e.close();
      } catch( Exception ex ) {
         Object[] messageArgs = new Object[] { ex.getMessage() };
         Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg29" ) )).format( messageArgs ), 0 );
      }

   }

   /**
    * Stores the install home and the application version under the system preference node
    * /com/valbevan/fusionreactor. On Windows it also stores the program group: a fixed name when
    * updating from 2.0, otherwise the wizard's group. flush writes the values to the backing
    * store, and any exception shows a registration failure message.
    */
   private void registerPreferences() {
      try {
         progress.setStatusMessage( "Registering FusionReactor..." );
         Preferences profilerPrefs = Preferences.systemRoot().node( "/com/valbevan/fusionreactor" );
         profilerPrefs.put( "fusionreactor.home", installDir.getAbsolutePath() );

         //Register app version in prefs
         String version = getAppProperty( "applicationVersion" );
         profilerPrefs.put( "fusionreactor.version", version );

         //Register the program group
         if( Util.isWindows() ) {
            if( System.getProperty( "fusionreactor.version", "" ).startsWith( "2.0" ) ) {
               profilerPrefs.put( "fusionreactor.programgroup", "FusionReactor" );
            } else {
               profilerPrefs.put( "fusionreactor.programgroup", this.wizardContext.getProgramGroup() );
            }

         }
         profilerPrefs.flush();
         progress.setStatusMessage( "" );
      } catch( Exception ex ) {
         Util.showMessage( (new MessageFormat( "Registration failure:  {0}" )).format( new Object[] { ex.getMessage() } ), 0 );
      }

   }

   /**
    * With a service name, it returns at once if ServiceControl reports the service running;
    * otherwise it prepares net start <service>. An exception from that check is ignored and leads
    * to net start as well. With no service and no start command, msg2 is shown and the browser
    * launch is turned off. Otherwise ExecArgs splits the start command into command, arguments and
    * working directory.
    */
   private boolean startServer() {
      // If a service exists for the instance then use it, otherwise use the
      // start command if provided.
      String serviceName = instanceInfo.getServiceName();
      String instanceName = instanceInfo.getName();
      if( serviceName != null ) {
         try {
            ServiceControl sc = new ServiceControl( serviceName );
            if( sc.isRunning() ) {
               return true;
            }

         } catch( ServiceControlException ex ) {
         }

         executeBean.setWaitForCompletion( true );
         executeBean.setCommand( "net" );
         executeBean.setArguments( new String[] { "start", serviceName } );
      } else {
         if( this.instanceInfo.getStartCommand() == null || this.instanceInfo.getStartCommand().length() <= 0 ) {
            Object[] messageArgs = new Object[] { instanceName, this.serverInfo.getUniqueName() };
            Util.showMessage( (new MessageFormat( this.messages.getString( "postinstall.msg2" ) )).format( messageArgs ), 1 );
            this.launchEnabled = false;
            return true;
         }

         ExecArgs args = new ExecArgs( this.instanceInfo.getStartCommand() );
         this.executeBean.setWaitForCompletion( true );
         this.executeBean.setCommand( args.getCommand() );
         this.executeBean.setArguments( args.getArguments() );
         this.executeBean.setCurrentDirectory( args.getDirectory() );
      }

      Object[] messageArgs = new Object[] { instanceName, this.serverInfo.getUniqueName() };
      MessageFormat mf = new MessageFormat( this.messages.getString( "postinstall.msg1" ) );
      // The prepared command runs only when the system property fusionreactor.start.server is
      // true; otherwise the bean is configured but never executed.
      if( Boolean.getBoolean( "fusionreactor.start.server" ) ) {
         this.progress.setStatusMessage( mf.format( messageArgs ) );
         this.progress.setDetailMessage( "" );
         this.executeBean.execute();
      }

      return true;
   }

   /**
    * Makes the same service-or-command choice as startServer, but for the given InstanceInfo, and
    * always runs the prepared command with no property check. updateInstances calls it once per
    * instance.
    */
   private boolean startInstanceService( InstanceInfo instanceInfo, String serverUniqueName ) {
      // If a service exists for the instance then use it, otherwise use the
      // start command if provided.
      String serviceName = instanceInfo.getServiceName();
      if( serviceName != null ) {
         try {
            ServiceControl sc = new ServiceControl( serviceName );
            if( sc.isRunning() ) {
               return true;
            }
         } catch( ServiceControlException ex ) {
         }

         this.executeBean.setWaitForCompletion( true );
         this.executeBean.setCommand( "net" );
         this.executeBean.setArguments( new String[] { "start", serviceName } );
      } else {
         if( instanceInfo.getStartCommand() == null || instanceInfo.getStartCommand().length() <= 0 ) {
            Object[] messageArgs = new Object[] { serverUniqueName, instanceInfo.getName() };
            Util.showMessage( (new MessageFormat( this.messages.getString( "postinstall.msg2" ) )).format( messageArgs ), 1 );
            this.launchEnabled = false;
            return true;
         }

         ExecArgs args = new ExecArgs( instanceInfo.getStartCommand() );
         this.executeBean.setWaitForCompletion( true );
         this.executeBean.setCommand( args.getCommand() );
         this.executeBean.setArguments( args.getArguments() );
         this.executeBean.setCurrentDirectory( args.getDirectory() );
      }

      Object[] messageArgs = new Object[] { instanceInfo.getName(), serverUniqueName };
      MessageFormat mf = new MessageFormat( this.messages.getString( "postinstall.msg1" ) );
      this.progress.setStatusMessage( mf.format( messageArgs ) );
      this.progress.setDetailMessage( "" );
      this.executeBean.execute();

      return true;
   }

   /**
    * Rewrites <installDir>/<instance folder>/<reactor name>/conf/reactor.conf. It loads the file,
    * replaces only instancemanager.instances with the in-memory value, copies every key from the
    * file into the instance's properties and stores the file. Other in-memory keys are not
    * written.
    */
   private void saveInstanceProperties( FusionReactorInstance fi ) throws IOException {
      File instanceConfigHome = new File( this.installDir, fi.getInstanceFolder() );
      File config = new File( instanceConfigHome, fi.getReactorInstanceName() );
      File configFile = new File( config, "/conf/reactor.conf" );
      Properties props = new Properties();
      props.load( new FileInputStream( configFile ) );
      // A null list value makes Properties.setProperty throw NullPointerException, and a missing
      // file has already thrown FileNotFoundException at load.
      props.setProperty( "instancemanager.instances", fi.getProperties().getProperty( "instancemanager.instances" ) );
      Properties frProps = fi.getProperties();
      frProps.putAll( props );
      FileOutputStream fos = new FileOutputStream( configFile );
      props.store( fos, (String)null );
      fos.close();
   }

   /**
    * For every instance under <home>/<instance folder>, it adds the new reactor name to that
    * instance's bar-separated list when the text is not already there. Each reactor.conf is saved,
    * and then the manager.
    */
   private void updateInstanceList( FusionReactorInstance fi ) throws Exception {
      File fusionReactorHome = new File( fi.getFusionReactorHome(), fi.getInstanceFolder() );
      String instanceName = fi.getReactorInstanceName();
      InstanceManager mgr = getInstanceManager( fusionReactorHome );
      List instances = mgr.getInstances();

      for( int i = 0; i < instances.size(); ++i ) {
         FusionReactorInstance instance = (FusionReactorInstance)instances.get( i );
         Properties props = instance.getProperties();
         String list = props.getProperty( "instancemanager.instances" );
         // Example: list web1 plus name web2 gives web1|web2, and an empty list gives |web2,
         // trimmed to web2 by the leading-bar check.
         if( list.indexOf( instanceName ) == -1 ) {
            list = list + "|" + instanceName;
            if( list.startsWith( "|" ) ) {
               list = list.substring( 1 );
            }
         }

         props.setProperty( "instancemanager.instances", list );
         this.saveInstanceProperties( instance );
      }

      mgr.save();
   }

   /**
    * Upgrade from 1.x. It copies the old logs (from the folder of the logfile property, default
    * fusionreactor.home/log) into the instance's log folder with mode 644. It also copies the
    * serializer files (serializer.path, default fusionreactor.home/serializer) and
    * license/license.lic if present. Each group reports its own failure and the next group still
    * runs.
    */
   private void installLogsAndSerializer( FusionReactorInstance fi ) {
      String frHome = System.getProperty( "fusionreactor.home" );
      String serDir = System.getProperty( "serializer.path", frHome + "/serializer" );
      String log = System.getProperty( "logfile", frHome + "/log/reactor-0.log" );
      File logDir = (new File( log )).getParentFile();
      FileOptions fopts = new FileOptions();
      fopts.setMode( 1 );

      //Copy the existing log files into the instance
      try {
         File[] logFiles = logDir.listFiles();
         // A missing source folder makes listFiles return null, so the loop throws and msg31 is
         // shown.
         for( int i = 0; i < logFiles.length; i++ ) {
            File f = new File( this.installDir, fi.getInstanceFolder() );
            f = new File( f, fi.getReactorInstanceName() );
            f = new File( f, "log" );
            File dstLog = new File( f, logFiles[i].getName() );
            this.wizardContext.installFile( logFiles[i], dstLog, fopts );
            this.chmodFile( dstLog, "644" );
         }
      } catch( Exception ex ) {
         Object[] messageArgs = new Object[] { logDir, ex.getMessage() };
         Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg31" ) )).format( messageArgs ), 0 );
      }

      try {
         File[] serializerFiles = (new File( serDir )).listFiles();
         for( int i = 0; i < serializerFiles.length; i++ ) {
            File f = new File( this.installDir, fi.getInstanceFolder() );
            f = new File( f, fi.getReactorInstanceName() );
            f = new File( f, "serializer" );
            File dstSer = new File( f, serializerFiles[i].getName() );
            this.wizardContext.installFile( serializerFiles[i], dstSer, fopts );
         }
      } catch( Exception ex ) {
         Object[] messageArgs = new Object[] { serDir, ex.getMessage() };
         Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg31" ) )).format( messageArgs ), 0 );
      }

      //Copy the installer created license file if it exists
      try {
         File installerLic = new File( this.installDir, "license/license.lic" );
         File dstConf = new File( this.installDir, fi.getInstanceFolder() );
         dstConf = new File( dstConf, fi.getReactorInstanceName() );
         File dstLic = new File( dstConf, "license/license.lic" );
         if( installerLic.exists() ) {
            this.wizardContext.installFile( installerLic, dstLic, fopts );
         }
      } catch( Exception ex ) {
         Object[] messageArgs = new Object[] { ex.getMessage() };
         Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg33" ) )).format( messageArgs ), 0 );
      }

      //Delete the old uninstall, conf, lib and log directories
      this.deleteRecursively( new File( installDir, "_uninst" ) );
      // The old folders are removed only after their contents have been copied into the instance
      // above.
      this.deleteRecursively( new File( installDir, "conf" ) );
      this.deleteRecursively( new File( installDir, "lib" ) );
      this.deleteRecursively( new File( installDir, "log" ) );

      //Delete old 01frvp.jar files
      File serverHome = new File( fi.getServerInfo().getHome() );
      (new File( serverHome, "runtime/lib/01frvp.jar" )).delete();
      (new File( serverHome, "servers/lib/01frvp.jar" )).delete();
      File serDirObj = new File( serDir );
      // The serializer folder is removed only when its parent is exactly fusionreactor.home; a
      // serializer.path set to another place is kept.
      if( serDirObj.getParentFile().equals( new File( frHome ) ) ) {
         this.deleteRecursively( serDirObj );
      }

      //Delete legacy icon files
      (new File( this.installDir, "help.ico" )).delete();
      (new File( this.installDir, "uninstall.ico" )).delete();
      (new File( this.installDir, "window-icon.ico" )).delete();
   }

   /**
    * Update path. It reads the owner from installDir, then walks the instances under
    * installDir/instance. For each one it copies the new jar and native libraries from etc/lib,
    * sets their owner, rewrites its log headers, adds a Start menu entry, refreshes every instance
    * list and starts its server. Any exception is wrapped in InstanceManagerException, so
    * performAction shows msg42 and returns false.
    */
   private void updateInstances() throws InstanceManagerException {
      this.progress.setStatusMessage( "Updating FusionReactor..." );
      this.progress.setPercentCompleted( 1 );

      try {
         //update each existing instance via instance manager
         this.detectOwnership();
         File instanceConfigHome = new File( this.installDir, "instance" );
         InstanceManager im = getInstanceManager( instanceConfigHome );
         List instances = im.getInstances();
         // Holds the number of instances still to update, used only to step the progress bar.
         int updateProgress = instances.size();
         FusionReactorInstance instance = null;
         Iterator instanceIterator = instances.iterator();

         while( instanceIterator.hasNext() ) {
            instance = (FusionReactorInstance)instanceIterator.next();
            instance.setFusionReactorHome( this.installDir );
            ServerInfo server = instance.getServerInfo();
            InstanceInfo info = server.getInstance( instance.getInstanceName() );
            this.progress.setDetailMessage( "Instance " + instance.getInstanceName() );
            // For ID_CFMX7 and ID_CFMX8 on Linux or Solaris, the native folder for this run is set
            // to <server home>/lib before copying.
            if( (server.getId() == ServerInfo.ID_CFMX7 || server.getId() == ServerInfo.ID_CFMX8) && (Util.isLinux() || Util.isSolaris()) ) {
               File serverHome = new File( server.getHome() );
               info.setNativeLibFolder( (new File( serverHome, "lib" )).getPath() );
            }

            String nativeLibDir = info.getNativeLibFolder();
            String sharedLibDir = info.getSharedLibFolder();
            File sharedLib = new File( sharedLibDir, "fusionreactor.jar" );
            // copyFile returns quietly when the source is missing, so an absent etc/lib jar leaves
            // the old copy in place.
            this.copyFile( new File( this.installDir, "etc/lib/fusionreactor.jar" ), sharedLib );
            this.chownFile( sharedLib, this.user, this.group );
            String[] nativeLibraries = NativeLibManager.getNativeLibraryNames();

            for( int i = 0; i < nativeLibraries.length; ++i ) {
               File nativeLib = new File( nativeLibDir, nativeLibraries[i] );
               this.copyFile( new File( this.installDir, "etc/lib/" + nativeLibraries[i] ), nativeLib );
               this.chownFile( new File( nativeLibDir ), this.user, this.group );
               this.chownFile( nativeLib, this.user, this.group );
            }

            // createLogFiles truncates the four log files and writes only their header lines.
            this.createLogFiles( instance );
            this.addStartMenuEntry( instance );
            // The lists of all instances are rewritten inside the loop, so with N instances each
            // reactor.conf is saved N times with the same list.
            this.updateInstanceManager( im );
            this.startInstanceService( info, server.getUniqueName() );
            // 80 is divided by the remaining count, which is decremented after use. Example: four
            // instances show 20, 26, 40 and 80.
            this.progress.setPercentCompleted( 80 / updateProgress-- );
         }

         this.chownInstallDir();
      } catch( Exception ex ) {
         throw new InstanceManagerException( ex );
      }
   }

   private void setWebPort( String serverPort ) {
      // Compares as text: when the port is not 8088, every 8088 in installDir/fusionreactor is
      // replaced by it, and failures show msg36.
      if( !serverPort.equals( "8088" ) ) {
         File frFile = new File( this.installDir, "fusionreactor" );

         try {
            ASCIIFileEditor fed = new ASCIIFileEditor( frFile );
            fed.load();
            fed.replaceAll( "8088", serverPort );
            fed.save();
         } catch( Exception ex ) {
            Object[] messageArgs = new Object[] { frFile };
            Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg36" ) )).format( messageArgs ), 0 );
         }

      }
   }

   /**
    * Creates the request, resource, JDBC and crash-protection logs in <home>/<instance
    * folder>/<reactor name>/log, truncating existing ones. File names and header lines come from
    * the InstanceManager resource bundle. A failure stops the remaining files, keeps those already
    * written and shows msg48.
    */
   private void createLogFiles( FusionReactorInstance fi ) {
      try {
         ResourceBundle bundle = ResourceBundle.getBundle( "com.valbevan.fusionreactor.install.InstanceManager" );
         File fusionReactorHome = fi.getFusionReactorHome();
         File instanceHome = new File( fusionReactorHome, fi.getInstanceFolder() );
         File reactorInstanceHome = new File( instanceHome, fi.getReactorInstanceName() );
         File logHome = new File( reactorInstanceHome, "log" );
         File requestFile = new File( logHome, bundle.getString( "requestlog.filename" ) );
         PrintWriter requestLog = new PrintWriter( new FileOutputStream( requestFile ) );
         requestLog.println( bundle.getString( "requestlog.headers" ) );
         requestLog.close();
         File resourceFile = new File( logHome, bundle.getString( "resourcelog.filename" ) );
         PrintWriter resourceLog = new PrintWriter( new FileOutputStream( resourceFile ) );
         resourceLog.println( bundle.getString( "resourcelog.headers" ) );
         resourceLog.close();
         File jdbcFile = new File( logHome, bundle.getString( "jdbclog.filename" ) );
         PrintWriter jdbcLog = new PrintWriter( new FileOutputStream( jdbcFile ) );
         jdbcLog.println( bundle.getString( "jdbclog.headers" ) );
         jdbcLog.close();
         File unhandledFile = new File( logHome, bundle.getString( "crashprotectionlog.filename" ) );
         PrintWriter unhandledErrorLog = new PrintWriter( new FileOutputStream( unhandledFile ) );
         unhandledErrorLog.println( bundle.getString( "crashprotectionlog.headers" ) );
         unhandledErrorLog.close();
      } catch( Exception ex ) {
         Object[] messageArgs = new Object[] { fi.getReactorInstanceName(), ex.getMessage() };
         Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg48" ) )).format( messageArgs ), 2 );
      }

   }

   /**
    * Joins every reactor name, in the manager's order, with bars (for example web1|web2|web3),
    * sets that list on each instance, then saves each reactor.conf and the manager.
    */
   private void updateInstanceManager( InstanceManager im ) throws Exception {
      List instances = im.getInstances();
      String instancesList = "";
      Iterator iterator = instances.iterator();

      FusionReactorInstance instance;
      while( iterator.hasNext() ) {
         instance = (FusionReactorInstance)iterator.next();
         instancesList = instancesList + "|" + instance.getReactorInstanceName();
      }

      // The loop puts a bar before every name, so the first bar is removed; with no instances the
      // list stays empty and only the manager is saved.
      if( instancesList.startsWith( "|" ) ) {
         instancesList = instancesList.substring( 1 );
      }

      iterator = instances.iterator();

      while( iterator.hasNext() ) {
         instance = (FusionReactorInstance)iterator.next();
         instance.getProperties().setProperty( "instancemanager.instances", instancesList );
         this.saveInstanceProperties( instance );
      }

      im.save();
   }

   /**
    * Windows only. It updates the port in installDir/help.url, writes a .url shortcut into the
    * instance folder and registers it as Administrator/<reactor name> in the Start menu.
    * Exceptions go to FusionReactorCoreFilter.log instead of a dialog.
    */
   private void addStartMenuEntry( FusionReactorInstance fi ) {
      try {
         String instanceName = fi.getReactorInstanceName();
         File instanceHome = new File( new File( installDir, fi.getInstanceFolder() ), instanceName );
         if( Util.isWindows() ) {
            File url = new File( this.installDir, "help.url" );
            this.replacePortInHelpUrl( url, fi.getWebServerPort() );
            url = this.createUrlShortcut( instanceHome, fi );
            WinFileSystem.createStartMenuEntry( this.wizardContext, "Administrator/" + instanceName, url, (FileOptions)null );
         }

      } catch( Exception ex ) {
         FusionReactorCoreFilter.log( ex );
      }
   }

   /**
    * Reads the first two lines, keeps the first as is and writes both back. Only those two lines
    * are written.
    */
   private boolean replacePortInHelpUrl( File file, String webPort ) {
      try {
         BufferedReader fr = new BufferedReader( new FileReader( file ) );
         String line = fr.readLine();
         String secondLine = fr.readLine();
         fr.close();
         secondLine = secondLine.replaceAll( "127.0.0.1:\\d+", "127.0.0.1:" + webPort );
         secondLine = secondLine.replaceAll( "localhost:\\d+", "localhost:" + webPort );
         PrintWriter fw = new PrintWriter( new FileWriter( file ) );
         fw.println( line );
         fw.println( secondLine );
         fw.close();
         return true;
      } catch( IOException ex ) {
         Object[] messageArgs = new Object[] { file, ex.getMessage() };
         Util.showMessage( (new MessageFormat( messages.getString( "postinstall.msg8" ) )).format( messageArgs ), 0 );
         return false;
      }
   }

   // Looks up a wizard screen class by name
   static Class loadClass( String className ) {
      try {
         return Class.forName( className );
      } catch( ClassNotFoundException ex ) {
         // A missing screen class becomes NoClassDefFoundError with the ClassNotFoundException as
         // its cause; performAction does not catch this Error.
         throw (NoClassDefFoundError)new NoClassDefFoundError().initCause( ex );
      }
   }
}
