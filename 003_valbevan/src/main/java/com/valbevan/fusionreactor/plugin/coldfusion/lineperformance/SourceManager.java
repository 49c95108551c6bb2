package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SourceManager implements ISourceManager {
	
	/**
	 * Key=sourceFile path
	 */
	TreeMap<String, ISourceLineMetrics> sourceMap = new TreeMap<String, ISourceLineMetrics>();

	/**
	 * Key=class+package
	 * 
	 * Compiled classes are tracked only so that when they are removed the equivalent line numbers are also removed from the source map
	 */
	TreeMap<String, ISourceLineMetrics> classMap = new TreeMap<String, ISourceLineMetrics>();

	/**
	 * Key=class path
	 * Hold a map between for the class files and the source file so that when the class is removed
	 * the row can be removed from the source map.
	 */
	HashMap<String, String> classToSourceMap = new HashMap<String, String>();
	
	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceManager#getSourceFiles()
	 */
	public Object[] getSourceFiles() {
		return (Object[]) sourceMap.keySet().toArray();
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceManager#hasFileBeenProfiled(java.lang.String)
	 */
	public boolean hasFileBeenProfiled(String sourceFile) {
		Object[] sourceFiles = getSourceFiles();
		for (Object file : sourceFiles) {
			if(file.equals(sourceFile)) {
				return true;
			}
		}
		return false;		
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceManager#getSourceLineMetrics(java.lang.String)
	 */
	public ISourceLineMetrics getSourceLineMetrics(String sourceFile) {
		return sourceMap.get(sourceFile);
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceManager#getCodeCoverage(java.lang.String)
	 */
	public float getCodeCoverage(String sourceFile) {
		ISourceLineMetrics slm = sourceMap.get(sourceFile);
		if(slm!=null) {
			return slm.getCodeCoverage();
		}
		return 0f;
	}

	public void track(String className, String sourceFile, int lineNumber, long nanoTime, boolean count) {
		
		ISourceLineMetrics slm;
		// All lines within a given source file are assumed to be contained within the same compiled class
			
		synchronized (this) {
			slm = sourceMap.get(sourceFile);
			if(slm == null) {
				// The class name up to its first '$' is the key, so inner classes share their
				// outer class's metrics.
				slm = classMap.get(Utils.firstStringElement(className, '$'));
				if(slm == null) {
					slm = new SourceLineMetrics();
					classMap.put(Utils.firstStringElement(className, '$'), slm);
				}
				// The source file shares the class's metrics object, so lines pre-registered by
				// classLineNumber show up under the source.
				sourceMap.put(sourceFile, slm);
			}
		}
		
		slm.track(lineNumber, nanoTime, count);

		// The first source file seen for a class wins; later ones are not recorded.
		synchronized (this) {
			if(!classToSourceMap.containsKey(className)) {
				classToSourceMap.put(className, sourceFile);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceManager#clear()
	 */
	public void clear() {
		// classToSourceMap is not cleared here, so its entries remain afterwards.
		sourceMap.clear();
		classMap.clear();
	}

	/**
	 * Unlike remove, a null path throws here.
	 */
	public synchronized void reset(Object path) {
		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null");
		}

		if(sourceMap.get(path) != null) {
			sourceMap.get(path).reset();
		}

	}

	public synchronized void reset() {
		// Calling reset(path) is safe here because synchronized methods are reentrant and the keys
		// are not changed.
		for(String path : sourceMap.keySet()) {
			reset(path);
		}
	}

	/**
	 * Removes the source entry and, for each class that maps to it, the classMap entry under its
	 * full name or else its name up to the first '$'.
	 */
	public synchronized void remove(Object path) {
		if (path == null)
			return;

		if(sourceMap.containsKey(path)) {
			sourceMap.remove(path);
		}
		
		Iterator<Map.Entry<String, String>> it = classToSourceMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pair = (Map.Entry<String, String>)it.next();
			if(path.equals (pair.getValue()))  {
					it.remove();
					String className = Utils.firstStringElement((String)pair.getKey(), '$');
					if(classMap.containsKey(pair.getKey())){
						classMap.remove(pair.getKey());
						continue;
					}
					classMap.remove(className);
			}
		}		
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceManager#classLineNumber(int, java.lang.String)
	 */
	public void classLineNumber(int line, String className) {
		if(className == null) {
			return;
		}
		className = Utils.firstStringElement(className, '$');
		ISourceLineMetrics clm = classMap.get(className);
		if(clm == null) {
			// The lookup is checked again inside the lock so that two threads do not each create
			// metrics. The lock is the same one that track uses.
			synchronized (this) {
				clm = classMap.get(className);
				if(clm == null) {
					clm = new SourceLineMetrics();
					classMap.put(className, clm);
				}
			}			
		}
		// Adds the line with no time and no count, so it exists for hasTrackedClassLineNumber.
		clm.track(line, 0, false);
	}
	
	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceManager#hasTrackedClassLineNumber(int, java.lang.String)
	 */
	public boolean hasTrackedClassLineNumber(int line, String className) {
		if(className == null) {
			return false;
		}
		ISourceLineMetrics clm = classMap.get(Utils.firstStringElement(className, '$'));
		if(clm == null) {
			return false;
		}
		if(clm.getLineMetric(line) == null) {
			return false;
		}
		return true;
	}
	
}
