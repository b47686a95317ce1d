package Main;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import game.render.Sprite2;

public final class FightScene implements Constants
{
	public String text;
	public static int[][] petSlots;
	long time2;
	int[] skilllistY;
	public static int iconId;
	public int damageDealt;
	static Image arrowSprite;
	public boolean autoFight;
	public static int buyBoostLevel;
	public static boolean showMessage;
	public static boolean messageShown;
	public static int buyMoneyLevel;
	static boolean autoLevel;
	public static byte[] capturedFlags;
	public static int gold;// 金币
	Random random;
	public static Sprite2[] pets;
	public static Sprite2[] storage;
	public static String message;// 系统提示
	static String lastNotice;
	public static Vector items;// 道具表
	public static Vector chatList;

	public final void applyItem(Sprite2 target, Sprite2 user, int itemId, int indexY) {
		int roll = Math.abs(this.random.nextInt()) % 100;
		int val = 0;
		switch (itemId) {
			// Adds a percent of rotation to speed with integer math. Example: rotation 150 at 20%
			// adds 30, which is also stored in iconId.
			case 0:	{	target.speed += target.rotation * 20 / 100;	messageShown = true;message = "补血20%";iconId =(target.rotation * 20 / 100);}break;
			case 1:	{	target.speed += target.rotation * 40 / 100;	messageShown = true; message = "补血40%";iconId =(target.rotation * 40 / 100); }	break;
			case 2:	{	target.speed += target.rotation * 60 / 100;	messageShown = true; message = "补血60%";iconId =(target.rotation * 60 / 100); } break;
			case 3:	{	target.speed += target.rotation * 80 / 100;	messageShown = true;message = "补血80%"; iconId =(target.rotation * 80 / 100);}break;
			case 4:	{	target.repeatCount += target.tint * 20 / 100;	messageShown = true;message = "法术回复20%"; iconId =(target.tint * 20 / 100);}break;
			case 5:	{	target.repeatCount += target.tint * 40 / 100;	messageShown = true;message = "法术回复40%"; iconId =(target.tint * 40 / 100);}break;
			case 6:	{	target.repeatCount += target.tint * 60 / 100;	messageShown = true;message = "法术回复60%"; iconId =(target.tint * 60 / 100);}break;
			case 7:	{	target.repeatCount += target.tint * 80 / 100;	messageShown = true;message = "法术回复80%"; iconId =(target.tint * 80 / 100);}break;
			// Revive sets speed outright instead of adding, and clears solid.
			case 8: {        target.solid = false;
						     target.speed = target.rotation *  20 / 100;
							 messageShown = true;message = "复活成功！并加血20%"; iconId =(target.rotation * 20 / 100);}break;
			case 9: {        target.solid = false;
							 target.speed = target.rotation *  40 / 100;
							 messageShown = true;message = "复活成功！并加血40%"; iconId =(target.rotation * 40 / 100);}break;
			case 10:{        target.solid = false;
							 target.speed = target.rotation *  60 / 100;
							 messageShown = true;message = "复活成功！并加血60%"; iconId =(target.rotation * 60 / 100);}break;
			case 11:{        target.active = true;
							 target.flipped = true;
							 target.looping = true;
							 showMessage =true; messageShown = true; message = "麻痹解除";target.initialFrame = -1; lastNotice =""; 					   iconId =0;}break;
			case 12:{        target.flipped = true;
							 target.textB = "-1";
							 showMessage =true; messageShown = true; message = "禁锢解除";target.initialFrame = -1; resetFighter(target); lastNotice =""; 											iconId =0;}break;
			case 13:{				 showMessage =true; messageShown = true; message = "冰冻解除";target.initialFrame = -1; resetFighter(target); 											iconId =0;}break;
			case 14:{				 showMessage =true; messageShown = true; message = "燃烧解除";target.initialFrame = -1; resetFighter(target); 											iconId =0;}break;
			case 15:{        target.gravity = false;
							 target.active = true;
							 target.flipped = true;
							 target.looping = true;
							 showMessage =true; messageShown = true; message = "石化解除";target.initialFrame = -1; resetFighter(target); 												iconId =0;}break;
			case 16:{        target.gravity = false;
							 target.active = true;
							 target.flipped = true;
							 target.looping = true;
							 target.textB = "-1";
							 showMessage =true; messageShown = true; { showMessage =true;message = "异常状态全解除";};target.initialFrame = -1; resetFighter(target); iconId =0;}break;
			// Example: speed 50, rotation 100, attackTimer 0, pivotY 10 gives (1400 - 1000 + 980 -
			// 80 - 200) / 10 = 110. Integer speed / rotation is 0 unless speed has reached
			// rotation, which doubles the 1000 term. Later clamped to 0..100.
			case 17:{int catchRate = 0;val = (1400 - 1000 * (user.speed / user.rotation + 1) + 980  - 20 *(user.attackTimer + 2)*(user.attackTimer + 2)- 20*user.pivotY) / 10;}break;
			case 18:{int catchRate = 0;val = (1400 - 1000 * (user.speed / user.rotation + 1) + 1280 - 20 *(user.attackTimer + 2)*(user.attackTimer + 2)- 20*user.pivotY) / 10;}break;
			case 19:{int catchRate = 0;val = (1400 - 1000 * (user.speed / user.rotation + 1) + 1620 - 20 *(user.attackTimer + 2)*(user.attackTimer + 2)- 20*user.pivotY) / 10;}break;
			case 20:{int catchRate = 0;val = (1400 - 1000 * (user.speed / user.rotation + 1) + 2000 - 20 *(user.attackTimer + 2)*(user.attackTimer + 2)- 20*user.pivotY) / 10;}break;
			case 21:{ 		 computeStats(target);
							 messageShown = true; showMessage =true; if (target.targetState != -1){   message = "卸载"+ITEM_DATA[target.targetState][0]+"成功！";  }else{  message = "没有可卸载的法宝";}break;
				    }
			// Example: rotation 200 at 5% becomes 210.
			case 22:{        target.rotation = target.rotation +target.rotation * 5 / 100;iconId =0;break;}
            case 23:{        target.rotation =target.rotation +target.rotation *  10 / 100;iconId =0;break;}
            case 24:{        target.tint = target.tint +target.tint * 5 / 100;iconId =0;break;}
			case 25:{        target.tint =target.tint +target.tint * 10 / 100;iconId =0;break;}
			case 26:{        target.tickCounter = 40;iconId =0;break;}
			case 27:{        target.tickCounter =60;iconId =0;break;}
			case 28:{        target.hitDamage = target.hitDamage +5;iconId =0;break;}
			case 29:{        target.hitDamage =target.hitDamage +10;iconId =0;break;}
			case 30:{        target.knockX = target.knockX +5;iconId =0;break;}
			case 31:{        target.knockX =target.knockX +10;iconId =0;break;}
			case 32:{        target.knockY = target.knockY +5;iconId =0;break;}
			case 33:{        target.knockY =target.knockY +10;iconId =0;break;}
			case 34:{        target.hitStun = target.hitStun +5;iconId =0;break;}
			case 35:{        target.hitStun =target.hitStun +10;iconId =0;break;}
			case 36:{        target.lifeTime = target.lifeTime +5;iconId =0;break;}
			case 37:{        target.lifeTime =target.lifeTime +10;iconId =0;break;}
			case 38:{        target.alpha = target.alpha +target.alpha * 20 / 100;iconId =0;break;}
			case 39:{        target.alpha =target.alpha +target.alpha * 30 / 100;iconId =0;break;}
		}
		// Replaces any message set in the switch with the equip message for items 22 and up.
		if (itemId >= 22){
			messageShown = true;
			showMessage =true;
			message = "装备"+ITEM_DATA[itemId][0]+"法宝成功！";
		}
		if (target.rotation > 999) {
			target.rotation = 999;
		}
		if (target.tint > 999) {
			target.tint = 999;
		}
		if (target.hitDamage > 99) {
			target.hitDamage = 99;
		}
		if (target.knockX > 99) {
			target.knockX = 99;
		}
		if (target.knockY > 99) {
			target.knockY = 99;
		}
		if (target.hitStun > 99) {
			target.hitStun = 99;
		}
		if (target.lifeTime > 99) {
			target.lifeTime = 99;
		}

		// Runs after the 999 cap on rotation and tint, so healing and reviving can never leave
		// speed or repeatCount above the capped maximum.
		if (target.speed > target.rotation) {
			target.speed = target.rotation;
		}
		if (target.repeatCount > target.tint) {
			target.repeatCount = target.tint;
		}
		Object obj = null;
		int index;
		if (itemId == 17 || itemId == 18 || itemId == 19 || itemId == 20) {
			// Applies the 25% boost before the 0..100 clamp, so a boosted value can still reach
			// 100 at most.
			if(user.textB.equals("125/100")){val = val * 125 / 100;}

			if(val <0){ val = 0;}
			if(val > 100 ){ val = 100;}
			int catchRate = 0;
			message = user.name + "抓取成功！";

			// A result of 0 counts as no free slot. Storage is tried next, and the final message
			// reports which one took the pet.
			if ((index = fillEmptySlot(pets, user)) == 0) {
				message = user.name + "抓取成功！背包已满暂时存到商人中";
				int index2;
				if ((index2 = fillEmptySlot(storage, user)) == 0) {
					message = "存储已满！请先放生仙宠";
				}
			}

			autoFight = true;
			arrowSprite = null;
			messageShown = true;
			showMessage =true;
		}
		obj = null;
		// Every Buff entry of this type with a positive amount loses one, and entries that reach
		// zero are removed.
		for (index = 0; index < items.size(); index++) {
			Buff buff = (Buff) items.elementAt(index);
			if (buff.type == itemId && buff.amount > 0) {
				Buff buff2 = buff;
				buff2.amount--;

				if (buff.amount <= 0) {
					items.removeElementAt(index);
				}
			}
		}
		obj = null;
		// Item 21 returns the equipped item to its stack, or appends a new stack once the last
		// entry is reached without a match. Any other id uses up one from its stack and is
		// recorded as equipped in targetState.
		for (index = 0; index < chatList.size(); index++) {
			ItemStack itemStacka = (ItemStack) chatList.elementAt(index);

			if (itemId == 21) {
				// 卸载
				if (target.targetState != -1) {
					if (itemStacka.type == target.targetState) {
						itemStacka.amount++;
						target.targetState = -1;
						break;
					} else if (index == chatList.size() - 1) {
						ItemStack itemStack2 = new ItemStack(target.targetState,1);
						chatList.addElement(itemStack2);
						target.targetState = -1;
						break;
					}
				}
			}

			else if (itemStacka.type == itemId && itemStacka.amount > 0) {
				itemStacka.amount--;
				if (itemStacka.amount <= 0) {
					chatList.removeElementAt(index);
				}
				target.targetState = itemId;
				break;
			}

		}

		computeStats(target);
		applyAction(null, null, 9);
	}

	public final void distributeExp(Sprite2 attacker, Sprite2 enemy) {
		int levelBand;
		// A pivotY outside 0..99 falls back to band 0.
		if (enemy.pivotY >= 0 && enemy.pivotY <= 20){levelBand = 0;
		}else if (enemy.pivotY >= 21 && enemy.pivotY <= 40){levelBand = 1;
        }else if (enemy.pivotY >= 41 && enemy.pivotY <= 50){levelBand = 2;
		}else if (enemy.pivotY >= 51 && enemy.pivotY <= 70){levelBand = 3;
		}else if (enemy.pivotY >= 71 && enemy.pivotY <= 90){levelBand = 4;
		}else if (enemy.pivotY >= 91 && enemy.pivotY <= 99){levelBand = 5;
		}else{ levelBand = 0;
        }
		// Marks this enemy's frameBase as captured before any experience is handed out.
		capturedFlags[enemy.frameBase] = (byte) 1;
		int petIndex, slot;
		byte drop;
		for (petIndex = 0; petIndex < pets.length; petIndex++) {
			for (slot = 0; slot < petSlots.length; slot++) {
				if (petSlots[slot][0] == petIndex) {
					// Example: attackTimer 1, pivotY 10 gives (4 - 1) * 10 + 17 = 47. A zero
					// result is raised to 1.
					pets[petSlots[slot][0]].soundId = (enemy.attackTimer * 4 - 1) * enemy.pivotY + 17;
					if(pets[petSlots[slot][0]].soundId == 0){pets[petSlots[slot][0]].soundId = 1;}
					pets[petSlots[slot][0]].repeatMode += pets[petSlots[slot][0]].soundId * buyBoostLevel;
					// With autoLevel on, the stored value is raised just past the threshold, so at
					// least one level-up always happens.
					if (pets[petSlots[slot][0]].repeatMode < pets[petSlots[slot][0]].pivotX && autoLevel) {
						pets[petSlots[slot][0]].repeatMode = pets[petSlots[slot][0]].pivotX + 10;
					}
					// 升级
					for (; pets[petSlots[slot][0]].repeatMode >= pets[petSlots[slot][0]].pivotX;) {
						pets[petSlots[slot][0]].collidable = true;
						pets[petSlots[slot][0]].pivotY++;
						pets[petSlots[slot][0]].repeatMode -= pets[petSlots[slot][0]].pivotX;
						computeStats(pets[petSlots[slot][0]]);
						pets[petSlots[slot][0]].speed = pets[petSlots[slot][0]].rotation;
						pets[petSlots[slot][0]].repeatCount = pets[petSlots[slot][0]].tint;
						pets[petSlots[slot][0]].solid = false;
						buildMatchTable();
					}
					break;
				} else if (slot == petSlots.length - 1 && pets[petIndex].tickCounter != 0) {

					pets[petIndex].soundId = (enemy.attackTimer * 4 - 1) * enemy.pivotY + 17;
					if (pets[petIndex].tickCounter != 0) {
						pets[petIndex].soundId = pets[petIndex].soundId * pets[petIndex].tickCounter / 100;
					}
					if(pets[petIndex].soundId == 0){pets[petIndex].soundId = 1;}
					pets[petIndex].repeatMode += pets[petIndex].soundId * buyBoostLevel;
					// 升级
					for (; pets[petIndex].repeatMode >= pets[petIndex].pivotX;) {
						pets[petIndex].collidable = true;
						pets[petIndex].pivotY++;
						pets[petIndex].repeatMode -= pets[petIndex].pivotX;
						computeStats(pets[petIndex]);
						buildMatchTable();
					}
				}
			}
		}
		// Only labels guai0 to guai49 give a drop and gold. Gold is multiplied by buyMoneyLevel,
		// and the method returns on the first match.
		for (int monsterIndex = 0; monsterIndex < 50; monsterIndex++) {
			if (enemy.label.equals("guai" + monsterIndex)) {
				drop = DROP_TABLE[monsterIndex][levelBand];
				damageDealt = GOLD_TABLE[monsterIndex][levelBand];// 金钱
				gold = gold + damageDealt * buyMoneyLevel;
				addItem2(drop);
				return;
			}
		}
	}

	/**
	 * The defender's hitIndex picks the row and the attacker's picks a pair of columns. Example:
	 * hitIndex 2 reads columns 4 and 5. Both bounds are scaled by 100.
	 */
	final int[] getDamageRange(Sprite2 attacker, Sprite2 defender) {
		int stat0 = attacker.hitIndex;
		int stat1 = defender.hitIndex;

		int[] dmgRange = new int[2];
		dmgRange[0] = DAMAGE_TABLE[stat1][stat0 * 2] * 100;
		dmgRange[1] = DAMAGE_TABLE[stat1][stat0 * 2 + 1] * 100;

		return dmgRange;
	}

}
