/*
 * A selection-progress network payload holding a stage, two corners, a face and a plane flag. Read
 * rebuilds it through the canonical constructor, so decoded packets pass the same checks as
 * locally built ones.
 */
package dev.imageblock.display;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SelectionFeedback(SelectionFeedback.Stage stage, BlockPos first, BlockPos second, Direction face, boolean plane)
        implements CustomPacketPayload {
    public enum Stage { CLEAR, FIRST, SAVED }

    public static final CustomPacketPayload.Type<SelectionFeedback> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("imageblock", "selection"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectionFeedback> CODEC =
            StreamCodec.of(SelectionFeedback::write, SelectionFeedback::read);

    public SelectionFeedback {
        if (stage == null) throw new IllegalArgumentException("Selection stage required");
        // The result is discarded, so this call only matters for any input it rejects by throwing.
        DisplayBounds.between(first, second, face);
        // CLEAR and FIRST must carry one corner twice, e.g. FIRST with (1,2,3) and (1,2,4) throws;
        // only SAVED may span two corners.
        if (stage != Stage.SAVED && !first.equals(second)) throw new IllegalArgumentException("Single first corner required");
        // Stores immutable positions so a mutable BlockPos changed later cannot alter the record.
        first = first.immutable();
        second = second.immutable();
    }

    @Override public CustomPacketPayload.Type<SelectionFeedback> type() { return TYPE; }
    public DisplayBounds bounds() { return DisplayBounds.between(first, second, face); }

    private static void write(RegistryFriendlyByteBuf buffer, SelectionFeedback value) {
        // Field order here must match the argument order in read.
        buffer.writeEnum(value.stage);
        buffer.writeBlockPos(value.first);
        buffer.writeBlockPos(value.second);
        buffer.writeEnum(value.face);
        buffer.writeBoolean(value.plane);
    }

    private static SelectionFeedback read(RegistryFriendlyByteBuf buffer) {
        return new SelectionFeedback(buffer.readEnum(Stage.class), buffer.readBlockPos(), buffer.readBlockPos(),
                buffer.readEnum(Direction.class), buffer.readBoolean());
    }
}
