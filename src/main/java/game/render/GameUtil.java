/*
 * Static helpers for a MIDP game: drawing numbers from a ten-glyph digit strip, cutting
 * transformed regions out of sprite sheets, outlined text, fixed-point image scaling, wrapping
 * text into shared static line buffers, and saving and loading settings and game state in RMS
 * record stores. The drawing helpers change the Graphics clip and then restore it. Each wrap call
 * overwrites the buffer that the previous call filled. Each save method builds its bytes in memory
 * and writes them as the store's single record. The matching load method reads the same fields
 * back, in the same order, into FightScene and GameData statics.
 */
package game.render;

import Main.FightScene;
import Main.GameData;
import Main.ItemStack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameUtil {

	/**
	 * Image is a strip of ten equal glyphs for 0 to 9, each img.getWidth()/10 wide. The glyph
	 * count comes from the decimal string length, and each digit is picked with power(). Example
	 * 205: len 3, digits 205/100%10=2, 205/10%10=0 and 205/1%10=5, drawn at x, x+g+space and
	 * x+2(g+space). The return value counts a space after the last glyph too.
	 */
	public static final int drawNumber(Graphics g, Image img, int number, int x, int y,
			int space) {
		int len = new StringBuffer().append(number).append("").toString().length();
		for (int i = 0; i < len; i++)
			drawRegion(img, img.getWidth() / 10 * (number / power(10, len - i - 1) % 10), 0, img.getWidth() / 10,
					img.getHeight(), 0, x + i * (img.getWidth() / 10 + space), y, 0, g);

		return len * (img.getWidth() / 10 + space);
	}

	public static Font font;
	/**
	 * Height of font, read once in the static block.
	 */
	public static int fontHeight;
	/**
	 * Output of wrapText. It holds at most 100 lines, and writing a 101st throws
	 * ArrayIndexOutOfBoundsException. Entries from lineCount on are null.
	 */
	public static String[] lines = new String[100];

	public static int lineCount = 0;
	/**
	 * Same role for wrapTextDebug, kept apart so debug wrapping leaves lines untouched.
	 */
	public static String[] debugLines = new String[100];
	public static int debugLineCount = 0;

	static {
		// Face 0, style 0 and size 8 are the MIDP system face, plain style and small size;
		// wrapText measures widths with this font.
		font = Font.getFont(0, 0, 8);
		font.stringWidth("她");
		fontHeight = font.getHeight();
	}

	/**
	 * start is the first character of the current line and length is how many characters text
	 * holds. Each step measures the line as if the next character were added.
	 */
	public static final void wrapText(String s, int width) {
		int start = 0;
		int length = 0;

		StringBuffer text = new StringBuffer();

		// Clears the previous call's entries before the count resets, so no stale string remains
		// past the new lineCount.
		for (int i = 0; i < lineCount; i++)
			lines[i] = null;

		lineCount = 0;
		while (start + length < s.length()) {
			// The width test includes the character at start+length. On overflow that character is
			// not consumed and opens the next line. Example: width fits three characters of
			// "abcd", so "abc" is stored and start becomes 3.
			if ((font.substringWidth(s, start, length + 1) > width)
					|| (s.charAt(start + length) == '^')) {
				if (s.charAt(start + length) == '^') {
					lines[(lineCount++)] = text.toString();
					text.delete(0, text.length());
					// Skips the '^' itself, so it appears on neither line: "ab^" stores "ab" and
					// moves start past the caret.
					length++;
					start += length;
					length = 0;
				} else {
					lines[(lineCount++)] = text.toString();
					text.delete(0, text.length());
					start += length;
					length = 0;
				}
			} else {
				text.append(s.charAt(start + length));
				length++;
			}
		}
	}

	/**
	 * Same algorithm as wrapText, filling debugLines and debugLineCount and printing width on
	 * entry and at each step.
	 */
	public static final void wrapTextDebug(String s, int width) {
		System.out.println(new StringBuffer().append("width2=").append(width).toString());

		int start = 0;
		int length = 0;

		StringBuffer text = new StringBuffer();

		for (int i = 0; i < debugLineCount; i++)
			debugLines[i] = null;

		debugLineCount = 0;
		while (start + length < s.length()) {
			System.out.println(new StringBuffer().append("width=").append(width).toString());

			if ((font.substringWidth(s, start, length + 1) > width)
					|| (s.charAt(start + length) == '^')) {
				if (s.charAt(start + length) == '^') {
					debugLines[(debugLineCount++)] = text.toString();
					text.delete(0, text.length());
					length++;
					start += length;
					length = 0;
				} else {
					debugLines[(debugLineCount++)] = text.toString();
					text.delete(0, text.length());
					start += length;
					length = 0;
				}
			} else {
				text.append(s.charAt(start + length));
				length++;
			}
		}
	}

	/**
	 * Returns null instead of throwing when the image cannot be created, after printing the path.
	 * Callers must check for null.
	 */
	public static final Image loadImage(String s) {
		Image img = null;
		try {
			img = Image.createImage(s);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("!无效资源文件：").append(s).toString());

			return null;
		}
		return img;
	}

	/**
	 * Digit-strip drawer for 0 to 999999: the range chain picks the digit count and splitDigits
	 * supplies the digits. A negative val matches no branch, so len stays 0, nothing is drawn and
	 * 0 is returned. Example 42: len 2, digits [4,2], glyph 4 cut at srcX 4*img.getWidth()/10. The
	 * return value leaves out the space gaps.
	 */
	public static final int drawDigits(Graphics g, Image img, int val, int x, int y, int space) {
		int len = 0;

		// This branch has no upper bound, so 1000000 and above also get len 6.
		if (val >= 100000)
			len = 6;
		else if ((val >= 10000) & (val < 1000000))
			len = 5;
		else if ((val >= 1000) & (val < 10000))
			len = 4;
		else if ((val >= 100) & (val < 1000))
			len = 3;
		else if ((val >= 10) & (val < 100))
			len = 2;
		else if ((val >= 0) & (val < 10)) {
			len = 1;
		}
		for (int i = 0; i < len; i++) {
			// srcX multiplies the digit by the strip width before dividing by 10. drawImageClipped
			// cuts each glyph.
			drawImageClipped(g, img, x + i * (img.getWidth() / 10 + space), y, 0 + splitDigits(val)[i]
					* img.getWidth() / 10, 0, img.getWidth() / 10, img.getHeight());
		}

		return len * img.getWidth() / 10;
	}

	/**
	 * Passes every argument unchanged to Graphics.drawRegion, with g moved to the last position.
	 */
	public static final void drawRegion(Image src, int srcX, int srcY, int width, int height,
			int transform, int destX, int destY, int anchor, Graphics g) {
		g.drawRegion(src, srcX, srcY, width, height, transform, destX, destY, anchor);
	}

	/**
	 * Draws the region (left, top, width, height) of img at (x, y) under the transform chosen by
	 * orientation. The whole image goes into a Sprite and the clip is set to the destination
	 * rectangle. The sprite is then offset so the wanted region lands inside the clip and the rest
	 * is cut away. The caller's clip is saved here and restored at the end.
	 */
	public static final void drawSprite(Graphics g, Image img, int left, int top, int width,
			int height, int x, int y, int orientation, int mode) {
		int ox = g.getClipX();
		int oy = g.getClipY();

		int ow = g.getClipWidth();
		int oh = g.getClipHeight();

		Sprite s = null;

		byte trans = 0;
		int toX = x;
		int toY = y;

		// For mode 2, orientations 0 and 2 trade places, as do 1 and 3; 5 becomes 18 and 6 becomes
		// 7. Others pass through unchanged.
		if (mode == 2) {
			if (orientation == 5)
				orientation = 18;
			else if (orientation == 3)
				orientation = 1;
			else if (orientation == 6)
				orientation = 7;
			else if (orientation == 0)
				orientation = 2;
			else if (orientation == 2)
				orientation = 0;
			else if (orientation == 1) {
				orientation = 3;
			}
		}

		// Sprite transforms used: 0 none, 1 mirror+rot180 (vertical flip), 2 mirror, 3 rot180, 5
		// rot90, 6 rot270, 7 mirror+rot90, and 4 mirror+rot270 for 11 and 18. toX and toY place
		// the transformed image's top-left so the region's corner sits at (x, y). Example case 0:
		// left 16, x 100, so the sprite goes to 84 and column 16 lands on 100.
		switch (orientation) {
		case 0:
			g.setClip(x, y, width, height);
			trans = 0;
			toX = x - left;
			toY = y - top;
			break;
		case 1:
			g.setClip(x, y, width, height);
			trans = 1;
			toX = x - left;
			toY = y - img.getHeight() + top + height;
			break;
		case 2:
			g.setClip(x, y, width, height);
			trans = 2;
			toX = x - (img.getWidth() - left - width);
			toY = y - top;
			break;
		case 3:
			g.setClip(x, y, width, height);
			trans = 3;
			toX = x - (img.getWidth() - left - width);
			toY = y - (img.getHeight() - top - height);
			break;
		// Quarter turns swap the clip's width and height. Under rot90 the region's corner moves to
		// column ih-top-height, row left of the rotated image, hence these offsets.
		case 5:
			g.setClip(x, y, height, width);
			trans = 5;
			toX = x - (img.getHeight() - top - height);
			toY = y - left;
			break;
		case 6:
			g.setClip(x, y, height, width);
			trans = 6;
			toX = x - top;
			toY = y - (img.getWidth() - left - width);
			break;
		case 7:
			g.setClip(x, y, height, width);
			trans = 7;
			toX = x - (img.getHeight() - top - height);
			toY = y - (img.getWidth() - left - width);
			break;
		case 10:
			g.setClip(x, y, width, height);
			trans = 1;
			toX = x - (img.getWidth() - left - width);
			toY = y - img.getHeight() + top + height;
			break;
		case 11:
		case 18:
			g.setClip(x, y, height, width);
			trans = 4;
			toX = x - top;
			toY = y - left;
			break;
		// Any other orientation keeps the caller's clip and trans 0 with toX=x and toY=y, so the
		// whole image is drawn at (x, y).
		default:
			break;
		}
		s = new Sprite(img);

		// setPosition comes after setTransform because setTransform moves the sprite to keep its
		// reference pixel fixed and would shift an earlier position.
		s.setTransform(trans);
		s.setPosition(toX, toY);
		s.paint(g);
		g.setClip(ox, oy, ow, oh);
	}

	/**
	 * The eight offset copies in outlineColor form the outline, and the centred copy in fillColor
	 * is drawn last on top, so fillColor is the fill colour. When the colours are equal, the text
	 * is drawn once.
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor,
			int fillColor, int anchor) {
		// Face 64 is proportional, plain and small. g keeps this font and the last colour set, and
		// later drawing inherits them.
		g.setFont(Font.getFont(64, 0, 8));
		if (outlineColor == fillColor) {
			g.setColor(outlineColor);
			g.drawString(text, x, y, anchor);
			return;
		}

		g.setColor(outlineColor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);

		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Repeated multiplication, with m=0 returning 1. Example power(10,3): 10, then 100, then 1000.
	 * Large results wrap as int with no check.
	 */
	public static final int power(int n, int m) {
		int result = n;
		for (int i = 1; i < m; i++) {
			result *= n;
		}
		return m == 0 ? 1 : result;
	}

	/**
	 * Digits most significant first, one element per digit for 0 to 999999. Example 4071 gives
	 * [4,0,7,1]. From 1000000 up, digits[0] is val/100000, e.g. 12 for 1234567. A negative val
	 * gives one element holding val.
	 */
	static final int[] splitDigits(int val) {
		int[] digits = null;

		if (val >= 100000) {
			digits = new int[6];
			digits[0] = (val / 100000);
			digits[1] = (val % 100000 / 10000);
			digits[2] = (val % 100000 % 10000 / 1000);
			digits[3] = (val % 100000 % 10000 % 1000 / 100);
			digits[4] = (val % 100000 % 10000 % 1000 % 100 / 10);
			digits[5] = (val % 100000 % 10000 % 1000 % 100 % 10);
		} else if (val >= 10000) {
			digits = new int[5];
			digits[0] = (val / 10000);
			digits[1] = (val % 10000 / 1000);
			digits[2] = (val % 10000 % 1000 / 100);
			digits[3] = (val % 10000 % 1000 % 100 / 10);
			digits[4] = (val % 10000 % 1000 % 100 % 10);
		} else if ((val >= 1000) && (val < 10000)) {
			digits = new int[4];
			digits[0] = (val / 1000);
			digits[1] = (val % 1000 / 100);
			digits[2] = (val % 1000 % 100 / 10);
			digits[3] = (val % 1000 % 100 % 10);
		} else if ((val >= 100) && (val < 1000)) {
			digits = new int[3];
			digits[0] = (val / 100);
			digits[1] = (val % 100 / 10);
			digits[2] = (val % 100 % 10 / 1);
		} else if ((val >= 10) && (val < 100)) {
			digits = new int[2];
			digits[0] = (val / 10);
			digits[1] = (val % 10 / 1);
		} else {
			digits = new int[1];
			digits[0] = val;
		}
		return digits;
	}

	/**
	 * Reads from store "xianchong1" the placeholders strings in array order, then buyBoostLevel
	 * and buyMoneyLevel, as saveSettings writes them. The store is created if absent, and an empty
	 * store leaves the fields as they are. A read failure is printed, stops reading and leaves
	 * fields already read changed.
	 */
	public static final void loadSettings() {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] recordBytes = null;
		RecordStore recordStore = null;
		try {
			String rmsName = "xianchong1";
			recordStore = RecordStore.openRecordStore(rmsName, true);

			if (recordStore.getNumRecords() == 0) {
				System.out.println("=yyyyyyyyyyyyyyyyy111");
			} else {
				System.out.println("=@@@@@@@@@rr");
				recordBytes = recordStore.getRecord(1);// 获取第一个记录。
				bais = new ByteArrayInputStream(recordBytes);
				dis = new DataInputStream(bais);
				// A record with fewer strings than placeholders.length throws EOFException, caught
				// below.
				for (int i = 0; i < FightScene.placeholders.length; i++) {
					FightScene.placeholders[i] = dis.readUTF();
				}

				FightScene.buyBoostLevel = dis.readInt();

				// Only 1 is kept; any other stored value, 0 included, becomes 2.
				if (FightScene.buyBoostLevel != 1)
					FightScene.buyBoostLevel = 2;

				FightScene.buyMoneyLevel = dis.readInt();

				if (FightScene.buyMoneyLevel != 1)
					FightScene.buyMoneyLevel = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads record 1 of rmsName field by field in exactly the order saveGame writes, so a change
	 * to one must be mirrored in the other. An empty store changes nothing. restoringSave is set
	 * only at the end, so a failure midway leaves it untouched while earlier fields are already
	 * overwritten.
	 */
	public static final void loadGame(String rmsName) {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] recordBytes = null;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(rmsName, true);
			if (recordStore.getNumRecords() != 0) {
				recordBytes = recordStore.getRecord(1);
				bais = new ByteArrayInputStream(recordBytes);
				dis = new DataInputStream(bais);
				// New Actor objects replace both arrays before reading, and the previous objects
				// are dropped.
				for (int i = 0; i < FightScene.pets.length; i++) {
					FightScene.pets[i] = new Actor();
				}
				for (int i = 0; i < FightScene.pets.length; i++) {
					FightScene.pets[i].fighterLevel = dis.readInt();
					FightScene.pets[i].expPoints = dis.readInt();
					FightScene.pets[i].hitPoints = dis.readInt();
					FightScene.pets[i].manaPoints = dis.readInt();

					FightScene.pets[i].label = dis.readUTF();
					FightScene.pets[i].attackStat = dis.readInt();
					FightScene.pets[i].defenseStat = dis.readInt();
					FightScene.pets[i].canUseSkills = dis.readBoolean();

					// Label "-1" marks an empty slot. Other labels get applyTableStats after their
					// saved values are read.
					if (!FightScene.pets[i].label.equals("-1"))
						FightScene.getInstance().applyTableStats(FightScene.pets[i]);
				}

				for (int i = 0; i < FightScene.storage.length; i++) {
					FightScene.storage[i] = new Actor();
				}

				for (int i = 0; i < FightScene.storage.length; i++) {
					FightScene.storage[i].fighterLevel = dis.readInt();
					FightScene.storage[i].expPoints = dis.readInt();
					FightScene.storage[i].hitPoints = dis.readInt();

					FightScene.storage[i].manaPoints = dis.readInt();

					FightScene.storage[i].label = dis.readUTF();
					FightScene.storage[i].attackStat = dis.readInt();
					FightScene.storage[i].defenseStat = dis.readInt();

					FightScene.storage[i].canUseSkills = dis.readBoolean();

					if (!FightScene.storage[i].label.equals("-1")) {
						FightScene.getInstance().applyTableStats(FightScene.storage[i]);
					}
				}

				for (int i = 0; i < FightScene.petSlots.length; i++) {
					for (int j = 0; j < FightScene.petSlots[i].length; j++) {
						FightScene.petSlots[i][j] = dis.readInt();
					}
				}

				// remember the first occupied slot
				for (int i = 0; i < FightScene.petSlots.length; i++) {
					// activePet becomes the first row whose first entry is not -1. If every row
					// starts with -1, activePet keeps its previous value.
					if (FightScene.petSlots[i][0] != -1) {
						FightScene.activePet = i;
						break;
					}
				}

				for (int i = 0; i < FightScene.capturedFlags.length; i++) {
					FightScene.capturedFlags[i] = dis.readByte();
				}

				int keyCount = dis.readInt();
				// Every known key is reset to "0" before the saved pairs go in. A key missing from
				// the save then reads "0" rather than its old value, and saved keys not yet
				// present are added.
				Enumeration e = FightScene.saveData.keys();
				while (e.hasMoreElements()) {
					String knownKey = (String) e.nextElement();
					FightScene.saveData.put(knownKey, "0");
				}

				for (int i = 0; i < keyCount; i++) {
					String key = dis.readUTF();
					String value = dis.readUTF();

					FightScene.saveData.put(key, value);
					System.out.println(new StringBuffer().append("ssss44=").append(key).append(":")
							.append(value).toString());
				}

				// The saved map name goes into both currentMap and currentScript.
				FightScene.currentScript = (FightScene.currentMap = dis.readUTF());
				System.out.println(new StringBuffer().append("FFG=").append(FightScene.currentMap)
						.toString());
				// The list is cleared, so the load replaces it. Each pair reaches the ItemStack
				// constructor in the order saveGame wrote itemId and count.
				FightScene.items.removeAllElements();
				int len = dis.readInt();
				System.out.println(new StringBuffer().append("len=").append(len).toString());
				for (int i = 0; i < len; i++) {
					int x = dis.readInt();
					int y = dis.readInt();

					System.out.println(new StringBuffer().append("@@@=").append(i).append(":")
							.append(x).append(":").append(y).toString());

					ItemStack p = new ItemStack(x, y);
					FightScene.items.addElement(p);
				}

				FightScene.treasures.removeAllElements();
				len = dis.readInt();
				for (int i = 0; i < len; i++) {
					ItemStack p = new ItemStack(dis.readInt(), dis.readInt());
					FightScene.treasures.addElement(p);
				}

				// Only column 2 of each sideTasks row is stored. The row count must match the one
				// at save time.
				for (int i = 0; i < GameData.sideTasks.length; i++)
					GameData.sideTasks[i][2] = dis.readUTF();

				// These two ints are the player position saveGame takes from actors[playerIndex].
				FightScene.cursorPos[0] = dis.readInt();
				FightScene.cursorPos[1] = dis.readInt();

				FightScene.gold = dis.readInt();
				FightScene.restoringSave = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes a store that a save opened, also after a failed write; null, when the open failed,
	 * is skipped.
	 */
	private static final void closeStore(RecordStore recordStore) {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the layout loadSettings reads. The bytes are built in memory first, so the store is
	 * touched only with a complete record. A null placeholder makes writeUTF throw, and nothing is
	 * written.
	 */
	public static final void saveSettings() {
		RecordStore recordStore = null;
		try {
			System.out.println("=*****************************************");
			recordStore = RecordStore.openRecordStore("xianchong1", true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

			for (int i = 0; i < FightScene.placeholders.length; i++) {
				dataOutputStream.writeUTF(FightScene.placeholders[i]);
			}

			dataOutputStream.writeInt(FightScene.buyBoostLevel);
			dataOutputStream.writeInt(FightScene.buyMoneyLevel);

			byte[] bytes = byteArrayOutputStream.toByteArray();
			// The store holds one record: added when the store is empty, otherwise written over
			// record 1, which loadSettings reads.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(bytes, 0, bytes.length); //添加第1条数据。
			else {
				recordStore.setRecord(1, bytes, 0, bytes.length); //修改第1条数据。
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * Writes the layout loadGame reads into one record of rmsName. A null label, saveData value,
	 * sideTasks entry or currentMap makes writeUTF throw. The exception is caught and the record
	 * is left as it was.
	 */
	public static final void saveGame(String rmsName) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(rmsName, true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

			for (int i = 0; i < FightScene.pets.length; i++) {
				dataOutputStream.writeInt(FightScene.pets[i].fighterLevel);
				dataOutputStream.writeInt(FightScene.pets[i].expPoints);
				dataOutputStream.writeInt(FightScene.pets[i].hitPoints);

				dataOutputStream.writeInt(FightScene.pets[i].manaPoints);

				dataOutputStream.writeUTF(FightScene.pets[i].label);

				dataOutputStream.writeInt(FightScene.pets[i].attackStat);
				dataOutputStream.writeInt(FightScene.pets[i].defenseStat);
				dataOutputStream.writeBoolean(FightScene.pets[i].canUseSkills);
			}

			for (int i = 0; i < FightScene.storage.length; i++) {
				dataOutputStream.writeInt(FightScene.storage[i].fighterLevel);
				dataOutputStream.writeInt(FightScene.storage[i].expPoints);
				dataOutputStream.writeInt(FightScene.storage[i].hitPoints);

				dataOutputStream.writeInt(FightScene.storage[i].manaPoints);

				dataOutputStream.writeUTF(FightScene.storage[i].label);

				dataOutputStream.writeInt(FightScene.storage[i].attackStat);
				dataOutputStream.writeInt(FightScene.storage[i].defenseStat);
				dataOutputStream.writeBoolean(FightScene.storage[i].canUseSkills);
			}

			for (int i = 0; i < FightScene.petSlots.length; i++) {
				for (int j = 0; j < FightScene.petSlots[i].length; j++) {
					dataOutputStream.writeInt(FightScene.petSlots[i][j]);
				}
			}

			for (int i = 0; i < FightScene.capturedFlags.length; i++) {
				dataOutputStream.writeByte(FightScene.capturedFlags[i]);
			}

			Enumeration e = FightScene.saveData.keys();
			// The count comes first so loadGame knows how many pairs to read. Enumeration order
			// does not matter because loadGame puts each pair by key.
			dataOutputStream.writeInt(FightScene.saveData.size());
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				dataOutputStream.writeUTF(key);
				dataOutputStream.writeUTF((String) FightScene.saveData.get(key));
				System.out.println(new StringBuffer().append("person=")
						.append((String) FightScene.saveData.get(key)).append(":")
						.append(key).toString());
			}

			dataOutputStream.writeUTF(FightScene.currentMap);

			int len = FightScene.items.size();
			dataOutputStream.writeInt(len);
			for (int i = 0; i < FightScene.items.size(); i++) {
				ItemStack p = (ItemStack) FightScene.items.elementAt(i);
				dataOutputStream.writeInt(p.itemId);
				dataOutputStream.writeInt(p.count);
				System.out.println(new StringBuffer().append("i=").append(p.itemId).append(":").append(p.count)
						.toString());
			}

			len = FightScene.treasures.size();
			dataOutputStream.writeInt(len);
			for (int i = 0; i < FightScene.treasures.size(); i++) {
				ItemStack p = (ItemStack) FightScene.treasures.elementAt(i);
				dataOutputStream.writeInt(p.itemId);
				dataOutputStream.writeInt(p.count);
			}

			for (int i = 0; i < GameData.sideTasks.length; i++) {
				dataOutputStream.writeUTF(GameData.sideTasks[i][2]);
			}

			// The player's position is saved here, and loadGame restores it into cursorPos.
			dataOutputStream.writeInt(FightScene.actors[FightScene.playerIndex].posX);
			dataOutputStream.writeInt(FightScene.actors[FightScene.playerIndex].posY);

			dataOutputStream.writeInt(FightScene.gold);

			byte[] bytes = byteArrayOutputStream.toByteArray();
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(bytes, 0, bytes.length); //添加第1条数据。
			else {
				recordStore.setRecord(1, bytes, 0, bytes.length); //修改第1条数据。
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * Nearest-neighbour scaling in two passes, width first and then height, drawing the source
	 * through a one-pixel clip per column, then per row. Positions are 16.16 fixed point: iw=100
	 * and w=50 give step 131072 (2.0) and srcPos starting at 65536, so destination columns take
	 * source columns 1, 3, 5 and so on. w and h must be positive. Mutable images are opaque, so
	 * source transparency does not survive.
	 */
	public static final Image scaleImage(Image source, int w, int h) {
		int iw = source.getWidth();
		int ih = source.getHeight();
		Image stretched = Image.createImage(w, ih);
		Graphics g = stretched.getGraphics();

		// iw << 16 exceeds int range for widths of 32768 or more.
		int step = (iw << 16) / w;
		int srcPos = step / 2;
		for (int x = 0; x < w; x++) {
			g.setClip(x, 0, 1, ih);
			// Anchor 20 is TOP|LEFT. Shifting the source left by the column index puts that column
			// under the one-pixel clip at x.
			g.drawImage(source, x - (srcPos >> 16), 0, 20);
			srcPos += step;
		}
		Image scaled = Image.createImage(w, h);
		g = scaled.getGraphics();
		step = (ih << 16) / h;
		srcPos = step / 2;
		for (int y = 0; y < h; y++) {
			g.setClip(0, y, w, 1);
			g.drawImage(stretched, 0, y - (srcPos >> 16), 20);
			srcPos += step;
		}
		return scaled;
	}

	/**
	 * Draws the width by height part of img starting at (srcX, srcY) at (x, y) by offsetting the
	 * whole image under a clip. setClip replaces the caller's clip rather than intersecting it, so
	 * the part is drawn even outside that clip, which is restored afterwards. MIDP treats anchor 0
	 * as TOP|LEFT.
	 */
	public static final void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY,
			int width, int height) {
		int sx = g.getClipX();
		int sy = g.getClipY();
		int sw = g.getClipWidth();
		int sh = g.getClipHeight();
		g.setClip(x, y, width, height);
		g.clipRect(x, y, width, height);
		g.drawImage(img, x - srcX, y - srcY, 0);
		g.setClip(sx, sy, sw, sh);
	}
}
