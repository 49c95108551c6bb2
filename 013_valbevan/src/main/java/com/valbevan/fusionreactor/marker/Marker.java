/*
 * Records a named marker together with the time it was created, the client address, optional
 * private data and a soft reference to the object that produced it. Subclasses supply decodeType
 * and, in their constructors, can store private data and then announce the marker through
 * raiseSetEvent. toString joins all of these fields into one brace-delimited summary.
 */
package com.valbevan.fusionreactor.marker;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.event.MarkerSetEvent;

import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.util.Date;

public abstract class Marker {
	private String name;
	/**
	 * Set by the field initializer, so this is the moment the marker object was constructed.
	 */
	private long generationTime = System.currentTimeMillis();
	private SoftReference generationSource;
	private Object privateData;
	private int type;
	private InetAddress clientAddress;

	protected Marker(String name, Object generationSource, InetAddress clientAddress) {
		// A soft reference lets the source be garbage collected. Once it is collected,
		// getGenerationSource returns null and toString prints "(Already Collected)".
		this.generationSource = new SoftReference(generationSource);
		this.name = name;
		this.clientAddress = clientAddress;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(255);
		sb.append("{Name: " + getName());
		sb.append(", Type: " + decodeType());
		sb.append(", Generation: ");
                sb.append((new Date(generationTime)).toString());
		
		Object source = getGenerationSource();
		sb.append(", Source: " + ((source == null)?"(Already Collected)":(source.toString())));
		sb.append(", Private Data: " + ((privateData == null)?"(None)":(privateData.toString())));
		sb.append("}");
		
		return(sb.toString());
	}

	public abstract String decodeType();

	/**
	 * Publishes a MarkerSetEvent that carries this marker, the label "Marker" and the caller's
	 * baseline time.
	 */
	protected void raiseSetEvent(long eventDeltaBaseline){
	    FusionReactor.dispatch(new MarkerSetEvent(this,"Marker",eventDeltaBaseline));
	}

	protected void setPrivateData(Object privateData){
	    this.privateData = privateData;
	}

	public  InetAddress getClientAddress(){
	    return clientAddress;
	}

	public  Object getGenerationSource(){
	    return generationSource.get();
	}

	public  long getGenerationTime(){
		return generationTime;
	}

	public  String getName(){
		return name;
	}

	public  Object getPrivateData(){
		return privateData;
	}
}
