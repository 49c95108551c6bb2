package com.valbevan.fusionreactor.plugin.decompiler.api;

import java.util.HashMap;
import java.util.Map;

public class DecompilationResult {
	private String text;
	private Map<Integer,Integer> sourceToDecompileLineNumbers;
	
	public DecompilationResult(String text, Map<Integer,Integer> sourceToDecompileLineNumbers) {
		this.text = text;
		this.sourceToDecompileLineNumbers = sourceToDecompileLineNumbers;
	}

	public Map<Integer, Integer> getSourceToDecompiledLineNumbers() {
		return sourceToDecompileLineNumbers;
	}

	public String getText() {
		return text;
	}
	
	public void setText(String s) {
		text=s;
	}

	// Inverse of the source-to-decompiled mapping
	public Map<Integer, Integer> getDecompiledToSourceLineNumbers() {
		Map<Integer,Integer> map = new HashMap<Integer,Integer>();
		for (Integer source : sourceToDecompileLineNumbers.keySet()){
			Integer decompiled = sourceToDecompileLineNumbers.get(source);
			map.put(decompiled,source);
		}
		return map;
	}

	public void setLineNumbers(
			Map<Integer, Integer> decompilerLineNumbers) {
		// Stores the caller's map itself, so later changes to it show here.
		this.sourceToDecompileLineNumbers= decompilerLineNumbers;
	}
	
	
}
