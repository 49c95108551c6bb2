package com.valbevan.fusionreactor.plugin.amf;

import com.valbevan.fusionreactor.plugin.caps.IDecorationDescriptor;
import com.valbevan.fusionreactor.plugin.caps.IRequestDecorator;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tracks one AMFStreamProcessor per stream key, created in starting() and dropped in dispose();
 * the HashMap is unsynchronized, so concurrent callers need outside locking.
 */
public class AMFDecoratorManager implements IRequestDecorator {
	Map 	processors 		= new HashMap();
	AMFConfiguration configuration;
	
	public AMFDecoratorManager(AMFConfiguration configuration) {
		this.configuration = configuration;
	}
		
	/*
	 * 	@return An AMFDecorationDescriptor object.
	 * 	@description This method is used to retrieve the decorations for a given 
	 * 				 request, or an empty descriptor if the request is not tracked.
	 */
	public IDecorationDescriptor getDecorations(Integer streamTrack) {
		// An untracked key yields a fresh empty descriptor rather than null, so callers never need
		// a null check.
		AMFStreamProcessor asp = (AMFStreamProcessor) processors.get(streamTrack);
		return asp != null ? asp.getDecorations() : new AMFDecorationDescriptor();
	}

	public void starting(Integer streamTrack, HttpServletRequest request, HttpServletResponse response) {
		// Only requests whose Content-Type passes isAMFRequest get a processor; every other lookup
		// for that key falls back to the empty or null result.
		if( isAMFRequest(request) ) {
			AMFStreamProcessor asp = new AMFStreamProcessor(request,response,configuration);
			// A second starting() with the same key replaces the earlier processor without
			// finishing it.
			processors.put(streamTrack,asp);
		}
	}
	
	private long getListLength() {
		return 60;
	}

	
	public IWrappedServletIO getWrappedIO(Integer streamTrack) {
		AMFStreamProcessor asp = (AMFStreamProcessor) processors.get(streamTrack);
		// Null here means the request is not tracked and its IO is not wrapped.
		return asp != null ? asp.getWrappedIO() : null;
	}

	public IDecorationDescriptor finishing(Integer streamTrack) {
		AMFStreamProcessor asp = (AMFStreamProcessor) processors.get(streamTrack);
		if( asp != null ) {
			// finishing() runs before the decorations are read so they reflect the completed
			// exchange; the entry stays in the map until dispose().
			asp.finishing();
			return asp.getDecorations();
		}
		return new AMFDecorationDescriptor();
	}
	
	public void dispose(Integer streamTrack) {
		processors.remove(streamTrack);	
	}
	
	
	/*
	 * 	@param request - The request object to test
	 * 	@return boolean - true if this request is an AMF request, false
	 * 					  otherwise.
	 * 	@description This method looks at the request header for a Content-Type
	 * 				 of "application/x-amf" or "application/x-www-form-urlencoded".
	 * 				 If either is found, it is treated as an AMF message, otherwise
	 * 				 it is not.
	 */
	private static boolean isAMFRequest(HttpServletRequest request) {
		String requestedWith = request.getHeader("Content-Type");
		if( requestedWith != null ) {
			// The match is a case-insensitive substring test, so parameters such as a charset
			// suffix still match.
			if( requestedWith.toLowerCase().indexOf("application/x-amf") > -1 ) {
				return true;
			} else if( requestedWith.toLowerCase().indexOf("application/x-www-form-urlencoded") > -1 ) {
				return true;
			}
		}
		return false;
	}

	public String getLogString(Integer streamTrack) {
		AMFStreamProcessor asp = (AMFStreamProcessor) processors.get(streamTrack);
		if (asp != null){
			// The cast assumes the processor always returns an AMFDecorationDescriptor.
			String ls = ((AMFDecorationDescriptor)asp.getDecorations()).getLogString();
			return ls;
		}
		else{
			return "";
		}	    
	  }
	
}
