/*
 * Holds the settings of one server instance: name, home folder, library folders, descriptor,
 * service and commands. The path constructors set the name and home, then scan the home for web
 * application folders. A folder counts when it holds WEB-INF/jrun-web.xml, and its absolute
 * forward-slash path is collected. All other fields come through setters. Instances sort by name
 * and are equal when their descriptor, name, library folders and web application list match.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InstanceInfo
implements Serializable, Comparable {

	private static final long serialVersionUID = -8090275020130923895L;

	@Override
	public boolean equals(final Object obj) {
	    if (this == obj)
	        return true;

	    if (obj == null || obj.getClass() != this.getClass())
	        return false;
	    
	    // object must be InstanceInfo at this point
	    final InstanceInfo ii = (InstanceInfo) obj;
	    return (
	        defaultWebDescriptor.equals(ii.getDefaultWebDescriptor())  &&
	        name.equals(ii.getName()) &&
	        nativeLibFolder.equals(ii.getNativeLibFolder()) &&
	        sharedLibFolder.equals(ii.getSharedLibFolder()) && 
	        webAppFolders.equals(ii.getWebAppFolders())
	    );
	}
	 
	@Override
	public int hashCode() {
	    // Leaves out name, which equals still checks, so equal objects keep equal hashes; null
	    // fields count as 0.
	    int hash = 7;
	    hash = 31 * hash + (null == defaultWebDescriptor ? 0 : defaultWebDescriptor.hashCode());
	    hash = 31 * hash + (null == nativeLibFolder ? 0 : nativeLibFolder.hashCode());
	    hash = 31 * hash + (null == sharedLibFolder ? 0 : sharedLibFolder.hashCode()); 
	    hash = 31 * hash + (null == webAppFolders ? 0 : webAppFolders.hashCode());
	    return hash;
	}     
	
	private String defaultWebDescriptor;
	private String name;
	private String nativeLibFolder;
	private String serviceName;
	private String sharedLibFolder;
	private String startCommand;
	private String stopCommand;
	private List webAppFolders;
	private String home; 

    /**
     * Leaves every field null, webAppFolders included, and runs no scan.
     */
    public InstanceInfo() {
    }

	public InstanceInfo(String name, File path) {
	    this.name = name;
	    this.webAppFolders = new ArrayList();
	    // Stores the path as given, without the slash normalisation applied to found folders.
	    this.home = path.getPath();
	    scan(path);
	}

	public InstanceInfo(String name, String path) {
	    this.name = name;
	    this.webAppFolders = new ArrayList();
	    this.home = path;
	    scan(new File(path));
	}

	public String getDefaultWebDescriptor() {
		return this.defaultWebDescriptor;
	}

	public String getName() {
		return this.name;
	}

	public String getNativeLibFolder() {
		return this.nativeLibFolder;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	public String getSharedLibFolder() {
		return this.sharedLibFolder;
	}

	public String getStartCommand() {
		return this.startCommand;
	}

	public String getStopCommand() {
		return this.stopCommand;
	}

	public List getWebAppFolders() {
		return this.webAppFolders;
	}

	public void setDefaultWebDescriptor(String defaultWebDescriptor) {
		this.defaultWebDescriptor = defaultWebDescriptor;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNativeLibFolder(String nativeLibFolder) {
		this.nativeLibFolder = nativeLibFolder;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setSharedLibFolder(String sharedLibFolder) {
		this.sharedLibFolder = sharedLibFolder;
	}

	public void setStartCommand(String startCommand) {
		this.startCommand = startCommand;
	}

	public void setStopCommand(String stopCommand) {
		this.stopCommand = stopCommand;
	}

	public void setWebAppFolders(List webAppFolders) {
		this.webAppFolders = webAppFolders;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("name=");
		buf.append(this.name);
		buf.append(", defaultWebDescriptor=");
		buf.append(this.defaultWebDescriptor);
		buf.append(", sharedLibFolder=");
		buf.append(this.sharedLibFolder);
		buf.append(", nativeLibFolder=");
		buf.append(this.nativeLibFolder);
		// serviceName is shown only when set, and the commands only when both are set.
		if (this.serviceName != null) {
			buf.append(", serviceName=");
			buf.append(this.serviceName);
		}
		if (this.startCommand != null && this.stopCommand != null) {
			buf.append(", startCommand=");
			buf.append(this.startCommand);
			buf.append(", stopCommand=");
			buf.append(this.stopCommand);
		}
		buf.append(", webAppFolders=");
		buf.append(this.webAppFolders);
    return buf.toString();
	}

  private String normalize(String path) {
    return path.replace('\\', '/');
  }

  private int rec = 0;
  /**
   * Each entry listed is tested for WEB-INF/jrun-web.xml. A hit is recorded and not descended
   * into, and any other entry is scanned in turn. The home itself is never tested.
   */
  private void scan(File root) {
    // The counter rises on every call and drops again once each nested scan returns, so it holds
    // the depth of the folder being scanned.
    if (++rec > 3) return;
    // Plain files and unlistable folders end the branch at once; the caller still lowers the
    // counter.
    if (! root.isDirectory()) return;
    File[] file = root.listFiles();
    if (file == null) return;
    for (int n = 0; n < file.length; n++) {
      if (new File(file[n], "WEB-INF/jrun-web.xml").exists()) {
        webAppFolders.add(normalize(file[n].getAbsolutePath()));
      } else {
        scan(file[n]);
        // Undoes the rise made by the nested call, including calls that returned early.
        rec--;
      }
    }
  }

  /**
   * Orders by name; a null name or a non-InstanceInfo argument throws.
   */
  public int compareTo(Object instInfo) {
    return this.name.compareTo(((InstanceInfo) instInfo).getName());
  }

  public String getHome() {
    return home;
  }

  public void setHome(String home) {
    this.home = home;
  }


}
