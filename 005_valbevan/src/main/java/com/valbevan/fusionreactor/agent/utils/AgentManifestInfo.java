package com.valbevan.fusionreactor.agent.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Reads the manifest attributes from the FusionReactor agent.jar.
 * 
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class AgentManifestInfo {
    
    /**
     * Returns the main manifest attributes of the FusionReactor agent found through the given class
     * loader.
     * 
     * @param target the class loader used to look up the manifests
     * @return the manifest attributes, empty if no agent manifest could be read
     */
    public static final Map<String, String> getManifestInfoWithClassLoader( ClassLoader target ) {
        
        // Stays empty unless a manifest titled "FusionReactor Agent" is read, so callers get an
        // empty map rather than null.
        Map<String, String> manifestInfoMap = new HashMap<String, String>();
        try {
            // Every jar visible to the loader has its own manifest, so all of them are scanned and
            // only the agent's is kept.
            Enumeration resources = target.getResources( "META-INF/MANIFEST.MF" );
            while (resources.hasMoreElements()) {
                URL resource = (URL) resources.nextElement();
                InputStream in = resource.openStream();
                try {
                    Manifest man = new Manifest( in );
                    Attributes attribs = man.getMainAttributes();
                    String key = attribs.getValue( "Implementation-Title" );
                    // Manifests without this exact title, including those with no title, are
                    // skipped; the finally block still closes their streams.
                    if (!"FusionReactor Agent".equals( key )) {
                        continue;
                    }
                    Set<Object> keySet = attribs.keySet();
                    // If several agent manifests are found, later ones overwrite keys of earlier
                    // ones.
                    for (Object oKey : keySet) {
                        String sKey = String.valueOf( oKey );
                        String value = attribs.getValue( sKey );
                        
                        manifestInfoMap.put( sKey, value );
                    }
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
        }

        // Any IOException is swallowed above, so a read failure only shows up here as an empty
        // map.
        if (manifestInfoMap.isEmpty()) {
            System.err.println( "ERROR: FusionReactor Agent: Could not read agent manifest" );

        }
        return manifestInfoMap;
    }
    
    public static final Map<String, String> getManifestInfo() {
        // Uses the loader that loaded this class, which may be null for the bootstrap loader and
        // would then fail with a NullPointerException.
        return getManifestInfoWithClassLoader( AgentManifestInfo.class.getClassLoader() );
    }
}
