package Main;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.render.Sprite2;

public final class FightScene implements GameData
{
	private int viewHeight;
	private int viewWidth;
	private int tileHeight;
	private int tileWidth;
	private int dialogueProgress;
	public String caption;
	public static Hashtable saveData;
	long lastTick2;
	long frameInterval;
	int[] cachedStats;
	public static int playerIndex;
	public static int screenHeight;
	public static int screenWidth;
	public static Sprite2[] actors;
	static Sprite2[] activeSprites;
	static Sprite2[] cursorSprites;
	public static Image[] uiImages;
	public static int fightMode;
	boolean animating;
	private char[] dialogueText;
	static int frameCounter;
	public static int animStep;
	public static int animIndex;
	public Sprite2 activeFighter;
	int damageValue;

	public long taskStartTime;
	public int taskElapsed;
	public static Image backgroundImage2;
	static boolean dialogueOpen;
	boolean clearBackground;
	boolean actionPending;
	public static boolean fadeOut;
	public static boolean flashing;
	public static boolean sfxOn;
	public static byte[] capturedFlags;
	public static boolean showMessage;
	public static int guideStep;
	public static int gold;
	int baseAttack;
	int battleState;
	Random random;
	public static String currentMap;
	public static String currentScript;
	int menuCursor;
	String[] labels;
	public static Sprite2[] pets;
	public static Sprite2[] storage;
	public static Sprite2 cursorActor;
	public static int gameMode = 1;
	public static String message;
	public long elapsed;
	public static boolean guideShown;
	public static int actionCode2;
	static int faceIndex;
	static int faceVariant;

	// Direction codes: 1 up, 2 down, 3 left, 4 right
	final void setFacing(Sprite2 sprite, String facing)
	{
		if (facing.equals("U"))
		{
			sprite.priority = 1;
			setPlayerState(sprite, defaultSpeed, -1);
			return;
		}

		if (facing.equals("D"))
		{
			sprite.priority = 2;
			setPlayerState(sprite, defaultSpeed, -1);
			return;
		}

		if (facing.equals("L"))
		{
			sprite.priority = 3;

			sprite.setDrawMode((byte) 2);
			setPlayerState(sprite, defaultSpeed, -1);
			return;
		}

		if (facing.equals("R"))
		{
			sprite.priority = 4;

			setPlayerState(sprite, defaultSpeed, -1);
		}
	}

	public final static void switchScene(int i)
	{
		Tokens.setIndex(i);
	}

	public final void runCommand(String p1, String p2)
	{
		if (actors != null)
		{
			findFighterByTag(p1);
		} else
		{
			findOwnedFighter(p1);
		}
	}

	public final void moveObject(String name, int x, int y, String action)
	{
		int len;
		int t;

		len = actors.length;
		for (t = 0; t < len; t++)
		{
			if (!actors[t].label.equals(name))
			{
				continue;
			}
			if (name.equals("player"))
			{
				if (action.equals("L"))
				{
					actors[t].priority = 3;
				} else
				{
					if (action.equals("R"))
					{
						actors[t].priority = 4;
					} else if (action.equals("D"))
					{
						actors[t].priority = 2;
					} else if (action.equals("U"))
					{
						actors[t].priority = 1;
					}

				}

				// Tile coordinates become pixels with a fixed 8-pixel offset. For example, tile
				// (3,2) with 16-pixel tiles lands at (56,40).
				actors[t].setPosition(x * tileWidth + 8, y * tileHeight + 8);

				setFacing(actors[t], action);
				return;
			}

			int frame;
			// For a non-player, action must be two characters: a frame digit, then a direction
			// letter such as "2L".
			frame = Integer.parseInt(action.substring(0, 1));
			action = action.substring(1, 2);

			// The frame is applied both before and after the move, with the parsed direction
			// letter.
			setEntityFrame(actors[t], frame, action, -1);

			if (action.equals("L"))
			{
				actors[t].priority = 3;
			} else
			{
				if (action.equals("R"))
				{
					actors[t].priority = 4;
				} else if (action.equals("D"))
				{
					actors[t].priority = 2;
				} else if (action.equals("U"))
				{
					actors[t].priority = 1;
				}

			}

			actors[t].setPosition(x * tileWidth + 8, y * tileHeight + 8);

			setEntityFrame(actors[t], frame, action, -1);
			return;
		}
	}

	public final void startTask(String len)
	{
		elapsed = Long.parseLong(len);
		taskStartTime = System.currentTimeMillis();
		taskElapsed = 0;
		sfxOn = true;
		saveData.put("task_value", "-1");
	}

	public final void placeObject(String name, String x_s, String y_s, String xofs_s, String yofs_s, String anim_s)
	{
		int x;
		int y;
		int xofs;
		int yofs;

		if (name.equals("tx_jin_ld"))
		{
			flashing = true;
		} else
		{
			flashing = false;
		}
		x = Integer.parseInt(x_s);
		y = Integer.parseInt(y_s);
		xofs = Integer.parseInt(xofs_s);
		yofs = Integer.parseInt(yofs_s);
		animating = anim_s.equals("true");

		currentEntity = createEntity(name, 0);

		currentEntity.setPosition(x * tileWidth + xofs, y * tileHeight + yofs);

		currentEntity.setStateReset(0);

		actionPending = true;

		// These four names also mark the guide as shown.
		if (name.equals("tx_huo_fs") || name.equals("tx_jin_ld") || name.equals("tx_jin_jf") || name.equals("tx_mu_dw"))
		{
			guideShown = true;
		}
	}

	public final void setObjectActive(String name, boolean active)
	{
		int len;
		int i;

		len = actors.length;
		for (i = 0; i < len; i++)
		{
			if (actors[i].label.equals(name))
			{
				if (name.equals("player"))
				{
					// For "player", the slot at playerIndex is updated as well as the matching
					// slot.
					actors[playerIndex].boxesEnabled = active;

					actors[i].boxesEnabled = active;
					return;
				} else
				{
					actors[i].boxesEnabled = active;
					return;
				}
			}
		}
	}

	public static int activePet;
	public static int[][] petSlots;

	public final void drawSelectionMenu(Graphics g)
	{
		int h;
		int x;
		int y;

		h = backgroundImage2.getHeight() + 30;
		x = screenWidth / 2 - uiImages[12].getWidth() / 2;
		y = screenHeight / 2 - h / 2 - uiImages[12].getHeight() * 2;

		UiPainter.getInstance().drawScrollPanel(g, x, y, h);

		// animStep grows by at most one per frameInterval and stops at 3, so the strips appear one
		// by one.
		if (System.currentTimeMillis() - lastTick2 >= frameInterval)
		{
			lastTick2 = System.currentTimeMillis();
			if (animStep < 3)
			{
				animStep++;
			}
		}
		for (int i = 0; i < animStep; i++)
		{
			animIndex = i;

			UiPainter.getInstance().drawImageStrip(g, backgroundImage2, 6,
					x, y + uiImages[12].getHeight(), uiImages[12].getWidth(), h,
					menuCursor);
		}

		if (GameCanvas.getInstance().isUpPrev())
		{
			cursorSprites[0].frame = 0;
			menuCursor--;
			// The cursor wraps over six entries, 0..5.
			if (menuCursor < 0)
			{
				menuCursor = 5;
			}
		} else if (GameCanvas.getInstance().isDownPrev())
		{
			cursorSprites[0].frame = 0;
			menuCursor++;
			if (menuCursor > 5)
			{
				menuCursor = 0;
			}
		} else if (GameCanvas.getInstance().isSoftLeftPrev())
		{
			// Entry 5 leaves through state 14. Every other entry is stored in actionCode2 before
			// state 72.
			if (menuCursor == 5)
			{
				enterState(14);
			} else
			{

				actionCode2 = menuCursor;

				enterState(72);
			}

			animStep = 0;
		} else if (GameCanvas.getInstance().isSoftRightPrev())
		{
			enterState(-1);
			lastTick2 = 0;
			animStep = 0;
			menuCursor = 0;
			cursorSprites[0].frame = 0;
			animStep = 0;
			menuCursor = 0;
		}

		// Keys are not cleared while fire is still held.
		if (!GameCanvas.getInstance().isFirePrev())
		{
			GameCanvas.getInstance().resetKeys();
		}
	}

	public final void drawMainMenu2(Graphics g)
	{
		int titleX = 0;
		int titleY = 0;

		UiPainter.getInstance().drawScrollPanel(g, 20, 20, 150);

		UiPainter.getInstance().drawStringList(g, labels, 20, 35,
				uiImages[12].getWidth(), 155, menuCursor, true, 1);

		if (GameCanvas.getInstance().isUpPrev())
		{
			menuCursor--;
		} else if (GameCanvas.getInstance().isDownPrev())
		{
			menuCursor++;
		} else if (GameCanvas.getInstance().isFireOrSoftLeftPrev())
		{

			switchScene(0);
			tick();
			saveData.put("select", String.valueOf(menuCursor));
			enterState(-1);

		}
		// Wrapping runs after input, so the stored "select" value can be out of range only for
		// this frame.
		if (menuCursor > labels.length - 1)
		{
			menuCursor = 0;
		}
		if (menuCursor < 0)
		{
			menuCursor = labels.length - 1;
		}
		GameCanvas.getInstance().resetKeys();
	}

	final public void showMessageBox(String msg, boolean flag)
	{
		FightScene.showMessage = true;
		fadeOut = true;
		message = msg;
		clearBackground = flag;
		messageCounter = 0;
	}

	public final void drawDialogue(Graphics g)
	{

		int dialogLeft = 0;
		int dialogRight = viewWidth - 0;
		int dialogTop = 0;

		int dialogBottom = viewHeight - uiImages[13].getHeight();

		UiPainter.getInstance().drawTitleBar(g, dialogLeft, dialogBottom, viewWidth);

		int keyX = dialogLeft + uiImages[13].getWidth() + 3;
		int keyY = dialogBottom + 8;
		int keyWidth = dialogRight - 2 * (uiImages[13].getWidth() + 3);
		int keyHeight = uiImages[13].getHeight();
		int mark = 0;
		mark = BracketTextWrapper.getInstance().drawWrappedText(dialogueText, g, keyWidth,
				keyX + w / 2, keyY, 0x311800, dialogueProgress);
		frameCounter++;
		// A non-zero mark means the wrapper stopped at that index. The next page starts just after
		// it.
		if (mark != 0 && GameCanvas.getInstance().isFireSaved())
		{
			dialogueProgress = mark + 1;

			// Once past the end, the dialogue closes and the script advances one instruction.
			if (dialogueProgress >= dialogueText.length)
			{
				dialogueOpen = false;

				enterState(-1);
				dialogueProgress = 0;
				switchScene(0);
				ScriptEngine.pc++;
			}

			// pendingKey is set to -99 so the confirming press does not also act on the next
			// screen.
			GameCanvas.getInstance().pendingKey = -99;
			GameCanvas.getInstance().resetKeys();
		}

	}

	public final void updateDialogue(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);

		int dialogLeft = 0;
		int dialogRight = viewWidth - 0;
		int dialogTop = 0;

		int dialogBottom = viewHeight - uiImages[13].getHeight();

		UiPainter.getInstance().drawTitleBar(g, dialogLeft, dialogBottom, viewWidth);

		int keyX = dialogLeft + uiImages[13].getWidth() + 3;
		int keyY = dialogBottom + 8;
		int keyWidth = dialogRight - 2 * (uiImages[13].getWidth() + 3);
		int keyHeight = uiImages[13].getHeight();
		int mark = 0;
		if ((mark = BracketTextWrapper.getInstance().drawWrappedText(dialogueText, g, keyWidth, keyX + w / 2, keyY, 0x311800,
				dialogueProgress)) != 0 && GameCanvas.getInstance().isFireSaved())
		{
			dialogueProgress = mark + 1;

			if (dialogueProgress >= dialogueText.length)
			{
				dialogueOpen = false;
				dialogueProgress = 0;
				switchScene(0);
				ScriptEngine.pc++;
			}

			GameCanvas.getInstance().pendingKey = -99;
			GameCanvas.getInstance().resetKeys();
		}

	}

	public final void loadFaceData(String pic, String text)
	{
		dialogueText = text.toCharArray();
		String[] names =
		{ "playerface", "npc0face", "npc3face", "npc1face" };
		// "-1" maps to a name that matches no portrait, so faceIndex ends as -1 and no face is
		// created.
		if (pic.equals("-1"))
			pic = "aaa0";
		// The last character of pic must be a single digit. It becomes faceVariant and the rest is
		// the face name.
		String n = pic.substring(0, pic.length() - 1);
		faceVariant = Integer.parseInt(pic.substring(pic.length() - 1,
				pic.length()));

		for (int j = 0; j < names.length; j++)
		{
			if (names[j].equals(n))
			{
				faceIndex = j;
				break;
			} else
				faceIndex = -1;
		}

		if (faceIndex != -1)
		{
			cursorActor = createEntity(names[faceIndex], 5);
			cursorActor.setStateReset(faceVariant);
		}
	}

	public static int buyBoostLevel;
	static boolean fleeFlag;
	public static boolean needsRedraw;
	public static int buyMoneyLevel;

	public final void handleShopChoice(Graphics g, int c)
	{
		String title = "";

		switch (c)
		{
			case 0:
				title = "111";
				break;
			case 1:
				title = "222";
				break;
			case 2:
				title = "333";
				break;
			case 3:
				title = "44";
				break;
			case 4:
				if (UiPainter.selectedIndex == 0)
				{
					title = "555";
				} else
				{
					if (UiPainter.selectedIndex == 1)
					{
						title = "555aaaa";
					}

				}
				break;
			case 5:
				title = "剧情收费";
				break;

			case 6:
				title = "是否原地复活";
				break;
			// Case 7 costs 10000 gold, but only while guideStep is 0. When guideStep is 1 it is
			// free.
			case 7:
				if (gold >= 10000)
				{
					title = "该法术可立即消灭怪";
				} else
				{
					title = "金钱不足，该法术至少要10000金钱。";
				}

				break;
		}

		if (GameCanvas.getInstance().isSoftLeftPrev()
				|| GameCanvas.getInstance().isFirePrev())
		{
			System.out.println("vvsd=" + c);
			switch (c)
			{
				case 0:
					buyBoostLevel = 2;
					fadeOut = true;
					showMessage = true;
					message = "购买双倍经验成功";

					break;
				case 1:
					buyMoneyLevel = 2;
					fadeOut = true;
					showMessage = true;
					message = "购买双倍金钱成功";
					break;
				case 2:
					int i, t;

					for (i = 0; i < pets.length; i++)
					{
						pets[i].pivotY = pets[i].pivotY + 3;
						computeStats(pets[i]);
						buildMatchTable();
					}
					fadeOut = true;
					showMessage = true;
					message = "购买连升三级成功";
					break;
				case 3:
					gold = gold + 500;
					fadeOut = true;
					showMessage = true;
					message = "购买500金成功";
					break;
				case 4:
					int k = 0;
					int t1;
					fadeOut = true;
					showMessage = true;
					message = "购买青龙成功";
					activeFighter = createEntity("guai9", 2);
					activeFighter.pivotY = 20;
					applyTableStats(activeFighter);
					capturedFlags[9] = 1;
					activeFighter.speed = activeFighter.rotation;
					// fillEmptySlot returning 0 is taken to mean the pets are full, so the fighter
					// goes to storage instead.
					t = fillEmptySlot(pets, activeFighter);
					activeFighter.repeatCount = activeFighter.tint;
					if (t == 0)
					{
						message = message + "背包已满暂时存到商人中";
						t1 = fillEmptySlot(storage, activeFighter);
						if (t1 == 0)
						{
							message = "存储已满！请先放生仙宠";
						}
					}

					break;

				case 5:// 剧情收费
					saveData.put("sms", "1");
					switchScene(0);
					ScriptEngine.pc++;
					break;
				case 6:
					// 原地复活
					for (int i1 = 0; i1 < pets.length; i1++)
					{
						pets[i1].speed = pets[i1].rotation;
						pets[i1].solid = false;
					}
					setState(3);
					battleState = 3;
					break;
				case 7:

					// guideStep 1 bypasses both the gold check and the charge.
					if ((guideStep == 0 && gold >= 10000) || guideStep == 1)
					{
						if (guideStep == 0)
							gold = gold - 10000;
						autoLevel = true;
						fleeFlag = false;
						autoLevel = true;

						pets[petSlots[activePet][0]].animationType = 1;

						applyAction(pets[petSlots[activePet][0]], activeFighter, 5);

						allowDrift = false;
					}
					break;
			}
			// In gameMode 2, the story-charge choice and opcode 48 return to state -1, and others
			// go to 71.
			if (gameMode == 2)
			{

				if (c == 5)
				{
					enterState(-1);
				} else
				{
					if (ScriptEngine.opcode == 48)
					{
						enterState(-1);

					} else
					{
						enterState(71);
					}
				}
			} else
			{
				if (c == 7)
				{
					enterState(-1);
				} else
				{
					enterState(14);
				}

			}

		} else if (GameCanvas.getInstance().isSoftRightPrev())
		{
			showMessage = true;
			needsRedraw = true;

			// Declining the story charge still records "sms" as "0" and advances the script.
			if (c == 5)
			{
				saveData.put("sms", "0");
				switchScene(0);
				ScriptEngine.pc++;
				enterState(-1);
			}else
			if (c == 6)
			{
				saveData.put("isWin", "false");

				if (fightMode == 0)
					saveData.put("fight_Value", "2");
				else
					saveData.put("fight_Value", "4");

				applyAction(pets[petSlots[activePet][0]], activeFighter, 8);
			} else
			{
				if (gameMode == 2)
				{
					enterState(71);
				} else
				{
					if (c == 7)
					{
						enterState(-1);
					} else
					{
						enterState(14);
					}
				}
			}

		}
		UiPainter.getInstance().drawTitledScreen(g, 10, 10, title);
		drawClippedImage(g, uiImages[10], 10, screenHeight - uiImages[10].getHeight() - 10,
				0, 0, uiImages[10].getWidth() / 2, uiImages[10].getHeight());
		drawClippedImage(g, uiImages[10], screenWidth - uiImages[10].getWidth() / 2 - 10, screenHeight
				- uiImages[10].getHeight() - 10, uiImages[10].getWidth() / 2, 0,
				uiImages[10].getWidth() / 2, uiImages[10].getHeight());

	}

	public final static void playBgm()
	{
		// Player 0 is stopped, closed and cleared. Any exception is ignored, so the slot may
		// remain set if stop or close throws.
		try
		{
			if (MidiPlayer.players[0] != null)
			{
				MidiPlayer.players[0].stop();
				MidiPlayer.players[0].close();
				MidiPlayer.players[0] = null;
			}
		} catch (Exception e)
		{
		}

	}

	public final void resolveAttack(Sprite2 attacker, Sprite2 target)
	{
		int roll;
		int level;
		int defense;

		// roll is meant to fall in 0..99 and is compared below against the target's hitStun/8 and
		// the attacker's knockX/8.
		roll = Math.abs(random.nextInt()) % 100;
		level = attacker.attackTimer;
		defense = target.knockY;

		int[] vv = getDamageRange(attacker, target);

		if (autoLevel)
		{
			damageValue = activeFighter.speed;
		} else
		{
			// Integer math runs left to right, so each division truncates. Example: hitDamage 40,
			// range {3,2}, baseAttack 10, level 5, defense 20 gives 40*3/2=60, 60*25=1500,
			// 1500/10=150, 150-20=130.
			damageValue = attacker.hitDamage * vv[0] / vv[1]
					* (baseAttack + level * 3) / 10 - defense;
		}

		// Damage is capped at the target's remaining speed, so a normal hit never takes it below
		// zero.
		if (damageValue > target.speed)
		{
			damageValue = target.speed;
		}

		// Any zero or negative result becomes a random 1 or 2, so a hit always does some damage.
		if (damageValue <= 0)
		{
			damageValue = Math.abs(random.nextInt()) % 2 + 1;
		}

		// In this branch the target only gets visible set, and its speed is not reduced. autoLevel
		// hits skip this branch and the double-damage branch.
		if (roll < target.hitStun / 8 && activeSprites[0].requestedState != 3 && !autoLevel)
		{
			target.visible = true;
		} else
		{
			if (roll <= attacker.knockX / 8 && !autoLevel)
			{
				// Doubling happens after the cap, so a doubled hit can take speed below zero.
				damageValue *= 2;
				target.speed = target.speed - damageValue;
				target.hidden = true;
			} else
			{
				target.hidden = false;
				target.speed = target.speed - damageValue;
			}
		}

		// Stats and the match table are rebuilt after every resolved attack, including one that
		// changes nothing.
		computeStats(target);

		buildMatchTable();
	}

	public boolean allowDrift;
	static boolean autoLevel;
	public static int messageCounter;

	static int defaultSpeed;
	public static Sprite2 currentEntity;

	public final void updateTaskTimer()
	{
		if (sfxOn)
		{
			// taskElapsed counts whole seconds, and the timestamp resets on every tick.
			if (System.currentTimeMillis() - taskStartTime > 1000)
			{
				taskElapsed++;
				taskStartTime = System.currentTimeMillis();
			}

			// Going past the limit loads task100.pak and stops the timer.
			if (taskElapsed > elapsed)
			{
				setState(0);
				currentScript = "task100.pak";
				currentMap = "task100.pak";
				updateLoading();

				sfxOn = false;
			}

			// The timer also stops once task_value reads "100". startTask resets it to "-1".
			if (saveData.containsKey("task_value") && saveData.get("task_value").equals("100"))
			{
				sfxOn = false;
			}
		}

	}

	public final void movePlayer()
	{
		// The player is placed one tile opposite its facing, turned to face back.
		if (actors[playerIndex].priority == 1)
		{
			placeSprite("player", "D", actors[playerIndex].posX,
					actors[playerIndex].posY / tileHeight + 1);
		} else if (actors[playerIndex].priority == 2)
		{
			placeSprite("player", "U", actors[playerIndex].posX,
					actors[playerIndex].posY / tileHeight - 1);
		} else if (actors[playerIndex].priority == 3)
		{
			placeSprite("player", "R", actors[playerIndex].posX / tileWidth + 1,
					actors[playerIndex].posY);
		} else if (actors[playerIndex].priority == 4)
		{
			placeSprite("player", "L", actors[playerIndex].posX / tileWidth - 1,
					actors[playerIndex].posY);
		}
	}
}
