/*
 * Checks that PacketWriter and PacketReader read back each field type in the order written, and
 * that Packet, built through its add methods and parsed from its own toPacketData output,
 * recognises hello, welcome and error packets by their keys and values. A body that is not a
 * packet at all is checked too.
 */
package com.zalvono.vpnplus.core.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    @Test
    public void writerAndReaderAgreeOnEveryField() {
        PacketWriter writer = new PacketWriter(Unpooled.buffer());
        writer.writeKey("error");
        writer.writePrefixedBytes(Unpooled.wrappedBuffer(new byte[]{1, 2, 3}));
        // A non-ASCII character checks that strings survive as UTF-8 bytes.
        writer.writeString("héllo");
        writer.writeInt(-7);
        writer.writeLong(1L << 40);

        // the key's length prefix counts one more than its bytes
        assertEquals(6, writer.mData.getInt(0));
        // The reader works on the writer's own buffer and advances it, which the final check of
        // zero readable bytes relies on.
        PacketReader reader = new PacketReader(writer.mData);
        assertEquals("error", reader.readKey());
        ByteBuf bytes = reader.readPrefixedBytes();
        assertEquals(3, bytes.readableBytes());
        // The third byte of the prefixed data is 3, so the prefix is not counted as data.
        assertEquals(3, bytes.getByte(2));
        assertEquals("héllo", reader.readString());
        assertEquals(-7, reader.readInt());
        assertEquals(1L << 40, reader.readLong());
        assertEquals(0, writer.mData.readableBytes());
    }

    @Test
    public void packetsAreRecognisedByTheirKeys() {
        Packet hello = new Packet();
        hello.addString("hello", "server");
        hello.addBinary("random", Unpooled.wrappedBuffer(new byte[20]));
        Packet parsed = new Packet(hello.toPacketData());
        assertTrue(parsed.isHelloPacket());
        assertFalse(parsed.isWelcomePacket());

        Packet shortRandom = new Packet();
        shortRandom.addString("hello", "server");
        shortRandom.addBinary("random", Unpooled.wrappedBuffer(new byte[19]));
        // A random value of 19 bytes is too short for a hello packet; 20 is accepted.
        assertFalse(new Packet(shortRandom.toPacketData()).isHelloPacket());

        Packet welcome = new Packet();
        welcome.addString("session_name", "s");
        welcome.addString("connection_name", "c");
        welcome.addLong("timestamp", 5L);
        Packet parsedWelcome = new Packet(welcome.toPacketData());
        // A welcome packet is recognised by session_name, connection_name and timestamp together.
        assertTrue(parsedWelcome.isWelcomePacket());
        assertEquals(5L, parsedWelcome.getElementValuesByKey("timestamp").get(0));

        Packet error = new Packet();
        error.addInt("error", 203);
        Packet parsedError = new Packet(error.toPacketData());
        assertTrue(parsedError.isErrorPacket());
        // The error code reads back as the int that was added.
        assertEquals(203, parsedError.getElementValuesByKey("error").get(0));

        // a body that is no packet gives no elements
        Packet garbage = new Packet(Unpooled.copiedBuffer("<html>not a packet</html>", CharsetUtil.UTF_8));
        // Text that is not a packet parses to no elements, so none of the three checks passes.
        assertFalse(garbage.isErrorPacket() || garbage.isHelloPacket() || garbage.isWelcomePacket());
    }
}
