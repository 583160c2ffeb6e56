/*
 * Pairs TunnelDecoder for inbound bytes with TunnelEncoder for outbound packet lists in one duplex
 * handler.
 */
package com.zalvono.vpnplus.core.codec;

import io.netty.channel.CombinedChannelDuplexHandler;

public class TunnelCodec extends CombinedChannelDuplexHandler<TunnelDecoder, TunnelEncoder> {
    public TunnelCodec() {
        super(new TunnelDecoder(), new TunnelEncoder());
    }
}
