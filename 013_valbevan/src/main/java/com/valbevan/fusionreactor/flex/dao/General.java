/*
 * Holds eight strings describing a request's general context: application, server, locale, remote
 * host and IP, template, timestamp and user agent, each with a getter and setter. The no-argument
 * constructor leaves all fields null, and the eight-argument one fills them in declaration order.
 */
package com.valbevan.fusionreactor.flex.dao;

public class General {

	private String APPLICATION;
	private String COLDFUSIONSERVER;
	private String LOCALE;
	private String REMOTEHOST;
	private String REMOTEIP;
	private String TEMPLATE;
	private String TIMESTAMP;
	private String USERAGENT;
	private String TEST;

	public General(){
	}

	/**
	 * Arguments map one-to-one onto fields in order, so swapping two string arguments still
	 * compiles but stores values in the wrong fields.
	 */
	public General(
			String application, 
			String coldfusionServer,
			String locale, 
			String remoteHost, 
			String remoteIP, 
			String template, 
			String timeStamp,
			String userAgent
	){
		APPLICATION = application;
		COLDFUSIONSERVER = coldfusionServer;
		LOCALE = locale;
		REMOTEHOST = remoteHost;
		REMOTEIP = remoteIP;
		TEMPLATE = template;
		TIMESTAMP = timeStamp;
		USERAGENT = userAgent;
		// TEST gets this fixed text whatever the arguments; the no-argument constructor leaves it
		// null.
		TEST = "Hello World";
	}


	public String getAPPLICATION() {
		return APPLICATION;
	}
	public void setAPPLICATION(final String application) {
		APPLICATION = application;
	}
	public String getCOLDFUSIONSERVER() {
		return COLDFUSIONSERVER;
	}
	public void setCOLDFUSIONSERVER(final String coldfusionServer) {
		COLDFUSIONSERVER = coldfusionServer;
	}
	public String getLOCALE() {
		return LOCALE;
	}
	public void setLOCALE(final String locale) {
		LOCALE = locale;
	}
	public String getREMOTEHOST() {
		return REMOTEHOST;
	}
	public void setREMOTEHOST(final String remoteHost) {
		REMOTEHOST = remoteHost;
	}
	public String getREMOTEIP() {
		return REMOTEIP;
	}
	public void setREMOTEIP(final String remoteIP) {
		REMOTEIP = remoteIP;
	}
	public String getTEMPLATE() {
		return TEMPLATE;
	}
	public void setTEMPLATE(final String template) {
		TEMPLATE = template;
	}
	public String getTIMESTAMP() {
		return TIMESTAMP;
	}
	public void setTIMESTAMP(final String timeStamp) {
		TIMESTAMP = timeStamp; 
	}

	public String getUSERAGENT() {
		return USERAGENT;
	}	
	public void setUSERAGENT(final String userAgent) {
		USERAGENT = userAgent;
	}

}
