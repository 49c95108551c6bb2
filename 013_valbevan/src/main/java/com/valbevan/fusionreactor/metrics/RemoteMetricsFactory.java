package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.commands.ec.DataGoneException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.EDSharedConfig;
import com.valbevan.fusionreactor.pages.commands.ServiceCommand;
import com.valbevan.fusionreactor.plugin.template.json.JsonValidator;
import com.valbevan.fusionreactor.plugin.toolkit.http.HTTPFetcher;
import com.valbevan.fusionreactor.plugin.toolkit.http.exceptions.AuthSchemeNotFoundException;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.logging.Level;

/**
 *
 * This class represents the remote instance of the FusionReactor API
 *
 */
public class RemoteMetricsFactory extends MetricsFactory{

	
	/**
	 * The URL used to retrieve the data
	 */
	private URL url=null;
	/**
	 * The password for fr
	 */
	private String password=null;
	
	private long timeout;

	/**
	 * Tries to fetch data from the remote instance
	 * @return the exception raised while fetching, or null if the fetch succeeded
	 */
	public java.lang.Exception testConnection(){
		// A null return means one full fetch and all of its validation passed. The data fetched
		// here is thrown away.
		try{
			getDataFromUrl();
			return null;
		}catch(Exception e){
			return e;
		}
	}

	/**
	 * Creates a RemoteMetrics factory
	 * @throws IllegalArgumentException
	 */
	private RemoteMetricsFactory() throws IllegalArgumentException{
	}
	
	/**
	 * Creates a RemoteMetrics factory
	 * @param url the base URL of the remote instance
	 * @param suffix the service page suffix (".cfm" if null)
	 * @param password The password for the remote FR instance
	 * @param timeout the fetch timeout
	 * @param appendParams whether the service path and parameters are appended to the URL
	 * @throws MalformedURLException 
	 */
	private RemoteMetricsFactory(String url, String suffix, String password,long timeout, boolean appendParams) throws MalformedURLException{

		String urlSuffix = "fService"+(suffix==null ? ".cfm" : suffix) +"?command=remoting&subcommand=transfer&data=metrics&json";
		// apped the base params?
		if ( appendParams ) {
			// if url doesnt end in / add one
			if ( ! url.endsWith("/") ) {
				url += "/";
			}
			// append the required params
			url += urlSuffix;
		}
		this.url = new URL(url);
		this.password = password;
		this.timeout = timeout;
	}
	
	/**
	 * Create a RemoteMetricsFactory instance with the service path and parameters appended to the given URL.
	 * @param url the base URL of the remote instance
	 * @param suffix the service page suffix (".cfm" if null)
	 * @param password the password for the remote instance
	 * @param timeout the fetch timeout
	 * @throws MalformedURLException
	 * 
	 * @see #getInstance(String, String, String, long, boolean)
	 */
	public static MetricsFactory getInstance(String url,String suffix,String password,long timeout) throws MalformedURLException{
		return new RemoteMetricsFactory(url,suffix,password,timeout,true);
	}
	
	/**
	 * Create a RemoteMetricsFactory instance. If appendParams is false the given URL is used as is.
	 * @param url the URL of the remote instance
	 * @param suffix the service page suffix (".cfm" if null)
	 * @param password the password for the remote instance
	 * @param timeout the fetch timeout
	 * @param appendParams whether the service path and parameters are appended to the URL
	 * @throws MalformedURLException 
	 */
	public static MetricsFactory getInstance(String url,String suffix,String password, long timeout,boolean appendParams) throws MalformedURLException{
		return new RemoteMetricsFactory(url,suffix,password,timeout,appendParams);
	}
	
	@Override
	public Metrics generate(boolean preCacheSerializedForm) throws MetricsGenerationException {

		try{
			BodyWrapper body = getDataFromUrl();
			Metrics metrics;

			// The type comes from getDataFromUrl and is only ever "xml" or "json", so every
			// non-xml body goes to the JSON deserializer.
			if(body.type.equals("xml")){
				metrics = MetricsSerializer.deserialize(body.getBody(),null);
			}
			else{
				metrics = MetricsJsonSerializer.deserialize(body.getBody());			
			}
			if(preCacheSerializedForm){
				metrics.cacheSerializedFormNow(false);
				metrics.cacheSerializedJsonFormNow();

			}
			return metrics;
		}catch(LicenseException le){
			FusionReactorService.logService.log("reactor", Level.WARNING,le.getMessage());

			return null;
		}catch (ConnectException ce ){
			FusionReactorService.logService.log("reactor", Level.WARNING,"Retrieving metrics from " +
					""+url+": "+ce.getMessage());
			
			return null;
		}catch (SocketTimeoutException ce ){
			FusionReactorService.logService.log("reactor", Level.WARNING,"Retrieving metrics from " +
					""+url+": "+ce.getMessage());
			
			return null;
		}catch (Exception e){
			throw new MetricsGenerationException("Exception while deserializing remote metrics from "+
					url.toString()+", "+e.getMessage(),e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.metrics.MetricsFactory#generateWithHistory(boolean)
	 */
	@Override
	public MetricPackage generateWithHistory(boolean preCacheSerializedForm) throws MetricsGenerationException {
		try{
			BodyWrapper body = getDataFromUrl();
			Metrics metrics;
			if(body.type.equals("xml")){
				metrics = MetricsSerializer.deserialize(body.getBody(),null);
			}
			else{
				metrics = MetricsJsonSerializer.deserialize(body.getBody());			
			}
			if(preCacheSerializedForm){
				metrics.cacheSerializedFormNow(false);
				metrics.cacheSerializedJsonFormNow();

			}

			// The history is built from the same raw body and type as the current metrics, so both
			// come from one fetch.
			MetricHistoricalValues history = new MetricHistoricalValues(body.getBody(),body.type);
		
			return new MetricPackage(metrics,history);
		}catch(LicenseException le){
			FusionReactorService.logService.log("reactor", Level.WARNING,le.getMessage());
			throw new MetricsGenerationException("Exception while deserializing remote metrics from "+
					url.toString()+", "+le.getMessage(),le);
		}catch (ConnectException ce ){
			throw new MetricsGenerationException("Retrieving metrics from "+url+": "+ce.getMessage(),ce);
		}catch (SocketTimeoutException ce ){
			FusionReactorService.logService.log("reactor", Level.WARNING,"Retrieving metrics from " +
					""+url+": "+ce.getMessage());
			
			return null;
		
		}catch (Exception e){
			FusionReactorService.logService.log("reactor", Level.WARNING,"Retrieving metrics from " +
					""+url+": "+e.getMessage());
			throw new MetricsGenerationException("Exception while deserializing remote metrics from "+
					url.toString()+", "+e.getMessage(),e);
		}
	}
	
	public BodyWrapper getDataFromUrl() throws MetricsGenerationException, LicenseException, ConnectException, DataGoneException{
		// The user part is fixed, so only the password identifies the caller. The pair is encoded
		// for the Basic Authorization header.
		String userPass = "NoUser:"+password;
		userPass = ServiceCommand.encode(userPass);
		
		HTTPFetcher fetcher = new HTTPFetcher(url);
		updateProxySettings(fetcher);
		fetcher.putHeader("Authorization", "Basic "+userPass);
		
		// The fetch timeout is in milliseconds. With privateTimeout set, the stored timeout is
		// used as is. Otherwise the shared setting is taken as seconds, so 30 becomes 30000. The
		// long result is narrowed to int.
		String body = fetcher.fetchData((int)(privateTimeout ? timeout : EDSharedConfig.instance().getTimeOut() * 1000L));
		
		// A null body from the fetcher is reported as a connection failure before any status code
		// is read.
		if(body==null) {
			throw new ConnectException("Invalid FR URL: No data retrieved");
		}
		
		if(fetcher.getStatusCode() == 401){
			throw new MetricsGenerationException("Unauthorized - bad password for "+url.toString(), new UnauthorizedException());
		}
		// A 503 status and a body containing "!NOTREADY" are both treated as a not-ready instance.
		// This is checked before the 200 check, so a 200 body with the marker still fails here.
		if(fetcher.getStatusCode() == 503 || body.contains("!NOTREADY")){

			throw new MetricsGenerationException("Remote FR instance is not ready at "+url.toString(), new NotFoundException("FR not ready"));
		}
		
		if(fetcher.getStatusCode()== 410){
		    throw new DataGoneException(body);
		}
				
		if(fetcher.getStatusCode() != 200){
			throw new ConnectException("Invalid FR URL: "+fetcher.getStatusCodeString());
		}
		
		// A body that starts with "<" but has no transfer root element is some other page, such as
		// an HTML error page, so it is reported as a bad URL and not parsed as metrics.
		if(body.startsWith("<") && !body.contains("<FusionReactorFederatedDataTransfer")){
			throw new ConnectException("Invalid FR URL: No FR Data retrieved");
		}
		
		// License checks come after the status and markup checks, so only a 200 response whose
		// body is either the transfer document or non-markup text gets here. Any body containing
		// "login" counts as a license problem, even inside valid data.
		if( body.contains("License Exception") ||
				body.contains(LicenseException.EXPIRED) || body.contains("login") || body.equals("")){
		
			// An inactive marker is reported the same as an expiry. Both set the expired flag and
			// carry the NOT_ACTIVE status.
			if(body.contains(LicenseException.NOT_ACTIVE) || body.contains(LicenseException.EXPIRED)){
				throw new LicenseException("Instance license has expired ("+url+")",true,LicenseException.NOT_ACTIVE);	
			}else if( body.contains(LicenseException.NOT_ENTERPRISE) || body.equals("License Exception")){
				throw new LicenseException("Instance license not Enterprise ("+url+")",false,LicenseException.NOT_ENTERPRISE);
			}else if( body.contains("License Exception") || body.contains("login") || body.equals("")){
				throw new LicenseException("Instance has a license problem ("+url+")",false,LicenseException.GENERAL_LICENSE_ERROR);
			}
		}
	
		// The XML transfer root wins over JSON. Any other body that fails JSON validation is
		// reported as a missing or not-ready service, and the raw body is kept in the
		// NotFoundException.
		if(body.contains("<FusionReactorFederatedDataTransfer")){
			return new BodyWrapper("xml",body);
		}else if(JsonValidator.validateJson(body)){
			return new BodyWrapper("json",body);
		}else{
			throw new MetricsGenerationException("Couldn't find a FusionReactor Enterprise service or the FusionReactor Enterprise " +
					"service is not ready at "+url.toString(), new NotFoundException(body));
		}
		
	}
	
	 /** 
     * Configure the HTTPFetcher's proxy from the configuration, if proxying is enabled for this use
     * @param fetcher The HTTPFetcher to (potentially) configure proxy settings
     */
    private void updateProxySettings(HTTPFetcher fetcher) {
        // A proxy is used only when both the general proxy flag and the ed-specific flag are true.
        // Otherwise the fetcher is left with no proxy.
        if(!FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled") 
        		|| !FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled.ed")) { 
        	return; 
        } 
        try {
			fetcher.configureProxy(
					FusionReactor.configuration.getStringValue("fr.http.proxyHost"),
					FusionReactor.configuration.getStringValue("fr.http.proxyPort"), 
					FusionReactor.configuration.getStringValue("fr.http.proxyUser"),
					FusionReactor.configuration.getEncodedValue("fr.http.proxyPassword"),
					FusionReactor.configuration.getStringValue("fr.http.proxyAuthType"),
					FusionReactor.configuration.getStringValue("fr.http.proxyWorkstation"), 
					FusionReactor.configuration.getStringValue("fr.http.proxyDomain"));
		} catch (AuthSchemeNotFoundException e) {
			FusionReactor.log("Auth Scheme could not be identifed successfully from configuration", e);
		} 
    } 
	
	/**
	 * Used as an indication of a service which is expected to exist but doesnt exist or isnt running.
	 *
	 */
	public class NotFoundException extends Exception {
		
		String body = null;
		/**
		 * 
		 * @param body
		 */
		public NotFoundException(String body){
			this.body = body;
		}
		
		public String getBody(){
			return body;
		}
	}
	
	public class LicenseException extends Exception{
		
		/**
		 * These markers are matched as substrings of the response body, and one is also kept as
		 * the exception's status.
		 */
		public static final String EXPIRED = "[EXP]";
		public static final String NOT_ACTIVE = "[INACTIVE]";
		public static final String NOT_ENTERPRISE = "[NOT_ENT]";
		public static final String GENERAL_LICENSE_ERROR = "[GEN]";
		
		boolean expired = false;
		String licenseStatus = null;
		
		
		public LicenseException(String message,boolean indicatesExpiry, String status){
			super(message);
			expired = indicatesExpiry;
			licenseStatus = status;
		}
		
		public boolean isExpired(){
			return expired;
		}
		
		public String getStatus(){
			return licenseStatus;
		}
	}

	/**
	 * Class is thrown if password provided is invalid
	 */
	public class UnauthorizedException extends Exception{
		public UnauthorizedException(){
			super();
		}
	}
	
	public class BodyWrapper{
		private String type="xml";
		private String body;
		
		public BodyWrapper(String type, String body){
			this.body=body;
			this.type=type;
		}
		
		public String getBody(){
			return body;
		}
	}
}
