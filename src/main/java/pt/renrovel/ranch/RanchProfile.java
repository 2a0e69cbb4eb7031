/*
 * Lists the animals the ranch can handle. Each profile links a sample item to a mob type, a food
 * item, the menu slot that holds that food, and per-run matter, energy and tick counts.
 */
package pt.renrovel.ranch;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public enum RanchProfile {
    /**
     * foodSlot matches the menu's wheat (0), carrot (16) and seed (17) slots. Cow and sheep both
     * eat wheat.
     */
    COW(Items.BEEF,EntityTypes.COW,Items.WHEAT,0,4,16384,400),
    PIG(Items.PORKCHOP,EntityTypes.PIG,Items.CARROT,16,4,12288,320),
    CHICKEN(Items.CHICKEN,EntityTypes.CHICKEN,Items.WHEAT_SEEDS,17,8,8192,240),
    SHEEP(Items.MUTTON,EntityTypes.SHEEP,Items.WHEAT,0,4,16384,400);
    public final Item sample,food; public final EntityType<? extends Mob> type; public final int foodSlot,matter,energy,ticks;
    RanchProfile(Item sample,EntityType<? extends Mob> type,Item food,int slot,int count,int energy,int ticks){this.sample=sample;this.type=type;this.food=food;foodSlot=slot;matter=count;this.energy=energy;this.ticks=ticks;}
    /**
     * Ids start at 1 so that 0 can mean no profile. For example, byId(1) is COW, and byId(0) and
     * byId(5) return null.
     */
    public int id(){return ordinal()+1;} public static RanchProfile byId(int id){return id<=0||id>values().length?null:values()[id-1];}
    /**
     * Returns the first profile in declaration order whose sample matches, or null for any other
     * item.
     */
    public static RanchProfile sample(ItemStack stack){for(RanchProfile p:values())if(stack.is(p.sample))return p;return null;}
    public static boolean feed(ItemStack stack){return stack.is(Items.WHEAT)||stack.is(Items.CARROT)||stack.is(Items.WHEAT_SEEDS);}
    /**
     * Creates a mob of this profile's type in the given level with the COMMAND spawn reason.
     */
    public Mob createContext(Level level){return type.create(level,new EntitySpawnRequest(EntitySpawnReason.COMMAND,true));}
}
