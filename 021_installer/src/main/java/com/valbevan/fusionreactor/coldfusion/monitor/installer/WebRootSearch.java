/*
 * Finds a ColdFusion web root folder under a given root. The constructor first checks the root and
 * four known subfolders directly. Only when none qualifies does searchAndReturn search folders up
 * to depth 3.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.File;

class WebRootSearch extends SingleFileSearch {

    public WebRootSearch(String root) {

        super(root, ".*", 3, 5000, true);

        // Checked in order, stopping at the first folder holding WEB-INF/jrun-web.xml or
        // WEB-INF/cfusion.
        if (!prelimCheck(root)) {
            if (!prelimCheck(root + "/wwwroot")) {
                if (!prelimCheck(root + "/cfusion.ear/cfusion.war")) {
                    if (!prelimCheck(root + "/cfusion-ear/cfusion-war")) {
                        prelimCheck(root + "/cfusion.war");
                    }
                }
            }
        }
    }

    @Override
    public void matchedFile(File file) {

        // During the search a folder named manager is skipped, and WEB-INF/web.xml also qualifies.
        // The first match stops the search.
        if (file.getName().equals("manager")) {
            return;
        } else if (new File(file, "WEB-INF/jrun-web.xml").exists()
                || new File(file, "WEB-INF/cfusion").exists() || new File(file,
                "WEB-INF/web.xml").exists()) {
            setFile(file);
            search.stopSearch();
        }
    }

    private boolean prelimCheck(String suspect) {

        File file = new File(suspect);

        if (new File(file, "WEB-INF/jrun-web.xml").exists() || new File(file, "WEB-INF/cfusion")
                .exists()) {
            setFile(file);
            return true;
        }

        return false;
    }
}
