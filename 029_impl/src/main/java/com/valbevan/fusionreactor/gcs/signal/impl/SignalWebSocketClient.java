package com.valbevan.fusionreactor.gcs.signal.impl;

import com.valbevan.fusionreactor.gcs.signal.api.AuthenticationInformation;
import com.valbevan.fusionreactor.gcs.signal.api.IFRProxyConfiguration;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ConnectionEndpointException;
import com.valbevan.fusionreactor.gcs.signal.api.utils.ApiUtils;
import com.valbevan.fusionreactor.gcs.signal.impl.log.FRNettyLoggerFactory;
import com.valbevan.fusionreactor.gcs.signal.impl.mp.MessagePipeline;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocatorMetric;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocket13FrameDecoder;
import io.netty.handler.codec.http.websocketx.WebSocket13FrameEncoder;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.NTLMScheme;
import org.json.simple.parser.JSONParser;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

/**
 * This is the Java WebSocket client interface.
 *
 * It is built on top of the Netty Java NIO framework.
 *
 * The basic operation of this is as follows:
 * <ol>
 * <li> Connect to the remote server indicated by "serverURI".
 * <li> Client sends the WebSocket handshake request
 * <li> Server responds with the WebSocket handshake response
 * <li> Now, continue to send and receive text/binary/etc. WS-compliant messages over it.
 * </ol>
 */
public class SignalWebSocketClient {

	/**
	 * Represents a producer of multi-partial Websocket frames.
	 *
	 * @param <T> the produced frame type
	 */
	private interface FrameProducer<T extends WebSocketFrame> {
		T produce(boolean finalFragment, boolean firstFragment, int rsv, ByteBuf binaryData);
	}

	/**
	 * Two heap arenas, no direct arenas, 4096-byte pages and max order 5, so each pool chunk is
	 * 4096 << 5 = 131072 bytes. The allocator is static and shared by every client instance.
	 */
	private static final PooledByteBufAllocator allocator = new PooledByteBufAllocator(2, 0, 4096, 5);

	@SuppressWarnings("deprecation")
	private static final ByteBufAllocatorMetric allocatorMetric = allocator.metric();
	private static final String LOG_PREFIX = "SignalWebSocketClient";

	/** Time (in ms) to wait for the final frame of a message to be written. */
	private static final long SEND_TIMEOUT = 5000;

	/** Shutdown timeout, in ms. */
	private static final long SHUTDOWN_TIMEOUT = 30000;

	/** Ping reply timeout, in ms. */
	private static final int PING_REPLY_TIMEOUT = 5000;

	/** Maximum amount of time to block while waiting for the handshake with the server. */
	private static final long HANDSHAKE_TIMEOUT = 10000;

	/** Logger. */
	private final LogService log;

	/** How long to wait for a ping before dropping the connection. */
	private final int readTimeout;

	private AuthenticationInformation authenticationInformation;

	/** Holds the actual proxy configurator. */
	private IFRProxyConfiguration proxyConfig;

	private BundleContext context;

	/** Stores the server URI passed into the ctor. */
	private final URI serverURI;

	/** Stores the message pipeline passed into the ctor. */
	private final MessagePipeline pipeline;

	/** Stores the event bus passed into the ctor. */
	private final EventAdmin bus;

	/** Permit retrieval of API utilities. */
	private ApiUtils utils = new ApiUtils();

	/** JSON parser. */
	private JSONParser parser;

	/** Stores the current EPC channel. */
	private Channel channel;

	/** Maximum payload length per frame; configurable via the "fr.gcs.netty.framesize" system property. */
	private int maxPayloadLength = Integer.getInteger("fr.gcs.netty.framesize", 3291641);

	/** Specifies a topic where disconnection notifications for Websockets are sent. */
	public static final String TOPIC_SERVER_DISCONNECT = "com/valbevan/fusionreactor/gcs/signal/impl/ws_disconnect";

	/**
	 * Specifies a topic where disconnection notifications for individual Websocket message read cycles are broadcast.
	 */
	public static final String TOPIC_MESSAGE_DISCONNECT = "com/valbevan/fusionreactor/gcs/sisgnal/impl/message_disconnect";

	/**
	 * Creates the WebSocket endpoint connection and connects it to the server.
	 *
	 * @param context the bundle context.
	 * @param serverURI the server URI to connect to, of the form "ws://host:port/" or "wss://host:port/". Using the
	 *            "wss://" scheme means SSL/TLS will be used.
	 * @param pipeline the {@link MessagePipeline} to use for communications on this channel.
	 * @param bus the event bus associated with this connection.
	 * @param proxyConfig the proxy configuration.
	 * @param pingInterval the ping interval in ms; the read timeout is this value + 5 seconds.
	 * @throws ConnectionEndpointException if the connection cannot be established.
	 */
	public SignalWebSocketClient(BundleContext context, URI serverURI,
								 MessagePipeline pipeline, EventAdmin bus, IFRProxyConfiguration proxyConfig,
								 int pingInterval) throws ConnectionEndpointException {

		this.context = context;
		this.serverURI = serverURI;
		this.pipeline = pipeline;
		this.bus = bus;
		this.log = LogTools.getLog(context, LOG_PREFIX);
		// This replaces Netty's default logger factory for the whole JVM, not just this
		// connection.
		InternalLoggerFactory.setDefaultFactory(new FRNettyLoggerFactory(log));

		this.proxyConfig = proxyConfig;
		// The read timeout is the ping interval plus 5 seconds. For example, a 30000 ms ping
		// interval gives 35000 ms. A server that pings on schedule keeps the ReadTimeoutHandler
		// from firing.
		this.readTimeout = pingInterval + PING_REPLY_TIMEOUT;

		start();
	}

	/**
	 * Sets the authentication information on this channel.
	 *
	 * @param authenticationInformation
	 */
	public void setAuthenticationInformation(AuthenticationInformation authenticationInformation) {
		this.authenticationInformation = authenticationInformation;
		if (this.authenticationInformation.isServerFeature("simple_compress_gzip"))
			log.log(LogService.LOG_INFO, "Control Channel:  compressed frames enabled.");

	}

	/** SSL startup latch. */
	private CountDownLatch sslStartupLock = new CountDownLatch(1);

	/** Semaphore for connection/disconnection. */
	private final static Object startStopSemaphore = new Object();

	/** Initializes the connection. */
	void start() throws ConnectionEndpointException {
		// The lock is static, so start() and close() are serialized across all instances, not just
		// this one.
		synchronized (startStopSemaphore) {
			log.log(LogService.LOG_DEBUG, proxyConfig.dump());
			handler = new NettyChannelInboundHandler();

			/* Setup SSL/TLS if required. */
			SslContext sslContext;
			try {
				// Only the "wss" scheme gets TLS. Any other scheme, including "ws", leaves
				// sslContext null.
				sslContext = !serverURI.getScheme().equals("wss") ? null : SslContextBuilder
					.forClient().build();
			} catch (SSLException e) {
				throw new ConnectionEndpointException("While preparing an SSL context.", e);
			} catch (Throwable t) {
				log.log(LogService.LOG_DEBUG, "Throwable "+t.getClass().getName()+", while prepping SSL.", t);
				throw new ConnectionEndpointException("Unknown exception while preparing an SSL context", t);
			}

			/** Initialize an event loop group of two daemon threads. */
			group = new NioEventLoopGroup(2, new ThreadFactory() {
				public Thread newThread(Runnable r) {
					final Thread t = new Thread(r);
					t.setName("FusionReactor - Cloud - Netty Thread Group - " + t.getName());
					t.setDaemon(true);
					return t;
				}
			});

			// This returns null when the proxy is disabled. One handler instance is built per
			// start() and added to the channel created by this bootstrap.
			final ChannelHandler proxyHandler = getProxyHandler();

			/** Create new bootstrap and init the WS connect cycle. */
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.option(ChannelOption.ALLOCATOR, allocator);
			bootstrap.group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					log.log(LogService.LOG_DEBUG, "SocketConfig:"+ch.config()+" "+ch.config().getOptions());
					ChannelPipeline pipeline = ch.pipeline();
					if (proxyHandler != null) {
						// The proxy handler goes first so the CONNECT tunnel is set up before any
						// TLS or HTTP bytes pass through it.
						pipeline.addLast(proxyHandler);
					}

					if (sslContext != null) {
						/** Add SSL handler before the HTTP codec. */
						pipeline.addLast(sslContext.newHandler(ch.alloc(), serverURI.getHost(), serverURI.getPort()));
					}

					// The handler names passed here are what later lookups in the pipeline refer
					// to.
					pipeline.addLast("ReadTimeoutHandler ("+readTimeout+")", new ReadTimeoutHandler(readTimeout,TimeUnit.MILLISECONDS));
					pipeline.addLast("HTTPClientCodec", new HttpClientCodec());
					// The aggregator turns the handshake reply into one FullHttpResponse, which
					// channelRead0 casts to directly. Replies larger than 8192 bytes are rejected
					// by the aggregator.
					pipeline.addLast("HTTPObjectAggregator", new HttpObjectAggregator(8192));

					pipeline.addLast("SignalWebSocket-InboundHandler", handler);
				}
			});

			try {
				log.log(LogService.LOG_INFO,"Connecting to "+serverURI);

				// The handshaker is created before connect() because channelActive uses it to send
				// the upgrade request as soon as the socket is up.
				handshaker = WebSocketClientHandshakerFactory.newHandshaker(
						serverURI, WebSocketVersion.V13, null, false, new DefaultHttpHeaders()
				);

				// URI.getPort() returns -1 when the URI has no port. In that case "ws" maps to 80,
				// and every other scheme maps to 443.
				int port = serverURI.getPort();
				if (port == -1){
					if (serverURI.getScheme().equals("ws")){
						port = 80;
					} else {
						port = 443;
					}
				}

				channel = bootstrap.connect(serverURI.getHost(), port).sync().channel();
				log.log(LogService.LOG_DEBUG, "ChannelConfig:"+channel.config()+" "+channel.config().getOptions());
				// await() with a timeout returns after at most HANDSHAKE_TIMEOUT ms even if the
				// handshake has not finished. A handshake that did not succeed in time is turned
				// into an exception here.
				if (!handshakeFuture.await(HANDSHAKE_TIMEOUT) || !handshakeFuture.isSuccess()) {
					throw new ConnectionEndpointException("Handshake did not complete.");
				}
				log.log(LogService.LOG_INFO, "Websocket Handshaker:  Handshake complete;  maximum payload length is " + handshaker.maxFramePayloadLength() + " bytes.  Actual payload length has been set to " + maxPayloadLength);

				/** On SSL channels, re-insert the WebSocket frame decoder and encoder directly after the SslHandler. */
				if (sslContext != null){
					log.log(LogService.LOG_INFO, "Using SSL channel.");

					// These remove the frame codecs that finishHandshake installed.
					channel.pipeline().remove(WebSocket13FrameDecoder.class);
					channel.pipeline().remove(WebSocket13FrameEncoder.class);

					// "SslHandler#0" is the name Netty generates for the first unnamed SslHandler
					// added in initChannel, so this relies on that handler being added without a
					// name. The decoder is told not to expect masked frames, because
					// server-to-client frames are unmasked under RFC 6455. The encoder below
					// masks, as a client must.
					channel.pipeline().addAfter("SslHandler#0", "ws-decoder", new WebSocket13FrameDecoder(false, false, handshaker.maxFramePayloadLength()));
					channel.pipeline().addAfter("ws-decoder", "ws-encoder", new WebSocket13FrameEncoder(true));
				}

				_dump_channel(channel);
				if (!channel.isActive()){
					throw new ConnectionEndpointException("Channel is not active.");
				}

			} catch (InterruptedException e){
				// Any failure tears down the event loop group on a separate thread before
				// rethrowing, so a failed start does not leave NIO threads running.
				shutdown();
				throw new ConnectionEndpointException("While connecting to "+serverURI.toString(),e);
			} catch (Throwable t){
				shutdown();
				throw new ConnectionEndpointException("While connecting to "+serverURI.toString(),t);
			}

			log.log(LogService.LOG_INFO,"Connected");
		}
	}

	private final ChannelHandler getProxyHandler(){
		if (!proxyConfig.isEnabled()){
			return null;
		}

		SocketAddress sa = new InetSocketAddress(proxyConfig.getHost(),proxyConfig.getPort());

		// A null auth type is treated as "basic". An unrecognised type tunnels through the proxy
		// with no credentials.
		if (proxyConfig.getAuthType()==null || proxyConfig.getAuthType().equalsIgnoreCase("basic")){
			return new NettyHttpConnectTunnelProxy(sa,
				LogTools.getLog(context,"NettyProxyBridge-Basic"),
				new UsernamePasswordCredentials(proxyConfig.getUsername(),proxyConfig.getPassword()),
				new BasicScheme());
		} else if (proxyConfig.getAuthType().equalsIgnoreCase("digest")){
			return new NettyHttpConnectTunnelProxy(sa,
				LogTools.getLog(context,"NettyProxyBridge-Digest"),
				new UsernamePasswordCredentials(proxyConfig.getUsername(),proxyConfig.getPassword()),
				new DigestScheme());
		} else if (proxyConfig.getAuthType().equalsIgnoreCase("ntlm")){
			return new NettyHttpConnectTunnelProxy(sa,
				LogTools.getLog(context,"NettyProxyBridge-NTLM"), new NTCredentials(
					proxyConfig.getUsername(),
					proxyConfig.getPassword(),
					proxyConfig.getWorkstation(),
					proxyConfig.getDomain()),
				new NTLMScheme());
		} else {
			return new NettyHttpConnectTunnelProxy(sa, LogTools.getLog(context, "NettyProxyBridge-None"), null, null);
		}
	}

	private boolean connected = false;
	/**
	 * Returns true iff the WS handshake is finished.
	 *
	 * @return
	 */
	public boolean connected() {
		return connected;
	}

	/** If true, disconnect events are not dispatched. */
	private boolean inhibitDisconnectEvent = false;

	/**
	 * Sets whether disconnect events are suppressed.
	 *
	 * @param inhibit
	 */
	public void setInhibitDisconnectEvent(boolean inhibit) {
		inhibitDisconnectEvent = inhibit;
	}

	/**
	 * Invoked when the channel is closed, either by a close frame from the server or because the channel went
	 * inactive. Dispatches a disconnect event unless inhibited, then closes the client.
	 *
	 * @param code the exit code; -1 means no disconnect event is sent, -2 means the channel went inactive.
	 * @param reason the reason for the exit (see code).
	 * @param remote if true, the close was initiated by the server.
	 */
	private void doClose(int code, String reason, boolean remote) {
		log.log(LogService.LOG_DEBUG, "<-CLOSE->: " + code + ", " + reason + ", " + remote);
		// Code -1 never produces an event. A remote close with any other code produces one. Code
		// -2 produces one even though it is not remote. Inhibiting suppresses all of these cases.
		// close() still runs in every case.
		if (code != -1 && remote && !inhibitDisconnectEvent) {
			bus.sendEvent(new Event(TOPIC_SERVER_DISCONNECT , (Dictionary<String, ?>) null));
		} else {
			/** Special case:  code -2 means the channel went inactive. */
			if (code == -2 && !inhibitDisconnectEvent){
				bus.sendEvent(new Event(TOPIC_SERVER_DISCONNECT , (Dictionary<String, ?>) null));
			}
		}

		close();
	}

	class NettyChannelInboundHandler extends SimpleChannelInboundHandler<Object> {

		@Override
		public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
			// The promise is created when the handler joins the pipeline, before connect()
			// returns. This guarantees start() has a handshakeFuture to wait on.
			handshakeFuture = ctx.newPromise();
		}

		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception {
			// This sends the HTTP upgrade request as soon as the TCP (or proxy tunnel) connection
			// is active.
			handshaker.handshake(ctx.channel());
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			connected = false;
			// doClose ends in close(), which waits for the event loop group to terminate. It runs
			// on its own thread because this callback executes on one of that group's event loop
			// threads.
			new Thread() {
				@Override
				public void run() {
					Thread.currentThread().setName("FusionReactor - Cloud - Netty Shutdown Thread");
					doClose(-2,null,false);
				}
			}.start();
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
			Channel ch = ctx.channel();
			// Until the handshake completes, the only expected inbound message is the aggregated
			// upgrade response.
			if (!handshaker.isHandshakeComplete()) {
				handshaker.finishHandshake(ch, (FullHttpResponse) msg);
				handshakeFuture.setSuccess();
				// connected becomes true only after the upgrade response has been accepted.
				// Inactivity and exceptions set it back to false.
				connected = true;
				return;
			}

			if (msg instanceof FullHttpResponse) {
				FullHttpResponse response = (FullHttpResponse) msg;
				throw new IllegalStateException(
					"Unexpected FullHttpResponse (getStatus=" + response.status() +
						", content=" + response.content().toString(CharsetUtil.UTF_8) + ')');
			}

			WebSocketFrame frame = (WebSocketFrame) msg;
			if (frame instanceof TextWebSocketFrame) {
				TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
				pipeline.receiveQueueAdd(textFrame.text());
				log.log(LogService.LOG_DEBUG, "[NETTY][<<] " + textFrame.text());
			}

			/** Handle GZIP compressed frames. */
			if (frame instanceof BinaryWebSocketFrame){
				// The whole frame payload is copied out before decompression. Continuation frames
				// are not reassembled here, so each binary frame must hold a complete gzip stream.
				byte[] bufferBytes = new byte[frame.content().readableBytes()];
				frame.content().readBytes(bufferBytes);

				/** Create the byte buffer stream. */
				ByteArrayInputStream bin = new ByteArrayInputStream(bufferBytes);
				GZIPInputStream is = new GZIPInputStream(bin);

				// An unpooled heap buffer grows past its initial capacity as needed, and array()
				// exposes its backing array for the String below.
				ByteBuf stringBytes = Unpooled.buffer(bufferBytes.length);
				int read = 0, total = 0;
				byte[] intermediateBuffer = new byte[1024];
				do {
					read = is.read(intermediateBuffer);
						total += read;
						if (read>0) {
							// The limit is checked against the running decompressed size before
							// the chunk is written. Oversized output is rejected without being
							// buffered in full.
							if (total > maxPayloadLength) {
								throw new IllegalStateException(
									"Decompressed frame exceeds the maximum payload length of " + maxPayloadLength + " bytes.");
							}
							stringBytes.writeBytes(intermediateBuffer, 0, read);
						}
					} while (read > 0);

				// The final read returns -1, and that -1 has already been added to total, so total
				// + 1 is the number of decompressed bytes. For example, 300 bytes followed by -1
				// leaves total at 299, and the string spans 300 bytes.
				String outputFrame = new String(stringBytes.array(), 0, total+1, "UTF-8");

				pipeline.receiveQueueAdd(outputFrame);
				// This is the compressed size as a percentage of the decoded size. For example,
				// 250 compressed bytes that decode to 1000 bytes log as "GZIP 25%".
				float ratio = (bufferBytes.length / (float) outputFrame.getBytes("UTF-8").length) * 100f;
				String compressedInfo = "GZIP " + (int) ratio + "%";
				log.log(LogService.LOG_DEBUG, "[NETTY][<<" + compressedInfo + "<<] " + outputFrame);
			} else if (frame instanceof PongWebSocketFrame) {
				/** Pong frames are ignored. */
			} else if (frame instanceof CloseWebSocketFrame) {
				log.log(LogService.LOG_DEBUG, "[NETTY][X] " + ((CloseWebSocketFrame) frame).statusCode() + ", " + ((CloseWebSocketFrame) frame).reasonText());

				CloseWebSocketFrame close = (CloseWebSocketFrame) frame;
				// Close events go through doClose on a separate thread, because close() waits for
				// this event loop group to terminate. channelInactive also calls doClose(-2).
				final int closeCode = close.statusCode();
				final String closeReason = close.reasonText();
				new Thread() {
					@Override
					public void run() {
						Thread.currentThread().setName("FusionReactor - Cloud - Netty Shutdown Thread");
						doClose(closeCode, closeReason, true);
					}
				}.start();

				/** Close the channel. */
				ch.close();

			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			nettyChannelException = cause;
			log.log(LogService.LOG_WARNING, "Warning: This instance can't open a control channel to Cloud. Exception message follows:  " + cause.getMessage() + " - a " + cause.getClass());

			// The promise is failed only if the handshake has not already succeeded, because a
			// promise can complete only once.
			if (!handshakeFuture.isDone()) {
				handshakeFuture.setFailure(cause);
			}

			shutdown();
			connected = false;
		}

	}

	private void shutdown(){

		/** Spawn a new thread to keep this off the Netty thread. */
		new Thread(){
			@Override
			public void run() {
				Thread.currentThread().setName("FusionReactor - Cloud - Netty Shutdown Thread");
				close();
			}
		}.start();

	}

	/** Set once the client has been closed. */
	volatile boolean closed = false;

	/** Stores the Netty ChannelException that aborted the connection, if there was one. */
	private Throwable nettyChannelException;

	/** Stores the handler instance. */
	private NettyChannelInboundHandler handler;

	/** Stores the handshaker. */
	private WebSocketClientHandshaker handshaker;

	/** Stores the handshake future. */
	private ChannelPromise handshakeFuture;

	/**
	 * Closes the current connection by shutting down the Netty event loop group.
	 *
	 * @see {@link #closeBlocking()}
	 */
	@SuppressWarnings("deprecation")
	public void close() {

		// This is an unlocked fast path on the volatile flag. The check is repeated under the lock
		// so that exactly one caller performs the shutdown.
		if (closed) return;

		synchronized (startStopSemaphore) {
			if (closed) return;
			closed = true;

			if (group != null) {
				boolean ranToTimeout = false;

				try {
					// With the "fr.gcs.netty.fullshutdown" property set, this uses Netty's default
					// quiet period and timeout and waits with no bound.
					if (Boolean.getBoolean("fr.gcs.netty.fullshutdown")){
						group.shutdownGracefully().sync();
					} else {
						// A zero quiet period with a 5-second timeout, waited on for at most 5000
						// ms. ranToTimeout is true when the group terminated within that wait.
						ranToTimeout = group.shutdownGracefully(0, 5, TimeUnit.SECONDS).await(5000);
					}

				} catch (Throwable t) {
					/** Swallow it. */
				}

				if (!ranToTimeout){
					log.log(LogService.LOG_DEBUG, "Netty group - shutdown ran to timeout");
				}

				// Clearing group makes later calls skip the shutdown. The closed flag already
				// blocks re-entry.
				group = null;
			}
		}


	}

	/** Stores the NIO thread group reference. */
	private EventLoopGroup group;

	/**
	 * Closes the current connection; same as {@link #close()}.
	 *
	 * @see {@link #close()}
	 */
	public void closeBlocking() throws InterruptedException {
		close();
	}

	/**
	 * Sends a message as text frames, or as GZIP compressed binary frames if the server supports compression. Messages
	 * larger than the maximum payload length are split into continuation frames.
	 *
	 * @param text the message to send.
	 */
	@SuppressWarnings("deprecation")
	public synchronized void send(String text) {
		try {
			String inString;
			// Compression is used only when the server advertised "simple_compress_gzip" and the
			// WS_COMPRESSOR switch is on. Before authentication information is set, messages go as
			// text.
			if (authenticationInformation !=null &&
				authenticationInformation.isServerFeature("simple_compress_gzip") &&
				SignalComponent.WS_COMPRESSOR) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(text.length());
				GZIPOutputStream gzip = new GZIPOutputStream(bos);
				gzip.write(text.getBytes("UTF-8"));
				gzip.close();

				byte[] compressed = bos.toByteArray();
				bos.close();

				// Example: 1000 text bytes compressing to 250 bytes logs "[>>GZIP 25%>>]".
				float ratio = (compressed.length / (float) text.getBytes().length) * 100f;
				inString = "[>>GZIP " + (int) ratio + "%>>]";

				sendChunked(compressed, new FrameProducer<WebSocketFrame>() {
					@Override
					public WebSocketFrame produce(boolean finalFragment, boolean firstFragment,  int rsv, ByteBuf binaryData) {
						// Per RFC 6455, only the first fragment carries the data opcode (binary or
						// text). Every later fragment must be a continuation frame.
						if (firstFragment){
							return new BinaryWebSocketFrame(finalFragment, rsv, binaryData);
						} else {
							return new ContinuationWebSocketFrame(finalFragment, rsv, binaryData);
						}
					}
				});
			} else {
				byte[] binaryData = text.getBytes(Charset.forName("UTF-8"));
				sendChunked(binaryData, new FrameProducer<WebSocketFrame>() {
					@Override
					public WebSocketFrame produce(boolean finalFragment, boolean firstFragment, int rsv, ByteBuf binaryData) {
						if (firstFragment) {

							return new TextWebSocketFrame(finalFragment, rsv, binaryData);
						} else {
							return new ContinuationWebSocketFrame(finalFragment, rsv, binaryData);
						}
					}
				});

				inString = "";
			}

			log.log(LogService.LOG_DEBUG, "[NETTY][>>]" + inString + " " + text);
			log.log(LogService.LOG_DEBUG, "[Allocator] heap="+ allocatorMetric.usedHeapMemory()+" direct="+allocatorMetric.usedDirectMemory());
		} catch (InterruptedException e){
			// An interrupted send is logged and dropped. Frames already written may have left only
			// part of the message on the wire.
			log.log(LogService.LOG_WARNING, "Send of WS frame aborted due to interruption - shutdown/relicense.");
		} catch (Throwable t){
			t.printStackTrace();
			log.log(LogService.LOG_WARNING, "Exception compressing WS message. Sending as text.", t);
		}
	}

	/**
	 * Send data in max-sized chunks to accommodate multiframe write.
	 *
	 * @param data
	 * @throws InterruptedException
	 */
	private <T extends WebSocketFrame> void sendChunked(byte [] data, FrameProducer<T> producer) throws InterruptedException {
		int ptr = 0;
		// An empty array gives size 0, so the loop never runs and no frame is sent.
		int size = Math.min(data.length, maxPayloadLength);
		boolean firstFragment = true;

		while (size > 0) {
			// A fragment is final when the bytes remaining, counted from ptr, fit in one payload.
			// Example with the default 3291641: 7000000 bytes go as 3291641, 3291641 and 416718,
			// and only the last is final.
			boolean finalFragment = (data.length - ptr <= maxPayloadLength);
			WebSocketFrame frame = producer.produce(finalFragment, firstFragment, 0, Unpooled.buffer().writeBytes(data, ptr, size));
			firstFragment = false;
			if (frame.isFinalFragment()) {
				log.log(LogService.LOG_DEBUG, "[NETTY][>>+] Sending final frame "+frame.getClass().getSimpleName()+". Computed size: "+size+", actual frame: "+frame.content().toString());
				// Only the final frame is flushed, and only that frame is waited on, for up to
				// SEND_TIMEOUT ms. Earlier fragments written without a flush go out with it, in
				// order.
				channel.writeAndFlush(frame).await(SEND_TIMEOUT);
			} else {
				log.log(LogService.LOG_DEBUG, "[NETTY][>>+] Sending frame "+frame.getClass().getSimpleName()+". Computed size: "+size+", actual frame: "+frame.content().toString());
				channel.write(frame);
			}

			ptr += size;
			// size reaches 0 exactly when ptr equals data.length, which ends the loop.
			size = Math.min(data.length - ptr, maxPayloadLength);
		}
	}

	public void _dump_channel(Channel channel){
		log.log(LogService.LOG_DEBUG,"********************************************************************");
		log.log(LogService.LOG_DEBUG, "Netty channel dump:\n");

		for (Map.Entry<String,ChannelHandler> chanEntry : channel.pipeline()){
			log.log(LogService.LOG_DEBUG,"\t"+chanEntry.getKey()+"\t"+chanEntry.getValue().toString());
		}

		log.log(LogService.LOG_DEBUG,"Channel active: "+channel.isActive());

		log.log(LogService.LOG_DEBUG,"********************************************************************");
	}

	public Throwable getNettyChannelException() {
		return nettyChannelException;
	}
}
