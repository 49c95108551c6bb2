/*
 * Keeps an inventory of Groovy scripts stored as files under the instance's scripts directory, and
 * persists their metadata as one JSON string in an OSGi configuration. On activation the component
 * finds the directory, fetches its configuration and rebuilds the list from the stored JSON,
 * registering itself as a listener on each script. Creating or deleting a script, or a change to a
 * script's name or md5, rewrites the whole list into the configuration. Script ids come from a
 * static counter that is moved past the highest stored id on load.
 */
package com.valbevan.fusionreactor.plugin.jvmti.scripts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.jvmti.conf.FileGsonSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IScriptInventory.class)
public class ScriptInventory implements IScriptInventory, PropertyChangeListener {

   /**
    * Configuration PID under which the script list is stored; activate fetches it with a null
    * location.
    */
   public static final String PID = "com/valbevan/fusionreactor/plugin/jvmti/ScriptInventory";
   public static final String CFG_SCRIPTS_KEY = "scripts";
   /**
    * Shared by every instance; initConfiguration raises it to the largest loaded id, so with
    * stored ids 3 and 7 the next created script gets 8.
    */
   private static final AtomicLong ID_COUNTER = new AtomicLong();

   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   protected ConfigurationAdmin configurationAdmin;

   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   protected IConfiguration reactorConfig;
   protected Configuration config;
   private File scriptDir;

   /**
    * Copy-on-write, so list, lookup and serialization can iterate while scripts are added or
    * removed.
    */
   private final List<Script> scripts = new CopyOnWriteArrayList<>();


   @Activate
   protected void activate( final ComponentContext componentContext ) throws IOException {
      // The scripts directory sits under the reactor's instance location, so both references must
      // be bound before this runs.
      final String frRootPath = reactorConfig.getStringValue( "instance_location" );
      this.scriptDir = new File( frRootPath, "scripts" );
      this.config = configurationAdmin.getConfiguration( PID, null );
      initConfiguration();
   }

   protected void initConfiguration() throws IOException {
      // Each early return leaves the list empty: no configuration, no properties, or no stored
      // scripts key.
      if( config == null ) return;

      final Dictionary configuration = config.getProperties();
      if( configuration == null || configuration.isEmpty() ) return;
      final String json = (String) configuration.get( CFG_SCRIPTS_KEY );
      if( json == null ) return;
      final Gson gson = createGson();
      final Type type = new TypeToken<List<Script>>() {
      }.getType();
      final List<Script> scriptsFromConfig = gson.fromJson( json, type );
      long maxId = 0;
      for( Script script : scriptsFromConfig ) {
         script.addPropertyChangeListener( this );
         scripts.add( script );
         maxId = Math.max( maxId, script.getId() );
      }
      // A maxId of 0 leaves the counter unchanged.
      if( maxId > 0 ) {
         ID_COUNTER.set( maxId );
      }
   }

   void addScript( final Script script ) {
      script.addPropertyChangeListener( this );
      scripts.add( script );
      updateConfig();
   }

   void removeScript( final Script script ) {
      // The listener is removed first, so later changes to the removed script no longer rewrite
      // the configuration.
      script.removePropertyChangeListener( this );
      scripts.remove( script );
      updateConfig();
   }

   @Override
   public List<Script> list() {
      // Returns a snapshot copy, so callers changing it leave the inventory untouched.
      return new ArrayList<>( scripts );
   }

   @Override
   public Script create( final String content, final String name ) throws IOException {
      scriptDir.mkdir();
      // The ".groovy" suffix is added unless already present, so "a" and "a.groovy" name the same
      // file.
      final File newScriptFile = new File( scriptDir, name.endsWith( ".groovy" ) ? name : name + ".groovy" );
      final File canonicalScriptDir = scriptDir.getCanonicalFile();
      final File canonicalScriptFile = newScriptFile.getCanonicalFile();
      // Canonical paths resolve ".." and links, so a name such as "../x" that lands outside the
      // scripts directory, or one resolving to the directory itself, is rejected before anything
      // is written.
      if( canonicalScriptFile.equals( canonicalScriptDir ) || !canonicalScriptFile.toPath().startsWith( canonicalScriptDir.toPath() ) ) {
         throw new IOException( name + " is not a valid script name" );
      }
      if( newScriptFile.exists() ) {
         throw new IOException( name + " already exists" );
      }
      final FileOutputStream fout = new FileOutputStream( newScriptFile );
      try {
         final OutputStreamWriter out = new OutputStreamWriter( fout );
         try {
            out.write( content );
         } finally {
            out.close();
         }
      } finally {
         fout.close();
      }
      // The stored name is the caller's original, without any added suffix; an id is taken only
      // after the file was written.
      final Script s = new Script( newScriptFile, name, ID_COUNTER.incrementAndGet() );
      addScript( s );
      return s;
   }

   /**
    * Does nothing until activation has obtained the configuration; otherwise serializes the full
    * list and replaces the value under the scripts key, starting a fresh dictionary if none
    * exists.
    */
   protected void updateConfig() {
      if( config == null ) return;
      Dictionary configuration = config.getProperties();
      if( configuration == null ) {
         configuration = new Properties();
      }
      final Gson gson = createGson();
      final String json = gson.toJson( scripts );
      configuration.put( CFG_SCRIPTS_KEY, json );
      try {
         config.update( configuration );
      } catch( IOException e ) {
         //FIXME Log failed persisting.
      }
   }

   /**
    * Only fields marked with Gson's Expose annotation are serialized, and File values go through
    * FileGsonSerializer; reading and writing share this setup so both agree.
    */
   public static final Gson createGson() {
      final GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.registerTypeAdapter( File.class, new FileGsonSerializer() );
      gsonBuilder.excludeFieldsWithoutExposeAnnotation();
      return gsonBuilder.create();
   }

   @Override
   public void propertyChange( final PropertyChangeEvent evt ) {
      // Only name and md5 changes trigger persistence; other property events are ignored.
      if( evt.getPropertyName().equals( "md5" ) || evt.getPropertyName().equals( "name" ) ) {
         updateConfig();
      }
   }

   @Override
   public void delete( final Script script ) {
      // The script leaves the inventory and configuration before its own delete runs.
      removeScript( script );
      script.delete();
   }

   @Override
   public Script lookup( final long id ) {
      // Linear scan by id; returns null when no script matches.
      for( final Script script : scripts ) {
         if( script.getId() == id ) return script;
      }
      return null;
   }

   protected void bindConfigurationAdmin( final ConfigurationAdmin configurationAdmin ) {
      this.configurationAdmin = configurationAdmin;
   }

   protected void unbindConfigurationAdmin( final ConfigurationAdmin admin ) {
      // Clears only if the departing service is the one held, so unbinding an old instance after a
      // replacement was bound keeps the new one.
      if( configurationAdmin == admin ) {
         configurationAdmin = null;
      }
   }

   protected void bindReactorConfig( final IConfiguration reactorConfig ) {
      this.reactorConfig = reactorConfig;
   }

   protected void unbindReactorConfig( final IConfiguration configuration ) {
      if( reactorConfig == configuration ) {
         reactorConfig = null;
      }
   }
}
