/*
 * Part of the VPN server stand-in: the keyed packets of the VPN service's handshake. A packet is an
 * int element count; each element is its key (int length + 1, then the bytes), an int type
 * (0 int, 1 binary, 2 string, 4 long), an int value count and the values (binary and string values
 * with an int length before them).
 */
package vpnserver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PacketData {

    private final Map<String, List<Object>> elements = new LinkedHashMap<>();
    private final Map<String, Integer> types = new LinkedHashMap<>();

    PacketData integer(String key, int value) {
        return add(key, 0, value);
    }

    PacketData binary(String key, byte[] value) {
        return add(key, 1, value);
    }

    PacketData string(String key, String value) {
        return add(key, 2, value);
    }

    private PacketData add(String key, int type, Object value) {
        types.put(key, type);
        elements.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        return this;
    }

    String getString(String key) {
        List<Object> values = elements.get(key);
        return values == null ? null : (String) values.get(0);
    }

    byte[] toBytes() {
        ByteBuf out = Unpooled.buffer().writeInt(elements.size());
        for (Map.Entry<String, List<Object>> element : elements.entrySet()) {
            byte[] key = element.getKey().getBytes(StandardCharsets.UTF_8);
            int type = types.get(element.getKey());
            out.writeInt(key.length + 1).writeBytes(key).writeInt(type).writeInt(element.getValue().size());
            for (Object value : element.getValue()) {
                if (type == 0) {
                    out.writeInt((Integer) value);
                } else {
                    byte[] bytes = type == 1 ? (byte[]) value : ((String) value).getBytes(StandardCharsets.UTF_8);
                    out.writeInt(bytes.length).writeBytes(bytes);
                }
            }
        }
        return ByteBufUtil.getBytes(out);
    }

    static PacketData parse(byte[] data) {
        ByteBuf in = Unpooled.wrappedBuffer(data);
        PacketData packet = new PacketData();
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readCharSequence(in.readInt() - 1, StandardCharsets.UTF_8).toString();
            int type = in.readInt();
            for (int values = in.readInt(); values > 0; values--) {
                if (type == 0) {
                    packet.add(key, type, in.readInt());
                } else if (type == 4) {
                    packet.add(key, type, in.readLong());
                } else {
                    byte[] bytes = new byte[in.readInt()];
                    in.readBytes(bytes);
                    packet.add(key, type, type == 1 ? bytes : new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
        return packet;
    }
}
