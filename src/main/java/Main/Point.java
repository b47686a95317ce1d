package Main;

/**
 * One entry of the item bag (FightScene.items): an item id, a row of GameData.ITEM_TABLE, and how
 * many of it are held. The fields are public and are written directly.
 */
public final class Point {
	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
