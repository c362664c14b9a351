/*
 * Registers the content under the imageblock namespace: a cube and a plane display block, their
 * shared block entity type, block items, the wand item and a creative tab. The register methods
 * fill static fields that later steps read, so blocks must be registered before the entity type
 * and items, which use CUBE and PLANE, and the tab needs WAND. initialize hands registration to
 * the loader bridge and then sets up the packet type and server events.
 */
package dev.imageblock.display;

import dev.imageblock.display.platform.LoaderBridge;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ImageBlockMod {
    /**
     * All four stay null until their register method has run.
     */
    public static DisplayBlock CUBE, PLANE; public static BlockEntityType<DisplayEntity> DISPLAY_ENTITY; public static Item WAND;
    public static void registerBlocks() { CUBE = block("display_cube", false); PLANE = block("display_plane", true); }
    public static void registerEntity() { DISPLAY_ENTITY = LoaderBridge.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            id("display"), new BlockEntityType<>(DisplayEntity::new, Set.of(CUBE, PLANE))); }
    public static void registerItems() {
        blockItem("display_cube", CUBE); blockItem("display_plane", PLANE);
        // Single-stack wand; on a display block a shift-click selects a corner and a plain click
        // opens the editor, with server work done only for a ServerPlayer. It returns SUCCESS on
        // both sides for display blocks so the client-side use is also treated as handled, and
        // PASS on any other block.
        WAND = LoaderBridge.register(BuiltInRegistries.ITEM, id("image_wand"),
            new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id("image_wand"))).stacksTo(1)) {
                @Override public InteractionResult useOn(UseOnContext context) {
                    if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof DisplayEntity)) return InteractionResult.PASS;
                    if (context.getPlayer() instanceof ServerPlayer p) {
                        if (p.isShiftKeyDown()) DisplayServer.selectCorner(p, context.getClickedPos());
                        else DisplayServer.open(p, context.getClickedPos()); }
                    return InteractionResult.SUCCESS; } }); }
    public static Identifier id(String path) { return Identifier.fromNamespaceAndPath("imageblock", path); }
    private static DisplayBlock block(String name, boolean plane) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id(name));
        // noOcclusion lets light and neighbouring faces show through; the block gives light level
        // 15 when EMISSIVE is true and 0 otherwise.
        return LoaderBridge.register(BuiltInRegistries.BLOCK, key,
                new DisplayBlock(plane, BlockBehaviour.Properties.of().setId(key).strength(1.5F).noOcclusion()
                        .lightLevel(state -> state.getValue(DisplayBlock.EMISSIVE) ? 15 : 0))); }
    private static void blockItem(String name, DisplayBlock block) { LoaderBridge.register(BuiltInRegistries.ITEM, id(name),
            new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(name))).useBlockDescriptionPrefix())); }
    public static void initialize() { LoaderBridge.registerContent(); Wire.register(); DisplayServer.register(); }

    /**
     * The tab shows the wand as its icon and lists wand, cube and plane in that order.
     */
    public static void registerCreativeTab() {
        LoaderBridge.register(BuiltInRegistries.CREATIVE_MODE_TAB, id("imageblock"),
                LoaderBridge.creativeTab()
                        .title(Component.translatable("itemGroup.imageblock"))
                        .icon(() -> new ItemStack(WAND))
                        .displayItems((parameters, output) -> {
                            output.accept(WAND);
                            output.accept(CUBE);
                            output.accept(PLANE);
                        })
                        .build());
    }
}
