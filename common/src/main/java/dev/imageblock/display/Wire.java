/*
 * One custom network payload carries every image-block message, and op says which fields matter.
 * write and read must keep the same field order, because the codec reads the fields back by
 * position. The image and audio settings travel as separate primitive values and are rebuilt into
 * their records on read.
 */
package dev.imageblock.display;

import dev.imageblock.display.platform.LoaderBridge;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record Wire(Op op, BlockPos pos, UUID transfer, String text, int total, int index, int width, int height,
		ImageSettings settings, AudioSettings audioSettings, byte[] bytes) implements CustomPacketPayload {
	/**
	 * Builds a packet with no audio settings by filling in AudioSettings.DEFAULT, so callers that
	 * only move image data need not name them.
	 */
	public Wire(Op op, BlockPos pos, UUID transfer, String text, int total, int index, int width, int height,
			ImageSettings settings, byte[] bytes) {
		this(op, pos, transfer, text, total, index, width, height, settings, AudioSettings.DEFAULT, bytes);
	}

	/**
	 * A null audioSettings is rejected here, because write reads its fields without any check.
	 */
	public Wire {
		Objects.requireNonNull(audioSettings);
	}

	public enum Op { OPEN, BEGIN, CHUNK, APPLY, CLEAR, REQUEST, READY, IMAGE, RESULT }

	public static final Type<Wire> TYPE = new Type<>(ImageBlockMod.id("wire_v2"));
	/**
	 * Transfer id for packets that belong to no chunked transfer, such as those built by of.
	 */
	public static final UUID NONE = new UUID(0, 0);
	public static final StreamCodec<RegistryFriendlyByteBuf, Wire> CODEC = StreamCodec.of(Wire::write, Wire::read);

	@Override public Type<Wire> type() { return TYPE; }
	/**
	 * Minimal packet for ops that need only a position: no transfer, empty text, a 1x1 size,
	 * default settings and no payload bytes.
	 */
	public static Wire of(Op op, BlockPos pos) {
		return new Wire(op, pos, NONE, "", 0, 0, 1, 1, ImageSettings.DEFAULT, new byte[0]);
	}
	private static void write(RegistryFriendlyByteBuf buf, Wire value) {
		buf.writeEnum(value.op);
		buf.writeBlockPos(value.pos);
		buf.writeUUID(value.transfer);
		buf.writeUtf(value.text, 256);
		buf.writeVarInt(value.total);
		buf.writeVarInt(value.index);
		buf.writeVarInt(value.width);
		buf.writeVarInt(value.height);
		buf.writeEnum(value.settings.fit());
		buf.writeBoolean(value.settings.rgb());
		buf.writeBoolean(value.settings.emissive());
		buf.writeFloat(value.settings.focusX());
		buf.writeFloat(value.settings.focusY());
		buf.writeFloat(value.settings.zoom());
		buf.writeVarInt(value.audioSettings.volumePercent());
		buf.writeVarInt(value.audioSettings.rangeBlocks());
		buf.writeByteArray(value.bytes);
	}
	private static Wire read(RegistryFriendlyByteBuf buf) {
		Op op = buf.readEnum(Op.class);
		BlockPos pos = buf.readBlockPos();
		UUID id = buf.readUUID();
		String text = buf.readUtf(256);
		int total = buf.readVarInt();
		int index = buf.readVarInt();
		int width = buf.readVarInt();
		int height = buf.readVarInt();
		ImageSettings settings = new ImageSettings(buf.readEnum(ImageSettings.Fit.class), buf.readBoolean(),
				buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat());
		AudioSettings audioSettings = new AudioSettings(buf.readVarInt(), buf.readVarInt());
		// read caps the byte array length at ChunkTransfer.CHUNK, so one packet carries at most
		// one chunk of data.
		return new Wire(op, pos, id, text, total, index, width, height, settings, audioSettings,
				buf.readByteArray(ChunkTransfer.CHUNK));
	}

	public static void register() {
		LoaderBridge.registerPayloads();
	}
}
