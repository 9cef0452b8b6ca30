// Stand-in for the game's Blocks: the one block that the mod reads.
package net.minecraft.block;

import net.minecraft.util.ResourceLocation;

public class Blocks {
	public static final Block field_150346_d = new Block(new ResourceLocation("minecraft", "dirt"));
}
