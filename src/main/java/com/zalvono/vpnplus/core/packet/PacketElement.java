/*
 * Represents one named packet field as a key, a wire type and an ordered list of values, with Type
 * mapping each type to its int wire code.
 */
package com.zalvono.vpnplus.core.packet;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class PacketElement {
    private String key;
    private Type type;
    private List<Object> values;

    public enum Type {
        INTEGER(0),
        BINARY(1),
        STRING(2),
        UNICODE_STRING(3),
        INTEGER_64(4),
        ;

        /**
         * Filled by the static block from values(), so fromInt knows exactly the codes 0 to 4.
         */
        private static SparseArray<Type> sparseArray = new SparseArray<>();

        static {
            Type[] types = Type.values();
            for (Type type : types) {
                sparseArray.append(type.getValue(), type);
            }
        }

        private int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Returns null for any code outside the table, for example 7.
         */
        public static Type fromInt(int value) {
            return sparseArray.get(value);
        }

        public int getValue() {
            return value;
        }
    }

    public PacketElement(String key, Type type) {
        this.key = key;
        this.type = type;
        values = new ArrayList<>();
    }

    public void addValue(Object value) {
        values.add(value);
    }

    public String getKey() {
        return key;
    }

    public Type getType() {
        return type;
    }

    public List<Object> getValues() {
        return values;
    }
}
