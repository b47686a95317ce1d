/*
 * Holds the game-wide font metrics, lookup tables and fixed texts as the implicit public static
 * final fields of an interface, so every class that names or implements GameData shares one copy.
 * The loaded tables have fixed sizes, such as 50 monster rows and 40 item and skill rows, so an id
 * past those sizes goes out of bounds. They start zeroed or null until they are filled.
 * DAMAGE_TABLE is read with the defender element as the row and columns 2·a and 2·a+1 for attacker
 * element a. For example, a fire defender hit by water reads columns 4 and 5 of row 1, giving 3/2.
 */
package Main;

import javax.microedition.lcdui.Font;

/**
 * Constants and tables shared by the game classes. MapLoader fills the tables from /t/item1.t to
 * /t/item8.t, in this order: DROP_TABLE, monsterStats, ITEM_TABLE, SKILL_TABLE, monsterModels, monsterBook,
 * sideTasks, GOLD_TABLE.
 */
public interface GameData {
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size.
     */
    Font FONT = Font.getFont(0, 0, 8);
    int fontHeight = FONT.getHeight();
    /**
     * Width of one full-width character, so a count of Chinese characters times this gives their
     * pixel width.
     */
    int fontWidth = FONT.charWidth('\u4e2d');
    /**
     * Pitch of one text line: the font height plus a one-pixel gap.
     */
    int skipMarginY = fontHeight + 1;

    // drops (item ids) and gold by monster and level band
    byte[][] DROP_TABLE = new byte[50][6];
    short[][] GOLD_TABLE = new short[50][6];
    // rank, five base attributes, element
    byte[][] monsterStats = new byte[50][7];
    // name, description, buy price, sell price
    String[][] ITEM_TABLE = new String[40][4];
    // element, name, description, tier, status words, status chance, base attack, level, MP cost
    String[][] SKILL_TABLE = new String[40][9];
    // name, model number
    String[][] monsterModels = new String[50][2];
    // name, image number, description: five categories of ten
    String[][] monsterBook = new String[50][3];
    // name, description, state ("0" open, "1" taken, "2" done)
    String[][] sideTasks = new String[10][3];

    // damage ratio (numerator, denominator) by defender element (row) and attacker element (pair
    // of columns); elements 0 plain, 1 fire, 2 water, 3 earth, 4 wood
    int[][] DAMAGE_TABLE = {
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 3, 2, 1, 1, 2, 3},
        {1, 1, 2, 3, 1, 1, 3, 2, 1, 1},
        {1, 1, 1, 1, 2, 3, 1, 1, 3, 2},
        {1, 1, 3, 2, 1, 1, 2, 3, 1, 1}};

    // name, description
    String[][] mainTasks = {
        {"初入江湖", "和村里的人说话。"},
        {"收服仙宠", "捕捉一只仙宠。"},
        {"远行", "去大地图上的其他地方。"}};

    String[] effectNames = {
        "tx0", "tx1", "tx2", "tx3", "tx4", "tx5", "tx6", "tx7", "tx8", "tx9", "tx10",
        "tx11", "tx12", "tx13", "tx14", "tx15", "tx16", "tx17", "tx18", "tx19", "tx20", "tx21"};

    String[] uiImageNames = {
        "ui0", "ui1", "ui2", "ui3", "ui4", "ui5", "ui6", "ui7", "ui8", "ui9", "ui10", "ui11", "ui12",
        "ui13", "ui14", "ui15", "ui16", "ui17", "ui18", "ui19", "ui20", "ui21", "ui22", "ui23", "ui24"};

    String[] tipTexts = {
        "提示：骑上合适的仙宠可以过水。",
        "提示：左软键打开游戏菜单。"};

    String[] battleTipTexts = {
        "提示：技能需要法力。",
        "提示：用捕捉道具收服怪物。"};
}
