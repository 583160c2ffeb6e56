/*
 * Drives a VPN login exchange over an HTTP client pipeline. Once TLS completes, userEventTriggered
 * sends a client signature packet. channelRead0 gathers each HTTP response body into one buffer
 * and parses it as a Packet when the last chunk arrives. An error packet becomes a typed
 * exception, a hello packet is answered with an auth packet built from the LoginData, and a
 * welcome packet stores server routes and fires the handshake-complete event. Any other packet
 * raises NotVpnServerException, which Netty passes to the pipeline's exceptionCaught like the
 * other exceptions thrown here.
 */
package com.zalvono.vpnplus.core.handlers;

import android.util.Log;

import com.zalvono.vpnplus.core.LoginData;
import com.zalvono.vpnplus.core.PacketGenerator;
import com.zalvono.vpnplus.core.ServerRoute;
import com.zalvono.vpnplus.core.TapInterface;
import com.zalvono.vpnplus.core.events.TunnelEvent;
import com.zalvono.vpnplus.core.packet.Packet;
import com.zalvono.vpnplus.exceptions.DuplicateLoginException;
import com.zalvono.vpnplus.exceptions.ExceedLicenseLimitException;
import com.zalvono.vpnplus.exceptions.KickedOutException;
import com.zalvono.vpnplus.exceptions.NoPermissionException;
import com.zalvono.vpnplus.exceptions.NotVpnServerException;
import com.zalvono.vpnplus.exceptions.UnknownException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.util.CharsetUtil;

import java.util.List;

public class HttpHandler extends SimpleChannelInboundHandler<HttpObject> {

    private static final String TAG = "HttpHandler";

    /**
     * Collects body bytes from every HttpContent chunk up to LastHttpContent. Chunks must be
     * copied because SimpleChannelInboundHandler releases each message after channelRead0 returns.
     */
    private ByteBuf httpContent = Unpooled.buffer();
    private LoginData loginData;

    public HttpHandler(LoginData loginData) {
        this.loginData = loginData;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {

        if (msg instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) msg;
            printHeader(response);
        }

        if (msg instanceof HttpContent) {

            HttpContent content = (HttpContent) msg;

            // Logging decodes the bytes without moving the reader index, so the copy that follows
            // still takes the whole chunk.
            printContent(content);

            httpContent.writeBytes(content.content());
            if (content instanceof LastHttpContent) {

                // Only the complete body is parsed, so a packet split over several chunks is seen
                // whole.
                Packet packet = new Packet(httpContent);

                if (packet.isErrorPacket()) {
                    handleErrorPacket(packet);
                    return;
                }

                if (packet.isHelloPacket()) {
                    ctx.channel().writeAndFlush(PacketGenerator.getAuthPacket(loginData));
                    return;
                }

                if (packet.isWelcomePacket()) {
                    processRoutingRules(packet);
                    ctx.pipeline().fireUserEventTriggered(TunnelEvent.VPN_HANDSHAKE_COMPLETE_EVENT);
                    return;
                }

                Log.d(TAG, "Neither Hello nor Welcome Packet");
                throw new NotVpnServerException("not vpn server exception");

            }
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {

        if (evt instanceof SslHandshakeCompletionEvent) {

            SslHandshakeCompletionEvent sslEvent = (SslHandshakeCompletionEvent) evt;

            // Compared by identity because SUCCESS is a shared constant. A failed handshake sends
            // no signature; its cause is raised through the pipeline's exceptionCaught path
            // instead.
            if (evt == SslHandshakeCompletionEvent.SUCCESS) {
                ctx.writeAndFlush(PacketGenerator.getClientSignaturePacket(loginData.getServerAddress()));
            } else {
                Log.d(TAG, "ssl handshake failed");
                ctx.pipeline().fireExceptionCaught(sslEvent.cause());
            }

        }

        // Forwarding keeps the TLS event and other events visible to handlers further down the
        // pipeline.
        super.userEventTriggered(ctx, evt);
    }

    private void printHeader(HttpResponse httpResponse) {
        Log.d(TAG, "STATUS: " + httpResponse.status());
        Log.d(TAG, "VERSION: " + httpResponse.protocolVersion());
        if (!httpResponse.headers().isEmpty()) {
            for (CharSequence name : httpResponse.headers().names()) {
                for (CharSequence value : httpResponse.headers().getAll(name)) {
                    Log.d(TAG, "HEADER: " + name + " = " + value);
                }
            }
        }
        if (HttpUtil.isTransferEncodingChunked(httpResponse)) {
            Log.d(TAG, "CHUNKED CONTENT {");
        } else {
            Log.d(TAG, "CONTENT {");
        }
    }

    private void printContent(HttpContent httpContent) {
        Log.d(TAG, httpContent.content().toString(CharsetUtil.UTF_8));
        if (httpContent instanceof LastHttpContent) {
            Log.d(TAG, "} END OF CONTENT");
        }
    }

    private void processRoutingRules(Packet packet) {
        List<Object> serverDefaultGatewayList = packet.getElementValuesByKey("ServerDefaultGateway");

        // Routes are taken only when ServerDefaultGateway is present and its first value is not 1.
        // They are added to the static TapInterface.serverRouteList, which other code shares.
        if (serverDefaultGatewayList != null && (int) serverDefaultGatewayList.get(0) != 1) {
            try {
                List<ByteBuf> byteBufServerRoutesList = (List<ByteBuf>) (List) packet.getElementValuesByKey("ServerRoutes");

                for(ByteBuf byteBuf: byteBufServerRoutesList) {
                    // Each route is parsed straight from the buffer's backing array, starting at
                    // arrayOffset and covering readableBytes. Any exception in this loop is
                    // printed and stops the remaining routes from being added.
                    TapInterface.serverRouteList.add(ServerRoute.newRoute(byteBuf.array(), byteBuf.arrayOffset(), byteBuf.readableBytes()));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Handled error codes:
     *   9   = NO_PERMISSION
     *   201 = DUP_LOGIN
     *   202 = EXCEED
     *   203 = KICKED_OUT
     */
    private void handleErrorPacket(Packet packet) throws Exception {
        // Only the first value under "error" is used. Any code not listed above ends in
        // UnknownException, so this method never returns normally.
        List<Object> errorCodeList = packet.getElementValuesByKey("error");
        Integer errorCode = (Integer) errorCodeList.get(0);

        if (9 == errorCode) {
            throw new NoPermissionException("No permission exception");
        } else if (201 == errorCode) {
            throw new DuplicateLoginException();
        } else if (202 == errorCode) {
            throw new ExceedLicenseLimitException("License limit exception");
        } else if (203 == errorCode) {
            throw new KickedOutException("Kick out by server exception");
        }

        throw new UnknownException("Unknown exception");
    }

}
