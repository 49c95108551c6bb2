/*
 * Looks for the ColdFusion lib folder. The constructor tries four fixed spots under the root in
 * order and records the first that holds cfusion.jar. The folder walk, limited to 5000 ms at any
 * depth, accepts lib folders that hold it too.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.File;

public class LibFolderSearch extends SingleFileSearch
{

	public LibFolderSearch(String root) {
		super(root, "lib", 0, 5000, true);

  	if (prelimCheck(root + "/lib"))
  	  return;
  	if (prelimCheck(root + "/WEB-INF/cfusion/lib"))
  	  return;
  	if (prelimCheck(root + "/cfusion.ear/cfusion.war/WEB-INF/cfusion/lib"))
  	  return;
    if (prelimCheck(root + "/cfusion-ear/cfusion-war/WEB-INF/cfusion/lib"))
      return;
   }

	// a folder qualifies as the CF lib folder only if it contains "cfusion.jar"
	public void matchedFile(File file) {
		if (new File(file, "cfusion.jar").exists()) {
			setFile(file);
			search.stopSearch();
		}
	}
	
	/**
	 * Records the folder and returns true only when cfusion.jar sits directly inside it.
	 */
	private boolean prelimCheck(String suspect) {
		File file = new File(suspect);
		if (new File(file, "cfusion.jar").exists()) {
      setFile(file);
      return true;
    }
		return false;
	}
	
}
