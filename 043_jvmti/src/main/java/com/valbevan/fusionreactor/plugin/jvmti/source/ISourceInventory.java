package com.valbevan.fusionreactor.plugin.jvmti.source;

import java.util.Collection;
import java.util.List;

/**
 * Ordered set of source directories; list order is lookup priority, earlier roots are searched
 * first.
 */
public interface ISourceInventory {

    void addRoot(SourceRoot root);
    Collection<SourceRoot> getRoots();

    void remove(SourceRoot root);

    void increasePriority(SourceRoot root);
    void decreasePriority(SourceRoot root);

    public SourceRoot lookup(String id);

    /**
     * Returns the source of (aClassName, aFilename)
     * @param aClassName class name
     * @param aFilename java file which will be used in the stack trace
     * @return the file contents, or null if no source was found
     */
    String loadFile(String aClassName, String aFilename);

    /**
     * Appends matching source file names to result, stopping once the wall-clock time passes
     * giveUpAt.
     */
    void predict(List<String> result, String startsWith, long giveUpAt);

}
