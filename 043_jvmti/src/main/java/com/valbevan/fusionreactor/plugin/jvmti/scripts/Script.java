/*
 * Wraps one script file with a name and an id, and caches its MD5 checksum and last-modified time
 * so isValid can tell whether the file changed since the checksum was taken. Only activate and
 * setContents refresh the stored checksum. isValid only compares against it. Changes are reported
 * as PropertyChangeEvents named name, md5 and valid to listeners kept in a copy-on-write list.
 */
package com.valbevan.fusionreactor.plugin.jvmti.scripts;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Script {

  @Expose
  private final File file;
  @Expose
  private String md5CheckSum = null;
  @Expose
  private String name = null;
  @Expose
  private long id;

  /**
   * The file's last-modified time at the latest check; -1 means no check has been made.
   */
  private long ts = -1;
  private boolean valid = false;
  private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();

  /** Default constructor used for serialization. */
  private Script() {
    file = null;
    md5CheckSum = null;
    name = null;
    id = -1;
    ts = -1;
  }

  /**
   * Create a new instance. The constructor also calculates the MD5 checksum
   * of the file.
   *
   * @param file the file on the filesystem
   *
   * @throws IllegalArgumentException if file is <code>null</code> or the given
   * file does not exist
   */
  Script(File file, String name, long id) {
    if(file == null) {
      throw new IllegalArgumentException("file is null");
    }

    if(!file.exists() && !file.isFile()) {
      throw new IllegalArgumentException(file.getAbsolutePath() +
        " is not a valid file");
    }

    this.file = file;
    this.name = name;
    try {
      // A failed checksum is ignored, md5CheckSum stays null, and the script still starts out
      // valid.
      md5CheckSum = FileUtils.getMD5Checksum(file);
    }
    catch(Exception e) {
    }

    // Storing the time means isValid does not rehash until the file's modification time changes.
    ts = file.lastModified();
    this.id = id;
    this.valid = true;
  }

  /**
   * Get the MD5 checksum of the file contents.
   *
   * @return the md5CheckSum
   */
  public String getMd5CheckSum() {
    return md5CheckSum;
  }

  public String getName(){
    return name;
  }

  public String getFilename() {
    return file.getName();
  }

  public long getId(){
    return id;
  }

  public void setName(String name){
    String current = this.name;
    // The three branches cover null to a value, a value to null, and one value to a different one.
    // Equal names, or both null, fire no event.
    if(current ==null && name!=null){
      this.name = name;
      fireNamePropertyChangedEvent(this.name, current);
    }else if(current !=null && name==null){
      this.name = name;
      fireNamePropertyChangedEvent(this.name, current);
    }else if(current !=null && name!=null && !current.equals(name)){
      this.name = name;
      fireNamePropertyChangedEvent(this.name, current);
    }
  }

  void addPropertyChangeListener(PropertyChangeListener l) {
    listeners.add(l);
  }

  void removePropertyChangeListener(PropertyChangeListener l) {
    listeners.remove(l);
  }

  private void fireMd5PropertyChangedEvent(String oldMd5, String newMd5) {
    firePropertyChangeEvent(new PropertyChangeEvent(this, "md5", oldMd5,
      newMd5));
  }

  private void fireNamePropertyChangedEvent(String newValue, String oldValue) {
    firePropertyChangeEvent(new PropertyChangeEvent(this, "name", oldValue,
      newValue));
  }

  private void firePropertyChangeEvent(PropertyChangeEvent evt) {
    for(PropertyChangeListener l : listeners) {
      l.propertyChange(evt);
    }
  }

  public boolean isValid() {
    // Example: a script built at time 1000 whose file is saved at 2000 with the same bytes becomes
    // valid with ts 2000. With different bytes it becomes invalid, and it is not rehashed again
    // until the next change.
    if(ts != file.lastModified()) {
      // validate script
      try {
        String currentMd5 = FileUtils.getMD5Checksum(file);
        if(currentMd5.equals(md5CheckSum)) {
          ts = file.lastModified();
          setValid(true);
        }
        else {
          ts = file.lastModified();
          setValid(false);
        }
      }
      catch(Exception e) {
        ts = file.lastModified();
        setValid(false);
      }
    }
    return valid;
  }

  /**
   * This method should be called if a script gets activated.
   */
  public void activate() {
    updateMD5();
  }

  /**
   * Delete script from file system.
   *
   * @return <code>true</code> if deleted
   */
  boolean delete() {
    if(file.exists()) {
      // Returns File.delete's result, false when an existing file could not be removed; a file
      // that is already gone counts as deleted.
      return file.delete();
    }
    return true;
  }

  public String getContent() throws IOException {
    return FileUtils.readFile(file);
  }

  public void setContents(String contents) throws IOException {
    FileUtils.writeFile(file, contents);
    // The written contents become the new baseline, so the script is valid again.
    updateMD5();
  }

  /**
   * @return <code>true</code> if the checksum could be calculated
   */
  private boolean updateMD5() {
    try {
      String newCheckSum = FileUtils.getMD5Checksum(file);
      String oldCheckSum = md5CheckSum;
      md5CheckSum = newCheckSum;
      // Listeners are called directly, so this event fires even when the checksum is unchanged.
      fireMd5PropertyChangedEvent(oldCheckSum, newCheckSum);
      ts = file.lastModified();
      setValid(true);
      return true;
    }
    catch(Exception e) {
      // On failure the checksum, ts and validity keep their old values and no event is fired.
      return false;
    }
  }

  private void setValid(boolean newValid) {
    // Fires only on a real change; the old value is the opposite of the new one.
    if(valid == newValid) return;
    valid = newValid;
    firePropertyChangeEvent(new PropertyChangeEvent(this, "valid", !newValid, valid));
  }
}
