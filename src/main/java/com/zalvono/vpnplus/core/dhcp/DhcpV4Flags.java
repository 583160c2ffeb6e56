/*
 * Immutable holder for the 16-bit DHCPv4 flags field, where bit 15 is the broadcast flag and the
 * low 15 bits are the rest (mbz). Values come either raw through newInstance or from a Builder
 * that joins the two parts. getBuilder splits a value back into those parts, so building again
 * yields the same value.
 */
package com.zalvono.vpnplus.core.dhcp;

import java.io.Serializable;

import org.pcap4j.util.ByteArrays;

public final class DhcpV4Flags implements Serializable {

    private static final long serialVersionUID = -7144264525666462708L;

    private final short value;

    public static DhcpV4Flags newInstance(short value) {
        // No check here: any short is kept exactly as given.
        return new DhcpV4Flags(value);
    }

    private DhcpV4Flags(short value) {
        this.value = value;
    }

    private DhcpV4Flags(Builder builder) {
        if (builder == null) {
            throw new NullPointerException("builder is null.");
        }

        // A negative short has bit 15 set, so this check keeps mbz inside the low 15 bits and
        // clear of the broadcast bit.
        if (builder.mbz < 0) {
            throw new IllegalArgumentException("mbz must be equal or greater than zero but it is: " + builder.mbz);
        }

        // For example, broadcast with mbz 0 gives 0x8000, which as a short is -32768; without
        // broadcast the value is just mbz.
        value = (short) (builder.broadcast ? (builder.mbz | 0x8000) : builder.mbz);
    }

    /**
     * @return value
     */
    public short value() {
        return value;
    }

    /**
     * @return isBroadcast
     */
    public boolean isBroadcast() {
        return (value & 0x8000) != 0;
    }

    /**
     * @return mbz
     */
    public short getMbz() {
        // Masks off the broadcast bit, so the result is always 0 through 32767.
        return (short) (value & 0x7fff);
    }

    /**
     * @return a new Builder object populated with this object's fields.
     */
    public Builder getBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[BROADCAST: ").append(isBroadcast()).append("] ");
        sb.append("[value: ").append("0x").append(ByteArrays.toHexString(value, "")).append("]");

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

        DhcpV4Flags other = (DhcpV4Flags) obj;
        return value == other.value;
    }

    @Override
    public int hashCode() {
        // The short widens to int, so a value with the broadcast bit set gives a negative hash
        // code.
        return value;
    }

    /**
     * A builder class for DhcpV4Flags.
     *
     */
    public static final class Builder {

        private boolean broadcast;
        private short mbz;

        /**
         * A constructor.
         */
        public Builder() {
            broadcast = false;
            mbz = 0;
        }

        private Builder(DhcpV4Flags flags) {
            broadcast = flags.isBroadcast();
            mbz = flags.getMbz();
        }

        /**
         * @param broadcast broadcast to set.
         * @return this Builder object for method chaining.
         */
        public Builder broadcast(boolean broadcast) {
            this.broadcast = broadcast;
            return this;
        }

        /**
         * @param mbz mbz to set.
         * @return this Builder object for method chaining.
         */
        public Builder mbz(short mbz) {
            this.mbz = mbz;
            return this;
        }

        /**
         * @return a new DhcpV4Flags object.
         */
        public DhcpV4Flags build() {
            return new DhcpV4Flags(this);
        }

    }

}
