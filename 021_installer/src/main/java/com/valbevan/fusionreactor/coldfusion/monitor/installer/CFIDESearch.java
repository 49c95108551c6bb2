/*
 * Finds a folder named exactly CFIDE under the root, with no depth or time limit, and accepts it
 * only when it holds an administrator entry.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.File;

class CFIDESearch
        extends SingleFileSearch
{

  public CFIDESearch(String root)
  {
    super(root, "CFIDE", 0, 0, true);
  }

  @Override
  public void matchedFile(File file)
  {
    if (new File(file, "administrator").exists())
    {
      setFile(file);
      search.stopSearch();
    }
  }
}
