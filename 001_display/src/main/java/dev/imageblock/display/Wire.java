/*
 * Carries one display message between game sides as a single record holding an operation, a block
 * position, a transfer id, text, two counters, a size, image and audio settings and a byte
 * payload. CODEC pairs write with read, and the two must handle the fields in the same order
 * because the stream carries no field tags.
 */
package dev.imageblock.display;

import dev.imageblock.display.platform.LoaderBridge;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record Wire(Wire.Op op, class_2338 pos, UUID transfer, String text, int total, int index,
                   int width, int height, ImageSettings settings, AudioSettings audioSettings,
                   byte[] bytes) implements class_8710 {
    /**
     * Constructor for callers with no audio data; it fills in AudioSettings.DEFAULT.
     */
    public Wire(Op op, class_2338 pos, UUID transfer, String text, int total, int index,
            int width, int height, ImageSettings settings, byte[] bytes) {
        this(op, pos, transfer, text, total, index, width, height, settings, AudioSettings.DEFAULT, bytes);
    }

    /**
     * Rejects a null audioSettings when the message is built, instead of failing later while write
     * encodes it.
     */
    public Wire { Objects.requireNonNull(audioSettings); }

    public enum Op { OPEN, BEGIN, CHUNK, APPLY, CLEAR, REQUEST, READY, IMAGE, RESULT }

    public static final class_8710.class_9154<Wire> TYPE = new class_8710.class_9154<>(ImageBlockMod.id("wire_v2"));
    /**
     * Transfer id that of uses for messages that belong to no transfer.
     */
    public static final UUID NONE = new UUID(0, 0);
    public static final class_9139<class_9129, Wire> CODEC =
            class_9139.method_56437(Wire::write, Wire::read);

    @Override public class_8710.class_9154<Wire> method_56479() { return TYPE; }
    /**
     * Builds a message that needs only an operation and a position: no transfer, empty text, zero
     * counts, a 1 by 1 size, default image settings and an empty payload.
     */
    public static Wire of(Op op, class_2338 pos) {
        return new Wire(op, pos, NONE, "", 0, 0, 1, 1, ImageSettings.DEFAULT, new byte[0]);
    }

    /**
     * Field order here defines the layout: header values, then the six image settings, then volume
     * and range, with the bytes last. Adding a field means changing read at the same point.
     */
    private static void write(class_9129 buffer, Wire value) {
        buffer.method_10817(value.op);
        buffer.method_10807(value.pos);
        buffer.method_10797(value.transfer);
        buffer.method_10788(value.text, 256);
        buffer.method_10804(value.total);
        buffer.method_10804(value.index);
        buffer.method_10804(value.width);
        buffer.method_10804(value.height);
        buffer.method_10817(value.settings.fit());
        buffer.method_52964(value.settings.rgb());
        buffer.method_52964(value.settings.emissive());
        buffer.method_52941(value.settings.focusX());
        buffer.method_52941(value.settings.focusY());
        buffer.method_52941(value.settings.zoom());
        buffer.method_10804(value.audioSettings.volumePercent());
        buffer.method_10804(value.audioSettings.rangeBlocks());
        buffer.method_10813(value.bytes);
    }

    /**
     * Reads fields back in the order write emits them. The ImageSettings arguments follow that
     * order too, so reordering either side shifts the values silently.
     */
    private static Wire read(class_9129 buffer) {
        Op op = buffer.method_10818(Op.class); class_2338 pos = buffer.method_10811();
        UUID transfer = buffer.method_10790(); String text = buffer.method_10800(256);
        int total = buffer.method_10816(), index = buffer.method_10816();
        int width = buffer.method_10816(), height = buffer.method_10816();
        ImageSettings settings = new ImageSettings(buffer.method_10818(ImageSettings.Fit.class),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat());
        AudioSettings audio = new AudioSettings(buffer.method_10816(), buffer.method_10816());
        byte[] bytes = buffer.method_10803(ChunkTransfer.CHUNK);
        return new Wire(op, pos, transfer, text, total, index, width, height, settings, audio, bytes);
    }

    public static void register() { LoaderBridge.registerPayloads(); }
}
