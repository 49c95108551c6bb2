/*
 * Lists and looks up event snapshot JSON files in the directory given by IThreadSnapshotConfig,
 * wrapping each in a ThreadSnapshotFile; nothing is cached, so every call reads the directory
 * again.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.IThreadSnapshotConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IThreadSnapshotHistory.class)
public class ThreadSnapshotHistory implements IThreadSnapshotHistory {

  @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
  protected IThreadSnapshotConfig config;

  /**
   * Returns an empty list when the directory is missing, not a directory or unreadable; only names
   * ending in ".json" are kept.
   */
  public List<ThreadSnapshotFile> list() {
    List<ThreadSnapshotFile> entries = new ArrayList<ThreadSnapshotFile>();
    File dir = config.getDir();
    if ( dir.exists() && dir.isDirectory() && dir.canRead() ) {
      File[] listing = dir.listFiles();
      if ( listing != null ) {
        for ( File f : listing ) {
          if ( f.getName().endsWith( ".json" ) ) {
            entries.add( new ThreadSnapshotFile( f ) );
          }
        }
      }
    }
    return entries;
  }

  /**
   * Resolves name inside the configured directory and returns null unless it is an existing
   * regular file; unlike list, no ".json" suffix is required.
   */
  public ThreadSnapshotFile getByName( String name ) {
    File dir = config.getDir();
    if ( dir.exists() && dir.isDirectory() ) {
      File file = new File( dir, name );
      if ( file.exists() && file.isFile() ) {
        return new ThreadSnapshotFile( file );
      }
    }
    return null;
  }

  protected void bindConfig( IThreadSnapshotConfig config ) {
    this.config = config;
  }

  /**
   * Clears config only when the departing service is the bound one.
   */
  protected void unbindConfig( IThreadSnapshotConfig config ) {
    if ( this.config == config ) {
      this.config = null;
    }
  }

}
