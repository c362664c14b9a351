// Stand-in for Minecraft's RegistryFriendlyByteBuf: the packet buffer payload codecs write to and read from.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Reading and writing are separate: a buffer made without bytes can only be written and one
     * made from bytes can only be read, unlike a Netty buffer, which reads back what was written.
     */
    private ByteBuffer in;

    public RegistryFriendlyByteBuf() {}
    public RegistryFriendlyByteBuf(byte[] bytes) { in = ByteBuffer.wrap(bytes); }

    public byte[] toByteArray() { return out.toByteArray(); }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) { out.write(value & 0x7F | 0x80); value >>>= 7; }
        out.write(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte next = in.get();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public void writeBoolean(boolean value) { out.write(value ? 1 : 0); }
    public boolean readBoolean() { return in.get() != 0; }
    public void writeFloat(float value) { writeLong(Float.floatToIntBits(value), 4); }
    public float readFloat() { return in.getFloat(); }

    private void writeLong(long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) out.write((int) (value >>> (8 * i)));
    }

    public void writeEnum(Enum<?> value) { writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public void writeBlockPos(BlockPos pos) {
        writeLong(((long) pos.getX() & 0x3FFFFFF) << 38 | ((long) pos.getZ() & 0x3FFFFFF) << 12 | (long) pos.getY() & 0xFFF, 8);
    }

    public BlockPos readBlockPos() {
        long packed = in.getLong();
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public void writeUUID(UUID id) { writeLong(id.getMostSignificantBits(), 8); writeLong(id.getLeastSignificantBits(), 8); }
    public UUID readUUID() { return new UUID(in.getLong(), in.getLong()); }

    public void writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big");
        writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf(int maxLength) {
        String text = new String(readByteArray(maxLength * 3), StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big");
        return text;
    }

    public void writeByteArray(byte[] bytes) { writeVarInt(bytes.length); out.writeBytes(bytes); }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }
}
