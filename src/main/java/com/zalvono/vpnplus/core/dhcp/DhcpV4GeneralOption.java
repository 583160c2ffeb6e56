/*
 * Models one DHCPv4 option in type-length-value form: a type byte, an unsigned length byte and
 * that many value bytes. Instances come from raw data through newInstance, which checks array
 * bounds and then parses, or from a Builder whose value array sets the length byte. getRawData
 * writes the same three parts back out, so a parsed option serialises to exactly the bytes it
 * consumed.
 */
package com.zalvono.vpnplus.core.dhcp;

import java.util.Arrays;

import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.util.ByteArrays;

public class DhcpV4GeneralOption implements DhcpV4Packet.DhcpV4Option {

    private static final long serialVersionUID = 8554391848951808897L;

    private static final int TYPE_OFFSET = 0;
    private static final int TYPE_SIZE = 1;
    private static final int LENGTH_OFFSET = 1;
    private static final int LENGTH_SIZE = 1;
    private static final int VALUE_OFFSET = 2;

    private final DhcpV4OptionType type;
    private final byte length;
    private final byte[] value;

    public static DhcpV4GeneralOption newInstance(byte[] rawData, int offset, int length) throws IllegalRawDataException {
        // Checks offset and length against the array first; the constructor then checks that the
        // option itself fits within length.
        ByteArrays.validateBounds(rawData, offset, length);

        return new DhcpV4GeneralOption(rawData, offset, length);
    }

    private DhcpV4GeneralOption(byte[] rawData, int offset, int length) throws IllegalRawDataException {

        // Fewer than two bytes leaves no room for the type and length bytes.
        if (length < VALUE_OFFSET) {
            StringBuilder sb = new StringBuilder(50);
            sb.append("The raw data length must be more than 2. ").append("rawData: ").append(ByteArrays.toHexString(rawData, "")).append(", ")
                    .append("offset: ").append(offset).append(", ").append("length: ").append(length);

            throw new IllegalRawDataException(sb.toString());
        }

        type = DhcpV4OptionType.getInstance(rawData[offset + TYPE_OFFSET]);
        // The value size comes from this byte; the length argument only bounds it.
        this.length = rawData[offset + LENGTH_OFFSET];

        int l = getLengthAsInt();
        // Example: bytes 0x0c 0x03 a b c with length 5 give l = 3 and 2 + 3 = 5, which fits; a
        // length byte of 4 would need 6 and throws. Any bytes after the value are ignored.
        if (VALUE_OFFSET + l > length) {
            throw new IllegalRawDataException("The option value runs past the data. length byte: " + l + ", length: " + length);
        }
        // A zero length byte gives an empty array rather than null, which length(), getRawData and
        // toString rely on.
        if (l > 0) {
            this.value = ByteArrays.getSubArray(rawData, offset + VALUE_OFFSET, l);
        }else{
            this.value = new byte[0];
        }
    }

    private DhcpV4GeneralOption(Builder builder) {
        if (builder == null || builder.type == null || builder.value == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("builder: ").append(builder).append(" builder.type: ").append(builder.type)
                    .append(" builder.length: ").append(builder.length).append(" builder.value: ").append(builder.value);

            throw new NullPointerException(sb.toString());
        }

        this.type = builder.type;
        // The length byte comes from the value array's size, so a 3-byte value gives length 3 and
        // a length() of 5.
        this.length = (byte) builder.value.length;
        this.value = builder.value;
    }

    /**
     * @return length
     */
    public byte getLength() {
        return length;
    }

    public int getLengthAsInt() {
        // Masks the signed byte to 0 through 255, so a stored byte of -1 reads as 255.
        return length & 0xFF;
    }

    /**
     * @return value
     */
    public byte[] getValue() {
        // Returns a copy so callers cannot change the stored value.
        return ByteArrays.clone(value);
    }

    @Override
    public DhcpV4OptionType getType() {
        return type;
    }

    @Override
    public int length() {
        // Total encoded size: two header bytes plus the value, for example 5 for a 3-byte value.
        return value.length + VALUE_OFFSET;
    }

    @Override
    public byte[] getRawData() {
        byte[] rawData = new byte[length()];
        rawData[TYPE_OFFSET] = getType().value();
        // For both parsed and built options this byte equals value.length, so the output is type,
        // length and value with no gap.
        rawData[LENGTH_OFFSET] = length;

        System.arraycopy(value, 0, rawData, VALUE_OFFSET, value.length);

        return rawData;
    }

    public Builder getBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Type: ").append(getType()).append("] ");
        sb.append("[Length: ").append(" (").append(getLengthAsInt()).append(" bytes)").append("]");
        if (value.length > 0) {
            sb.append(" [Value: ").append(ByteArrays.toHexString(value, "")).append("]");
        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!this.getClass().isInstance(obj)) {
            return false;
        }

        DhcpV4GeneralOption other = (DhcpV4GeneralOption) obj;
        // Equal only when both hold the same type object, the same length byte and the same value
        // bytes.
        return type == other.type && length == other.length && Arrays.equals(value, other.value);

    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + type.hashCode();
        result = 31 * result + length;
        result = 31 * result + Arrays.hashCode(value);

        return result;
    }

    /**
     * A builder class for DhcpV4GeneralOption.
     *
     */
    public static final class Builder {

        private DhcpV4OptionType type;
        private byte length;
        private byte[] value;

        /**
         * A constructor.
         */
        public Builder() {}

        /**
         * Copies the fields of an existing option so it can be edited and built into a new one.
         */
        private Builder(DhcpV4GeneralOption option) {
            type = option.type;
            length = option.length;
            value = option.value;
        }

        /**
         * @param type type to set.
         * @return this Builder object for method chaining.
         */
        public Builder type(DhcpV4OptionType type) {
            this.type = type;
            return this;
        }

        /**
         * @param length length to set.
         * @return this Builder object for method chaining.
         */
        public Builder length(byte length) {
            this.length = length;
            return this;
        }

        /**
         * @param value value to set.
         * @return this Builder object for method chaining.
         */
        public Builder value(byte[] value) {
            this.value = value;
            return this;
        }

        /**
         * @return a new DhcpV4GeneralOption object.
         */
        public DhcpV4GeneralOption build() {
            return new DhcpV4GeneralOption(this);
        }
    }

}
