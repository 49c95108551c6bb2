/*
 * Replacement for the cloud service that the cloud client (026_gcs, 027_impl, 028_api, 029_impl) sends to, a server
 * that cannot be had: a small working server on loopback. It accepts the datapack pushes of the HTTP datapack
 * transport (POST <address>/api/v1/ingest, a Smile document compressed with zlib) and keeps them decoded. Point the
 * program's own setting at it: the system property fr.sasa.hapi.address = getAddress().
 */
package stubs.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The cloud service replacement. Start it with {@link #start()}, stop it with {@link #close()}.
 */
public class CloudServer implements AutoCloseable {

    /** The path of the ingest endpoint, below the address. */
    public static final String INGEST_PATH = "/api/v1/ingest";

    /** One datapack received by the ingest endpoint. */
    public static final class Push {
        /** The request headers, names in lower case. */
        public final Map<String, String> headers;
        /** The datapack document, decoded. */
        public final Map<String, Object> body;

        Push(Map<String, String> headers, Map<String, Object> body) {
            this.headers = headers;
            this.body = body;
        }
    }

    private final List<Push> pushes = Collections.synchronizedList(new ArrayList<Push>());
    private EventLoopGroup group;
    private Channel channel;
    private volatile int refuseStatus = -1;
    private volatile String refuseRetryAfter;

    /**
     * Starts listening on loopback, on a free port.
     */
    public CloudServer start() throws InterruptedException {
        group = new NioEventLoopGroup(1);
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(64 * 1024 * 1024),
                                new HttpHandler());
                    }
                }).bind("127.0.0.1", 0).sync().channel();
        return this;
    }

    /**
     * @return the base address of the service, e.g. http://127.0.0.1:PORT
     */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    public int getPort() {
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    /**
     * @return the datapacks received so far, oldest first
     */
    public List<Push> getPushes() {
        synchronized (pushes) {
            return new ArrayList<Push>(pushes);
        }
    }

    /**
     * Makes the service refuse the pushes from now on, as an overloaded service does: it answers the given status
     * with the given Retry-After header (null for none) and keeps nothing; -1 accepts again.
     */
    public void refuse(int status, String retryAfter) {
        this.refuseRetryAfter = retryAfter;
        this.refuseStatus = status;
    }

    public void close() {
        if (channel != null) {
            channel.close().awaitUninterruptibly();
        }
        if (group != null) {
            group.shutdownGracefully(0, 2, java.util.concurrent.TimeUnit.SECONDS).awaitUninterruptibly();
        }
    }

    /**
     * Decodes a datapack body the way the HTTP transport encodes it: zlib (when the Content-Encoding says so), then
     * Smile.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> decode(byte[] body, String encoding) throws IOException {
        byte[] smile = body;
        if ("zlib".equalsIgnoreCase(encoding) || "deflate".equalsIgnoreCase(encoding)) {
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(body);
                ByteArrayOutputStream out = new ByteArrayOutputStream(body.length * 4);
                byte[] buffer = new byte[8192];
                while (!inflater.finished()) {
                    int n = inflater.inflate(buffer);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        throw new IOException("Truncated zlib body");
                    }
                    out.write(buffer, 0, n);
                }
                smile = out.toByteArray();
            } catch (DataFormatException e) {
                throw new IOException("Body is not zlib: " + e.getMessage(), e);
            } finally {
                inflater.end();
            }
        }
        return new ObjectMapper(new SmileFactory()).readValue(smile, Map.class);
    }

    private final class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            HttpResponseStatus status;
            String retryAfter = null;
            if (!request.method().equals(HttpMethod.POST) || !request.uri().startsWith(INGEST_PATH)) {
                status = HttpResponseStatus.NOT_FOUND;
            } else if (refuseStatus != -1) {
                status = HttpResponseStatus.valueOf(refuseStatus);
                retryAfter = refuseRetryAfter;
            } else {
                Map<String, String> headers = new LinkedHashMap<String, String>();
                for (Map.Entry<String, String> header : request.headers()) {
                    headers.put(header.getKey().toLowerCase(), header.getValue());
                }
                try {
                    Map<String, Object> body = decode(ByteBufUtil.getBytes(request.content()),
                            request.headers().get(HttpHeaderNames.CONTENT_ENCODING));
                    pushes.add(new Push(headers, body));
                    status = HttpResponseStatus.OK;
                } catch (IOException e) {
                    status = HttpResponseStatus.BAD_REQUEST;
                }
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
            if (retryAfter != null) {
                response.headers().set(HttpHeaderNames.RETRY_AFTER, retryAfter);
            }
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
