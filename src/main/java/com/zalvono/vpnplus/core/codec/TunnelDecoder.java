/*
 * Reads tunnel frames: a 32-bit count followed by that many length-prefixed packets, each emitted
 * as a retained slice, or a keep-alive magic followed by a length and that many filler bytes,
 * which are skipped. As a ReplayingDecoder, any read past the available bytes aborts and reruns
 * decode from the frame start when more data arrives.
 */
package com.zalvono.vpnplus.core.codec;

import com.zalvono.vpnplus.Constants;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.ReplayingDecoder;

import java.util.ArrayList;
import java.util.List;

public class TunnelDecoder extends ReplayingDecoder<Void> {

    private static final String TAG = "TunnelDecoder";

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        int packets = in.readInt();

        if (packets == Constants.KEEP_ALIVE_MAGIC) {
            int keepAliveSize = in.readInt();
            if (keepAliveSize < 0) {
                throw new CorruptedFrameException("negative keep-alive size: " + keepAliveSize);
            }
            in.skipBytes(keepAliveSize);

        } else if (packets < 0) {
            throw new CorruptedFrameException("invalid packet count: " + packets);

        } else {
            // Slices go out only once the whole frame is read, since a replay decodes it again.
            List<ByteBuf> slices = new ArrayList<>();
            for (int i = 0; i < packets; i++) {
                int length = in.readInt();
                if (length < 0) {
                    throw new CorruptedFrameException("negative packet length: " + length);
                }
                // readSlice shares the accumulated input without retaining it; the retain below
                // keeps each slice valid after the decoder frees the bytes it has consumed.
                slices.add(in.readSlice(length));
            }
            for (ByteBuf slice : slices) {
                out.add(slice.retain());
            }
        }
    }

}
