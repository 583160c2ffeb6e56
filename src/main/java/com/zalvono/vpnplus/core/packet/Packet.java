/*
 * Holds a message as an ordered list of keyed, typed elements and converts it to and from a binary
 * form. Parsing reads through PacketReader and building writes through PacketWriter, both over a
 * Netty ByteBuf, and each element is a PacketElement with a key, a type code and values. On the
 * wire a packet is an int element count, then for each element its key, an int type code, an int
 * value count and the values. The is*Packet checks classify a message only by which keys it holds.
 */
package com.zalvono.vpnplus.core.packet;

import android.util.Log;

import com.zalvono.vpnplus.core.Utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Packet {
    private static final String TAG = Packet.class.getSimpleName();

    public Packet() {

    }

    /**
     * Parses at once; mElements already exists here although it is declared below, because field
     * initializers run before constructor bodies.
     */
    public Packet(ByteBuf data) {
        parseElements(data);
    }

    /**
     * Insertion order is kept and is also the order toPacketData writes.
     */
    private List<PacketElement> mElements = new ArrayList<>();

    public void addInt(String key, Integer value) {
        addElement(key, PacketElement.Type.INTEGER, value);
    }

    public void addBinary(String key, ByteBuf value) {
        addElement(key, PacketElement.Type.BINARY, value);
    }

    public void addString(String key, String value) {
        addElement(key, PacketElement.Type.STRING, value);
    }

    public void addLong(String key, Long value) {
        addElement(key, PacketElement.Type.INTEGER_64, value);
    }

    public boolean isErrorPacket() {
        List<Object> errorValues = getElementValuesByKey("error");
        return errorValues != null;
    }

    public boolean isHelloPacket() {
        List<Object> helloValues = getElementValuesByKey("hello");
        List<Object> randomValues = getElementValuesByKey("random");
        // The && order reaches get(0) only when both keys exist; the first random value must be a
        // ByteBuf whose readable length equals what Utils reports for SHA1.
        return helloValues != null &&
                randomValues != null &&
                Utils.getDigestLength("SHA1") == ((ByteBuf)randomValues.get(0)).readableBytes();
    }

    public boolean isWelcomePacket() {
        List<Object> sessionNameValues = getElementValuesByKey("session_name");
        List<Object> connectionNameValues = getElementValuesByKey("connection_name");
        return sessionNameValues != null && connectionNameValues != null;
    }

    public void printElements() {
    }

    public ByteBuf toPacketData() {
        PacketWriter pw = new PacketWriter(Unpooled.buffer());
        // Example: a packet built only by addInt("port", 443) writes int 1, key length 5 and the
        // bytes of "port", int 0 for INTEGER, int 1 value, then int 443.
        pw.writeInt(mElements.size());
        for (PacketElement element : mElements) {
            pw.writeKey(element.getKey());
            pw.writeInt(element.getType().getValue());
            pw.writeInt(element.getValues().size());
            for (Object value : element.getValues()) {
                switch (element.getType()) {
                    case INTEGER:
                        pw.writeInt((Integer) value);
                        break;
                    case BINARY:
                        pw.writePrefixedBytes((ByteBuf) value);
                        break;
                    case STRING:
                        pw.writeString((String) value);
                        break;
                    case UNICODE_STRING:
                        pw.writeString((String) value);
                        break;
                    case INTEGER_64:
                        pw.writeLong((Long) value);
                        break;
                }
            }
        }
        return pw.mData;
    }

    /**
     * Linear scan returning the live value list of the first element with this key, so later
     * duplicates are never seen; null for an absent key is what the is*Packet checks test.
     */
    public List<Object> getElementValuesByKey(String key) {
        for (PacketElement element : mElements) {
            if (element.getKey().equals(key)) {
                return element.getValues();
            }
        }
        return null;
    }

    /**
     * Every call makes a new single-valued element, so adding an existing key yields a second
     * element.
     */
    private void addElement(String key, PacketElement.Type type, Object value) {
        PacketElement element = new PacketElement(key, type);
        element.addValue(value);
        mElements.add(element);
    }


    // 用 Netty 提供的 ByteBuf 來解析封包
    private void parseElements(ByteBuf data) {
        PacketReader pr = new PacketReader(data);
        try {
            int size = pr.readInt();

            while (size-- > 0) {
                String key = pr.readKey();
                // An unknown code gives a null type; if that element has values, switching on null
                // throws and the whole parse is dropped below.
                PacketElement.Type type = PacketElement.Type.fromInt(pr.readInt());
                PacketElement element = new PacketElement(key, type);
                int valuesLength = pr.readInt();
                while (valuesLength-- > 0) {
                    switch (type) {
                        case INTEGER:
                            element.addValue(pr.readInt());
                            break;
                        case BINARY:
                            element.addValue(Unpooled.copiedBuffer(pr.readPrefixedBytes()));
                            break;
                        case STRING:
                            element.addValue(pr.readString());
                            break;
                        case UNICODE_STRING:
                            element.addValue(pr.readString());
                            break;
                        case INTEGER_64:
                            element.addValue(pr.readLong());
                            break;
                    }
                }
                mElements.add(element);
            }
        } catch (Exception e) {
            // Any failure, such as reading past the end, discards every element parsed so far, so
            // a truncated packet has no elements and each is*Packet check returns false.
            Log.d(TAG, "parseElements exception:");
            e.printStackTrace();
            mElements = Collections.emptyList();
        }
    }

}
