// Stand-in for DataFixerUpper's MapCodec: decodes a value from the fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonObject;

public abstract class MapCodec<A> {
    /**
     * Returns the value itself, where DataFixerUpper's MapCodec decode returns a DataResult.
     */
    public abstract A decode(JsonObject fields);

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override public A decode(JsonObject fields) { return value; }
        };
    }
}
