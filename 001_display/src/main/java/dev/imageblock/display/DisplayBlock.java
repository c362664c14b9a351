/*
 * Defines a block whose state holds a FACING direction and an EMISSIVE flag, with a DisplayEntity
 * created for each placed block. A plane variant is a one-pixel plate that takes its facing from
 * method_8038 of the placement context. The full variant is a whole cube. When a placer exists and
 * the world's method_8608 is false, the placer's method_5667 becomes the entity's owner.
 */
package dev.imageblock.display;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1309;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2754;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

public final class DisplayBlock extends class_2237 {
    /**
     * The unit codec encodes no fields and always decodes back to this same block instance.
     */
    protected MapCodec<DisplayBlock> method_53969() {
        return MapCodec.unit(this);
    }

    public static final class_2754<class_2350> FACING = class_2741.field_12525;
    public static final class_2746 EMISSIVE = class_2746.method_11825("emissive");
    private final boolean plane;

    public DisplayBlock(boolean plane, class_4970.class_2251 properties) {
        super(properties);
        this.plane = plane;
        // The default state faces field_11043 with EMISSIVE false. Placement overrides only
        // FACING, so a newly placed block starts non-emissive.
        method_9590(field_10647.method_11664().method_11657(FACING, class_2350.field_11043)
                .method_11657(EMISSIVE, false));
    }

    public boolean plane() {
        return plane;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> b) {
        b.method_11667(FACING, EMISSIVE);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // For a full block with no method_8036, or with one whose method_5715 is false, the facing
        // is the opposite of method_8042. A plane block, or a full block whose method_8036 returns
        // true for method_5715, uses method_8038 directly.
        var facing = !plane && (context.method_8036() == null || !context.method_8036().method_5715())
                ? context.method_8042().method_10153()
                : context.method_8038();
        return method_9564().method_11657(FACING, facing);
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        // Every state returns the same render type, field_11458.
        return class_2464.field_11458;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new DisplayEntity(pos, state);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // Non-plane blocks keep a full cube whatever their facing.
        if (!plane)
            return class_259.method_1077();
        // One-pixel plate against the side opposite the facing direction
        return switch (state.method_11654(FACING)) {
            // For example, field_11043 gives z from 15 to 16 in pixel units, the far slice. The
            // six cases cover every direction.
            case field_11043 -> method_9541(0, 0, 15, 16, 16, 16);
            case field_11035 -> method_9541(0, 0, 0, 16, 16, 1);
            case field_11034 -> method_9541(0, 0, 0, 1, 16, 16);
            case field_11039 -> method_9541(15, 0, 0, 16, 16, 16);
            case field_11036 -> method_9541(0, 0, 0, 16, 1, 16);
            case field_11033 -> method_9541(0, 15, 0, 16, 16, 16);
        };
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
        // This runs only when method_8608 is false and the block entity is a DisplayEntity. With a
        // null placer, owner stays unset, and DisplayEntity.apply later fills it with the editor.
        if (!world.method_8608() && world.method_8321(pos) instanceof DisplayEntity entity && placer != null) {
            entity.owner = placer.method_5667();
            // Marks the entity changed after writing the owner, so the new value is stored.
            entity.method_5431();
        }
    }
}
