// Stand-in for Minecraft's CompoundTag: named values that block entities save, with a binary form for world files.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putFloat(String key, float value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public <T> Optional<T> get(String key, Class<T> type) {
        return type.isInstance(values.get(key)) ? Optional.of(type.cast(values.get(key))) : Optional.empty();
    }

    public boolean isEmpty() { return values.isEmpty(); }

    /**
     * Minecraft's NBT writes type, name and payload for each entry and ends with an end tag; this
     * form starts with the entry count and puts the name before the type.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (var entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            switch (entry.getValue()) {
                case String text -> { out.writeByte(8); out.writeUTF(text); }
                case Integer number -> { out.writeByte(3); out.writeInt(number); }
                case Float number -> { out.writeByte(5); out.writeFloat(number); }
                case Boolean flag -> { out.writeByte(1); out.writeBoolean(flag); }
                default -> throw new IOException("Unsupported tag value");
            }
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        var tag = new CompoundTag();
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            tag.values.put(key, switch (in.readByte()) {
                case 8 -> in.readUTF();
                case 3 -> in.readInt();
                case 5 -> in.readFloat();
                case 1 -> in.readBoolean();
                default -> throw new IOException("Unknown tag type");
            });
        }
        return tag;
    }

    @Override public String toString() {
        return values.entrySet().stream().map(e -> e.getKey() + ":" + (e.getValue() instanceof String s ? '"' + s + '"'
                : e.getValue() instanceof Float f ? f + "f" : e.getValue())).collect(Collectors.joining(",", "{", "}"));
    }
}
