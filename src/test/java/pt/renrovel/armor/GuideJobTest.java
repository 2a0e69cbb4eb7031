/*
 * Tests for the guide book. On join the player has the welcome advancement and holds the book.
 * Using the book checks the goals the player already meets and syncs a bit mask of them to the
 * client. Menu buttons choose a chapter and a goal, and that goal's recipe fills the preview
 * slots. Every goal's advancement and named recipe id must exist on the server, and a key reopens
 * the guide.
 */
package pt.renrovel.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.guide.GuideChapters;
import pt.renrovel.guide.GuideMenu;
import pt.renrovel.guide.GuideSystem;

/** The guide book, its goals as advancements, recipe previews and the welcome book. */
class GuideJobTest extends ModTest {
    @Test
    void guideWelcomesOpensAwardsHeldGoalsAndPreviewsRecipes() {
        var welcome = server.getAdvancements().get(RenroVel.id("guide/welcome"));
        // Joining alone completes the welcome advancement and puts a book in the inventory.
        assertTrue(player.getAdvancements().getOrStartProgress(welcome).isDone());
        assertTrue(player.getInventory().contains(new ItemStack(GuideSystem.BOOK)));

        // The iron ingot is in slot 9 before the book is used, so the first goal already counts as
        // obtained when the guide opens.
        player.getInventory().setItem(9, new ItemStack(Items.IRON_INGOT));
        ItemStack book = new ItemStack(GuideSystem.BOOK);
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        player.gameMode.useItem(player, level, book, InteractionHand.MAIN_HAND);
        GuideMenu menu = assertInstanceOf(GuideMenu.class, player.containerMenu);
        GuideChapters.Goal iron = GuideChapters.GOALS.getFirst();
        assertTrue(GuideSystem.obtained(player, iron));
        tick(1);
        // After one tick the client's menu holds mask 1: only the bit for the first goal is set.
        assertEquals(1, ((GuideMenu) Minecraft.getInstance().player.containerMenu).mask());

        // Chapter "power", goal "combustion_generator": its crafting recipe fills the preview.
        assertTrue(menu.clickMenuButton(player, 1));
        assertTrue(menu.clickMenuButton(player, 100));
        // Data slot 8 reads 1 after the goal is chosen; the preview puts the result in slot 9 and
        // coal in slot 4.
        assertEquals(1, menu.value(8));
        assertEquals(BuiltInRegistries.ITEM.getValue(RenroVel.id("combustion_generator")), menu.getSlot(9).getItem().getItem());
        assertEquals(Items.COAL, menu.getSlot(4).getItem().getItem());

        // Every goal has its advancement, and every goal naming a recipe id finds it.
        for (GuideChapters.Goal goal : GuideChapters.GOALS) {
            assertNotNull(server.getAdvancements().get(goal.advancement()), goal.id());
            // Only goal recipes containing a colon are read as recipe ids and looked up; any other
            // recipe text is not checked.
            if (goal.recipe().contains(":")) assertTrue(server.getRecipeManager()
                    .byKey(ResourceKey.create(Registries.RECIPE, Identifier.parse(goal.recipe()))).isPresent(), goal.recipe());
        }

        player.closeContainer();
        // With the container closed, this key click alone opens the guide menu again.
        KeyMapping.click(10);
        tick(1);
        assertInstanceOf(GuideMenu.class, player.containerMenu);
    }
}
