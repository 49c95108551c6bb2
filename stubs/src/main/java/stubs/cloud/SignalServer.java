/*
 * Replacement for the signal (control channel) endpoint of the cloud service that the signal client (028_api,
 * 029_impl) connects to, a server that cannot be had: a small working WebSocket server on loopback. It reads the
 * client's JSON messages (text frames, or gzip compressed binary frames once both sides have the feature
 * simple_compress_gzip), keeps them decoded, answers each connection request with an ack (or, when told to, a nak),
 * and sends the immediate commands ({"type":"ir",...}) that the client's responders answer. Point the program's own
 * setting at it: fr.gcs.client.endpoint = getEndpoint().
 */
package stubs.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

/**
 * The signal endpoint replacement. Start it with {@link #start()}, stop it with {@link #close()}.
 */
public class SignalServer implements AutoCloseable {

    /** The feature by which client and server agree on gzip compressed binary frames. */
    public static final String GZIP_FEATURE = "simple_compress_gzip";

    private static final int MAX_MESSAGE = 64 * 1024 * 1024;
    private static final AttributeKey<Boolean> ACCEPTED = AttributeKey.valueOf("signal.accepted");

    /** One message received from a client. */
    public static final class Received {
        /** The message, decoded from its JSON. */
        public final Map<String, Object> message;
        /** True if it came as a gzip compressed binary frame. */
        public final boolean compressed;

        Received(Map<String, Object> message, boolean compressed) {
            this.message = message;
            this.compressed = compressed;
        }

        public Object get(String key) {
            return message.get(key);
        }
    }

    private final ObjectMapper json = new ObjectMapper();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private final Deque<Long[]> refusals = new ArrayDeque<Long[]>();
    private final AtomicLong irmids = new AtomicLong(1000);
    private EventLoopGroup group;
    private Channel channel;
    private ChannelGroup clients;
    private volatile Channel current;

    /**
     * Starts listening on loopback, on a free port.
     */
    public SignalServer start() throws InterruptedException {
        group = new NioEventLoopGroup(1);
        clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        clients.add(ch);
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(64 * 1024),
                                new WebSocketServerProtocolHandler("/", null, false, MAX_MESSAGE),
                                new WebSocketFrameAggregator(MAX_MESSAGE), new FrameHandler());
                    }
                }).bind("127.0.0.1", 0).sync().channel();
        return this;
    }

    /**
     * @return the address the client connects to, e.g. ws://127.0.0.1:PORT/
     */
    public String getEndpoint() {
        return "ws://127.0.0.1:" + ((InetSocketAddress) channel.localAddress()).getPort() + "/";
    }

    /**
     * Makes the server refuse the next connection request with a nak, carrying a disconnect instruction with the given
     * delay in ms (null for none). Refusals queue up; once none is left, connection requests are accepted.
     */
    public void refuseNext(Long disconnectDelay) {
        synchronized (refusals) {
            refusals.add(new Long[] { disconnectDelay });
        }
    }

    /**
     * @return every message received so far, oldest first
     */
    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<Received>(received);
        }
    }

    /**
     * @return the connection requests received so far
     */
    public List<Received> getConnectionRequests() {
        List<Received> requests = new ArrayList<Received>();
        for (Received r : getReceived()) {
            if ("connect".equals(r.get("type"))) {
                requests.add(r);
            }
        }
        return requests;
    }

    /**
     * Sends an immediate command to the client connected last (and accepted).
     *
     * @return the irmid of the command, by which its answer is found
     */
    public String sendImmediate(String command, Map<String, Object> detail) throws IOException {
        Channel ch = current;
        if (ch == null || !ch.isActive()) {
            throw new IOException("No client is connected.");
        }
        String irmid = String.valueOf(irmids.incrementAndGet());
        Map<String, Object> ir = new LinkedHashMap<String, Object>();
        ir.put("type", "ir");
        ir.put("irmid", irmid);
        ir.put("command", command);
        ir.put("detail", detail);
        ch.writeAndFlush(new TextWebSocketFrame(json.writeValueAsString(ir))).awaitUninterruptibly(5000);
        return irmid;
    }

    /**
     * Waits up to the given time for the answer (an ack or a nak) with the given irmid.
     *
     * @return the answer, or null if none came in time
     */
    public Received awaitReply(String irmid, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        do {
            for (Received r : getReceived()) {
                if (irmid.equals(String.valueOf(r.get("irmid")))
                        && ("ack".equals(r.get("type")) || "nak".equals(r.get("type")))) {
                    return r;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /**
     * @return true if a client is connected and accepted
     */
    public boolean isClientConnected() {
        Channel ch = current;
        return ch != null && ch.isActive();
    }

    /**
     * Drops every client connection at once, as a failing service does (no close frame).
     */
    public void dropConnections() {
        clients.close().awaitUninterruptibly(5000);
    }

    public void close() {
        if (clients != null) {
            clients.close().awaitUninterruptibly(5000);
        }
        if (channel != null) {
            channel.close().awaitUninterruptibly();
        }
        if (group != null) {
            group.shutdownGracefully(0, 2, TimeUnit.SECONDS).awaitUninterruptibly();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> decode(WebSocketFrame frame) throws IOException {
        if (frame instanceof TextWebSocketFrame) {
            return json.readValue(((TextWebSocketFrame) frame).text(), Map.class);
        }
        InputStream in = new GZIPInputStream(new ByteBufInputStream(frame.content()));
        try {
            return json.readValue(in, Map.class);
        } finally {
            in.close();
        }
    }

    /** Answers a connection request: an ack with the connection information, or a queued refusal. */
    private Map<String, Object> answerConnect(Map<String, Object> request, ChannelHandlerContext ctx) {
        Long[] refusal;
        synchronized (refusals) {
            refusal = refusals.poll();
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (refusal != null) {
            answer.put("type", "nak");
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("code", 1001L);
            error.put("id", "CRR");
            error.put("message", "Connection request refused");
            answer.put("error", error);
            if (refusal[0] != null) {
                Map<String, Object> disconnect = new LinkedHashMap<String, Object>();
                disconnect.put("type", "disconnect");
                disconnect.put("reason", "Refused by the service");
                disconnect.put("delay", refusal[0]);
                answer.put("disconnect", disconnect);
            }
            return answer;
        }
        List<String> features = new ArrayList<String>();
        Object clientFeatures = request.get("client_features");
        if (clientFeatures instanceof List && ((List<?>) clientFeatures).contains(GZIP_FEATURE)) {
            features.add(GZIP_FEATURE);
        }
        Map<String, Object> service = new LinkedHashMap<String, Object>();
        service.put("tier", 1);
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("service", service);
        info.put("server_features", features);
        answer.put("type", "ack");
        answer.put("connection_info", info);
        ctx.channel().attr(ACCEPTED).set(Boolean.TRUE);
        current = ctx.channel();
        return answer;
    }

    private final class FrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
            if (!(frame instanceof TextWebSocketFrame) && !(frame instanceof BinaryWebSocketFrame)) {
                return;
            }
            Map<String, Object> message;
            try {
                message = decode(frame);
            } catch (IOException e) {
                ctx.close();
                return;
            }
            received.add(new Received(message, frame instanceof BinaryWebSocketFrame));
            if ("connect".equals(message.get("type")) && ctx.channel().attr(ACCEPTED).get() == null) {
                ctx.writeAndFlush(new TextWebSocketFrame(json.writeValueAsString(answerConnect(message, ctx))));
            }
        }
    }
}
