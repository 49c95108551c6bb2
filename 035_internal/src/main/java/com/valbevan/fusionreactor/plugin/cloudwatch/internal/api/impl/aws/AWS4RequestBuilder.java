/*
 * Produces AWS Signature Version 4 signed requests for the CloudWatch "monitoring" service and
 * wraps each one in an AWS4Request. Component activation stores the single instance; create()
 * resets that instance's fields and returns it, callers set values through the with/add methods,
 * and build() validates them and derives the query string or form payload, canonical headers,
 * canonical request, string to sign, signature and Authorization header in that order. Every
 * intermediate value lives in fields of the shared instance, so each create() and build()
 * overwrites the previous request's state.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.api.impl.aws;

import com.google.common.net.UrlEscapers;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.CloudWatchConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.httprequest.IHttpRequest;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.CloudWatchUtilities;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.ICloudWatchLogger;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.http.client.utils.URIBuilder;
import org.osgi.service.component.ComponentContext;

/**
 * The AWS4 Request Builder
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class AWS4RequestBuilder {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ICloudWatchLogger logger;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IHttpFetcherService httpFetcherService;

	/**
	 * Set by activate; create() dereferences it, so it fails with a NullPointerException until the
	 * component has been activated.
	 */
	protected static AWS4RequestBuilder instance;
	
	protected Date date;
	protected URI uri;
	/**
	 * A TreeMap keeps parameter names sorted, which gives the query string and payload the stable
	 * ordering that signing needs.
	 */
	protected Map<String,String> parameters = new TreeMap<String, String>();
	protected String protocol;
	protected String host;
	protected String region;
	protected String accessKey;
	protected String secretAccessKey;
	protected String scope;
	protected String canonicalRequest;
	protected String canonicalRequestHash;
	protected String stringToSign;
	protected String signature;
	protected String authHeader;
	protected String queryString;
	protected String signedHeaders;
	protected String canonicalHeaders;
	protected String hashedPayload;
	protected Map<String, String> payloadParameters;
	protected String payload;
	protected IHttpRequest.RequestType requestType;
	/**
	 * Kept sorted so canonical headers, signed headers and the SignedHeaders list all come out in
	 * the same order.
	 */
	protected Map<String, String> requestHeaders = new TreeMap<String, String>();
		
	@Activate
	public void activate(ComponentContext context) {
		instance = this;
	}

	@Deactivate
	public void deactivate(ComponentContext context) {
		/* NO-OP */
	}
	
	public static AWS4RequestBuilder create() {
		// Returns the same shared object every time; reset sets the date to now and the payload to
		// "", so a later withDate overrides the current time.
		instance.reset();
		return instance;
	}
	
	private void reset() {
		date = new Date();
		uri = null;
		parameters = new TreeMap<>();
		protocol = null;
		host = null;
		region = null;
		accessKey = null;
		secretAccessKey = null;
		scope = null;
		canonicalRequest = null;
		canonicalRequestHash = null;
		stringToSign = null;
		signature = null;
		authHeader = null;
		queryString = null;
		signedHeaders = null;
		canonicalHeaders = null;
		payload = "";
		payloadParameters =  new TreeMap<>();
		requestType = null;
		hashedPayload = null;
		requestHeaders = new TreeMap<String, String>();
	}

	public AWS4RequestBuilder() {
		this.payloadParameters =  new TreeMap<>();
	}
	
	public AWS4RequestBuilder withAccessKey(String accessKey) {
		this.accessKey = accessKey;
		return this;
	}

	public AWS4RequestBuilder withRequestType(IHttpRequest.RequestType type) {
		this.requestType = type;
		return this;
	}
	
	public AWS4RequestBuilder withSecretAccessKey(String secretAccessKey) {
		this.secretAccessKey = secretAccessKey;
		return this;
	}
	
	public AWS4RequestBuilder withDate(Date date) {
		this.date = date;
		return this;
	}
	
	public AWS4RequestBuilder withRegion(String region) {
		this.region = region;
		return this;
	}
	
	public AWS4RequestBuilder withProtocol(String protocol) {
		this.protocol = protocol;
		return this;
	}
	
	public AWS4RequestBuilder withHost(String host) {
		this.host = host;
		return this;
	}
	
	public AWS4RequestBuilder withAction(String action) {
		this.parameters.put("Action", action);
		return this;
	}
	
	public AWS4RequestBuilder withNamespace(String namespace) {
		this.parameters.put("Namespace", namespace);
		return this;
	}
	
	public AWS4RequestBuilder withVersion(String version) {
		this.parameters.put("Version", version);
		return this;
	}
	
	public AWS4RequestBuilder addParameter(String key, String value) {
		this.parameters.put(key, value);
		return this;
	}
	
	public AWS4Request build() {
		this.validate();
		// POST signs an empty query string and GET an empty payload, so each request type carries
		// its parameters in exactly one place.
		queryString = requestType == IHttpRequest.RequestType.POST ? "" : buildQueryString(true);
		payload = requestType == IHttpRequest.RequestType.GET ? "" : buildPayload();
		// Must run before buildCanonicalRequest because it also fills requestHeaders and
		// signedHeaders, both of which the later steps read.
		canonicalHeaders = buildCanonicalHeaders();
		hashedPayload = buildHashedPayload();
		// buildURL reads queryString, so it must follow the query-string step.
		this.buildURL();
		this.scope = buildScope();
		this.canonicalRequest = buildCanonicalRequest();
		this.canonicalRequestHash = buildCanonicalRequestHash();
		this.stringToSign = buildStringToSign();
		this.signature = buildSignature();
		this.authHeader = buildAuthorizationHeader();
		// The Authorization header is added only after signing, so it never appears in the signed
		// header list it belongs to.
		requestHeaders.put("Authorization", authHeader);
		return new AWS4Request(date, uri, requestHeaders, logger, payloadParameters, configuration, httpFetcherService);
	}
	
	protected String buildCanonicalRequestHash() {
		return AWS4Signer.sha256(this.canonicalRequest);
	}
	
	protected String buildSignature() {
		String signature = "";
		try {
			// The signing key is derived from the secret, the date stamp, the region and the
			// service name, all of which must match the scope text, or the signature won't verify.
			byte[] derivedSigningKey = AWS4Signer.getSignatureKey(this.secretAccessKey, CloudWatchUtilities.formatDateStamp(date.getTime()), region, "monitoring");
			// On any exception this leaves the signature as "", which then appears in the
			// Authorization header.
			signature = AWS4Signer.bytesToHex(AWS4Signer.HmacSHA256(this.stringToSign, derivedSigningKey));
		}catch(Exception e){
			logger.log(Level.SEVERE, String.format("Error building final AWS signature: %s (Caused by: %s)", e.getMessage(), e.getCause()));
			e.printStackTrace();
		}
		return signature;
	}
	
	/**
	 * Example: region us-east-1 yields "<date stamp>/us-east-1/monitoring/aws4_request".
	 */
	protected String buildScope() {
		StringBuilder scopeBuilder = new StringBuilder();
		scopeBuilder.append(CloudWatchUtilities.formatDateStamp(date.getTime()));
		scopeBuilder.append("/");
		scopeBuilder.append(region);
		scopeBuilder.append("/");
		scopeBuilder.append("monitoring");
		scopeBuilder.append("/");
		scopeBuilder.append("aws4_request");
		return scopeBuilder.toString(); 
	}
	
	protected String buildCanonicalRequest() {
		StringBuilder canonicalRequestBuilder = new StringBuilder();
		try {
			// Layout is method, path "/", query, then the canonical headers, each ending in a
			// newline, followed by an extra newline, so a blank line comes before signedHeaders;
			// signedHeaders carries its own trailing newline before the payload hash.
			canonicalRequestBuilder.append(requestType.name())
							  .append("\n")
							  .append("/")
							  .append("\n")
							  .append(this.queryString)
							  .append("\n")
							  .append(this.canonicalHeaders)
							  .append("\n")
							  .append(this.signedHeaders)
							  .append(this.hashedPayload);
		}catch(Exception e){
			logger.log(Level.SEVERE, String.format("Error building AWS canonical request: %s (Caused by: %s)", e.getMessage(), e.getCause()));
			e.printStackTrace();
		}
		return canonicalRequestBuilder.toString();
	}
	
	/**
	 * Joins the algorithm name, the full timestamp, the scope and the canonical request hash with
	 * newlines.
	 */
	protected String buildStringToSign() {
		StringBuilder stringToSignBuilder = new StringBuilder();
		stringToSignBuilder.append("AWS4-HMAC-SHA256")
						   .append("\n")
						   .append(CloudWatchUtilities.formatTimeStamp(date.getTime()))
						   .append("\n")
						   .append(this.scope)
						   .append("\n")
						   .append(this.canonicalRequestHash);
		return stringToSignBuilder.toString();
	}
	
	protected String buildHashedPayload() {
		return AWS4Signer.sha256(this.payload);
	}
	
	protected String buildSignedHeaders(Map<String, String> headers) {
		StringBuilder signedHeadersBuilder = new StringBuilder();
		for(Map.Entry<String, String> header:headers.entrySet()) {
			signedHeadersBuilder.append(header.getKey())
								.append(";");
		}
		// Removes the trailing ";" and needs at least one header; buildCanonicalHeaders always
		// passes three.
		signedHeadersBuilder.setLength(signedHeadersBuilder.length() - 1);
		signedHeadersBuilder.append("\n");
		return signedHeadersBuilder.toString();
	}
	
	protected String buildCanonicalHeaders() {
		StringBuilder canonicalHeaderBuilder = new StringBuilder();
		// Clearing first drops the previous request's headers, including its Authorization entry.
		this.requestHeaders.clear();
		this.requestHeaders.put("X-Amz-Date".toLowerCase(), CloudWatchUtilities.formatTimeStamp(date.getTime()));
		this.requestHeaders.put("Content-Type".toLowerCase(), "application/x-www-form-urlencoded");
		this.requestHeaders.put("Host".toLowerCase(), CloudWatchConfiguration.getEndpoint(region));
		
		// Keys are lowercased and sorted, giving content-type, host, x-amz-date; values are
		// trimmed.
		for(Map.Entry<String, String> header:this.requestHeaders.entrySet()) {
			canonicalHeaderBuilder.append(header.getKey())
								  .append(":")
								  .append(header.getValue().trim())
								  .append("\n");
		}
		this.signedHeaders = buildSignedHeaders(this.requestHeaders);
		return canonicalHeaderBuilder.toString();
	}
	
	protected String buildAuthorizationHeader() {
		StringBuilder authHeaderBuilder = new StringBuilder();
		authHeaderBuilder.append("AWS4-HMAC-SHA256").append(" ");
		// Example: "AWS4-HMAC-SHA256
		// Credential=KEY/<scope>,SignedHeaders=content-type;host;x-amz-date,Signature=<hex>".
		authHeaderBuilder.append("Credential=").append(this.accessKey).append("/").append(this.scope).append(",");
		authHeaderBuilder.append("SignedHeaders=");
		for(Map.Entry<String, String> entry:requestHeaders.entrySet()) {
			authHeaderBuilder.append(entry.getKey()).append(";");
		}
		// Drops the trailing ";" after the last header name so the comma comes straight after it.
		authHeaderBuilder.setLength(authHeaderBuilder.length() - 1);
		authHeaderBuilder.append(",");
		authHeaderBuilder.append("Signature=").append(signature);
		return authHeaderBuilder.toString();
	}
	
	protected Map<String, String> buildHeaders() {
		Map<String, String> headersMap = new HashMap<String, String>();
		headersMap.put("X-Amz-Date", CloudWatchUtilities.formatDateStamp(date.getTime()));
		headersMap.put("Host", CloudWatchConfiguration.getEndpoint(region));
		headersMap.put("Content-Type", "application/x-www-form-urlencoded");
		
		return headersMap;
	}
	
	protected String buildPayload() {
		StringBuilder payloadStringBuilder = new StringBuilder();
		for(Map.Entry<String, String> parameter:this.parameters.entrySet()) {
			// The form escaper turns a space into "+", so "a b" becomes "a+b".
			String key = UrlEscapers.urlFormParameterEscaper().escape(parameter.getKey());
			String value = UrlEscapers.urlFormParameterEscaper().escape(parameter.getValue());
			payloadStringBuilder.append(key)
								.append("=")
								.append(value)
								.append("&");	
			// The unescaped pair is also copied into payloadParameters, which becomes the entity
			// map of the AWS4Request.
			payloadParameters.put(parameter.getKey(), parameter.getValue());
		}
		// Removes the trailing "&"; validate guarantees Namespace and Version, so at least two
		// pairs exist.
		payloadStringBuilder.setLength(payloadStringBuilder.length() - 1);
		return payloadStringBuilder.toString();
	}
	
	protected String buildQueryString(boolean encode) {
		StringBuilder queryStringBuilder = new StringBuilder();
		for(Map.Entry<String, String> parameter:this.parameters.entrySet()) {
			// When encoding, "+" is replaced with "%20"; a literal "+" was already escaped to
			// "%2B", so only spaces change and "a b" becomes "a%20b".
			String key = encode ? UrlEscapers.urlFormParameterEscaper().escape(parameter.getKey()).replaceAll("\\+", "%20") : parameter.getKey();
			String value = encode ? UrlEscapers.urlFormParameterEscaper().escape(parameter.getValue()).replaceAll("\\+", "%20") : parameter.getValue();
			queryStringBuilder.append(key)
								.append("=")
								.append(value)
								.append("&");
		}
		queryStringBuilder.setLength(queryStringBuilder.length() - 1);
		return queryStringBuilder.toString();
	}
	
	protected void buildURL() {
		URIBuilder uriBuilder = new URIBuilder();
		uriBuilder.setScheme(protocol);
		// The trailing "/" makes the URL path match the "/" used in the canonical request.
		uriBuilder.setHost(host+"/");
		try {
			uri = uriBuilder.build();
			// "?" and the query are appended only when the query string is non-empty, as it always
			// is for POST.
			String finalURL = uri.toString() + (this.queryString.isEmpty() ? "" : "?" + this.queryString);
			uri = new URI(finalURL);
		}catch(Exception e) {
			logger.log(Level.SEVERE, String.format("Error with URI syntax when building final AWS URL: %s (Caused by: %s)", e.getMessage(), e.getCause()));
			e.printStackTrace();	
		}
		
	}
	
	/**
	 * Runs before anything is computed, so a missing value throws before any signing work; Action
	 * is not checked.
	 */
	protected void validate() {
		if(accessKey == null) throw new IllegalArgumentException("AWS access key cannot be empty");
		if(date == null) throw new IllegalArgumentException("A date must be provided");
		if(region == null) throw new IllegalArgumentException("Region cannot be empty");
		if(requestType == null) throw new RuntimeException("A request type must be specified (POST/GET)");
		if(secretAccessKey == null) throw new IllegalArgumentException("AWS secret access key cannot be empty");
	    if(protocol == null) throw new IllegalArgumentException("Protocol cannot be empty");
	    if(host == null) throw new IllegalArgumentException("Host cannot be empty");
	    if(this.parameters.get("Namespace") == null) throw new IllegalArgumentException("Namespace cannot be empty");
	    if(this.parameters.get("Version") == null) throw new IllegalArgumentException("Version cannot be empty");
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Canonical request: ").append(canonicalRequest);
		sb.append("\n");
		sb.append("Canonical request hash: ").append(canonicalRequestHash);
		sb.append("\n");
		sb.append("Payload: ").append(payload);
		sb.append("Payload hash: ").append(hashedPayload);
		sb.append("\n");
		sb.append("String to sign: ").append(stringToSign);
		sb.append("\n");
		sb.append("Signature: ").append(signature);
		sb.append("\n");
		sb.append("Auth header: ").append(authHeader);
		return sb.toString();
	}
	
	protected void bindLogger(final ICloudWatchLogger logger) {
		this.logger = logger;
	}

	protected void unbindLogger(final ICloudWatchLogger logger) {
		// The reference is cleared only if it is still the instance being unbound, so a
		// replacement that was already bound is kept.
		if (this.logger == logger) {
			this.logger = null;
		}
	}
	
	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}
	
	protected void unbindConfiguration(final IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}
	
	protected void bindHttpFetcherService(IHttpFetcherService httpFetcherService) {
		this.httpFetcherService =  httpFetcherService;
	}
	
	protected void unbindHttpFetcherService(IHttpFetcherService service) {
		if (this.httpFetcherService == service) {
			this.httpFetcherService = null;
		}
	}
	
}
