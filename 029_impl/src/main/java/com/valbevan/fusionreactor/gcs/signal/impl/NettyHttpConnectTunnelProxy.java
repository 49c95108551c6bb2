/*
 * Netty handler that routes a channel through an HTTP proxy using a CONNECT tunnel, with proxy
 * authentication computed by an Apache HttpClient AuthScheme. When added it inserts an HTTP client
 * codec and aggregator at the pipeline head; connect records the real destination and dials the
 * proxy instead, channelActive sends the CONNECT request, and channelRead answers 407 challenges,
 * finishes on 200 or fails on any other status. connect must run before channelActive, since the
 * CONNECT target is set there. On 200 the codec, aggregator and this handler leave the pipeline
 * and channelActive is passed on, so later handlers talk straight through the tunnel.
 * nettyToApache adapts the Netty request so the AuthScheme can read and write its headers.
 */
package com.valbevan.fusionreactor.gcs.signal.impl;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.proxy.ProxyConnectException;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.osgi.service.log.LogService;

public class NettyHttpConnectTunnelProxy extends ChannelDuplexHandler
{
	/**
	 * The address actually dialed; the address passed to connect only becomes the CONNECT target.
	 */
	private final SocketAddress proxyAddress;
	private final LogService log;
	
	
	public static final String AUTH_BASIC = "basic";
	public static final String AUTH_DIGEST = "digest";
	public static final String AUTH_NTLM = "ntlm";
	
	/**
	 * Per-instance codec and aggregator; the aggregator's 1024000-byte limit caps a proxy
	 * response, and aggregation makes each response arrive in channelRead as one FullHttpResponse.
	 */
	private final HttpClientCodec codec = new HttpClientCodec();
	private final HttpObjectAggregator codecAggregator = new HttpObjectAggregator(1024000);
	
	/**
	 * A null scheme makes any 407 fail in getResponse, since no challenge can be answered.
	 */
	final AuthScheme  scheme;
	final Credentials credentials;
	
	private static final String PROXY_CODEC_NAME = "ProxyHttpCodec";
	private static final String PROXY_CODEC_AGGREGATOR_NAME = "ProxyHttpCodecAggregator";
	
	/**
	 * Set by connect and read by channelActive and channelRead for the request line and Host
	 * header.
	 */
	private InetSocketAddress destination;
	private String destinationUri;
	private String host;
	
	public NettyHttpConnectTunnelProxy(SocketAddress proxyAddress, LogService log, Credentials credentials, AuthScheme scheme)
	{
		this.proxyAddress = proxyAddress;
		this.log = log;
		this.scheme = scheme;
		this.credentials = credentials;
		
		
	}
	
	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception 
	{		
		// addFirst puts the codec next to the socket, so inbound bytes pass codec, then
		// aggregator, then this handler, and requests written here are encoded on the way out.
		ctx.pipeline().addFirst(PROXY_CODEC_NAME, codec);
		ctx.pipeline().addAfter(PROXY_CODEC_NAME, PROXY_CODEC_AGGREGATOR_NAME, codecAggregator);
	}
	

	@Override
	public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
	                    ChannelPromise promise) throws Exception 
	{

		// remoteAddress must be an InetSocketAddress, otherwise this cast throws
		// ClassCastException.
		destination = (InetSocketAddress)remoteAddress;
		// Built as "host:port", for example "example.org:443".
		destinationUri = destination.getHostName() + ":" + destination.getPort();
		// The Host header carries the host name alone, without the port.
		host = destination.getHostName();
		// Dials the proxy with the caller's promise, so that promise completes once the TCP
		// connection to the proxy is up, before the tunnel exists.
		super.connect(ctx, proxyAddress, localAddress, promise);
	}
	
	/**
	 * Not passed on here, so handlers after this one see no channelActive until the proxy answers
	 * 200.
	 */
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// Authority-form request line, for example "CONNECT example.org:443 HTTP/1.1".
		final HttpRequest connectRequest = new DefaultFullHttpRequest(
		    HttpVersion.HTTP_1_1, HttpMethod.CONNECT, destinationUri);
		
		connectRequest.headers().add("Host", host);
		ctx.writeAndFlush(connectRequest);
	}
	
	/**
	 * Messages that are not FullHttpResponse are neither handled nor passed on.
	 */
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Only aggregated responses are handled. Status codes other than 407 and 200 fail the
		// handshake and close the channel.
		if(msg instanceof FullHttpResponse) {
			FullHttpResponse resp = (FullHttpResponse)msg;
			
			// 407 means the proxy wants credentials: the same CONNECT is resent with a
			// Proxy-Authorization header, and each further 407 repeats this step with the new
			// challenge, which lets multi-round schemes continue.
			if(resp.status().code() == 407) {
				DefaultHttpRequest authReq = new DefaultFullHttpRequest(
				    HttpVersion.HTTP_1_1, HttpMethod.CONNECT, destinationUri);
				
				authReq.headers().add("Host", host);
				// The Proxy-Authenticate value is handed to the scheme as the challenge;
				// getResponse throws ProxyConnectException if it cannot answer.
				String authResponse = this.getResponse(
						resp.headers().get("Proxy-Authenticate"), 
				    authReq);
				
				authReq.headers().add(
				    "Proxy-Authorization",authResponse);
				// sync() waits for the write to finish and rethrows a write failure.
				ctx.writeAndFlush(authReq).sync();
			}
			else if(resp.status().code() == 200) {
				
				// Removing codec and aggregator first, then this handler, leaves later handlers
				// receiving raw tunnel bytes untouched.
				ctx.channel().pipeline().remove(PROXY_CODEC_NAME);
				ctx.channel().pipeline().remove(PROXY_CODEC_AGGREGATOR_NAME);
				ctx.channel().pipeline().remove(this);
				
				log.log(LogService.LOG_INFO, "Proxy authentication complete.");
				dumpChannel(ctx.channel());
				
				// The channelActive held back in channelActive above is now fired to the next
				// handler, which can start its own protocol over the tunnel.
				super.channelActive(ctx);
			}
			else {
				// Any other status reports the failure down the pipeline and closes the channel.
				ctx.fireExceptionCaught(new ProxyConnectException("Proxy refused tunnel: " + resp.status()));
				ctx.close();
			}
		}
	}
	
	
	/**
	 * Builds a Proxy-Authorization value: the scheme first parses the challenge, then authenticate
	 * combines the credentials with the adapted request; parse failures, authentication failures
	 * and anything else each become a ProxyConnectException with its own message.
	 */
	private String getResponse(String header, HttpRequest request) throws ProxyConnectException
	{
		org.apache.http.HttpRequest rq = nettyToApache(request);
		if(scheme == null)
			throw new ProxyConnectException("Proxy is requiring authentication but no scheme is configured.");
		try 
		{

			scheme.processChallenge(new BasicHeader("Proxy-Authenticate", header));
			Header authResponse = scheme.authenticate(credentials, rq);
			
			return authResponse.getValue();
		}
		catch(MalformedChallengeException mce) 
		{
			
			throw new ProxyConnectException("Probable proxy type mismatch - Check configuration.",mce);
		}
		catch(AuthenticationException ae)
		{
			throw new ProxyConnectException("Couldn't authenticate against proxy - Check username/password (and domain/workstation if using NTLM)", ae);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			throw new ProxyConnectException("Couldn't authenticate to proxy: " + t.getMessage(), t);
		}
	}
	
	/**
	 * Logs each pipeline entry name and handler class at debug level; called after the proxy
	 * handlers are removed, so it shows the pipeline the tunnel uses.
	 */
	private void dumpChannel(Channel channel)
	{
		log.log(LogService.LOG_DEBUG,"*************** Netty Channel Dump");
		for(Map.Entry<String,ChannelHandler> handlers: channel.pipeline())
			log.log(LogService.LOG_DEBUG,String.format("  %s -> %s", handlers.getKey(), handlers.getValue().getClass().getName()));
		log.log(LogService.LOG_DEBUG,"*************** Netty Channel Dump");
		
	}
	
	
	/**
	 * Every method reads or writes the wrapped Netty request directly, so headers added through
	 * the adapter appear on the request that is later written.
	 */
	private static final org.apache.http.HttpRequest nettyToApache(final HttpRequest request) {
    return new org.apache.http.HttpRequest() {    	
      public RequestLine getRequestLine() {
        // Built from the Netty method, URI and version, for example "CONNECT example.org:443
        // HTTP/1.1".
        return new BasicRequestLine(request.method().name(), request.uri(), getProtocolVersion());
      }
      public ProtocolVersion getProtocolVersion() {
        return new ProtocolVersion(
          request.protocolVersion().protocolName(), 
          request.protocolVersion().majorVersion(),
          request.protocolVersion().minorVersion());
      }
      public boolean containsHeader(String name) {
        return request.headers().contains(name);
      }
      // Compares names with equals, so matching here is case-sensitive.
      public Header[] getHeaders(String name) {
        List<Header> returnList = new ArrayList<>();
        int i = 0;
        for(Map.Entry<String,String> header: request.headers()) {
          if(header.getKey().equals(name)) {
            returnList.add(new BasicHeader(header.getKey(), header.getValue())); 
          }
        }
        return returnList.toArray(new Header[returnList.size()]);
      }
      // Always returns a header object; when the name is absent its value is null.
      public Header getFirstHeader(String name) {
        String value = request.headers().get(name);
        return new BasicHeader(name, value);
      }
      public Header getLastHeader(String name) {
        return getFirstHeader(name);
      }
      public Header[] getAllHeaders() {
        // Array sized from the header count and filled in iteration order.
        Header [] headers = new Header[request.headers().size()];
        int i = 0;
        for(Map.Entry<String,String> entry: request.headers()) {
          headers[i++] = new BasicHeader(entry.getKey(), entry.getValue());
        }
        return headers;
      }
      public void addHeader(Header header) {
        request.headers().add(header.getName(), header.getValue());
      }
      public void addHeader(String name, String value) {
        request.headers().add(name, value);
      }
      public void setHeader(Header header) {
        request.headers().set(header.getName(), header.getValue());
      }
      public void setHeader(String name, String value) {
        request.headers().set(name, value);
      }
			// Each set replaces earlier values, so when a name repeats in the array only its last
			// value remains.
			public void setHeaders(Header[] headers) {
				for (Header header : headers) {
					request.headers().set(header.getName(), header.getValue());
				}
      }
      public void removeHeader(Header header) {
        request.headers().remove(header.getName());
      }
      public void removeHeaders(String name) {
        request.headers().remove(name);
      }
      public HeaderIterator headerIterator() {
        // Iterator removal goes through the entries list, not through the request's headers.
        final List<Map.Entry<String, String>> entries = request.headers().entries();
        final Iterator<Map.Entry<String, String>> iterator = entries.iterator();
        return new HeaderIterator() {
          public boolean hasNext() {
            return iterator.hasNext();
          }
          public Header nextHeader() {
            Map.Entry<String, String> entry = iterator.next();
            return new BasicHeader(entry.getKey(), entry.getValue());
          }
          public Object next() {
            return nextHeader();
          }
          public void remove() {
            iterator.remove();
          }
        };
      }
      public HeaderIterator headerIterator(final String name) {
        final List<String> headers = request. headers().getAll(name);
        final Iterator<String> iterator = headers.iterator();
        return new HeaderIterator() {
          public boolean hasNext() {
            return iterator.hasNext();
          }
          public Header nextHeader() {
            return new BasicHeader(name, iterator.next());
          }
          public Object next() {
            return nextHeader();
          }
          public void remove() {
            iterator.remove();
          }
        };
      }
      // Query parameters decoded from the URI; for a repeated key each setParameter overwrites, so
      // the last value wins. A CONNECT target such as "example.org:443" has no '?', so the result
      // is empty.
      public HttpParams getParams() {
        QueryStringDecoder dec = new QueryStringDecoder(request.uri());
        BasicHttpParams params = new BasicHttpParams();
        for(Map.Entry<String, List<String>> entries: dec.parameters().entrySet()) {
          String key = entries.getKey();
          List<String> values = entries.getValue();
          for(String value: values) {
            params.setParameter(key, value);
          }
        }
        return params;
      }
      public void setParams(HttpParams httpParams) { }
    };
  }
	
	
	
}
