/*
 * Writes a packet list in the layout TunnelDecoder reads: a count, then each buffer's length and
 * bytes; buffers of 3 and 5 bytes give 4 + 7 + 9 = 20 bytes.
 */
package com.zalvono.vpnplus.core.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;

public class TunnelEncoder extends MessageToByteEncoder<List<ByteBuf>> {

    private static final String TAG = "TunnelEncoder";

    @Override
    protected void encode(ChannelHandlerContext ctx, List<ByteBuf> msg, ByteBuf out) throws Exception {

        out.writeInt(msg.size());

        for (ByteBuf buffer: msg) {
            out.writeInt(buffer.readableBytes());
            out.writeBytes(buffer);
            // The list itself is not reference-counted, so each buffer is released here once its
            // bytes are copied.
            buffer.release();
        }

    }
}
