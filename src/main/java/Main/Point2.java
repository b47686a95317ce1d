package Main;

/**
 * One entry of the treasure bag (FightScene.treasures, the same Vector as FightScene.chatList): an
 * item id, a row of GameData.ITEM_TABLE, and how many of it are held.
 */
public final class Point2 {
   public int x;
   public int y;

   public Point2(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
