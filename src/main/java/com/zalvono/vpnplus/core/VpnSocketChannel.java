/*
 * A Netty NIO socket channel that exposes its underlying java.net.Socket to the tunnel's connect
 * listener.
 */
package com.zalvono.vpnplus.core;

import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.Socket;

public class VpnSocketChannel extends NioSocketChannel {

    public Socket javaSocket() {
        return javaChannel().socket();
    }
}
