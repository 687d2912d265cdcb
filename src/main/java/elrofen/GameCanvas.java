/*
 * Drives a MIDP game's screens on a 240x320 canvas: a background thread calls repaint in a loop,
 * paint throttles it to about one frame per 30 ms, and paintGame switches on the shared
 * GameUtils.gameScreen to either draw the title, splash, character creation and end picture itself
 * or delegate to the GameMap held in gameScene. Key presses follow the same screen value, after
 * first being captured by a fade (GameUtils.fadeMode), a pending status message (pendingDialog) or
 * the open save list (GameUtils.saveListOpen). Within the title screen, screenState picks the
 * sub-page. Music and sound effects each use one Player field; unless debug is on, an effect stops
 * the music and paint restarts it three seconds later. A slot summary in record store "m2qx" is
 * loaded at construction into GameUtils' slot arrays.
 */
package elrofen;

import app.item.GameMap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main canvas: one thread drives painting, GameUtils.gameScreen picks the screen, and keys are
 * routed per screen. It also owns music, sound effects and the save slot summary.
 */
public class GameCanvas extends Canvas implements Runnable
{
  /**
   * Started in the constructor; it runs run for the life of the canvas.
   */
  Thread gameThread = new Thread(this);
  /**
   * GameMap for the current session, null on the title; cleared by resetToMenu and
   * showWinBackground. Screens 1, 2, 6 and 11 to 17 call into it directly, so they need it set.
   */
  GameMap gameScene;

  Image background;
  Image buttonImage;
  Image menuCursor;
  /**
   * Title sub-page: 0 main list, 1 save slots, 3 help, 4 settings, 5 about; drawScreen and
   * handleMenuKey both switch on it. Menu entry 2 maps to sub-page 4, not 2.
   */
  private int screenState;
  private final int indexStart = 0;
  private final int indexContinue = 1;
  private final int indexSettings = 2;
  private final int indexHelp = 3;
  private final int indexAbout = 4;
  private final int indexExit = 5;
  private String soundPrompt = "是否播放聲音";
  /**
   * When true the title shows the sound question with yes/no instead of the menu, and keyPressed
   * sends confirm or back to that question.
   */
  private boolean showSoundPrompt = false;
  long lastFrameTime;
  /**
   * handleMenuKey acts on indices 0 to 5 and treats the last entry as exit.
   */
  String[] menuItems = new String[] {
    "新的開始", "讀取進度", "系統設定", "操作說明", "關於我們", "離開遊戲"
  };
  private int menuIndex = 0;
  long lastFpsTime;
  long lastPaintTime;
  long startTime;
  int frameCounter;
  int pendingCount;
  long lastTickTime;
  Image pageImage;
  boolean noRecordFlag;
  /**
   * Indexed [group][0][0] for the group name drawn on the creation screen and [group][1] for its
   * sub-class names; its length of 3 bounds selectedProfession.
   */
  public static final String professionNames[][][] = {
    
    {{"習武者"}, {"武兵", "弓兵", "浪人"}},{
      {"求仙者"}, {"方士", "禮司"}},{
      {"學徒"}, {"煉丹士", "鑄師"}},
    

  };
  boolean unusedFlag;


  /**
   * Code of the status message drawn over every screen by drawStatusMessage; -1 means none, and
   * keyPressed clears it on the next key.
   */
  public static int pendingDialog = -1;
  /**
   * Number inserted into messages 3, 4 and 10.
   */
  public static int dialogValue;
  /**
   * Free text shown for message 35.
   */
  public String dialogText;
  public static final String keyHintText = "請輸入1~6鍵";
  /**
   * Index into professionNames and GameMap.startMapIds; resetToMenu and enterCharacterSelect set
   * it to 1, and only 1 may start the intro.
   */
  public int selectedProfession = 1;

  /**
   * Pixels the intro picture has scrolled, recomputed each intro frame from elapsed time.
   */
  int scrollOffset;
  long introStartTime;
  Image tileImage;
  /**
   * Current animation frame of drawOptionBox, counting down to 0.
   */
  int dialogFrame;
  public Image dialogImage;
  /**
   * Five animation frames, each with four (x, y) offsets, one per copy of the option box strips;
   * frame 0 is the resting layout, in which copies 1 and 2 sit 40 px left and right.
   */
  public int dialogOffsets[][][] = {
    {{0, -10}, {-40, -5}, {40, -5}, {0, 0}},{
      {8, -9}, {-32, -6}, {32, -4}, {-8, -1}},{
      {16, -8}, {-24, -7}, {24, -3}, {-16, -2}},{
      {24, -7}, {-16, -8}, {16, -2}, {-24, -3}},{
      {32, -6}, {-8, -6}, {8, -1}, {-32, -4}},};

  /**
   * 1 means on, 0 off; toggled as 1 - value so it stays in {0, 1}.
   */
  public byte soundEnabled = 1;
  public byte musicEnabled = 1;

  private Player midiPlayer = null;
  private Player wavPlayer = null;
  int lastMusicIndex = -1;
  String currentMusic;
  String currentSound;
  /**
   * Time of the last sound effect; paint restarts the music only once three seconds have passed
   * since it.
   */
  long lastSoundTime;
  int pendingLevel;
  boolean showDebugInfo = false;

  /**
   * Border image shared by the static drawFrame, which loads it on demand when null.
   */
  static Image frameImage;
  Image classImage;
  Image ornamentImage;

  /**
   * True once the creation screen has moved on to the scrolling intro.
   */
  boolean introMode;
  /**
   * Highlighted settings row, 0 to settingsCount - 1.
   */
  int settingsCursor;
  final int settingsCount = 3;

  int cellWidth = 16;
  int cellHeight = 16;

  boolean pendingFlag;
  /**
   * When true, screen 2 asks whether to return to the title, and keyPressed sends confirm or back
   * to that question first.
   */
  public boolean confirmMenuReturn;
  public static final int stateStart = 0;
  Font font;
  /**
   * Side length of the black squares drawn by drawFade, grown or shrunk by 3 per frame.
   */
  int fadeLevel;
  /**
   * The slot summary is loaded before the thread starts, so the save list has data on first draw;
   * startTime is what the splash on screen 7 counts its two seconds from.
   */
  public GameCanvas()
  {
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    loadRecordStore();
    background = GameUtils.loadImage("l0", 3);
    gameThread.start();
    startTime = System.currentTimeMillis();
  }
  /**
   * A used slot reuses or creates the GameMap and asks it for a map change with an empty map id;
   * an empty slot raises the notice that drawScreen shows over the slot list and the next title
   * key clears.
   */
  void loadSelectedSlot()
  {
	  if (GameUtils.slotUsed[GameUtils.selectedSlot] > 0)
      {
        if (this.gameScene == null)
        {
          this.gameScene = new GameMap(this);
        }
        this.gameScene.requestMapChange("", 0);
      } else
      {
        noRecordFlag = true;
      }
  }	
  /**
   * Always builds a fresh GameMap and requests the start map of selectedProfession.
   */
  public void startGameWithProfession()
  {
    this.gameScene = new GameMap(this);
    this.gameScene.requestMapChange(GameMap.startMapIds[this.selectedProfession], 0);
  }
  void drawBlank(Graphics g)
  {}
  
  /**
   * Sleeps 1 ms between repaint requests, so the real frame rate comes from the time checks in
   * paint and paintGame; an interrupt is ignored and the loop never ends.
   */
  public void run()
  {
    while (true)
    {
      try
      {
        Thread.sleep(1);
      } catch (InterruptedException exc)
      {
      }

      repaint();
    }
  }
  
  private void drawEmptyLayer(Graphics g)
  {}
  void drawScreen(Graphics g)
  {
    if (screenState == indexContinue)
    {
      g.drawImage(background, 0, 0, 0);
      drawSaveSlots(g);
      GameUtils.drawOutlinedText(g, "選擇", GameUtils.COLOR_BLACK, GameUtils.COLOR_WHITE, 1,
          320 - GameUtils.lineHeight);
      GameUtils.drawOutlinedText(g, "返回", GameUtils.COLOR_BLACK, GameUtils.COLOR_WHITE,
          240 - 2 * GameUtils.charWidth - 1,
          320 - GameUtils.lineHeight);
      // loadSelectedSlot raises the notice on this list, so it is drawn over the slots here
      if (noRecordFlag)
      {
        GameUtils.drawDialog(g, "没有記錄", 0);
      }
    } else if (screenState == indexStart)
    {

      if (!showSoundPrompt)
      {
        g.drawImage(background, (240 - background.getWidth()) >> 1,
            (320 - background.getHeight()) >> 1, 0);
        
          int rowHeight = 20;
         
          int textX=10;
          int menuTop=146;
          // With menuIndex 0 the cursor is at y 146 - 5 - 20 = 121 and the first entry at y 126;
          // each later entry and cursor position is 20 px lower.
          g.drawImage(menuCursor, textX - 28, (menuTop + menuIndex * rowHeight - 5) - rowHeight, 0);
          for (int i = 0; i < menuItems.length; i++)
          {
            if (i == menuIndex)
            {
              GameUtils.drawOutlinedText(g, menuItems[i], 0xEEE300,
            		  0, textX, i * rowHeight + menuTop - rowHeight);
            } else
            {
              GameUtils.drawOutlinedText(g, menuItems[i], 
                  -1, 0, textX, i * rowHeight + menuTop - rowHeight);
            }
          }
       
      } else
      {
    	  g.setClip(0, 0, 240, 320);
        g.drawImage(background, 0, 0, 0);
        // Centres the question by character count: 120 minus half of length times (textWidth + 2).
        GameUtils.drawOutlinedText(g, soundPrompt, GameUtils.COLOR_BLACK, GameUtils.COLOR_WHITE,
        		120 - (soundPrompt.length() * (GameUtils.textWidth + 2)) / 2, 283);
        drawYesNoPrompt(g);
      }

    } else if (screenState == 2)
    {
      g.drawImage(pageImage, 120 - pageImage.getWidth() / 2, 160 - pageImage.getHeight() / 2, 0);
      GameUtils.drawAnchoredOutlinedText(g, "返回", GameUtils.COLOR_BLACK, GameUtils.COLOR_WHITE,
    		 240 - 2 * GameUtils.charWidth - 1,
    		 320 - GameUtils.lineHeight, 0);
    } else if (screenState == 5)
    {
      g.drawImage(background, (240 - background.getWidth()) >> 1,
    		  (320 - background.getHeight()) >> 1, 0);
      drawFrame(g, 10, 10, 220, 300);
      g.drawImage(pageImage, 120 - pageImage.getWidth() / 2, 160 - pageImage.getHeight() / 2, 0);
      GameUtils.drawAnchoredOutlinedText(g, "返回", GameUtils.COLOR_BLACK, GameUtils.COLOR_WHITE,
    		  240 - 2 * GameUtils.charWidth - 1,
    		  320 - GameUtils.lineHeight, 0);
    } else if (screenState == 4)
    {
      g.drawImage(background, (240 - background.getWidth()) >> 1,
    		  (320 - background.getHeight()) >> 1, 0);

      drawFrame(g, 10, 10, 220, 300);
      // Rows 1 to 3 are music, sound effect and battle log, drawn at y 110, 140 and 170, so
      // optionLabels[0] is not used here; the row matching settingsCursor is red.
      for (int i = 1; i <= settingsCount; i++)
      {
        String stateText = "";
        if (i >= 1 && i <= 3)
        {
          stateText = "關";
          if (i == 1 && musicEnabled == 1)
          {
            stateText = "開";
          } else if (i == 2 && soundEnabled == 1)
          {
            stateText = "開";
          } else if (i == 3 && GameUtils.showBattleLog)
          {
            stateText = "開";
          }
        }
        if (settingsCursor == i - 1)
        {
          g.setColor(0xff0000);
        } else
        {
          g.setColor(0);
        }
        g.drawString(GameMap.optionLabels[i] + stateText, 120, 80 + i * 30, Graphics.HCENTER | Graphics.TOP);
      }
      GameUtils.drawAnchoredOutlinedText(g, "返回", GameUtils.COLOR_BLACK, GameUtils.COLOR_WHITE,
    		  240 - 2 * GameUtils.charWidth - 1,
    		  320 - GameUtils.lineHeight, 0);
    } else if (screenState == 3)
    {
      g.drawImage(background, (240 - background.getWidth()) >> 1,
    		  (320 - background.getHeight()) >> 1, 0);
      drawFrame(g, 0, 20, 240, 280);
      g.setColor(GameUtils.COLOR_BLUE);
      
      g.drawImage(pageImage, 120 - pageImage.getWidth() / 2, 160 - pageImage.getHeight() / 2, 0);
      GameUtils.drawAnchoredOutlinedText(g, "返回", GameUtils.COLOR_BLACK, GameUtils.COLOR_WHITE, 240 - 2 * GameUtils.charWidth - 1, 320 - GameUtils.lineHeight, 0);
    }

  }
  public String getMusicLabel()
  {
    String sound = "關";
    if (musicEnabled == 1)
    {
      sound = "開";
    }
    return "音樂   " + sound;
  }
  /**
   * Frees the GameMap and shows the "win" picture of the given index on screen 9, whose back key
   * returns to the title.
   */
  public void showWinBackground(int imageIndex)
  {
    gameScene.releaseAll();
    gameScene = null;
    background = GameUtils.loadImage("win" + imageIndex, 3);

    GameUtils.gameScreen = 9;
  }
  void drawStatusMessage(Graphics g)
  {

    // Codes not listed draw nothing; cases 3 and 12 read from gameScene, so they need a session.
    switch (pendingDialog)
    {
      case -1:
        break;
      case 0:
        drawMessage(g, "金錢不夠");
        break;
      case 1:
        drawMessage(g, "買入成功");
        break;
      case 2:
        drawMessage(g, "無法使用");
        break;
      case 3:
        drawMessage(g, "探索新地圖" + gameScene.mapNames[gameScene.mapId] + " " +
            dialogValue +
            "EXP");
        break;
      case 4:
        drawMessage(g, "機甲冷卻剩餘時間" + dialogValue + "秒");
        break;
      case 5:
        drawMessage(g, "保存成功");
        break;
      case 6:
        drawMessage(g, "你已經死亡");
        break;
      case 7:
        drawMessage(g, "已存點");
        break;
      case 8:
        drawMessage(g, "生命魔法值已滿");
        break;
      case 9:
        drawMessage(g, "手術完成");
        break;
      case 10:
        drawMessage(g, "國家貢獻度" + dialogValue);
        break;

      case 11:
        drawMessage(g, "你的等級不夠");
        break;
      case 12:
        gameScene.drawQuestDetail(g);
        break;
      case 13:
        drawMessage(g, "需要裝備弓箭");
        break;
      case 14:
        drawMessage(g, "請先在道具欄中選擇地圖");
        break;
      case 15:
        drawMessage(g, "需要變身狀態");
        break;
      case 16:
        drawMessage(g, "無法設置");
        break;

      case 17:
        drawMessage(g, keyHintText);
        break;
      case 24:
        drawMessage(g, "材料不足");
        break;

      case 26:
        drawMessage(g, "BOSS戰中無法使用");
        break;
      case 30:
        drawMessage(g, "沒有孔可以嵌入");
        break;
      case 31:
        drawMessage(g, "AP不足");
        break;
      case 35:
        drawMessage(g, dialogText);
        break;

      case 40:
        drawMessage(g, "您的包裹滿了");
        break;

      case 41:
        drawMessage(g, "物品倉庫滿了");
        break;

      case 42:
        drawMessage(g, "裝備倉庫滿了");
        break;
      case 50:
        drawMessage(g, "已到強化上限");
        break;

      case 51:
        drawMessage(g, "強化失敗,裝備消失");
        break;

      case 60:
        drawMessage(g, "有裝備損壞了");
        break;

      case 100:
        drawMessage(g, "請下載對應職業的遊戲版本");
        break;
    }

  }
  /**
   * Boxes start at y 40 and step 50 px (height 40 plus a 10 px gap), each 210 px wide from x 15;
   * the selected slot gets a red outline, and used slots show description, name and level at x 25,
   * 95 and 165.
   */
  public void drawSaveSlots(Graphics g)
  {
    drawFrame(g, 0, 10, 240, 290);
    int x = 15, y = 40, h = 40;
    for (int i = 0; i < GameUtils.slotUsed.length; i++)
    {
      if (i == GameUtils.selectedSlot)
      {
        g.setColor(0xff0000);
      } else
      {
        g.setColor(0xAB9D70);
      }
      g.drawRect(x, y - GameUtils.lineHeight / 2, 240 - x * 2, h);
      g.setColor(0xff0000);
      g.setColor(0x000000);
      if (GameUtils.slotUsed[i] > 0)
      {
        g.drawString(GameUtils.slotDescriptions[i], x + 10, y, 0);
        g.drawString(GameUtils.slotNames[i], x + 80, y, 0);
        g.drawString("等級" + GameUtils.slotLevel[i], x + 150, y, 0);
      } else
      {
        g.drawString("無存檔", x + 80, y, 0);
      }
      y += h + 10;
    }

  }
  public void paintGame(Graphics g)
  {
    // limit the frame rate
    if (System.currentTimeMillis() - lastFrameTime > 20)
	 	{
	 		// paint already waits 30 ms between frames, so this 20 ms gate normally passes.
	 		lastFrameTime = System.currentTimeMillis();
	 		
	 	}
	 	else
	 	{
	 		return;
	 	}
    g.setClip(0, 0, getWidth(), getHeight());
    switch (GameUtils.gameScreen)
    {
      case 0:
        if (gameScene != null)
        {
          gameScene.paint(g);
        }
        break;
      case 1:
        gameScene.drawBlankLayer(g);
        break;
      case 2:
        gameScene.drawMainMenu(g);
        break;
      case 3:
        drawScreen(g);
        break;
      case 6:
        // Screen 6 paints the map and calls onIdle every frame, as keyPressed does on each key.
        gameScene.paint(g);
        gameScene.onIdle();
        break;
      case 7:
        // The return skips the save list and status message overlays for this one frame.
        if (System.currentTimeMillis() - startTime > 2000)
        {
          background = null;
          background = GameUtils.loadImage("cover", 3);
          resetToMenu();
          return;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(background, 120 - background.getWidth() / 2, 160 -
            background.getHeight() / 2, 0);
        break;

      case 8:
        drawIntroOrCreation(g);
        break;

      case 9:
        g.drawImage(background, 0, 0, 0);
        GameUtils.drawAnchoredOutlinedText(g, "返回", GameUtils.COLOR_BLACK,
        		GameUtils.COLOR_WHITE,
        		240 - 2 * GameUtils.charWidth - 1,
        		320 - GameUtils.lineHeight, 0);
        break;

      case 10:
        drawBlank(g);
        break;

      case 11:
        gameScene.drawPotionShop(g);
        break;

      case 12:
        gameScene.drawStorage(g);
        break;

      case 13:
        gameScene.paint(g);
        break;
      case 14:
        gameScene.drawSkillHotkeyMenu(g);
        break;

      case 15:
        gameScene.drawSellMenu(g);
        break;

      case 16:
        gameScene.drawRecordMenu(g);
        break;
      case 17:
        gameScene.drawSkillLevelMenu(g);
        break;

    }
    // Drawn after the screen so the save list and status message appear over any screen.
    if (GameUtils.saveListOpen)
    {
      drawSaveSlots(g);
    }
    drawStatusMessage(g);
    g.setClip(0, 0, getWidth(), getHeight());
  }
  /**
   * Draws either the scrolling intro (introMode) or the creation screen, where the name and
   * profession are chosen.
   */
  void drawIntroOrCreation(Graphics g)
  {

    int px = 10, py = 0, ph = 203, pw = 240 - px * 2;

    drawFrame(g, px, py, pw, ph);

    if (introMode)
    {
      g.drawImage(classImage, 0, 0, 0);
      // Covers 7 columns by 11 rows of 32 px tiles, 224 by 352 px.
      for (int j = 0; j < (320 / 32) + 1; j++)
      {
        for (int i = 0; i < (240 / 32); i++)
        {
          g.drawImage(tileImage, i * 32, j * 32, 0);
        }
      }
      int bx = (240 - (ornamentImage.getWidth())) >> 1;
      int by = 213;

      g.setClip(bx, 20, 240, 280);
      // Moves the picture up by scrollOffset; the value used is the one computed on the previous
      // frame.
      g.drawImage(ornamentImage, bx, (by - (scrollOffset)) + (106) - 20, 0);

      // scroll the intro picture over 35 seconds
      scrollOffset = ((int) (System.currentTimeMillis() - introStartTime) *
          ornamentImage.getHeight()) / 35000;

      // scrollOffset reaches the full picture height at 35 s (half at 17.5 s); after 60 s the game
      // starts as if skipped.
      if (System.currentTimeMillis() - introStartTime > 60000)
      {
        startGameWithProfession();
      }
	  g.setClip(0, 0, 240, 320);
      String skipStr = "跳過";
      GameUtils.drawOutlinedText(g, skipStr, 0, -1, 240 - g.getFont().stringWidth(skipStr),
          320 - GameUtils.lineHeight);      
      return;
    }
    // 240 - w >> 1 equals (240 - w) >> 1, because a shift binds more loosely than minus; handleTap
    // relies on the same.
    g.drawImage(classImage, 240 - classImage.getWidth() >> 1,
    		(320 - classImage.getHeight() >> 1) - 10, 0);

    px += 20;
    py += 10;
    g.drawString("按確定鍵開始", px, py, 0);
    py += 20;
    g.setColor(0xcf6622);
    g.fillRect(px, py, 100, 25);
    g.setColor(-1);
    g.drawString(GameUtils.playerName, px, py, 0);
    py += 25;
    g.setColor(0x000000);
    g.drawString("選擇您要的職業", px, py, 0);
    py += 20;
    // With px at 30, the names sit at x 35, 105 and 175, and the selected one is yellow.
    for (int i = 0; i < professionNames.length; i++)
    {
      if (i == selectedProfession)
      {
        GameUtils.drawOutlinedText(g, professionNames[i][0][0], 0xfaec31, 0, px + (i * 70) + 5, py);
      } else
      {
        GameUtils.drawOutlinedText(g, professionNames[i][0][0], -1, 0, px + (i * 70) + 5, py);
      }
    }
    GameUtils.drawOutlinedText(g, "更改名字", 0, -1, 0,
    		320 - GameUtils.lineHeight);
    String backText = "返回選單";
    GameUtils.drawOutlinedText(g, backText, 0, -1, 240 - g.getFont().stringWidth(backText),
        320 - GameUtils.lineHeight);
    // vertical offsets of each profession within the picture
    int[] professionImgOffsets = new int[]
      {
        0, 68, 126, 208};
	// Shows only the selected profession's band: for profession 1 the clip is 126 - 68 = 58 px
	// tall at y 213, and the image drawn at y 145 puts its rows 68 to 125 inside.
	// selectedProfession must stay 0 to 2 for the offsets[sel + 1] lookup.
	int professionImgHeight=professionImgOffsets[selectedProfession + 1] - professionImgOffsets[
	          selectedProfession];
	int professionImgWidth=ornamentImage.getWidth();
    g.setClip((240 - professionImgWidth) >> 1, 213,
    		professionImgWidth,
    		professionImgHeight);
    g.drawImage(ornamentImage,
                (240 - ornamentImage.getWidth()) >> 1, 213 - professionImgOffsets[selectedProfession], 0);
  }
  /**
   * Places four copies of the box's top strip (image rows 0 to 18) and bottom strip (rows 41 to
   * 55) by the current frame's offsets. Only frame 0 draws the option text and the left and right
   * arrows; before that each call steps the frame down by one, so after resetDialogFrame four
   * calls animate frames 4 to 1.
   */
  public void drawOptionBox(Graphics g, int top, String[] options, int optionIndex, int anchor)
  {

    int topHeight = 19;
    int boxX = (240 - dialogImage.getWidth()) >> 1;
    int boxWidth = dialogImage.getWidth();
    // top is the y coordinate of the upper edge of the box.
    int bottomY = top + topHeight;
    for (int i = 0; i < this.dialogOffsets[0].length; i++)
    {
      GameUtils.drawImageClipped(g, dialogImage, 0, 0, dialogImage.getWidth(), topHeight, boxX + dialogOffsets[dialogFrame][i][0], top + dialogOffsets[dialogFrame][i][1], 0);
      GameUtils.drawImageClipped(g, dialogImage, 0, 41, dialogImage.getWidth(), 15, boxX + dialogOffsets[dialogFrame][i][0], bottomY + dialogOffsets[dialogFrame][i][1], 0);

    }
    g.setClip(0, 0, 240, 320);

    if (dialogFrame == 0)
    {
      // Centres the current option in the box, half the top strip height below top.
      GameUtils.drawOutlinedText(g, options[optionIndex], 0, -1, boxX + (dialogImage.getWidth() - g.getFont().stringWidth(options[optionIndex])) / 2, top + (topHeight >> 1));

      GameUtils.drawTriangle(g, boxX + dialogOffsets[0][1][0] + 8, top + dialogOffsets[0][1][1] + 20, -1,
          6, 0xF7D206);
      GameUtils.drawTriangle(g, boxX + dialogOffsets[0][2][0] + boxWidth - 5, top + dialogOffsets[0][2][1] + 16, 1, 6,
          0xF7D206);

    } else
    {
      dialogFrame--;
    }

  }
  /**
   * With five frames this restarts the option box animation at frame 4.
   */
  public void resetDialogFrame()
  {

    dialogFrame = dialogOffsets.length - 1;
  }
  public void drawYesNoPrompt(Graphics g)
  {
    GameUtils.drawAnchoredOutlinedText(g, "是", GameUtils.COLOR_BLACK, GameUtils.COLOR_WHITE, 10, 320 - GameUtils.lineHeight - 20, 0);
    GameUtils.drawAnchoredOutlinedText(g, "否", GameUtils.COLOR_BLACK, GameUtils.COLOR_WHITE, 210, 320 - GameUtils.lineHeight - 20, 0);
  }

  /**
   * Builds the effect player from /res/mid/<name>.wav only when none exists; on an I/O or media
   * error the message is printed and the field stays null.
   */
  private void createWavPlayer(String sound)
  {

    if (wavPlayer != null)
    {
      return;
    }
    try
    {
      wavPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/mid/" + sound + ".wav"),
          "audio/x-wav");
    } catch (IOException e)
    {
      System.out.println(e + "建立聲音錯誤");
    } catch (MediaException e)
    {
      System.out.println(e + "建立聲音錯誤");
    }
  }
  /**
   * Builds the music player from /res/mid/<name>.mid only when none exists; a loop count of -1
   * repeats it without end.
   */
  private void createMidiPlayer(String music)
  {
    if (midiPlayer != null)
    {
      return;
    }
    try
    {
      midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/mid/" + music + ".mid"),
          "audio/midi");
      midiPlayer.setLoopCount(-1);
    } catch (IOException e)
    {
      System.out.println(e + "建立聲音錯誤");
    } catch (MediaException e)
    {
      System.out.println(e + "建立聲音錯誤");
    }
  }
  /**
   * While an effect is still playing, any other effect except "levelup" is dropped; "levelup"
   * interrupts it. lastSoundTime is set at the end even when playback fails, and paint resumes
   * stopped music three seconds after it.
   */
  public void playSoundEffect(String sound)
  {
    if (0 == soundEnabled)
    {
      stopSoundEffect();
      return;
    }
    try
    {
      if (!sound.equals("levelup") && this.wavPlayer != null && this.wavPlayer.getState() == Player.STARTED)
      {
        return;
      }
      if (sound.equals("levelup"))
      {
        lastSoundTime = System.currentTimeMillis();
      }

      if (!GameUtils.debugEnabled && midiPlayer != null)
      {
        midiPlayer.stop();
      }
      currentSound = sound;
      // Closing and nulling the old player makes createWavPlayer build one for this sound name.
      stopSoundEffect();
      createWavPlayer(sound);

      if (wavPlayer.getState() != Player.STARTED)
      {

        wavPlayer.prefetch();
        wavPlayer.start();
      }
    } catch (Exception ex)
    {
      System.out.println("error in playMusic" + ex);
    }
    lastSoundTime = System.currentTimeMillis();
  }
  /**
   * Asking again for the track already loaded keeps it running without a restart; with music off
   * the player is stopped and freed.
   */
  public void playMusic(String music)
  {
    if (0 == musicEnabled)
    {
      stopMusic();
      return;
    }
    try
    {
      if (currentMusic != null && currentMusic.equals(music) && midiPlayer != null)
      {
        return;
      }

      currentMusic = music;
      stopMusic();
      createMidiPlayer(music);

      if (midiPlayer.getState() != Player.STARTED)
      {
        midiPlayer.prefetch();
        midiPlayer.start();
      }
    } catch (Exception ex)
    {
      System.out.println("error in playMusic" + ex);
    }
  }

  /**
   * Stops, frees and drops the music player, so the next playMusic builds a fresh one; errors are
   * only printed.
   */
  public void stopMusic()
  {
    try
    {
      if (midiPlayer != null)
      {
        midiPlayer.stop();
        midiPlayer.deallocate();
        midiPlayer.close();
        midiPlayer = null;
      }
    } catch (Exception exc)
    {
      System.out.println("error in stopMusic" + exc);
    }
  }

  /**
   * Stops, frees and drops the effect player, so the next playSoundEffect builds a fresh one.
   */
  public void stopSoundEffect()
  {
    try
    {
      if (wavPlayer != null)
      {
        wavPlayer.stop();
        wavPlayer.deallocate();
        wavPlayer.close();
        wavPlayer = null;
      }
    } catch (Exception exc)
    {
      System.out.println("error in stopMusic" + exc);
    }
  }
  /**
   * Drops creation images and the GameMap, reloads the title images, starts "logo" music and
   * switches to screen 3 with the main list.
   */
  public void resetToMenu()
  {
    introMode = false;
    frameImage = null;
    ornamentImage = null;
    tileImage = null;
    classImage = null;
    screenState = indexStart;
    if (gameScene != null)
    {
      gameScene.releaseAll();
      gameScene = null;
    }
    // Requests a collection after the references are dropped, before the title images load.
    System.gc();
    playMusic("logo");
    GameUtils.gameScreen = 3;
    background = GameUtils.loadImage("cover", 3);
    buttonImage = GameUtils.loadImage("button", 3);
    menuCursor = GameUtils.loadImage("top2_1", 3);
    confirmMenuReturn = false;
    // A tap on the menu starts selectedProfession, so it is back at this edition's profession.
    selectedProfession = 1;
  }
  /**
   * frameImage is left set; drawFrame would reload it if it were cleared.
   */
  public void releaseImages()
  {
    saveSlot = 0;
    classImage = null;
    dialogImage = null;
    background = null;
    tileImage = null;
    ornamentImage = null;
    

  }
  /**
   * Shows screen 8 with profession 1 selected.
   */
  void enterCharacterSelect()
  {
    ornamentImage = GameUtils.loadImage("zyjs", 3);
    frameImage = GameUtils.loadImage("kuang", 3);
    classImage = GameUtils.loadImage("zhiye", 3);
    GameUtils.gameScreen = 8;
    selectedProfession = 1;
  }
  /**
   * Creation keys: 3 or '4' (52) moves left, 4 or '6' (54) right, both wrapping, e.g. left from 0
   * goes to 2. Confirm asks for a name when empty, shows message 100 for any profession but 1, and
   * otherwise starts the intro; 6 edits the name and 7 returns to the title. In the intro only 7
   * acts, skipping to the game.
   */
  void handleIntroKey(int key)
  {

    if (introMode)
    {
      if (key == 7)
      {
        startGameWithProfession();
      }
      return;
    }

    switch (key)
    {
      case 3:
      case 52:
        selectedProfession--;
        if (selectedProfession < 0)
        {
          selectedProfession = professionNames.length - 1;
        }
        break;
      case 4:
      case 54:
        selectedProfession++;
        if (selectedProfession > professionNames.length - 1)
        {
          selectedProfession = 0;
        }
        break;
      case 5:
      case 53:
        if (GameUtils.playerName.length() < 1)
        {
          NameInputForm nif = new NameInputForm(MIDlet1.instance, this);
          Display.getDisplay(MIDlet1.instance).setCurrent(nif);
        } else
        {
          if (selectedProfession != 1)
          {
            pendingDialog = 100;
          } else
          {

            // The intro reuses classImage for the cover behind the tiles and ornamentImage for the
            // scrolling picture, replacing the creation images.
            introMode = true;
            scrollOffset = 0;
            introStartTime = System.currentTimeMillis();
            classImage = null;
            tileImage = GameUtils.loadImage("777", 3);
            classImage = GameUtils.loadImage("cover", 3);
            ornamentImage = null;
            ornamentImage = GameUtils.loadImage("pt", 3);
          }

        }

        break;
      case 6:
        if (!introMode)
        {
          NameInputForm nif = new NameInputForm(MIDlet1.instance, this);
          Display.getDisplay(MIDlet1.instance).setCurrent(nif);
        }
        break;
      case 7:
        resetToMenu();
        break;

    }
  }
  /**
   * On the main list, a tap inside an 80 x 30 box at the centred position of the button image
   * starts a game; the tap is tested as a 1 x 1 rect.
   */
  void handleTap(int inputX, int inputY)
  {
    if (screenState == 0)
    {
      int buttonX = 240 - this.buttonImage.getWidth() >> 1;
      int buttonY = 320 - this.buttonImage.getHeight() >> 1;
      if (GameUtils.rectsIntersect(inputX, inputY, 1, 1, buttonX, buttonY, 80, 30))
      {
        this.startGameWithProfession();
      }
    }
  }
  void selectPrevSlot()
  {
    GameUtils.selectedSlot--;
    if (GameUtils.selectedSlot < 0)
    {
      // Wraps to the last slot; the cast fits the count into byte selectedSlot.
      GameUtils.selectedSlot = (byte) (GameUtils.slotUsed.length - 1);
    }
  }
  void selectNextSlot()
  {
    GameUtils.selectedSlot++;
    if (GameUtils.selectedSlot > GameUtils.slotUsed.length - 1)
    {
      GameUtils.selectedSlot = 0;
    }
  }
  /**
   * Title keys: 1 or '2' (50) up, 2 or '8' (56) down, 5, 6 or '5' (53) confirm, 7 back; each list
   * wraps. Any key first clears the no-record notice and is then handled as usual.
   */
  private void handleMenuKey(int input)
  {
    if (noRecordFlag)
    {
      noRecordFlag = false;
    }
    switch (input)
    {
      case 50:
      case 1:
        if (screenState == 0)
        {
          menuIndex--;
          if (menuIndex < 0)
          {
            menuIndex = menuItems.length - 1;
          }
          resetDialogFrame();
        } else if (screenState == 3)
        {

        } else if (screenState == 1)
        {
          selectPrevSlot();
        } else if (screenState == 4)
        {
          settingsCursor--;
          if (settingsCursor < 0)
          {
            settingsCursor = settingsCount - 1;
          }

        }
        break;

      case 56:
      case 2:
        if (screenState == 0)
        {
          menuIndex++;
          if (menuIndex > menuItems.length - 1)
          {
            menuIndex = 0;
          }
          resetDialogFrame();
        } else if (screenState == 3)
        {

        } else if (screenState == 1)
        {
          selectNextSlot();

        } else if (screenState == 4)
        {
          settingsCursor++;
          if (settingsCursor > settingsCount - 1)
          {
            settingsCursor = 0;
          }

        }
        break;
      case 53:
      case 5:
      case 6:
        if (screenState == 4)
        {
          if (settingsCursor == 0)
          {
            // After the flip, playMusic("logo") either starts the title music or, now off, stops
            // it.
            musicEnabled = (byte) (1 - musicEnabled);
            playMusic("logo");
          } else if (settingsCursor == 1)
          {
            soundEnabled = (byte) (1 - soundEnabled);
          } else if (settingsCursor == 2)
          {
            GameUtils.showBattleLog = !GameUtils.showBattleLog;
          }
        } else if (screenState == 0)
        {

          if (menuIndex == 0)
          {
            enterCharacterSelect();

          } else if (menuIndex == 1)
          {
            screenState = indexContinue;
          } else if (menuIndex == 3)
          {
            screenState = indexHelp;
            pageImage = GameUtils.loadImage("help", 3);
          } else if (menuIndex == 2)
          {
            screenState = 4;
          } else if (menuIndex == 4)
          {
            screenState = 5;
            pageImage = GameUtils.loadImage("about", 3);
          } else if (menuIndex == menuItems.length - 1)
          {
            MIDlet1.quit();
          }
        } else if (screenState == 1)
        {
          loadSelectedSlot();
        }
        break;
      case 7:
        // Back returns to the main list from any sub-page and drops the help or about picture and
        // the GameMap reference.
        screenState = indexStart;
        pageImage = null;
        if (gameScene != null)
        {
          gameScene = null;
        }
        break;
    }
  }
  
  /**
   * Touch is ignored during a fade; on the title it goes to handleTap, and on screen 0 a paused
   * map takes nothing.
   */
  protected void pointerPressed(int x, int y)
  {
    if (GameUtils.fadeMode != 0)
    {
      return;
    }

    if (GameUtils.gameScreen == 10)
    {
    } else if (GameUtils.gameScreen == 0)
    {
      if (gameScene.isPaused())
      {
        return;
      }
    } else if (GameUtils.gameScreen == 3)
    {
      handleTap(x, y);

    }
  }
  protected void pointerReleased(int x, int y)
  {

  }
  protected void pointerDragged(int x, int y)
  {
    if (GameUtils.gameScreen == 0)
    {
      if (gameScene.isPaused())
      {
        return;
      }
    }
  }
  protected void keyPressed(int keyCode)
  {

    if (GameUtils.fadeMode != 0)
    {
      return;
    }
    // A negative key code such as -5 is handled as 5; the handlers also take the digit codes 48 to
    // 57, e.g. 53 for '5'.
    int key = Math.abs(keyCode);

    // Order matters: a pending message sees the key before the save list and any screen.
    if (pendingDialog != -1)
    {
      // Dialog 1 only closes and swallows the key. Dialog 12 lets handleConfirmKey take the key first,
      // and dialog 5 ends the save event before closing.
      if (pendingDialog == 1)
      {
        pendingDialog = -1;
        return;
      } else
      if (pendingDialog == 12)
      {
        if (gameScene.handleConfirmKey(key))
        {
          return;
        }
      } else if (pendingDialog == 5)
      { //保存完成
        gameScene.endEvent();
      }
      // After closing, the key goes on only if the map has an overlay active; otherwise closing
      // consumes it, and on screen 6 onIdle runs once.
      pendingDialog = -1;
      if (GameUtils.gameScreen == 6)
      {
        gameScene.onIdle();
      }
      if (gameScene == null || (!gameScene.overlayActive))
      {
        return;
      }

    }

    // The open save list takes every key: up and down move the slot, confirm saves into it and
    // shows message 5 on success, 7 closes it.
    if (GameUtils.saveListOpen)
    {
      switch (key)
      {
        case 2:
        case 56:
          selectNextSlot();
          break;
        case 1:
        case 50:

          selectPrevSlot();

          break;
        case 5:
        case 6:
        case 53:
          if (gameScene.saveGame())
          {
            pendingDialog = 5;

          }
          break;

        case 7:
          GameUtils.saveListOpen = false;
          break;

      }

      return;
    }

    // Keys are ignored during the splash.
    if (GameUtils.gameScreen == 7)
    {
      return;
    }

    if (GameUtils.gameScreen == 10)
    {
    } else if (GameUtils.gameScreen == 0)
    {

      if (gameScene.isPaused())
      {
        return;
      }
      // An active overlay gets the key instead of normal map control.
      if (gameScene.isOverlayActive())
      {
        gameScene.pressMissionKey(key);
        return;
      }
      gameScene.handleKey(key);
      return;

    } else if (GameUtils.gameScreen == 6)
    {

      // Any key advances screen 6.
      gameScene.onIdle();
      return;
    }
    if (showSoundPrompt)
    {
      switch (key)
      {
        case 53:
        case 5:
        case 6:
          showSoundPrompt = false;
          soundEnabled = 1;
          break;
        case 7:
          soundEnabled = 0;
          showSoundPrompt = false;
          break;
      }

    } else
    {
      if (GameUtils.gameScreen == 2)
      {
        // The return question holds every key until confirm goes back to the title or 7 cancels
        // it.
        if (confirmMenuReturn)
        {
          switch (key)
          {
            case 53:
            case 5:
            case 6:
              resetToMenu();

              break;

            case 7:
              confirmMenuReturn = false;
              break;
          }
          return;
        }
        // The map's dialog gets the key first; only if unhandled does the menu act on it.
        if (gameScene.handleDialogKey(key))
        {
          return;
        }
        gameScene.handleMenuKey(key);
      } else if (GameUtils.gameScreen == 11)
      {
        gameScene.handlePotionShopKey(key);
      } else if (GameUtils.gameScreen == 12)
      {
        gameScene.handleStorageKey(key);

      } else if (GameUtils.gameScreen == 13)
      {
        gameScene.handleDialogKey(key);

      } else if (GameUtils.gameScreen == 16)
      {
        gameScene.handleBookmarkKey(key);
      } else if (GameUtils.gameScreen == 15)
      {
        gameScene.handleSellKey(key);
      } else if (GameUtils.gameScreen == 14)
      {
        gameScene.handleSkillKey(key);
      } else if (GameUtils.gameScreen == 17)
      {
        gameScene.handleSkillLevelKey(key);
      } else
      if (GameUtils.gameScreen == 3)
      {
        handleMenuKey(key);
      } else if (GameUtils.gameScreen == 9)
      {
        if (key == 7)
        {
          resetToMenu();
        }
      } else if (GameUtils.gameScreen == 8)
      {
        handleIntroKey(key);
      }
    }
  }
  public void clearKeyState()
  {
  }
  /**
   * Centres a message box on the 240 px width at baseline y. A '/' after the first character
   * splits the text into two centred lines in a 60 px frame, otherwise one line in a 50 px frame.
   * The frame is 40 px wider than the whole text: a 100 px text gives a frame from x 50, 140 wide.
   */
  public static void drawTextBox(Graphics g, String text, int y)
  {

    int textWidth = GameUtils.smallFont.stringWidth(text);
    int xOffset = (240 - textWidth) >> 1;
    // a slash splits the message into two lines
    int slash = text.indexOf("/");
    if (slash > 0)
    {
      drawFrame(g, (240 - textWidth - 40) >> 1, y - 15, textWidth + 40, 60);
      GameUtils.drawOutlinedText(g, text.substring(0, slash), 0x00ff00, 0,
          (240 - GameUtils.smallFont.stringWidth(text.substring(0, slash))) >> 1, y);
      GameUtils.drawOutlinedText(g, text.substring(slash + 1), 0x00ff00, 0,
          (240 - GameUtils.smallFont.stringWidth(text.substring(slash + 1))) >> 1, y +
          GameUtils.lineHeight);
    } else
    {
      drawFrame(g, (240 - textWidth - 40) >> 1, y - 20, textWidth + 40, 50);
      GameUtils.drawOutlinedText(g, text, 0x00ff00, 0, xOffset, y);
    }

  }

  public static void drawMessage(Graphics g, String text)
  {
    drawTextBox(g, text, 15);
  }
  /**
   * Fills a rounded rect inset 9 px left and 10 px top, draws three outlines one pixel apart, then
   * lays the border image along the top edge. The clip is reset to the full screen before and
   * after, so callers draw unclipped.
   */
  public static void drawFrame(Graphics g, int x, int y, int w, int h)
  {
	  g.setClip(0, 0, 240, 320);
    g.setColor(0xffeeda);
    g.fillRoundRect(x + 9, y + 10, w - 20, h - 10, 5, 5);
    g.setColor(0xfec139);
    g.drawRoundRect(x + 9, y + 10, w - 20, h - 10, 5, 5);
    g.setColor(0xbf8a05);
    g.drawRoundRect(x + 9 - 1, y + 10 - 1, w - 20 + 2, h - 10 + 2, 5, 5);
    g.setColor(0x000000);
    g.drawRoundRect(x + 9 - 2, y + 10 - 2, w - 20 + 4, h - 10 + 4, 5, 5);

    if (frameImage == null)
    {
      frameImage = GameUtils.loadImage("kuang", 3);
    }
    int cornerWidth = 16,borderHeight = 15;
    // tile the border strip along the top edge
    for (int i = 0; i < w; i += (cornerWidth * 2))
    {

      // Each piece is clipped to 32 x 15 with the image drawn 32 px to its left, so image columns
      // 32 to 63 fill it; near the end the clip width becomes w - (16 + i). With x 10 and w 220,
      // the piece at i 192 is 12 px wide from x 218.
      if (x + cornerWidth + i + (cornerWidth * 2) > w)
      {
        g.setClip(x + cornerWidth + i, y, w - (cornerWidth + i), borderHeight);
      } else
      {
        g.setClip(x + cornerWidth + i, y, cornerWidth * 2, borderHeight);
      }
      g.drawImage(frameImage, x + cornerWidth + i - (cornerWidth * 2), y, 0);

    }

    // The left corner shows image columns 0 to 15; the right corner draws the image at x + w - 32
    // so its columns 16 to 31 land in the last 16 px.
    g.setClip(x, y, cornerWidth, borderHeight);
    g.drawImage(frameImage, x, y, 0);

    g.setClip(x + w - cornerWidth, y, cornerWidth, borderHeight);
    g.drawImage(frameImage, x + w - cornerWidth - cornerWidth, y, 0);

    g.setClip(0, 0, 240, 320);
  }
  
  /**
   * Opens store "m2qx", creating it if absent. A store with no records gets the current summary as
   * its first record followed by one 1-byte placeholder record per slot; otherwise record 1 is
   * read back into GameUtils' slot arrays in the order saveData writes them. The store is closed
   * at the end, and store errors are swallowed or printed.
   */
  public void loadRecordStore()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("m2qx", false);
    } catch (RecordStoreFullException rsfe)
    {
    } catch (RecordStoreNotFoundException rsnfe)
    {
    } catch (RecordStoreException rse)
    {
    }
    if ((this.recordStore == null))
    {
      try
      {
        this.recordStore = RecordStore.openRecordStore("m2qx", true);
      } catch (RecordStoreFullException rsfe)
      {

        rsfe.printStackTrace();

      } catch (RecordStoreNotFoundException rsnfe)
      {
      } catch (RecordStoreException rse)
      {

        rse.printStackTrace();

      }

    }
    // Without a store the slot summary keeps what it holds.
    if (recordStore == null)
    {
      return;
    }
    try
    {
      // In a new store the first added record gets ID 1, so getRecord(1) later finds this summary.
      if (recordStore.getNumRecords() < 1)
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        saveData(new DataOutputStream(baos));
        byte[] array = baos.toByteArray();

        recordStore.addRecord(array, 0, array.length);
        //add empty slots
        byte[] dummyData = new byte[1];
        for (int i = 0; i < GameUtils.slotUsed.length; i++)
        {
          recordStore.addRecord(dummyData, 0, dummyData.length);
        }
      }

      else
      {
        byte[] array = null;

        // the first record holds the save slot summary
        try
        {
          array = recordStore.getRecord(1);
        } catch (RecordStoreException e)
        {
          e.printStackTrace();
        }

        ByteArrayInputStream is = new ByteArrayInputStream(array);
        DataInputStream dis = new DataInputStream(is);
        try
        {

          GameUtils.selectedSlot = dis.readByte();

          for (int i = 0; i < GameUtils.slotUsed.length; i++)
          {
            GameUtils.slotUsed[i] = dis.readByte();
            GameUtils.slotLevel[i] = dis.readByte();
            GameUtils.slotNames[i] = dis.readUTF();
            GameUtils.slotDescriptions[i] = dis.readUTF();
          }
        } catch (IOException e)
        {
          e.printStackTrace();
        }

      }
    } catch (RecordStoreFullException rsne)
    {
    } catch (RecordStoreNotOpenException rsne)
    {} catch (RecordStoreException rse)
    {}
    if (recordStore != null)
    {
      try
      {
        recordStore.closeRecordStore();
      } catch (RecordStoreException ex)
      {
      }
    }
  }
  
  /**
   * Writes selectedSlot, then for each slot the used flag and level as bytes and the name and
   * description as UTF strings. Null strings become empty, so the readUTF calls in loadRecordStore
   * stay in step.
   */
  public void saveData(DataOutputStream dataOutputStream)
  {

    try
    {
      dataOutputStream.writeByte(GameUtils.selectedSlot);

      for (int i = 0; i < GameUtils.slotUsed.length; i++)
      {
        dataOutputStream.writeByte(GameUtils.slotUsed[i]);
        dataOutputStream.writeByte(GameUtils.slotLevel[i]);
        if (GameUtils.slotNames[i] == null)
        {
          dataOutputStream.writeUTF("");
        } else
        {
          dataOutputStream.writeUTF(GameUtils.slotNames[i]);
        }

        if (GameUtils.slotDescriptions[i] == null)
        {
          dataOutputStream.writeUTF("");
        } else
        {
          dataOutputStream.writeUTF(GameUtils.slotDescriptions[i]);
        }
      }
    } catch (IOException e)
    {
      e.printStackTrace();
    }

  }
  /**
   * Every key release clears key state and calls onExit on the map.
   */
  protected void keyReleased(int keyCode)
  {
    clearKeyState();
    if (gameScene != null)
    {
      gameScene.onExit();
    }
  }
  
  /**
   * Skips frames within 30 ms of the last paint; otherwise clears to black, paints the screen,
   * then draws the return question, debug readout and fade on top, and last restarts the music.
   */
  protected void paint(Graphics g)
  {
	  
	  if (System.currentTimeMillis() - lastPaintTime < 30)
	 	{
	 		return;
	 	}
	  lastPaintTime = System.currentTimeMillis();
	 	
    g.setColor(0x000000);
    g.fillRect(0, 0, 240, 320);
    g.setFont(GameUtils.smallFont);
    paintGame(g);
    if (confirmMenuReturn)
    {
      g.setClip(0, 0, 240, 320);
      GameUtils.drawOutlinedText(g, "是否返回菜單", GameUtils.COLOR_WHITE,
          GameUtils.COLOR_BLACK, 77, 160);
      drawYesNoPrompt(g);

    }

    if (showDebugInfo)
    {
      g.setColor(0xff0000);
      g.setClip(0, 0, 240, 320);
      // FPS is 1000 / (ms since the last debug frame + 1), e.g. 49 ms gives 20; memory is shown in
      // KB.
      g.drawString("fps:" + (1000L / (System.currentTimeMillis() - lastFpsTime + 1L)), 0, 0, 0);
      lastFpsTime = System.currentTimeMillis();

      g.drawString("Use M:" + (Runtime.getRuntime().totalMemory() -
          Runtime.getRuntime().freeMemory()) / 1024L +
          " k  Total:" + Runtime.getRuntime().totalMemory() /
          1024L, 0, 20, 0);
    }

    if (GameUtils.gameScreen != 3)
    {
    }

    if (GameUtils.fadeMode != 0)
    {
      drawFade(g);
    }
   
    // Calls start on the music each frame once 3 s have passed since the last effect, resuming
    // music stopped in playSoundEffect.
    if (GameUtils.debugEnabled == false && System.currentTimeMillis() - lastSoundTime > 3000 && midiPlayer != null)
    {
      try
      {
        midiPlayer.start(); // resume the music stopped by a sound effect
      } catch (MediaException e)
      {

        e.printStackTrace();
      }

    }
  }
  /**
   * Fades with a grid of black squares, one at each 32 px tile corner, fadeLevel px wide. Mode 1
   * grows them 3 px per frame, shows the loading text past 30 and calls finishMapChange past 34,
   * which from 0 is at 33 and 36. Mode 2 shrinks them until below zero, then clamps to 0 and sets
   * fadeMode 0, which lets key and touch input through again.
   */
  private void drawFade(Graphics g)
  {
    g.setColor(0x000000);
    g.setClip(0, 0, 240, 320);
    final int tileSize = 32;
    int i;
    int j;
    // 240 / 32 + 240 % 32 gives 23 columns, those past 7 off screen; 320 / 32 + 0 gives 10 rows.
    for (i = 0; i < 240 / tileSize +
        240 % tileSize; i++)
    {
      for (j = 0; j < 320 / tileSize +
          320 % tileSize; j++)
      {
        g.fillRect(i * tileSize, j * tileSize, fadeLevel, fadeLevel);
      }
    }
    if (GameUtils.fadeMode == 1) //刷新
    {
      fadeLevel += 3;
      if (fadeLevel > tileSize - 2)
      {
        String loadingText = "載入中，請稍候";
        GameUtils.drawOutlinedText(g, loadingText, 0xFFFFFF, 0,
            240 - GameUtils.smallFont.stringWidth(loadingText) >> 1, 240);
      }
      if (fadeLevel > tileSize + 2)
      {
        gameScene.finishMapChange();
      }
    } else if (GameUtils.fadeMode == 2) //消失
    {
      fadeLevel -= 3;
      if (fadeLevel < 0)
      {
        fadeLevel = 0;
        GameUtils.fadeMode = 0;
      }
    }
  }

  /**
   * Slot index set to 0 by releaseImages.
   */
  private byte saveSlot;
  long unusedTimer;
  /**
   * Open only inside loadRecordStore, which closes it before returning.
   */
  RecordStore recordStore;

}
