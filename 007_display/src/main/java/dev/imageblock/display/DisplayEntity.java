/*
 * Holds the state of one tile in a multi-tile image display: the image hash, image and audio
 * settings, owner, the shared display id, and this tile's column and row within a grid of the
 * given width and height. The fields are written to block-entity NBT and read back with
 * validation, and the update tag carries the same data to clients. `apply`, `sound` and
 * `releaseBoundary` change the tile, mark it changed and push a block update so clients resync.
 * Attaching to a level, un-removal and removal are reported to `DisplayTracking`.
 */
package dev.imageblock.display;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class DisplayEntity extends BlockEntity {

    /**
     * An empty string means the tile shows no image; on load a stored value is kept only if
     * `ImageFiles.validHash` accepts it.
     */
    public String image = "";
    public ImageSettings settings = ImageSettings.DEFAULT;
    public UUID owner;
    public UUID displayId;
    public boolean audio;
    public AudioSettings audioSettings = AudioSettings.DEFAULT;
    public int column;
    public int row;
    public int width = 1;
    public int height = 1;

    public DisplayEntity(BlockPos pos, BlockState state) {
        super(ImageBlockMod.DISPLAY_ENTITY, pos, state);
    }

    /**
     * Registration with `DisplayTracking` happens both when a level is set and when a removed
     * entity is revived, while removal unregisters before the superclass marks it removed.
     */
    @Override public void setLevel(Level level) { super.setLevel(level); DisplayTracking.loaded(this); }
    @Override public void clearRemoved() { super.clearRemoved(); DisplayTracking.loaded(this); }
    @Override public void setRemoved() { DisplayTracking.unloaded(this); super.setRemoved(); }

    @Override
    protected void saveAdditional(CompoundTag out, HolderLookup.Provider lookup) {
        out.putString("image", image);
        // A null UUID is written as an empty string, and on load `UUID.fromString("")` throws
        // `IllegalArgumentException`, which turns it back into null.
        out.putString("owner", owner == null ? "" : owner.toString());
        out.putString("displayId", displayId == null ? "" : displayId.toString());
        out.putBoolean("audio", audio);
        out.putInt("audioVolume", audioSettings.volumePercent());
        out.putInt("audioRange", audioSettings.rangeBlocks());
        out.putString("fit", settings.fit().name());
        out.putBoolean("rgb", settings.rgb());
        out.putBoolean("emissive", settings.emissive());
        out.putFloat("focusX", settings.focusX()); out.putFloat("focusY", settings.focusY()); out.putFloat("zoom", settings.zoom());
        out.putInt("column", column); out.putInt("row", row);
        out.putInt("width", width); out.putInt("height", height);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        TagReader in = new TagReader(tag);
        String id = in.getStringOr("image", "");
        // An invalid stored hash becomes an empty image rather than failing the load.
        image = ImageFiles.validHash(id) ? id : "";
        try { owner = UUID.fromString(in.getStringOr("owner", "")); } catch (IllegalArgumentException e) { owner = null; }
        try { displayId = UUID.fromString(in.getStringOr("displayId", "")); } catch (IllegalArgumentException e) { displayId = null; }
        audio = in.getBooleanOr("audio", false);
        // If the `AudioSettings` constructor rejects the stored volume or range with
        // `IllegalArgumentException`, the defaults are used instead.
        try { audioSettings = new AudioSettings(in.getIntOr("audioVolume", 100), in.getIntOr("audioRange", 0)); }
        catch (IllegalArgumentException invalid) { audioSettings = AudioSettings.DEFAULT; }
        try {
            // An unknown `fit` name makes `Fit.valueOf` throw `IllegalArgumentException`, which is
            // caught together with any rejection by the `ImageSettings` constructor and falls back
            // to the defaults.
            settings = new ImageSettings(ImageSettings.Fit.valueOf(in.getStringOr("fit", "CONTAIN")),
                    in.getBooleanOr("rgb", false), in.getBooleanOr("emissive", true), in.getFloatOr("focusX", 0.5f),
                    in.getFloatOr("focusY", 0.5f), in.getFloatOr("zoom", 1f));
        } catch (IllegalArgumentException e) {
            settings = ImageSettings.DEFAULT;
        }
        // Size is forced to at least 1 before the position is clamped, so `width - 1` is never
        // negative. For example, a stored width of 0 becomes 1, and a stored column of 5 then
        // clamps to 0.
        width = Math.max(in.getIntOr("width", 1), 1);
        height = Math.max(in.getIntOr("height", 1), 1);
        column = Math.clamp(in.getIntOr("column", 0), 0, width - 1);
        row = Math.clamp(in.getIntOr("row", 0), 0, height - 1);
        // When a stored hash existed but was rejected, the tile drops back to a single-cell
        // layout. The display id is left as loaded.
        if (!id.isEmpty() && image.isEmpty()) { width = 1; height = 1; column = 0; row = 0; }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // The update tag reuses the custom data from `saveAdditional`, so clients receive the same
        // fields that are saved to disk.
        return saveCustomOnly(lookup);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Copies this tile's place in the surface. An existing owner is kept, so only the first editor
     * of an unowned tile becomes its owner. The `EMISSIVE` block state is on only when the
     * settings ask for it and an image is present.
     */
    public void apply(String image, ImageSettings settings, Surface surface, UUID editor) {
        this.image = image;
        this.settings = settings;
        if (owner == null) owner = editor;
        this.displayId = surface.id();
        this.column = surface.column(worldPosition);
        this.row = surface.row(worldPosition);
        this.width = surface.width();
        this.height = surface.height();
        setChanged();
        if (level != null) {
            BlockState old = getBlockState();
            BlockState next = old.setValue(DisplayBlock.EMISSIVE, settings.emissive() && !image.isEmpty());
            level.setBlock(worldPosition, next, Block.UPDATE_ALL);
            level.sendBlockUpdated(worldPosition, old, next, Block.UPDATE_ALL);
        }
    }

    /**
     * Only the audio flag changes here, so the block update resends the unchanged state to push
     * the new entity data to clients.
     */
    public void sound(boolean enabled) {
        audio = enabled;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * A null `settings` throws before either the audio settings or the flag are changed.
     */
    public void sound(boolean enabled, AudioSettings settings) {
        this.audioSettings = Objects.requireNonNull(settings);
        sound(enabled);
    }

    /**
     * Resets the tile to an unassigned single cell with no image or audio and turns emission off.
     * The owner is kept.
     */
    public void releaseBoundary() {
        image = "";
        settings = ImageSettings.DEFAULT;
        displayId = null; row = 0; column = 0; height = 1; width = 1;
        audio = false;
        audioSettings = AudioSettings.DEFAULT;
        setChanged();
        if (level != null) {
            BlockState old = getBlockState();
            BlockState next = old.setValue(DisplayBlock.EMISSIVE, false);
            level.setBlock(worldPosition, next, Block.UPDATE_ALL);
            level.sendBlockUpdated(worldPosition, old, next, Block.UPDATE_ALL);
        }
    }
}
