/*
 * Hooks two points of class_761.method_22710. At its start, ClientImages and then WandSelection
 * extract their state. Later, just before popMatrix, WandSelection draws its gizmos, so each
 * frame's outline uses state extracted in that same call.
 */
package dev.imageblock.display.platform.mixin;

import dev.imageblock.display.client.ClientImages;
import dev.imageblock.display.client.WandSelection;

import net.minecraft.class_310;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Two seams in the world-rendering pass: extraction, and the selection wireframe. */
@Mixin(class_761.class)
abstract class LevelRendererMixin {
    /**
     * Runs at the head, so extraction finishes before the method does any of its own work.
     */
    @Inject(method = "method_22710", at = @At("HEAD"))
    private void imageblock$extract(CallbackInfo callback) {
        ClientImages.extract();
        WandSelection.extract();
    }

    /**
     * With no ordinal, this fires before every matching popMatrix call, while the pushed matrix is
     * still on the stack.
     */
    @Inject(
            method = "method_22710",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/joml/Matrix4fStack;popMatrix()Lorg/joml/Matrix4fStack;",
                    shift = At.Shift.BEFORE)
    )
    private void imageblock$outline(CallbackInfo callback) {
        WandSelection.drawGizmos(class_310.method_1551().field_1769);
    }
}
