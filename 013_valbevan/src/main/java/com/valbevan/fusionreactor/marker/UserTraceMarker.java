/*
 * A marker for a user trace message tied to a transaction. Its constructor stores the message and
 * transaction as private data and then raises the set event, using the transaction's start time as
 * the baseline.
 */
package com.valbevan.fusionreactor.marker;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.net.InetAddress;

public class UserTraceMarker extends Marker {
	public UserTraceMarker(String name, String message, Object generationSource, InetAddress clientAddress, BaseTransaction fusionRequest) {
		super(name, generationSource, clientAddress);

		// Private data is stored before the event is raised, so the marker is complete when it is
		// dispatched.
		setPrivateData(new UserDebugPrivateData(message, fusionRequest));

		// fusionRequest is dereferenced here, so a null transaction makes the constructor throw.
		raiseSetEvent(fusionRequest.getStartTime());
	}
	
	public String toString() {
		return("UserTraceMarker" + super.toString());
	}

	public String decodeType() {
		return("User Trace Marker");
	}

	public String getMessage() {
		// The cast holds because the constructor stores a UserDebugPrivateData.
		return(((UserDebugPrivateData)getPrivateData()).getMessage());
	}

	public BaseTransaction getFusionRequest() {
		return(((UserDebugPrivateData)getPrivateData()).getFusionRequest());
	}
	
	private class UserDebugPrivateData {
		private String message;
		private BaseTransaction request;
		
		UserDebugPrivateData(String message, BaseTransaction request) {
			this.message = message;
			this.request = request;
		}
		
		public String getMessage() {
			return(message);
		}
		
		public BaseTransaction getFusionRequest() {
			return(request);
		}
		
		public String toString() {
			// Only the transaction's thread name is shown, or "(None)" when no transaction is
			// present.
			return("{Message: " + message + ", FusionRequest: " + ((request == null)?"(None)":(request.getThreadName())) + "}");
		}
	}
		
}
