/*
 * Reads the main-section attributes of a jar's manifest into a map, with attribute names and
 * values turned into strings. Callers such as Fram then pick single entries, like
 * Implementation-Version, from it.
 */
package com.valbevan.fusionreactor.server.discovery.impl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ManifestReader{
	
	   public static Map<String, String> getManifestProperties(File file) {
		   Map<String, String> retMap = new HashMap<String, String>();
           try {
				JarFile jf = new JarFile(file);
				try {
	                Manifest mf = jf.getManifest(); 
	                if(mf != null){
	                	Attributes attrs = mf.getMainAttributes(); 
	                	for ( Map.Entry<Object,Object> entry : attrs.entrySet() ) { 
                  			Attributes.Name name = (Attributes.Name)entry.getKey(); 
                   			retMap.put(name.toString(), entry.getValue().toString()); 
	                	}
	                }
				}finally{
					// Closed in finally so the jar is released even when reading the manifest
					// throws.
					jf.close();
				}
			} catch (IOException ioe) {
					// The IOException is printed and swallowed, so callers get an empty or partial
					// map rather than an exception.
					ioe.printStackTrace();
			} 
	         
	        return retMap;
	    } 	
	   
}
