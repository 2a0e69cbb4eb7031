// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> { }
