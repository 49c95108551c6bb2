/*
 * Builds an exclusion key from a request URL. It starts with the host only when the show-full-URL
 * setting is on, then adds the path and any query string, and records whether the host and
 * parameters were included.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.FusionReactor;

import java.net.MalformedURLException;
import java.net.URL;

class ExclusionConfiguration{
	String url;
	boolean useParams;
	boolean useHostname;

	public static ExclusionConfiguration getExclusionConfiguration(String url) throws MalformedURLException{
		ExclusionConfiguration ec=new ExclusionConfiguration();
		
		boolean fullUrlMode=FusionReactor.configuration.getBooleanValue("request.show_full_url", true);
		URL fullUrl=new URL(url);
		
		//get the host name
		ec.useHostname=fullUrlMode;
		if(fullUrlMode){
			ec.url=fullUrl.getHost();
			if(fullUrl.getPort()!=-1 && fullUrl.getPort()!=fullUrl.getDefaultPort()){
				//add the port
				ec.url+=":"+fullUrl.getPort();
			}
		}else{
			ec.url=new String();
		}
		
		//get the path
		ec.url+=fullUrl.getPath();
		
		//deal with the query/parameters
		if(fullUrl.getQuery()!=null){
			ec.useParams=true;
			ec.url+="?"+fullUrl.getQuery();
		}
		
		return ec;
	}
	
}
