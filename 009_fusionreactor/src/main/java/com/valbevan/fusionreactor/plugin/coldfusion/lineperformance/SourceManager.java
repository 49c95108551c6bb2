/*
 * Keeps per-line metrics for profiled code, indexed both by source file and by class name, where a
 * class name is first reduced with Utils.firstStringElement on '$'. track links a source file to
 * the metrics of its class, so both maps can point at the same object. It also remembers the first
 * source file seen for each full class name, and remove uses that link to drop a file's class
 * entries. New entries are created under the instance lock.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Line Performance style source manager
 */
public class SourceManager implements ISourceManager {

    TreeMap<String, ISourceLineMetrics> sourceMap;
    TreeMap<String, ISourceLineMetrics> classMap;
    /**
     * Maps each full class name to the first source file it was tracked with; remove reads it to
     * find which class metrics belong to a file.
     */
    HashMap<String, String> classToSourceMap;

    public SourceManager() {
        sourceMap = new TreeMap<String, ISourceLineMetrics>();
        classMap = new TreeMap<String, ISourceLineMetrics>();
        classToSourceMap = new HashMap<String, String>();
    }

    public Object[] getSourceFiles() {
        return sourceMap.keySet().toArray();
    }

    public boolean hasFileBeenProfiled(String page) {
        Object[] objects = getSourceFiles();
        for (Object filePath : objects) {
            if (filePath.equals(page)) {
                return true;
            }
        }
        return false;
    }

    public ISourceLineMetrics getSourceLineMetrics(String page) {
        return sourceMap.get(page);
    }

    public ISourceLineMetrics getClassLineMetrics(String page) {
        return classMap.get(Utils.firstStringElement(page, '$'));
    }

    public float getCodeCoverage(String page) {
        ISourceLineMetrics slm = sourceMap.get(page);
        if (slm != null) {
            return slm.getCodeCoverage();
        }
        return 0;
    }

    public void track(String className, String sourceFile, int lineNumber, long nanoTime, boolean accumulate) {
        ISourceLineMetrics slm = sourceMap.get(sourceFile);

        // On the first sighting of a file, the class's existing metrics are reused if
        // classLineNumber or another file already created them. So for class Foo$1 and file a.cfm,
        // sourceMap["a.cfm"] and the class entry refer to one object.
        if (slm == null) {
            synchronized (this) {
                slm = classMap.get(Utils.firstStringElement(className, '$'));
                if (slm == null) {
                    slm = new SourceLineMetrics();
                    classMap.put(Utils.firstStringElement(className, '$'), slm);
                }
                sourceMap.put(sourceFile, slm);
            }
        }
        slm.track(lineNumber, nanoTime, accumulate);
        synchronized (this) {
            // Only the first source file per class is kept; later files tracked under the same
            // class leave this mapping unchanged.
            if (!classToSourceMap.containsKey(className)) classToSourceMap.put(className, sourceFile);
        }
    }

    public void clear() {
        sourceMap.clear();
        classMap.clear();
    }

    @Override
    public synchronized void reset(Object page) {
        if (page == null) throw new IllegalArgumentException("Path cannot be null");
        // An unknown page is ignored; a known one keeps its entry, but its metrics are reset.
        if (sourceMap.get(page) != null) sourceMap.get(page).reset();
    }

    @Override
    public synchronized void reset() {
        for (String page : sourceMap.keySet()) reset(page);
    }

    public synchronized void remove(Object page) {
        if (page == null) return;

        // first remove from the source map
        if (sourceMap.containsKey(page)) sourceMap.remove(page);

        // Class entries are dropped for every class mapped to this file, through the iterator so
        // the map can change while it is walked. The class metrics are removed by full name if
        // stored that way, otherwise by reduced name.
        Iterator<Map.Entry<String, String>> it = classToSourceMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            String value = pair.getValue();
            if (page.equals(value)) {
                it.remove();
                String className = Utils.firstStringElement(pair.getKey(), '$');
                if (classMap.containsKey(pair.getKey())) classMap.remove(pair.getKey());
                else classMap.remove(className);
            }
        }

    }

    @Override
    public void classLineNumber(int lineNumberToSet, String klass) {

        if (klass == null) {
            return;
        }

        klass = Utils.firstStringElement(klass, '$');
        ISourceLineMetrics slm = classMap.get(klass);
        if (slm == null) {
            synchronized (this) {
                slm = classMap.get(klass);
                if (slm == null) {
                    slm = new SourceLineMetrics();
                    classMap.put(klass, slm);
                }
            }
        }
        // The line is recorded with zero time and no accumulation, only to mark it as present for
        // hasTrackedClassLineNumber.
        slm.track(lineNumberToSet, 0, false);

    }

    @Override
    public boolean hasTrackedClassLineNumber(int lineNumber, String klass) {
        if (klass == null) {
            return false;
        }
        ISourceLineMetrics slm = classMap.get(Utils.firstStringElement(klass, '$'));
        if (slm == null) return false;

        // True only when the class metrics hold an entry for this line.
        if (slm.getLineMetric(lineNumber) == null) {
            return false;
        }
        return true;
    }

}
