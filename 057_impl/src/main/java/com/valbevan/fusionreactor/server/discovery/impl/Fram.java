package com.valbevan.fusionreactor.server.discovery.impl;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * Class to handle Fusion Reactor Application Manager (FRAM) version lookup. This class works from within the FRAM running state only.
 * 
 *
 */
public class Fram implements IServer{

	@Override
	public Server getServer() {
		return Server.FRAM;
	}

	@Override
	public File getHome() {
		// try easy system property lookup first
		String exeDir = System.getProperty("install4j.exeDir");
		// Accepted only when the launcher directory itself is named FRAM, e.g. "/opt/FRAM"; a path
		// like "/opt/FRAM/bin" falls through to the module name check.
		if(exeDir != null && exeDir.endsWith("FRAM")){
			return new File(exeDir);
		}
		
		String modName = System.getProperty("exe4j.moduleName");
		if(modName != null){
			
			// the module's parent dir must be the FRAM dir
			if(modName.contains("FRAM")){
				File f = new File(modName);
				File dir = f.getParentFile();
				// Contains "FRAM" anywhere is not enough: the immediate parent directory must be
				// named exactly FRAM.
				if(dir != null && dir.getName().equals("FRAM")){
					return dir;
				}
			}
		}
		
		// Null means this process is not FRAM, which lets the lookup move on to the fallback.
		return null;
	}

	@Override
	public String getVersion() {
		File home = getHome();

		// find the fusionreactor.jar within our home
		if(home != null){
			File frJar = new File(home, "fusionreactor.jar");
			if(frJar.exists() && frJar.isFile()){
				
				Map<String, String> map = ManifestReader.getManifestProperties(frJar);
				// Null when the jar has no manifest, cannot be read, or lacks this attribute,
				// since the reader returns an empty map on failure.
				return map.get("Implementation-Version");
			}
		}
		return null;
	}

	@Override
	public Map<String, String> getServerProperties() {
		return Collections.emptyMap();
	}

}
