/*
 * Stand-in for the VPN server the app connects to (no such server can be had here): one TLS port
 * serving the web API (API info, encryption info, login, logout, mobile info), the client signature
 * and tunnel login of the VPN service, and then the tunnel itself, where it answers DHCP, ARP for
 * its gateway address and ICMP echo requests to it. Written from what the app sends and expects.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=vpnserver.VpnServer -Dexec.args="--port 8443 --account alice:secret"
 * Settings: --port N (0: a free one), --account NAME:PASSWORD[:otp=CODE][:disabled][:kicked]
 * [:novpn][:elsewhere] (repeatable), --min-version X.Y.Z, --lease SECONDS, --subnet A.B.C.0/PREFIX, --route A.B.C.D/PREFIX
 * (repeatable), --tunnel-limit N. The app reaches it at 127.0.0.1:PORT.
 */
package vpnserver;

import com.zalvono.vpnplus.core.WaterMark;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

public class VpnServer implements AutoCloseable {

    public static class Account {
        final String password;
        String otpCode;
        boolean disabled;
        boolean kicked;
        /** The account may use the web portal but not the VPN service. */
        public boolean noVpn;
        /** Another device holds this account's tunnel. */
        boolean elsewhere;

        public Account(String password) {
            this.password = password;
        }
    }

    public static class Settings {
        public int port = 0;
        public final Map<String, Account> accounts = new HashMap<>();
        public String minVersion = "1.0.0";
        public int leaseSeconds = 3600;
        public String subnet = "198.18.0.0/24";
        public final List<String> routes = new ArrayList<>();
        public int tunnelLimit = 10;

        /**
         * NAME:PASSWORD[:otp=CODE][:disabled][:kicked][:novpn][:elsewhere]
         */
        public Settings account(String spec) {
            String[] parts = spec.split(":");
            Account account = new Account(parts[1]);
            for (int i = 2; i < parts.length; i++) {
                if (parts[i].startsWith("otp=")) {
                    account.otpCode = parts[i].substring(4);
                } else if (parts[i].equals("disabled")) {
                    account.disabled = true;
                } else if (parts[i].equals("kicked")) {
                    account.kicked = true;
                } else if (parts[i].equals("novpn")) {
                    account.noVpn = true;
                } else if (parts[i].equals("elsewhere")) {
                    account.elsewhere = true;
                }
            }
            accounts.put(parts[0], account);
            return this;
        }

        public static Settings parse(String[] args) {
            Settings s = new Settings();
            for (int i = 0; i + 1 < args.length; i += 2) {
                String value = args[i + 1];
                switch (args[i]) {
                    case "--port": s.port = Integer.parseInt(value); break;
                    case "--account": s.account(value); break;
                    case "--min-version": s.minVersion = value; break;
                    case "--lease": s.leaseSeconds = Integer.parseInt(value); break;
                    case "--subnet": s.subnet = value; break;
                    case "--route": s.routes.add(value); break;
                    case "--tunnel-limit": s.tunnelLimit = Integer.parseInt(value); break;
                    default: throw new IllegalArgumentException("Unknown setting " + args[i]);
                }
            }
            return s;
        }
    }

    private static final String CIPHER_KEY = "__cik";
    private static final String CIPHER_TOKEN = "__cit";

    public final Settings settings;
    private final KeyPair rsa;
    private final EventLoopGroup group = new NioEventLoopGroup();
    private final Channel serverChannel;
    private final java.security.cert.X509Certificate certificate;
    private final int network;
    private final int prefix;
    private final byte[] gatewayMac = {0x02, 0x00, 0x5E, 0x00, 0x00, 0x01};
    /** sid -> account */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** account -> live tunnel */
    private final Map<String, Channel> tunnels = new ConcurrentHashMap<>();
    /** client MAC (hex) -> leased address */
    private final Map<String, Integer> leases = new ConcurrentHashMap<>();
    public final AtomicInteger logouts = new AtomicInteger();
    public final AtomicInteger releases = new AtomicInteger();
    public final AtomicInteger renewals = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        VpnServer server = new VpnServer(Settings.parse(args));
        System.out.println("VPN server stand-in listening on 127.0.0.1:" + server.getPort());
        server.serverChannel.closeFuture().sync();
    }

    public VpnServer(Settings settings) throws Exception {
        this.settings = settings;
        String[] subnet = settings.subnet.split("/");
        prefix = Integer.parseInt(subnet[1]);
        network = ipToInt(subnet[0]) & mask(prefix);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
        SelfSignedCertificate certificate = new SelfSignedCertificate("localhost");
        this.certificate = certificate.cert();
        SslContext sslContext = SslContextBuilder.forServer(certificate.certificate(), certificate.privateKey()).build();
        serverChannel = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(sslContext.newHandler(ch.alloc()), new HttpServerCodec(),
                                new HttpObjectAggregator(1 << 20), new HttpRequestHandler());
                    }
                })
                .bind(new InetSocketAddress("127.0.0.1", settings.port)).sync().channel();
    }

    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    /** The self-signed certificate made at start. */
    public java.security.cert.X509Certificate getCertificate() {
        return certificate;
    }

    /** Drops every live tunnel, as a server restart would. */
    public void dropTunnels() {
        for (Channel channel : tunnels.values()) {
            channel.close().syncUninterruptibly();
        }
    }

    /** Forgets every session it gave, so a tunnel login with one is refused. */
    public void forgetSessions() {
        sessions.clear();
    }

    public int liveTunnels() {
        return tunnels.size();
    }

    @Override
    public void close() {
        serverChannel.close().syncUninterruptibly();
        dropTunnels();
        group.shutdownGracefully().syncUninterruptibly();
    }

    // ---------------------------------------------------------------- HTTP: web API and VPN login

    private class HttpRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            String path = new QueryStringDecoder(request.uri()).path();
            byte[] body = ByteBufUtil.getBytes(request.content());
            if (path.startsWith("/webapi/")) {
                Map<String, List<String>> form = new QueryStringDecoder(new String(body, StandardCharsets.UTF_8), false).parameters();
                respond(ctx, "application/json", webApi(form).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/[synovpn]/connect.cgi") && startsWith(body, WaterMark.WATER_MARK)) {
                byte[] random = new byte[20];
                new SecureRandom().nextBytes(random);
                respond(ctx, "application/octet-stream", new PacketData().string("hello", "VPN server").binary("random", random).toBytes());
            } else if (path.equals("/vpnsvc/vpn.cgi")) {
                vpnLogin(ctx, PacketData.parse(body));
            } else {
                FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
                response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
                ctx.writeAndFlush(response);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }

    private static void respond(ChannelHandlerContext ctx, String type, byte[] body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(body));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
        ctx.writeAndFlush(response);
    }

    private String webApi(Map<String, List<String>> form) throws Exception {
        String api = first(form, "api");
        String method = first(form, "method");
        if ("SYNO.API.Info".equals(api) && "query".equals(method)) {
            return "{\"success\":true,\"data\":{"
                    + apiInfo("SYNO.API.Info", "query.cgi", 1) + ","
                    + apiInfo("SYNO.API.Auth", "auth.cgi", 3) + ","
                    + apiInfo("SYNO.API.Encryption", "encryption.cgi", 1) + ","
                    + apiInfo("SYNO.VPNPlus.WebPortal.MobileInfo", "entry.cgi", 1) + "}}";
        } else if ("SYNO.API.Encryption".equals(api) && "getinfo".equals(method)) {
            return "{\"success\":true,\"data\":{\"public_key\":\"" + Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded())
                    + "\",\"cipherkey\":\"" + CIPHER_KEY + "\",\"ciphertoken\":\"" + CIPHER_TOKEN
                    + "\",\"server_time\":" + System.currentTimeMillis() / 1000 + "}}";
        } else if ("SYNO.API.Auth".equals(api) && "login".equals(method)) {
            return login(first(form, CIPHER_KEY));
        } else if ("SYNO.API.Auth".equals(api) && "logout".equals(method)) {
            // This only counts the call and leaves the sid in sessions, so that sid still opens a
            // tunnel afterwards, whereas a logout on a real server ends the session it names.
            logouts.incrementAndGet();
            return "{\"success\":true}";
        } else if ("SYNO.VPNPlus.WebPortal.MobileInfo".equals(api) && "get".equals(method)) {
            String bean = "{\"min_version\":\"" + settings.minVersion + "\"}";
            return "{\"success\":true,\"data\":{\"android\":" + bean + ",\"ios\":" + bean + "}}";
        }
        return error(102);
    }

    private static String apiInfo(String name, String path, int maxVersion) {
        return "\"" + name + "\":{\"path\":\"" + path + "\",\"minVersion\":1,\"maxVersion\":" + maxVersion + ",\"requestFormat\":\"JSON\"}";
    }

    private static String error(int code) {
        return "{\"success\":false,\"error\":{\"code\":" + code + "}}";
    }

    /**
     * The cipher parameter is "token=time&params", RSA-encrypted with the public key it gave.
     */
    private String login(String cipherText) {
        Map<String, List<String>> params;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            String plain = new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
            params = new QueryStringDecoder(plain, false).parameters();
            long time = Long.parseLong(first(params, CIPHER_TOKEN));
            if (Math.abs(System.currentTimeMillis() / 1000 - time) > 300) {
                return error(101);
            }
        } catch (Exception e) {
            return error(101);
        }
        Account account = settings.accounts.get(first(params, "account"));
        if (account == null || !account.password.equals(first(params, "passwd"))) {
            return error(400);
        }
        if (account.disabled) {
            return error(401);
        }
        if (account.otpCode != null) {
            String code = first(params, "otp_code");
            if (code == null) {
                return error(403);
            } else if (!account.otpCode.equals(code)) {
                return error(404);
            }
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, first(params, "account"));
        return "{\"success\":true,\"data\":{\"sid\":\"" + sid + "\",\"did\":\"\",\"is_portal_port\":false}}";
    }

    private static String first(Map<String, List<String>> map, String key) {
        List<String> values = map.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private void vpnLogin(ChannelHandlerContext ctx, PacketData auth) {
        String username = auth.getString("username");
        String sessionId = auth.getString("SessionID");
        String sid = sessionId == null ? null : new String(Base64.getDecoder().decode(sessionId), StandardCharsets.UTF_8);
        Account account = settings.accounts.get(username);
        int error = 0;
        if (sid == null || username == null || !username.equals(sessions.get(sid)) || account.noVpn) {
            error = 9;
        } else if (account.kicked) {
            error = 203;
        } else if (tunnels.containsKey(username) || account.elsewhere) {
            error = 201;
        } else if (tunnels.size() >= settings.tunnelLimit) {
            error = 202;
        }
        if (error != 0) {
            respond(ctx, "application/octet-stream", new PacketData().integer("error", error).toBytes());
            return;
        }
        PacketData welcome = new PacketData().string("session_name", "SID-" + sid).string("connection_name", "CID-" + username)
                .integer("ServerDefaultGateway", settings.routes.isEmpty() ? 1 : 0);
        for (String route : settings.routes) {
            String[] parts = route.split("/");
            int p = Integer.parseInt(parts[1]);
            welcome.binary("ServerRoutes", Unpooled.buffer(8).writeInt(ipToInt(parts[0]) & mask(p)).writeInt(mask(p)).array());
        }
        respond(ctx, "application/octet-stream", welcome.toBytes());

        Channel channel = ctx.channel();
        tunnels.put(username, channel);
        channel.closeFuture().addListener(f -> tunnels.remove(username, channel));
        ctx.pipeline().remove(HttpObjectAggregator.class);
        ctx.pipeline().replace(HttpServerCodec.class, "frames", new FrameDecoder());
        ctx.pipeline().replace(HttpRequestHandler.class, "tunnel", new TunnelHandler());
    }

    // ---------------------------------------------------------------- tunnel

    /** Frames: int count, then that many (int length, bytes); a count of -1 is a keep-alive. */
    private static class FrameDecoder extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            in.markReaderIndex();
            if (in.readableBytes() < 8) {
                return;
            }
            int count = in.readInt();
            List<byte[]> frames = new ArrayList<>();
            for (int i = 0; i < (count == -1 ? 1 : count); i++) {
                if (in.readableBytes() < 4) {
                    in.resetReaderIndex();
                    return;
                }
                int length = in.readInt();
                if (in.readableBytes() < length) {
                    in.resetReaderIndex();
                    return;
                }
                byte[] frame = new byte[length];
                in.readBytes(frame);
                frames.add(frame);
            }
            if (count != -1) {
                out.addAll(frames);
            }
        }
    }

    private class TunnelHandler extends SimpleChannelInboundHandler<byte[]> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, byte[] frame) {
            byte[] reply = answer(frame);
            if (reply != null) {
                ctx.writeAndFlush(Unpooled.buffer().writeInt(1).writeInt(reply.length).writeBytes(reply));
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }

    private int gateway() {
        return network + 1;
    }

    /** Answers one Ethernet frame from the client, or gives null. */
    private byte[] answer(byte[] f) {
        ByteBuf in = Unpooled.wrappedBuffer(f);
        byte[] clientMac = new byte[6];
        in.getBytes(6, clientMac);
        int etherType = in.getUnsignedShort(12);
        if (etherType == 0x0806 && in.getShort(20) == 1 && in.getInt(38) == gateway()) {
            ByteBuf arp = Unpooled.buffer(28).writeShort(1).writeShort(0x0800).writeByte(6).writeByte(4).writeShort(2)
                    .writeBytes(gatewayMac).writeInt(gateway()).writeBytes(clientMac).writeInt(in.getInt(28));
            return ethernet(clientMac, 0x0806, arp.array());
        }
        if (etherType != 0x0800) {
            return null;
        }
        int ipHeader = (in.getByte(14) & 0x0F) * 4;
        int protocol = in.getByte(23);
        int dst = in.getInt(30);
        if (protocol == 17 && in.getUnsignedShort(14 + ipHeader + 2) == 67) {
            return dhcp(clientMac, in.slice(14 + ipHeader + 8, in.readableBytes() - 14 - ipHeader - 8));
        }
        if (protocol == 1 && dst == gateway() && in.getByte(14 + ipHeader) == 8) {
            int ipLength = in.getUnsignedShort(16);
            ByteBuf icmp = Unpooled.copiedBuffer(in.slice(14 + ipHeader, ipLength - ipHeader));
            icmp.setByte(0, 0).setShort(2, 0).setShort(2, checksum(icmp.array(), 0, icmp.readableBytes()));
            return ethernet(clientMac, 0x0800, ip(gateway(), in.getInt(26), 1, icmp.array()));
        }
        // Any other frame gets no reply and goes nowhere, including traffic for hosts behind the
        // routes announced at login, whereas a real VPN server relays such traffic on to its
        // network.
        return null;
    }

    private byte[] dhcp(byte[] clientMac, ByteBuf request) {
        int messageType = 0;
        for (int i = 240; i < request.readableBytes() && request.getUnsignedByte(i) != 255; i += 2 + request.getUnsignedByte(i + 1)) {
            if (request.getUnsignedByte(i) == 53) {
                messageType = request.getUnsignedByte(i + 2);
            }
        }
        String key = ByteBufUtil.hexDump(clientMac);
        if (messageType == 7) {
            releases.incrementAndGet();
            leases.remove(key);
            return null;
        }
        if (messageType != 1 && messageType != 3) {
            return null;
        }
        if (messageType == 3 && request.getInt(12) != 0) {
            renewals.incrementAndGet();
        }
        // A REQUEST is always acknowledged with this MAC's lease, whatever address it asks for,
        // and no NAK is ever sent, whereas a standard DHCP server answers a request for an address
        // it cannot give with a NAK.
        Integer address = leases.get(key);
        if (address == null) {
            address = gateway() + 1;
            while (leases.containsValue(address)) {
                address++;
            }
            // A lease stays until a RELEASE removes it and never runs out after leaseSeconds,
            // unlike a standard DHCP lease, which the server can reclaim once it expires.
            leases.put(key, address);
        }
        ByteBuf reply = Unpooled.buffer(300);
        reply.writeByte(2).writeByte(1).writeByte(6).writeByte(0).writeInt(request.getInt(4)).writeShort(0).writeShort(0)
                .writeInt(request.getInt(12)).writeInt(address).writeInt(gateway()).writeInt(0)
                .writeBytes(request, 28, 16).writeZero(64 + 128).writeInt(0x63825363)
                .writeByte(53).writeByte(1).writeByte(messageType == 1 ? 2 : 5)
                .writeByte(54).writeByte(4).writeInt(gateway())
                .writeByte(1).writeByte(4).writeInt(mask(prefix))
                .writeByte(3).writeByte(4).writeInt(gateway())
                .writeByte(6).writeByte(4).writeInt(gateway())
                .writeByte(51).writeByte(4).writeInt(settings.leaseSeconds)
                .writeByte(255);
        byte[] payload = ByteBufUtil.getBytes(reply);
        ByteBuf udp = Unpooled.buffer().writeShort(67).writeShort(68).writeShort(8 + payload.length).writeShort(0).writeBytes(payload);
        return ethernet(clientMac, 0x0800, ip(gateway(), 0xFFFFFFFF, 17, udp.array()));
    }

    private byte[] ethernet(byte[] dstMac, int type, byte[] payload) {
        return ByteBufUtil.getBytes(Unpooled.buffer().writeBytes(dstMac).writeBytes(gatewayMac).writeShort(type).writeBytes(payload));
    }

    private static byte[] ip(int src, int dst, int protocol, byte[] payload) {
        byte[] packet = ByteBufUtil.getBytes(Unpooled.buffer().writeByte(0x45).writeByte(0).writeShort(20 + payload.length)
                .writeShort(0).writeShort(0).writeByte(64).writeByte(protocol).writeShort(0).writeInt(src).writeInt(dst)
                .writeBytes(payload));
        int sum = checksum(packet, 0, 20);
        packet[10] = (byte) (sum >> 8);
        packet[11] = (byte) sum;
        return packet;
    }

    private static int checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += ((data[offset + i] & 0xFF) << 8) | (i + 1 < length ? data[offset + i + 1] & 0xFF : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    private static int mask(int prefix) {
        return prefix == 0 ? 0 : -1 << (32 - prefix);
    }

    private static int ipToInt(String ip) {
        int value = 0;
        for (String part : ip.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    private static boolean startsWith(byte[] data, byte[] head) {
        if (data.length < head.length) {
            return false;
        }
        for (int i = 0; i < head.length; i++) {
            if (data[i] != head[i]) {
                return false;
            }
        }
        return true;
    }
}
