/*
 * Appends fields to a ByteBuf in the layout PacketReader expects, exposing the buffer through the
 * public mData that Packet.toPacketData returns.
 */
package com.zalvono.vpnplus.core.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

public class PacketWriter {
    public ByteBuf mData;

    public PacketWriter(ByteBuf byteBuf) {
        mData = byteBuf;
    }

    public void writeBytes(ByteBuf bytes) {
        mData.writeBytes(bytes);
    }

    public void writePrefixedBytes(ByteBuf bytes) {
        // The count comes first; Netty's writeBytes also advances the source buffer's reader
        // index.
        writeInt(bytes.readableBytes());
        writeBytes(bytes);
    }

    public void writeInt(int value) {
        mData.writeInt(value);
    }

    public void writeLong(long value) {
        mData.writeLong(value);
    }

    public void writeString(String value) {
        byte[] bytes = value.getBytes(CharsetUtil.UTF_8);

        ByteBuf bytesBuf = Unpooled.copiedBuffer(bytes);
        writePrefixedBytes(bytesBuf);
    }

    public void writeKey(String value) {
        // Paired with readKey, which reads this number and takes one less as the byte count.
        writeInt(value.length() + 1);
        ByteBuf wrappedBuffer = Unpooled.copiedBuffer(value.getBytes(CharsetUtil.UTF_8));
        writeBytes(wrappedBuffer);
    }
}
