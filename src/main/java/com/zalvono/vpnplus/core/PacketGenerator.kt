/*
 * Builds the two HTTP POST requests a client sends when connecting. The signature request's body
 * is a watermark followed by random bytes, and the login request's body is a serialized Packet of
 * named fields. Both return a Netty DefaultFullHttpRequest with the body, Host, Content-Type,
 * Connection and Content-Length already set. Random padding, plus a fresh unique_id and timestamp
 * in the login request, make repeated requests differ even for equal inputs.
 */
package com.zalvono.vpnplus.core

import android.os.Build

import com.zalvono.vpnplus.Constants
import com.zalvono.vpnplus.core.packet.Packet
import com.zalvono.vpnplus.net.Base64

import io.netty.buffer.Unpooled
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpVersion

import java.util.Random
import java.util.UUID

object PacketGenerator {
    private const val TAG = "PacketGenerator"

    @JvmStatic
    fun getClientSignaturePacket(hostname: String?): HttpRequest {
        val byteBufWaterMark = Unpooled.wrappedBuffer(WaterMark.WATER_MARK)
        val random = Random()
        // Filler length is 0 to 1999 bytes, so the body is the watermark length plus that; e.g.
        // 500 gives the watermark plus 500 bytes.
        val randomPacketSize = random.nextInt(2000)
        val byteBufRandom = Unpooled.buffer(randomPacketSize)
        for (i in 0 until randomPacketSize) {
            // writeByte keeps only the low 8 bits of the random int.
            byteBufRandom.writeByte(random.nextInt())
        }
        // Wraps both buffers without copying, so readableBytes below counts the watermark and
        // filler together.
        val content = Unpooled.wrappedBuffer(byteBufWaterMark, byteBufRandom)
        val request: HttpRequest = DefaultFullHttpRequest(
            HttpVersion.HTTP_1_1,
            HttpMethod.POST,
            "/[synovpn]/connect.cgi",
            content
        )
        val headers = request.headers()
        headers.set(HttpHeaderNames.HOST, hostname)
        headers.set(HttpHeaderNames.CONTENT_TYPE, "image/jpeg")
        headers.set(HttpHeaderNames.CONNECTION, "Keep-Alive")
        headers.set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes())
        return request
    }

    @JvmStatic
    fun getAuthPacket(loginData: LoginData): HttpRequest {
        val packet = Packet()
        packet.addString("method", "login")
        packet.addString("hubname", "SynoVPN")
        packet.addString("username", loginData.username)
        packet.addInt("authtype", Constants.CLIENT_AUTHTYPE_SYNO_SESSION)
        // SessionID is sent only when a session ID exists, encoded as Base64 of its UTF-8 bytes.
        if (loginData.sessionId != null) {
            packet.addString(
                "SessionID",
                Base64.byteArrayToBase64(loginData.sessionId!!.toByteArray())
            )
        }
        packet.addLong("timestamp", System.currentTimeMillis())
        packet.addString("client_str", "VPN Plus")
        // Dots are removed and the rest parsed as a number, so "1.1.0" becomes 110.
        packet.addInt("client_ver", "1.1.0".replace("\\.".toRegex(), "").toInt())
        packet.addInt("client_build", 61)
        packet.addInt("protocol", Constants.CONNECTION_TCP)
        packet.addString("hello", "VPN Plus")
        packet.addInt("version", "1.1.0".replace("\\.".toRegex(), "").toInt())
        packet.addInt("build", 61)
        packet.addInt("client_id", 0)
        packet.addInt("max_connection", 1)
        packet.addInt("use_encrypt", 1)
        packet.addInt("use_compress", 0)
        packet.addInt("half_connection", 0)
        packet.addInt("require_bridge_routing_mode", 0)
        packet.addInt("require_monitor_mode", 0)
        packet.addInt("qos", 0)
        packet.addInt("support_bulk_on_rudp", 1)
        packet.addInt("support_hmac_on_bulk_of_rudp", 1)
        packet.addInt("support_udp_recovery", 1)
        // Built from a new random UUID on every call, so it differs between requests.
        packet.addBinary("unique_id", Utils.sha1Data(UUID.randomUUID().toString()))
        packet.addString("ClientProductName", "VPN Plus")
        packet.addString("ClientOsName", "Android")
        packet.addString("ClientOsVer", Build.VERSION.RELEASE)
        packet.addInt("ClientProductVer", "1.1.0".replace("\\.".toRegex(), "").toInt())
        packet.addInt("ClientProductBuild", 61)
        // Random-length padding
        val random = Random()
        // size is below HTTP_PACK_RAND_SIZE_MAX, but only size / 4 ints are written, so the
        // padding is size rounded down to a multiple of 4. For example, 1003 writes 250 ints (1000
        // bytes), and sizes 0 to 3 give empty padding.
        val size = random.nextInt(Constants.HTTP_PACK_RAND_SIZE_MAX)
        val buf = Unpooled.buffer(size)
        for (i in 0 until size / 4) {
            buf.writeInt(random.nextInt())
        }
        packet.addBinary("pencore", buf)
        // Serializes the fields added above; anything added to packet after this line is not sent.
        val content = packet.toPacketData()
        val request: HttpRequest = DefaultFullHttpRequest(
            HttpVersion.HTTP_1_1,
            HttpMethod.POST,
            "/vpnsvc/vpn.cgi",
            content
        )
        val headers = request.headers()
        headers.set(HttpHeaderNames.HOST, loginData.hostname)
        headers.set(HttpHeaderNames.CONTENT_TYPE, "application/octet-stream")
        headers.set(HttpHeaderNames.CONNECTION, "Keep-Alive")
        headers.set(HttpHeaderNames.KEEP_ALIVE, "timeout=15; max=19")
        headers.set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes())
        return request
    }
}
