/*
 * Reads fields sequentially from a ByteBuf, each read advancing its reader index; ints and longs
 * use Netty's big-endian readers, and strings and keys are UTF-8 bytes after an int length.
 */
package com.zalvono.vpnplus.core.packet;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

public class PacketReader {
    private ByteBuf mData;

    public PacketReader(ByteBuf data) {
        mData = data;
    }

    public ByteBuf readBytes(int length) {
        return mData.readBytes(length);
    }

    /**
     * Layout is an int N followed by N bytes; fewer than N readable bytes makes Netty throw.
     */
    public ByteBuf readPrefixedBytes() {
        int length = readInt();
        return readBytes(length);
    }

    public int readInt() {
        return mData.readInt();
    }

    public long readLong() {
        return mData.readLong();
    }

    public String readString() {
        ByteBuf prefixedBytes = readPrefixedBytes();
        byte[] array = bufToByteArray(prefixedBytes);
        return new String(array, CharsetUtil.UTF_8);
    }

    public String readKey() {
        int length = readInt();
        // the key length prefix counts one byte more than the key's bytes
        ByteBuf bytes = readBytes(length - 1);
        byte[] array = bufToByteArray(bytes);
        return new String(array, CharsetUtil.UTF_8);
    }

    private byte[] bufToByteArray(ByteBuf byteBuf) {
        byte[] arr;

        if (byteBuf.hasArray()) {
            arr = byteBuf.array();
        } else {
            // Without an accessible backing array, the readable bytes are copied out without
            // moving the reader index.
            arr = new byte[byteBuf.readableBytes()];
            byteBuf.getBytes(byteBuf.readerIndex(), arr);
        }

        return arr;
    }
}
