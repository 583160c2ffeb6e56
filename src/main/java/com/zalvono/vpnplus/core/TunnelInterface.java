/*
 * Opens the VPN tunnel by validating the server from LoginData, logging in over HTTP through
 * ConnectionManager when there is no session id, and then connecting a TLS socket with Netty. The
 * pipeline starts as an HTTP client. When a handler reports that the VPN handshake is done,
 * upgradeProtocol swaps in the tunnel codec and the ARP, DHCP and tunnel handlers, and DHCP start
 * is fired. PipelineHandler turns pipeline events into TunnelInterfaceListener calls.
 * closeTunnelInterface is the shutdown path that logs out, cancels pending work and reports
 * errorCause, the last error recorded by any step.
 */
package com.zalvono.vpnplus.core;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.vpnplus.core.codec.ProtocolDecoder;
import com.zalvono.vpnplus.core.codec.TunnelCodec;
import com.zalvono.vpnplus.core.events.PacketHandlingStartEvent;
import com.zalvono.vpnplus.core.events.TunnelEvent;
import com.zalvono.vpnplus.core.handlers.ArpHandler;
import com.zalvono.vpnplus.core.handlers.DhcpHandler;
import com.zalvono.vpnplus.core.handlers.HttpHandler;
import com.zalvono.vpnplus.core.handlers.TunnelHandler;
import com.zalvono.vpnplus.exceptions.InvalidServerAddressException;
import com.zalvono.vpnplus.exceptions.NeedUpdateException;
import com.zalvono.vpnplus.net.ConnectionManager;
import com.zalvono.vpnplus.net.vos.MobileInfoVo;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.internal.tls.OkHostnameVerifier;

public class TunnelInterface {

    private static final String TAG = TunnelInterface.class.getSimpleName();

    private EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
    /**
     * Event loop of a channel that failed to connect or hit an exception. connectSocket reuses it
     * for the next attempt while it is still running.
     */
    private EventLoop previousEventLoop;
    private LoginData loginData;
    private ConnectionManager connectionManager;
    private Channel channel;
    private ChannelFuture channelFuture;
    private final CompositeDisposable disposable = new CompositeDisposable();
    private TunnelInterfaceListener tunnelInterfaceListener;
    /**
     * Last error set by any step or by closeTunnel, reported to the listener when the tunnel
     * closes or aborts.
     */
    private Throwable errorCause;
    private CertificateStorageManager certificateStorage;
    /**
     * Netty runs this when the channel registers, which happens before connecting, so the channel
     * field is set before connectionListener reads it.
     */
    private ChannelInitializer<SocketChannel> tunnelInitializer = new ChannelInitializer<SocketChannel>() {
        @Override
        protected void initChannel(SocketChannel channel) throws Exception {
            final ChannelPipeline pipeline = channel.pipeline();
            // Builds a fresh trust manager for each channel from the current loginData, so each
            // login's server is checked against its own address.
            final SslContext sslContext = SslContextBuilder.forClient()
                    .trustManager(new ServerTrustManager(certificateStorage, loginData))
                    .build();
            pipeline.addFirst(sslContext.newHandler(channel.alloc()));
            // Thirty seconds without inbound data raises a ReadTimeoutException in the pipeline.
            pipeline.addLast(new ReadTimeoutHandler(30));
            pipeline.addLast(new HttpClientCodec());
            pipeline.addLast(new HttpHandler(loginData));
            // PipelineHandler sits last, so it sees events and exceptions after every handler
            // before it.
            pipeline.addLast(new PipelineHandler());
            TunnelInterface.this.channel = channel;
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            Log.d(TAG, "Failed to initialize a channel. Closing: " + ctx.channel(), cause);
            errorCause = cause;
            closeTunnelInterface();
        }
    };
    private ChannelFutureListener connectionListener = new ChannelFutureListener() {
        @Override
        public void operationComplete(final ChannelFuture future) throws Exception {
            // A failed connect only records its error and keeps its event loop for reuse; this
            // listener neither closes the tunnel nor notifies anyone.
            if (!future.isSuccess()) {
                Log.d(TAG, "Connect to server failed");
                errorCause = future.cause();
                previousEventLoop = future.channel().eventLoop();
                return;
            }
            // The cast holds because connectSocket sets VpnSocketChannel as the channel class. The
            // listener gets the raw socket once TCP connects, before the TLS and login handshakes
            // finish.
            tunnelInterfaceListener.onTunnelInterfaceConnected(((VpnSocketChannel) channel).javaSocket());

        }
    };

    public void setTunnelInterfaceListener(
            TunnelInterfaceListener tunnelInterfaceListener) {
        this.tunnelInterfaceListener = tunnelInterfaceListener;
    }

    /**
     * An invalid server closes at once with InvalidServerAddressException, and a stored session id
     * skips login and goes straight to the socket.
     */
    public void startTunnel(LoginData loginData, Context context) {
        this.loginData = loginData;
        certificateStorage = CertificateStorageManager.getInstance(context);
        if (!loginData.isServerInfoValid()) {
            errorCause = new InvalidServerAddressException("invalid server address exception");
            closeTunnelInterface();
        } else {
            errorCause = null;
            connectionManager = new ConnectionManager(HttpUrl.get(loginData
                    .getBaseURI()), context.getApplicationContext(), loginData
                    .getServerAddress());

            if (TextUtils.isEmpty(loginData.getSessionId())) {
                login();
            } else {
                connectSocket();
            }
        }
    }

    /**
     * Runs the server queries in order, each starting only after the previous one succeeds. Any
     * failure before the mobile info step reaches the error consumer and closes the tunnel.
     */
    private void login() {
        Disposable disposable = connectionManager.queryAll()
                .flatMap(b -> connectionManager.getEncryptInfo())
                .flatMap(vo -> connectionManager.login(loginData.getUsername(), loginData.getPassword(), vo, loginData.getOtpCode()))
                .flatMap(vo -> {
                    loginData.setSessionId(vo.sid);
                    // A mobile info failure falls back to default values, so the version check
                    // still runs and the new session is kept.
                    return connectionManager.getMobileInfo().onErrorResumeNext(e -> Single.just(MobileInfoVo.getDefaultValue()));
                })
                .subscribeOn(Schedulers.io())
                .subscribe(
                        vo -> {
                            // Callbacks run on the io scheduler thread because there is no
                            // observeOn. An app too old for the server closes instead of
                            // connecting.
                            if (Utils.needUpdateApp(vo.getRequiredVersion())) {
                                errorCause = new NeedUpdateException("need update");
                                closeTunnelInterface();
                            } else {
                                connectSocket();
                            }
                        },
                        errorCause -> {
                            this.errorCause = errorCause;
                            closeTunnelInterface();
                        }
                );

        // Tracked so that closeTunnelInterface can cancel a login still in flight.
        this.disposable.add(disposable);
    }

    public void closeTunnel(Throwable cause) {
        errorCause = cause;

        // A graceful close needs a live channel, an assigned IP and DHCP in the pipeline. In that
        // case a DHCP release is sent first, and closeTunnelInterface runs only when
        // DHCP_RELEASE_COMPLETE_EVENT arrives; otherwise the tunnel closes now.
        if (channel != null && channel.isActive() &&
                TapInterface.interfaceIp != null &&
                channel.pipeline().get(DhcpHandler.class) != null) {
            channel.pipeline().fireUserEventTriggered(TunnelEvent.DHCP_RELEASE_SEND_EVENT);
        } else {
            closeTunnelInterface();
        }

    }

    private void connectSocket() {
        InetSocketAddress inetSocketAddress = new InetSocketAddress(
                loginData.getHostname(), loginData.getPort());
        Bootstrap b = new Bootstrap();
        // Reuses the last failed channel's event loop while it runs, and otherwise uses the group,
        // rebuilding it if it is shut down. For example, after closeTunnelInterface both checks
        // see stopped loops, so a new NioEventLoopGroup is made.
        if (previousEventLoop == null || previousEventLoop.isShuttingDown() ||
                previousEventLoop.isShutdown()) {
            if (eventLoopGroup.isShuttingDown() || eventLoopGroup.isShutdown()) {
                eventLoopGroup = new NioEventLoopGroup();
            }
            b.group(eventLoopGroup);
        } else {
            b.group(previousEventLoop);
        }
        b.channel(VpnSocketChannel.class);
        b.option(ChannelOption.SO_KEEPALIVE, true);
        b.option(ChannelOption.TCP_NODELAY, true);
        // Connect attempts give up after 15 seconds and fail the future.
        b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 15000);
        b.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
        b.handler(tunnelInitializer);
        channelFuture = b.connect(inetSocketAddress);
        channelFuture.addListener(connectionListener);
    }

    /**
     * Needs a connected channel, since channel is null until the first initChannel. The descriptor
     * travels through the pipeline from its head as a user event.
     */
    public void startHandlingPackets(ParcelFileDescriptor parcelFileDescriptor) {
        channel.pipeline().fireUserEventTriggered(
                PacketHandlingStartEvent.newEvent(parcelFileDescriptor));
    }

    /**
     * Turns the HTTP pipeline into the tunnel pipeline: ssl, read timeout, TunnelCodec,
     * ProtocolDecoder, ArpHandler, DhcpHandler, TunnelHandler and a new PipelineHandler, in that
     * order. The old PipelineHandler is removed first and a new one appended so that it stays
     * behind the new handlers.
     */
    private void upgradeProtocol(ChannelHandlerContext ctx) {
        ChannelPipeline pipeline = ctx.pipeline();
        pipeline.remove(PipelineHandler.class);
        pipeline.replace(HttpClientCodec.class, "", new TunnelCodec());
        pipeline.addLast(new ProtocolDecoder());
        pipeline.remove(HttpHandler.class);
        pipeline.addLast(new ArpHandler());
        pipeline.addLast(new DhcpHandler());
        pipeline.addLast(new TunnelHandler());
        pipeline.addLast(new PipelineHandler());
    }

    /**
     * Reached from setup failures, closeTunnel and DHCP release. It removes the connect listener
     * so a late connect does not report onTunnelInterfaceConnected. Shutting the group down also
     * tells channelUnregistered not to report an abort. When a session exists, it logs out in the
     * background and ignores the result.
     */
    private void closeTunnelInterface() {
        if (channelFuture != null) {
            channelFuture.removeListener(connectionListener);
        }
        eventLoopGroup.shutdownGracefully();
        if (loginData != null && loginData.getSessionId() != null && connectionManager != null) {
            try {
                connectionManager.logout()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                (b, e) -> {
                                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cancels a pending login chain; the logout subscription is not added here, so it is not
        // cancelled.
        disposable.clear();
        if (tunnelInterfaceListener != null) {
            tunnelInterfaceListener.onTunnelInterfaceClosed(errorCause);
        }
    }

    /**
     * Last handler in both pipelines; it maps tunnel events to listener calls and records channel
     * errors.
     */
    private class PipelineHandler extends ChannelInboundHandlerAdapter {

        @Override
        public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
            super.channelRegistered(ctx);
            Log.d(TAG, "Channel registered");
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            Log.d(TAG, "Client active");
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            super.channelInactive(ctx);
            Log.d(TAG, "Client close");
        }

        @Override
        public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
            super.channelUnregistered(ctx);
            Log.d(TAG, "Channel unregistered");
            // A shut-down group means closeTunnelInterface has already run and notified the
            // listener, so no abort is reported.
            if (eventLoopGroup.isShuttingDown() || eventLoopGroup.isShutdown()) {
                return;
            }

            // Losing the channel before an address is assigned counts as an error even without an
            // exception. Losing it later with no recorded error reports null.
            if (errorCause == null && TapInterface.interfaceIp == null) {
                errorCause = new ClosedChannelException();
            }
            tunnelInterfaceListener.onTunnelInterfaceAborted(errorCause);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof TunnelEvent) {
                // The upgrade happens first, and then DHCP start is fired from the pipeline head
                // so that the new DhcpHandler receives it.
                if (evt == TunnelEvent.VPN_HANDSHAKE_COMPLETE_EVENT) {
                    upgradeProtocol(ctx);
                    ctx.pipeline().fireUserEventTriggered(TunnelEvent.DHCP_START_EVENT);
                } else if (evt == TunnelEvent.DHCP_COMPLETE_EVENT) {
                    tunnelInterfaceListener.onTunnelInterfaceOpened();
                } else if (evt == TunnelEvent.DHCP_REASSERTING_EVENT) {
                    tunnelInterfaceListener.onTunnelInterfaceReasserting();
                } else if (evt == TunnelEvent.DHCP_RELEASE_COMPLETE_EVENT) {
                    closeTunnelInterface();
                }
            }
            // Every event, handled or not, is passed on.
            super.userEventTriggered(ctx, evt);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            Log.d(TAG, "TunnelInterface exceptionCaught:");
            cause.printStackTrace();
            errorCause = cause;
            // Keeps the event loop for the next connectSocket. Closing the channel leads to
            // channelUnregistered, which reports the abort.
            previousEventLoop = ctx.channel().eventLoop();
            ctx.close();
        }
    }

    /**
     * Accepts a server chain that the system trusts and that names the host, or whose certificate
     * the user trusted for this server address, as the web login does.
     */
    private static class ServerTrustManager implements X509TrustManager {
        private final X509TrustManager system;
        private final CertificateStorageManager storage;
        private final String serverAddress;
        // As the web login reads it, without the brackets of an IPv6 address
        private final String hostname;

        /**
         * Uses the first trust manager of the platform's default factory with the system key
         * store. hostname comes from the base URI, and serverAddress is the key for the user's
         * stored trust.
         */
        ServerTrustManager(CertificateStorageManager storage, LoginData loginData) throws Exception {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            this.system = (X509TrustManager) factory.getTrustManagers()[0];
            this.storage = storage;
            this.serverAddress = loginData.getServerAddress();
            this.hostname = HttpUrl.get(loginData.getBaseURI()).host();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // For example, a self-signed certificate fails the system check, and a CA certificate
            // for another host fails the hostname check. Either way the chain is accepted only if
            // storage trusts this exact leaf certificate for serverAddress; otherwise the original
            // exception is thrown.
            try {
                system.checkServerTrusted(chain, authType);
                if (!OkHostnameVerifier.INSTANCE.verify(hostname, chain[0])) {
                    throw new CertificateException("The certificate does not name " + hostname);
                }
            } catch (CertificateException e) {
                if (!storage.isTrusted(serverAddress, chain[0])) {
                    throw e;
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return system.getAcceptedIssuers();
        }
    }

    /**
     * Callbacks may arrive on the caller's thread, a Netty event loop or the login's io thread.
     */
    public interface TunnelInterfaceListener {
        void onTunnelInterfaceOpened();

        void onTunnelInterfaceReasserting();

        void onTunnelInterfaceClosed(Throwable cause);

        void onTunnelInterfaceAborted(Throwable cause);

        void onTunnelInterfaceConnected(Socket socket);
    }
}
