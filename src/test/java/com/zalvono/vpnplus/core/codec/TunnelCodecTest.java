/*
 * Round-trips data through TunnelEncoder and TunnelDecoder on Netty EmbeddedChannels, feeding the
 * encoded bytes to the decoder in pieces to check that it buffers partial frames. It also checks
 * that negative counts and lengths raise a DecoderException.
 */
package com.zalvono.vpnplus.core.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.util.Arrays;

import org.junit.Test;

public class TunnelCodecTest {

    @Test
    public void encodedFramesDecodeToTheSamePayloads() {
        EmbeddedChannel client = new EmbeddedChannel(new TunnelEncoder());
        // One write carries a list of two payloads; the encoder turns it into a single outbound
        // buffer.
        client.writeOutbound(Arrays.asList(Unpooled.wrappedBuffer(new byte[]{1, 2}), Unpooled.wrappedBuffer(new byte[]{3, 4, 5})));
        ByteBuf wire = client.readOutbound();

        EmbeddedChannel server = new EmbeddedChannel(new TunnelDecoder());
        // a keep-alive frame first, then the data frame split in three reads: within the first
        // payload, then after it
        server.writeInbound(Unpooled.buffer().writeInt(-1).writeInt(3).writeBytes(new byte[3]));
        // Slices of 5 and then 7 bytes, with the rest sent last; neither partial read may produce
        // a payload.
        server.writeInbound(wire.readRetainedSlice(5));
        assertNull(server.readInbound());
        server.writeInbound(wire.readRetainedSlice(7));
        assertNull(server.readInbound());
        server.writeInbound(wire);
        ByteBuf first = server.readInbound();
        ByteBuf second = server.readInbound();
        // The two payloads come out separately and in order, with nothing after them.
        assertEquals(Unpooled.wrappedBuffer(new byte[]{1, 2}), first);
        assertEquals(Unpooled.wrappedBuffer(new byte[]{3, 4, 5}), second);
        assertNull(server.readInbound());
    }

    @Test
    public void negativeCountsAndLengthsAreRefused() {
        // Refused in turn: a count of -2, a count of 1 followed by a length of -5, and the
        // keep-alive marker -1 followed by a length of -1.
        assertRefused(Unpooled.buffer().writeInt(-2));
        assertRefused(Unpooled.buffer().writeInt(1).writeInt(-5));
        assertRefused(Unpooled.buffer().writeInt(-1).writeInt(-1));
    }

    private static void assertRefused(ByteBuf frame) {
        try {
            new EmbeddedChannel(new TunnelDecoder()).writeInbound(frame);
            // AssertionError is not a DecoderException, so it passes through the catch and fails
            // the test when a frame is accepted.
            throw new AssertionError("accepted");
        } catch (DecoderException e) {
            // The message must say negative or invalid.
            assertTrue(e.getMessage().contains("negative") || e.getMessage().contains("invalid"));
        }
    }
}
