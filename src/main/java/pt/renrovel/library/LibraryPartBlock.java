/*
 * Defines the block for one non-controller cell of the library layout, tagged with its layout kind
 * and backed by a LibraryPartBlockEntity that stores the owning controller. The FORMED state
 * switches its render shape to invisible, and using it with an empty hand opens the owning
 * controller's menu on the server.
 */
package pt.renrovel.library;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.crafting.AssemblerBlock;

/**Structural cell of the library; using it opens the owning controller's menu.*/
public final class LibraryPartBlock extends BaseEntityBlock {
	/**A formed cell hides its block model.*/
	public static final BooleanProperty FORMED=BooleanProperty.create("formed");

	/**
	 * Layout role of this block; LibraryPorts treats PORT blocks as network entry points.
	 */
	public final LibraryLayout.Kind kind;

	public LibraryPartBlock(LibraryLayout.Kind kind,BlockBehaviour.Properties properties){
		super(properties);
		this.kind=kind;
		// Starts unformed, so a freshly placed cell renders its model.
		registerDefaultState(stateDefinition.any().setValue(FORMED,false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block,BlockState> builder){
		builder.add(FORMED);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state){
		return state.getValue(FORMED)?RenderShape.INVISIBLE:RenderShape.MODEL;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos,BlockState state){return new LibraryPartBlockEntity(pos,state);}

	/**
	 * Holding a block passes so placement proceeds; otherwise TRY_WITH_EMPTY_HAND routes the click
	 * to useWithoutItem.
	 */
	@Override
	protected InteractionResult useItemOn(ItemStack stack,BlockState state,Level level,BlockPos pos,Player player,InteractionHand hand,BlockHitResult hit){return AssemblerBlock.holdsBlock(player)?InteractionResult.PASS:InteractionResult.TRY_WITH_EMPTY_HAND;}

	@Override
	protected InteractionResult useWithoutItem(BlockState state,Level level,BlockPos pos,Player player,BlockHitResult hit){
		if(AssemblerBlock.holdsBlock(player))
			return InteractionResult.PASS;
		// Menus open only on the server and only when the cell resolves to a loaded controller;
		// SUCCESS is returned either way.
		if(!level.isClientSide()&&level.getBlockEntity(pos) instanceof LibraryPartBlockEntity part&&part.root()!=null)
			player.openMenu(part.root());
		return InteractionResult.SUCCESS;
	}
}
