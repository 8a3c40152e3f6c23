// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the blocks the mod names (in code or as icon ids) and the start's flat world uses.
package net.minecraft.world.level.block;

/**
 * Only these blocks, mostly plain Block; the game's Blocks holds every block, each with its own
 * class, such as BarrelBlock.
 */
public final class Blocks {
    public static final Block AIR = new AirBlock("air");
    public static final Block STONE = new Block("stone");
    public static final Block DIRT = new Block("dirt");
    public static final Block GRASS_BLOCK = new Block("grass_block");
    public static final Block BEDROCK = new Block("bedrock");
    public static final Block NETHERRACK = new Block("netherrack");
    public static final Block END_STONE = new Block("end_stone");
    public static final Block COMMAND_BLOCK = new Block("command_block");
    public static final Block SNOW = new SnowLayerBlock("snow");
    public static final Block OAK_LOG = new Block("oak_log");
    public static final Block SAND = new Block("sand");
    public static final Block COBBLESTONE = new Block("cobblestone");
    public static final Block DEEPSLATE = new Block("deepslate");
    public static final Block BARREL = new Block("barrel");
    public static final Block STRUCTURE_VOID = new StructureVoidBlock("structure_void");

    private Blocks() {
    }
}
