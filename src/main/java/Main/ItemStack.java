/*
 * Pairs an item id with a held count as a plain mutable holder with no checks, so a zero or
 * negative count is not prevented here.
 */
package Main;

/**
 * One entry of the item bag (FightScene.items) or of the treasure bag (FightScene.treasures): an
 * item id, a row of GameData.ITEM_TABLE, and how many of it are held. The fields are public and
 * are written directly.
 */
public final class ItemStack {
	public int itemId;
	public int count;

	public ItemStack(int itemId, int count) {
		this.itemId = itemId;
		this.count = count;
	}
}
