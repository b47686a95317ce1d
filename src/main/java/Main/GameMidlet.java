/*
 * Starts the game. The constructor picks the layout mode and creates a FightScene. It then either
 * shows the start form, or at once shows the canvas, sets scene 2 and starts the frame thread. The
 * form path does the same start when OK is pressed. run requests a canvas repaint about every 1000
 * / frameRate ms until destroyApp sets destroyed, and the frame's work happens in
 * GameCanvas.paint.
 */
package Main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. It owns the frame-loop thread and, when showStartForm is set, a leaderboard
 * form that must be confirmed before the game starts.
 */
public class GameMidlet extends MIDlet implements Runnable, CommandListener {
  protected boolean destroyed = false;
  
  public static GameMidlet instance;
  protected Display display;
  
  Command backCommand;
  Command okCommand;
  
  public static FightScene state;
  
  // 第一次显示通知时跳过暂停处理
  static boolean firstShow = true;
  
  // 为true时先显示输入表单
  static boolean showStartForm = false;
  Form startForm;
  
  static int frameRate = 15;
  protected Thread gameThread;
  public static String newGamePack = "k3.p";
  private TextField packField;
  private TextField storyField;
  public static String newGameStory;
  
  public GameMidlet() {
    try {
      // The model is fixed to N73, which selects layout mode 0.
      setPlatform("N73");
    } catch (Exception e) {
    }
    state = new FightScene();
    instance = this;
    display = Display.getDisplay(instance);
    if (showStartForm)  {
      // Constraint 0 is TextField.ANY; the fields accept at most 40 and 20 characters.
      packField = new TextField("pak", "", 40, 0);
      storyField = new TextField("jq", "", 20, 0);
      // Both commands use type 4, Command.OK; priorities 4 and 5 set their order.
      okCommand = new Command("确定", 4, 4);
      backCommand = new Command("返回", 4, 5);
      startForm = new Form("排行榜");
      startForm.addCommand(okCommand);
      startForm.addCommand(backCommand);
      startForm.append(packField);
      startForm.append(storyField);
      startForm.setCommandListener(this);
      showForm();
    } else {
      display.setCurrent(GameCanvas.getInstance());
      GameCanvas.getInstance().setScene(2);
      gameThread = new Thread(this);
      gameThread.start();
      // Without the form, the story stored under jq is "0", the same default the form uses for an
      // empty field.
      FightScene.saveData.put("jq", "0");
    }
  }
  
  
  public final void exitGame() {
    try {
      notifyDestroyed();
      return;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Only OK on startForm is handled here. The back command has no effect.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if ((displayable == startForm) && (command == okCommand))  {
      newGamePack = packField.getString();
      newGameStory = storyField.getString();
      
      // 留空时使用默认值
      if (packField.getString().equals(""))  {
        newGamePack = "k3.p";
      }
      if (storyField.getString().equals(""))  {
        newGameStory = "0";
      }
      if (newGamePack.length() > 0) {
        display.setCurrent(GameCanvas.getInstance());
        GameCanvas.getInstance().setScene(2);
        gameThread = new Thread(this);
        gameThread.start();
        
        FightScene.saveData.put("jq", newGameStory);
      } else {
        Display midletDisplay = Display.getDisplay(this);
        midletDisplay.setCurrent(new Alert("系统提示", "您还未填写昵称!", null, AlertType.ERROR));
      }
    }
  }
  
  protected final void destroyApp(boolean unconditional)
    throws MIDletStateChangeException  {
    // Setting destroyed ends the run loop after its current frame.
    destroyed = true;
    instance.notifyDestroyed();
    instance = null;
  }
  
  /**
   * A model not in the list leaves layoutMode unchanged.
   */
  final void setPlatform(String model) {
    String platformKey = "MOB_" + model;
    if (platformKey.equals("MOB_N73")) {
      FightScene.layoutMode = 0;
    } else if (platformKey.equals("MOB_K790")) {
      FightScene.layoutMode = 1;
    } else if (platformKey.equals("MOB_N97")) {
      FightScene.layoutMode = 2;
    } else if (platformKey.equals("MOB_N7370")) {
      FightScene.layoutMode = 3;
    } else if (platformKey.equals("MOB_E2")) {
      FightScene.layoutMode = 4;
    } else if (platformKey.equals("MOB_V8")) {
      FightScene.layoutMode = 5;
    } else if (platformKey.equals("MOB_E62")) {
      FightScene.layoutMode = 6;
    }
  }
  
  /**
   * Unlike the canvas notifications, this pauses on every call, without checking firstShow.
   */
  protected final void pauseApp() {
    if (FightScene.showPlatformDialog != true) {
      GameCanvas.getInstance().resetKeys();
      FightScene.playBgm();
      FightScene.gamePaused = true;
    }
  }
  
  protected final void startApp()
    throws MIDletStateChangeException
  {}
  
  /**
   * Each frame busy-waits with Thread.yield until 1000 / frameRate ms have passed, 66 ms at 15
   * because of integer division, then queues a canvas repaint.
   */
  public final void run() {
    while (!destroyed) {
      long frameStart = System.currentTimeMillis();
      while (System.currentTimeMillis() - frameStart < 1000 / frameRate) {
        Thread.yield(); // 防止游戏运行过快
      }
      GameCanvas.getInstance().repaintScreen();
    }
  }
  
  final void showForm() {
    Display midletDisplay = Display.getDisplay(this);
    midletDisplay.setCurrent(startForm);
  }
}
