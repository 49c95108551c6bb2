package com.valbevan.fusionreactor.plugin.decompiler.api;

public interface IDecompilerImpl {
	DecompilationResult doDecompile(String classname, String sourceCode,byte[] classBytes) throws DecompilationException;		
}
