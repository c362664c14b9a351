/*
 * Block for an image display, built either as a full cube or as a thin plane. Its state holds a
 * facing and an emissive flag, and placement chooses the facing from how the player clicked. Each
 * block gets a DisplayEntity, and on the server the placing entity's UUID is stored as its owner.
 */
package dev.imageblock.display;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DisplayBlock extends BaseEntityBlock {
  public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
  public static final BooleanProperty EMISSIVE = BooleanProperty.create("emissive");
  /**
   * True for the thin variant; it changes both how the placement facing is picked and the block's
   * shape.
   */
  private final boolean plane;

  @SuppressWarnings("this-escape")
  public DisplayBlock(boolean plane, BlockBehaviour.Properties properties) {
    super(properties);
    this.plane = plane;
    registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EMISSIVE, false));
  }

  public boolean plane() { return plane; }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING, EMISSIVE);
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    // Planes, and cubes placed while sneaking, face out of the clicked face, so a plane lies
    // against the surface clicked. Otherwise a cube faces back toward the player: a player looking
    // north gets a SOUTH-facing block.
    var facing = plane || context.getPlayer() != null && context.getPlayer().isShiftKeyDown()
        ? context.getClickedFace() : context.getHorizontalDirection().getOpposite();
    return defaultBlockState().setValue(FACING, facing);
  }

  @Override
  protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new DisplayEntity(pos, state);
  }

  @Override
  protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                CollisionContext context) {
    // Plane boxes are 1/16 thick, in pixel units 0 to 16, and sit on the side opposite FACING. For
    // example, NORTH puts the slab at z 15 to 16, the block's south edge.
    if (!plane) return Shapes.block();
    return switch (state.getValue(FACING)) {
      case NORTH -> box(0, 0, 15, 16, 16, 16);
      case SOUTH -> box(0, 0, 0, 16, 16, 1);
      case EAST -> box(0, 0, 0, 1, 16, 16);
      case WEST -> box(15, 0, 0, 16, 16, 16);
      case UP -> box(0, 0, 0, 16, 1, 16);
      case DOWN -> box(0, 15, 0, 16, 16, 16);
    };
  }

  @Override
  public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                          LivingEntity player,
                          ItemStack stack) {
    // The owner is set only on the server and only when a placer exists. setChanged marks the
    // entity so the owner is saved.
    if (!level.isClientSide() && level.getBlockEntity(pos) instanceof DisplayEntity entity && player != null) {
      entity.owner = player.getUUID();
      entity.setChanged();
    }
  }
}
