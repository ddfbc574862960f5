/*
 * Drives the whole user interface of a J2ME game from one Canvas. A byte state machine covers the
 * intro screens, menus, level select, story and loading sequence, play, pause and confirm dialogs,
 * and inside this class it changes only through changeState, which resets the shared cursor and
 * remembers prevState so sub screens can return. paint first applies timed transitions, then
 * queues the current state's sprites and text through SpriteRenderer, depth-sorts them and draws
 * them, and finally adds soft-key labels. keyPressed maps raw codes with toGameAction, then moves
 * cursor or switches state. GameWorld runs the level itself, with level 6 scripted as a tutorial
 * whose steps paint detects and keyPressed advances, and the highest level reached is kept as one
 * byte in an RMS record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all screen state is static, so other classes can read state, cursor and the tutorial
 * flags without a reference to the canvas.
 */
public final class GameScreen extends Canvas
{
   /**
    * Internal key values for the soft keys and the clear key, placed above every game action and
    * KEY_NUM code so that toGameAction's outputs never collide; the raw values 1024 and 1025 are
    * also accepted as input and map to themselves.
    */
   private static final int L_SK = 1024;
   private static final int R_SK = 1025;
   private static final int CLEAR_SK = 1026;
   /**
    * The four intro screens run from -3 up to 0, each handing over to the next. The other ids
    * index softKeyLabels directly, so a new state needs a matching row there.
    */
   private static final byte S_INTRO = -3;
   private static final byte S_INTRO2 = -2;
   private static final byte S_INTRO3 = -1;
   private static final byte S_INTRO4 = 0;
   private static final byte S_MAIN_MENU = 2;
   private static final byte S_STAGE_MENU = 3;
   private static final byte S_SOUND_OPTION = 4;
   private static final byte S_GAME_RULES = 5;
   private static final byte S_ABOUT = 6;
   private static final byte S_GAME_PLAY = 7;
   private static final byte S_PAUSED = 9;
   private static final byte S_MISSION_START = 10;
   private static final byte S_STORYBOARD = 11;
   private static final byte S_GAME_COMPLETED = 12;
   private static final byte S_EXIT_PROMPT = 13;
   private static final byte S_PRE_LEAVE = 14;
   private static final byte S_PRE_EXIT = 15;
   private static final byte S_PRE_MAIN_MENU = 17;
   /**
    * Layout uses these fixed dimensions; nothing in this class reads getWidth or getHeight.
    */
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   /**
    * One {left, right} label pair for each non-negative state id, row n for state n, drawn after
    * the sprite queue. Only rows 13, 14 and 17 carry both labels.
    */
   private String[][] softKeyLabels =
   {
      {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"确定", ""}, {"", "返回"},
      {"", "返回"}, {"", ""}, {"", ""}, {"", "返回"}, {"", ""}, {"", ""}, {"", ""},
      {"确定", "返回"}, {"是", "否"}, {"", ""}, {"", ""}, {"是", "否"}
   };
   /**
    * Current screen id; within this class only changeState writes it.
    */
   static byte state = 0;
   /**
    * Screen that was active before the last changeState. Sub screens go back with
    * changeState(prevState), which swaps the two values.
    */
   private static byte prevState = 0;
   /**
    * Meaning depends on the state: menu position in the menus, frame counter on the intro,
    * storyboard and completion screens, slot or page in level select, page in the rules and
    * tutorial tips, choice in the sound and retry menus. Every changeState sets it to 0 before any
    * state-specific value.
    */
   static int cursor;
   private static GameWorld world;
   /**
    * Width of one full-width character, used to put the sound-option marker three characters left
    * of centre.
    */
   private static int charWidth;
   private static int fontHeight;
   static Font font;
   private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   static
   {
      // created but not kept
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   }
   /**
    * Backdrop colour for the text screens and colour for their labels and story text.
    */
   private int dimColor = 0x322222;
   private int textColor = 0xf8dc9f;
   /**
    * Intro image group on screen now; set on the frame where an intro screen's cursor is 0.
    */
   private byte iconId = 0;
   /**
    * Sprite group ids for the four intro images and the level-select art. A_INTRO_3 doubles as the
    * menu background, which is why it stays loaded after the intro.
    */
   private static final byte A_INTRO_1 = 0;
   private static final byte A_INTRO_2 = 12;
   private static final byte A_INTRO_3 = 28;
   private static final byte A_INTRO_4 = 67;
   private static final byte A_LEVEL_SLOT = 61;
   private static final byte A_LEVEL_SELECT = 59;
   /**
    * Drawn centred on both confirmation dialogs, one line every 20 px.
    */
   private static String[] footerLines =
   {
      "更多精彩游戏", "尽在游戏频道", "wap.portal.example"
   };
   /**
    * Length of the storyboard: paint leaves S_STORYBOARD once cursor reaches maxSteps + 1, which
    * is after 31 painted frames.
    */
   private byte maxSteps = 30;
   /**
    * Page count of the text drawDagedText last queued. keyPressed clamps cursor with it, so it
    * always describes whichever paged screen was painted most recently.
    */
   private static int menuPageCount;
   /**
    * Sprite row for each menu position, rebuilt by paint for the main menu (6 entries) or the
    * stage menu (4 entries). keyPressed wraps cursor at its length.
    */
   private byte[] menuIndexes = new byte[5];
   /**
    * True while level select shows one level's story instead of the grid of slots.
    */
   private static boolean inSubMenu = false;
   /**
    * Slot whose story is shown; it also picks the storyText group starting at storyIndex * 3.
    */
   private byte storyIndex;
   private static String recordStoreName = "gameHell";
   /**
    * Highest level reached, persisted by saveProgress. Slots 0 up to bestLevel + 1 are unlocked
    * and reachable by the cursor.
    */
   static byte bestLevel;
   private boolean hasPendingInput = false;
   /**
    * Tutorial flags: levelActive marks a started tutorial run, actionDone holds play at the
    * current step until FIRE or 5 is pressed, and tutorialStep counts from 0 up to 7.
    */
   static boolean actionDone = false;
   static byte tutorialStep = 0;
   static boolean levelActive = false;
   /**
    * Set when the device reports key -6 as DOWN; toGameAction then reads -6 as DOWN instead of the
    * left soft key.
    */
   private boolean useNumericSoftKeys;
   /**
    * Records which choice closed a confirmation dialog; it is set before GameMIDlet.quit is
    * called.
    */
   public static boolean openPortal = false;
   /**
    * Image for the confirmation dialogs, loaded on entering S_PRE_LEAVE or S_PRE_EXIT and set to
    * null when S_PRE_LEAVE is cancelled.
    */
   private static Image bgImage;
   
   public GameScreen()
   {
      setFullScreenMode(true);
      // MIDP lets getGameAction throw IllegalArgumentException for a code it does not know, so a
      // failed probe just leaves useNumericSoftKeys false.
      try{if (super.getGameAction(-6) == Canvas.DOWN) useNumericSoftKeys = true;}catch (RuntimeException e){}
      // Metrics are taken once here; the sound menu and the About screen lay themselves out with
      // them.
      font = smallFont;
      charWidth = font.stringWidth("宽");
      fontHeight = font.getHeight();
      world = new GameWorld();
      new SoundManager();
      // Play starts at the last intro screen, so only the A_INTRO_3 image is shown before the main
      // menu appears.
      changeState(S_INTRO4);
   }
   
   /**
    * Switches screens and runs the new screen's entry actions. Entering the same state twice in a
    * row leaves prevState equal to that state, which callers such as the stage menu's continue
    * entry rely on.
    */
   public static void changeState(byte newState)
   {
      cursor = 0;
      prevState = state;
      state = newState;
      switch (newState)
      {
         case S_MAIN_MENU:
         {
            // Music stops on the main menu, and SpriteRenderer.gc runs before the menu art is
            // queued.
            SoundManager.stop();
            SpriteRenderer.gc();
            break;
         }
         case S_SOUND_OPTION:
         {
            // The sound menu opens on the current setting: menuSelection 0 highlights the upper
            // item, 1 the lower one.
            cursor = SoundManager.menuSelection;
            break;
         }
         case S_MISSION_START:
         {
            // Before level select, music stops, SpriteRenderer.gc and System.gc run and the thread
            // sleeps 200 ms; the tutorial flags are then cleared so the next run starts at step 0.
            SoundManager.stop();
            SpriteRenderer.gc();
            System.gc();
            try
            {
               Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
               e.printStackTrace();
            }
            actionDone = false;
            levelActive = false;
            inSubMenu = false;
            tutorialStep = 0;
            // Puts the marker on the current level's slot: level k sits in slot k + 1 and the
            // tutorial (level 6) in slot 0. For example level 2 gives slot 3, and level 6 gives (6
            // + 1) % 7 = 0.
            cursor = (Camera.level + 1) % 7;
            break;
         }
         case S_STORYBOARD:
         {
            SpriteRenderer.gc();
            // Music starts only when the storyboard follows level select; a retry from play comes
            // from S_GAME_PLAY and does not call playMusic. Levels 0-1 use track 0, 2-3 track 1,
            // 4-5 track 2, and the tutorial track 0.
            if (prevState == S_MISSION_START)
               SoundManager.playMusic(Camera.level == 6 ? 0 : Camera.level / 2);
            break;
         }
         case S_PRE_LEAVE:
         case S_PRE_EXIT:
         {
            try
            {
               // If loading fails, bgImage keeps its old value, and drawConfirmDialog draws the
               // image only when it is not null.
               bgImage = Image.createImage("/last.png");
            }
            catch (IOException x)
            {}
            break;
         }
      }
   }
   
   /**
    * Queues a full-screen filled rectangle in the given colour; most screens use it as their
    * backdrop.
    */
   private static void drawOverlay(int color)
   {
      SpriteRenderer.drawRect((byte) 1, 0, 0, screenWidth, screenHeight, true, 20, color, 0);
   }
   
   /**
    * Each intro screen lasts 46 painted frames. On frame 0 it loads its own image group and
    * unloads the previous screen's, following the order -3, -2, -1, 0; on each later frame it
    * draws that image centred on white.
    */
   private void playIntroAnimation()
   {
      if (cursor == 0)
      {
         switch (state)
         {
            case S_INTRO:
               iconId = A_INTRO_1;
               SpriteRenderer.addGroupResources(iconId);
               break;
            case S_INTRO2:
               iconId = A_INTRO_4;
               SpriteRenderer.removeGroupResources(A_INTRO_1);
               SpriteRenderer.addGroupResources(iconId);
               break;
            case S_INTRO3:
               iconId = A_INTRO_2;
               SpriteRenderer.removeGroupResources(A_INTRO_4);
               SpriteRenderer.addGroupResources(iconId);
               break;
            case S_INTRO4:
               iconId = A_INTRO_3;
               SpriteRenderer.removeGroupResources(A_INTRO_2);
               SpriteRenderer.addGroupResources(iconId);
               break;
            default:
               iconId = 0;
               break;
         }
      }
      // On the frame where cursor reaches 46 nothing is drawn; changeState resets cursor, so the
      // next screen loads its image on the following paint.
      if (cursor >= 46)
      {
         switch (state)
         {
            case S_INTRO:
               changeState(S_INTRO2);
               break;
            case S_INTRO2:
               changeState(S_INTRO3);
               break;
            case S_INTRO3:
               changeState(S_INTRO4);
               break;
            case S_INTRO4:
               changeState(S_MAIN_MENU);
               break;
         }
      }
      else
      {
         cursor++;
         drawOverlay(0xffffff);
         SpriteRenderer.drawSprite(iconId, screenWidth / 2, screenHeight / 2, 3, (byte) 0, 100);
      }
   }
   
   /**
    * Insertion sort keeps entries of equal depth in queue order, so of two entries with the same
    * depth the one queued later still draws on top. Example: depths 5, 2 and 9 for entries 0, 1
    * and 2 give the drawing order 1, 0, 2.
    */
   private void renderSortedSprites(Graphics g)
   {
      try
      {
         // insertion sort of the queued sprites by depth
         for (int i = 1; i < SpriteRenderer.count; i++)
         {
            int temp;
            // Only an entry smaller than its predecessor starts the shifting loop, so an already
            // sorted queue costs one comparison per entry.
            if (SpriteRenderer.depth[SpriteRenderer.order[i]]
               < SpriteRenderer.depth[SpriteRenderer.order[i - 1]])
            {
               temp = SpriteRenderer.order[i];
               int j = i - 1;
               do
               {
                  SpriteRenderer.order[j + 1] = SpriteRenderer.order[j];
                  --j;
               }
               while ((j >= 0) && (
                  SpriteRenderer.depth[temp]
                     < SpriteRenderer.depth[SpriteRenderer.order[j]]));
               SpriteRenderer.order[j + 1] = temp;
            }
         }
         // render sorted array
         for (int i = 0; i < SpriteRenderer.count; i++)
         {
            SpriteRenderer.render(g, SpriteRenderer.order[i]);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      // The queue is emptied even when rendering threw, so a failing entry does not stay queued
      // into the next frame.
      SpriteRenderer.count = 0;
   }
   
   /**
    * Draws straight onto the Graphics instead of through the queue: black fill, the centred
    * bgImage, the footer block and two soft-key labels chosen by isPreLeaveStage.
    */
   private static void drawConfirmDialog(Graphics g, int w, int h, boolean isPreLeaveStage)
   {
      g.setColor(0);
      g.fillRect(0, 0, w, h);
      g.setFont(font);
      if (bgImage != null)
      {
         g.drawImage(bgImage, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
      g.setColor(0xff8822);
      String left,
         right;
      if (isPreLeaveStage)
      {
         left = "确定";
         right = "返回";
      }
      else
      {
         left = "是";
         right = "否";
      }
      for (int i = 0; i < footerLines.length; i++)
      {
         // Lines are 20 px apart, starting at h/2 - n*10 - 20. With h = 320 and three lines they
         // sit at y = 110, 130 and 150.
         g.drawString(
            footerLines[i],
            (w >> 1) + 2,
            (h >> 1) - footerLines.length * 10 + i * 20 - 20,
            Graphics.TOP | Graphics.HCENTER);
      }
      g.drawString(left, 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString(right, w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
   }
   
   /**
    * Builds one frame in three passes: timed transitions, then the drawing for the current state,
    * then the sorted queue and the soft-key labels. keyPressed and keyReleased are synchronized on
    * the same object, so neither runs while a frame is being built.
    */
   public final synchronized void paint(Graphics g)
   {
      if (state == S_GAME_PLAY)
      {
         // A cleared level advances after 25 frames (12.5 * 2). The tutorial is excluded because
         // it leaves through tutorialStep 7 in keyPressed.
         if (world.levelCleared &&
            ((world.frameCount - world.clearedFrame) >= 12.5 * 2) &&
            Camera.level != 6)
         {
            // Level 5 is the last: clearing it shows the completion screen and leaves Camera.level
            // at 5, so bestLevel never goes above 5. Any other level moves on, and level select
            // opens on the next level's slot.
            if (Camera.level == 5)
               changeState(S_GAME_COMPLETED);
            else
            {
               Camera.level++;
               changeState(S_MISSION_START);
            }
            // Only a new high is saved. For example, clearing level 2 with bestLevel 2 sets
            // Camera.level and bestLevel to 3 and writes the store once.
            if (Camera.level > bestLevel)
            {
               bestLevel = Camera.level;
               saveProgress();
            }
         }
      }
      else if (state == S_STORYBOARD)
      {
         // The storyboard ends once its frame counter passes maxSteps; by then every loading frame
         // in the S_STORYBOARD branch has run.
         if (cursor >= (maxSteps + 1))
            changeState(S_GAME_PLAY);
      }
      switch (state)
      {
         //<editor-fold defaultstate="collapsed" desc="Intro Animation">
         case S_INTRO:
            playIntroAnimation();
         case S_INTRO2:
            playIntroAnimation();
         case S_INTRO3:
            playIntroAnimation();
         case S_INTRO4:
            playIntroAnimation();
            break;
         //</editor-fold>
         //<editor-fold defaultstate="collapsed" desc="Main Menu">
         case S_MAIN_MENU:
         case S_STAGE_MENU:
         {
            //draw backdrop
            drawOverlay(0);
            // The main menu maps positions 0-5 to sprite rows 0, 6, 2, 3, 4, 5 and the stage menu
            // maps positions 0-3 to rows 1, 2, 3, 5; each row is 22 px tall in sprite 39.
            if (state == S_MAIN_MENU)
               menuIndexes = new byte[]
               {
                  0, 6, 2, 3, 4, 5
               };
            else if (state == S_STAGE_MENU)
               menuIndexes = new byte[]
               {
                  1, 2, 3, 5
               };
            //background
            SpriteRenderer.drawSprite(
               A_INTRO_3, screenWidth / 2, screenHeight / 2, 3, (byte) 0, 100);
            //menu item
            final int itemX = screenWidth / 2 + 30, itemY = screenHeight - 25;
            SpriteRenderer.drawSprite(
               38, itemX, itemY, Graphics.HCENTER | Graphics.VCENTER, (byte) 0, 100);
            // Queues only the 86 x 22 row of sprite 39 that menuIndexes[cursor] selects, centred
            // on the same point as sprite 38.
            SpriteRenderer.drawSpriteRegion(
               39, itemX, itemY, 0,
               22 * menuIndexes[cursor], 86, 22,
               Graphics.HCENTER | Graphics.VCENTER, (byte) 0, 100);
            break;
         }
         //</editor-fold>
         //<editor-fold defaultstate="collapsed" desc="Sound Options">
         case S_SOUND_OPTION:
         {
            drawOverlay(dimColor);
            SpriteRenderer.drawText(
               (byte) 4, "声音设置", screenWidth >>> 1, screenHeight / 8,
               Graphics.TOP | Graphics.HCENTER, textColor, 1);
            SpriteRenderer.drawText(
               (byte) 4, "声音开", screenWidth / 2, (screenHeight >>> 1) - 5,
               Graphics.BOTTOM | Graphics.HCENTER, textColor, 2);
            SpriteRenderer.drawText(
               (byte) 4, "声音关", screenWidth / 2, (screenHeight >>> 1) + 5,
               Graphics.TOP | Graphics.HCENTER, textColor, 3);
            // The marker follows the highlighted item. With screenHeight 320 it sits at 155 -
            // fontHeight/2 - 5 for cursor 0 and at 165 + fontHeight/2 - 5 for cursor 1.
            int arrowY = (screenHeight >>> 1) - 5 - fontHeight / 2 - 5;
            if (cursor == 1)
               arrowY = (screenHeight >>> 1) + 5 + fontHeight / 2 - 5;
            SpriteRenderer.drawArc(
               (byte) 2, screenWidth / 2 - charWidth * 3 - 5,
               arrowY, 10, 10, 0, 360, true, 20, textColor, 4);
            break;
         }
         //</editor-fold>
         //<editor-fold defaultstate="collapsed" desc="Game Rules">
         case S_GAME_RULES:
         {
            drawOverlay(dimColor);
            String[] rules =
            {
               "游戏规则：           ", "在规定时间内完成        ", "所有的整人事件即        ", "可过关。时间为零        ", "或被伯伯抓住          ",
               "均为失败。           ", "操作说明：           ", "方向键左右/          ", "数字键4、6：         ", "向左/向右移动         ",
               "方向键上/数字         ", "键2：进门/到达        ", "特定地点中键/         ", "数字键5：拾取         ", "道具/摆放道具         "
            };
            // Fifteen rule lines at ten per page make two pages, and the returned count is what
            // keyPressed clamps cursor to.
            int arrowY = screenHeight - 5;
            menuPageCount = drawPagedText(
               rules, rules.length, 20, screenWidth >>> 1, 20, (byte) 10, 0xffff00, arrowY, 100, cursor);
            break;
         }
         //</editor-fold>
         case S_ABOUT:
         {
            drawOverlay(dimColor);
            String[] helpLines =
            {
               "愚人大师2（爆笑美版）", "版本号：1.0.0", "样例互动工作室", "客服电话：", "4000000000", "客服邮箱：", "service@studio.example"
            };
            int lineHeight = fontHeight;
            // Centres the title plus the lines vertically; with n lines the block is (n + 1) line
            // heights tall.
            int startY = (screenHeight - (helpLines.length + 1) * lineHeight) / 2 + 3;
            SpriteRenderer.drawText(
               (byte) 4, "关      于", screenWidth >>> 1, startY, Graphics.TOP | Graphics.HCENTER, textColor, 1);
            for (int i = 0; i < helpLines.length; i++)
               SpriteRenderer.drawText(
                  (byte) 4, helpLines[i], screenWidth >>> 1, startY + (i + 1) * lineHeight,
                  Graphics.TOP | Graphics.HCENTER, textColor, 100);
            break;
         }
         //<editor-fold defaultstate="collapsed" desc="Gameplay">
         case S_GAME_PLAY:
         case S_PAUSED:
         {
            // In S_PAUSED the world is drawn but not advanced.
            drawOverlay(0);
            // Update and render game world
            if (state != S_PAUSED)
               world.update();
            // render runs in both states, so the paused view stays drawn while update is skipped.
            world.render();
            // tutorial step checks
            if (Camera.level == 6 && levelActive && !actionDone)
            {
               // tutorialStep is the step index, which also selects helpText.
               // When a step's condition is met, actionDone freezes the step (player set to action
               // 14, state WAIT) until FIRE or 5 in keyPressed moves on. cursor is reset so the tip
               // starts on its first page.
               switch (tutorialStep)
               {
                  case 0:
                     // Step 0 fires on the level's first frame, so the welcome tip appears before
                     // the player moves.
                     if (world.frameCount == 1)
                     {
                        actionDone = true;
                        cursor = 0;
                        world.player.actionId = 14;
                        world.player.setState(Player.WAIT);
                     }
                     break;
                  case 1:
                     // Step 1 needs the player at a spot whose trigger value is 3 while in the
                     // GO_IN state.
                     if (Collision.triggerAt(world.player.x,
                        world.player.floor)
                        == 3
                        && world.player.state == Player.GO_IN)
                     {
                        actionDone = true;
                        cursor = 0;
                        world.player.actionId = 14;
                        world.player.setState(Player.WAIT);
                     }
                     break;
                  case 2:
                     // Step 2 needs a floor whose trigger is 1 and an x between 25 px left and 5
                     // px right of event 6; the player is also deactivated while this tip shows.
                     if (Collision.floorTrigger(world.player.floor)
                        == 1 &&
                        world.player.x >
                           world.map.eventX[6] - 25 &&
                        world.player.x <
                           world.map.eventX[6] + 5)
                     {
                        actionDone = true;
                        cursor = 0;
                        world.player.actionId = 14;
                        world.player.setState(Player.WAIT);
                        world.player.active = false;
                     }
                     break;
                  case 3:
                     // Step 3 needs the TAKE pose at a trigger-1 spot between 70 and 100 px right
                     // of event 2.
                     if (Collision.triggerAt(world.player.x,
                        world.player.floor)
                        == 1
                        && world.player.pose
                           == Player.TAKE
                        &&
                        world.player.x >
                           world.map.eventX[2] + 35 * 2 &&
                        world.player.x <
                           world.map.eventX[2] + 50 * 2)
                     {
                        actionDone = true;
                        cursor = 0;
                        world.player.actionId = 14;
                        world.player.setState(Player.WAIT);
                     }
                     break;
                  case 4:
                     // Step 4 needs a trigger-1 spot between 100 and 65 px left of event 2.
                     if (Collision.triggerAt(world.player.x,
                        world.player.floor)
                        == 1
                        &&
                        world.player.x >
                           world.map.eventX[2] - 50 * 2 &&
                        world.player.x <
                           world.map.eventX[2] - 65)
                     {
                        actionDone = true;
                        cursor = 0;
                        world.player.actionId = 14;
                        world.player.setState(Player.WAIT);
                     }
                     break;
                  case 5:
                     // Step 5 waits for a sprung trap and a pranked neighbour; unlike the other
                     // steps, it does not set the player's state.
                     if (Trap.triggered && world.neighbor.pose
                        == Neighbor.PRANKED)
                     {
                        actionDone = true;
                        cursor = 0;
                     }
                     break;
                  case 6:
                     // Step 6 needs the level cleared. So tutorialStep can reach 7 only together
                     // with levelCleared, which keyPressed uses to leave the tutorial.
                     if (world.levelCleared && (world.frameCount - world.clearedFrame) > 10) // 10 frames after
                     // the level is cleared
                     {
                        actionDone = true;
                        cursor = 0;
                        world.player.actionId = 14;
                        world.player.setState(Player.WAIT);
                     }
                     break;
               }
            }
            if (state == S_PAUSED)
            {
               // Placed at the camera centre in world coordinates, because the queue is rendered
               // after the translate below.
               SpriteRenderer.drawText(
                  (byte) 4, "暂 停", Camera.x + screenWidth / 2,
                  Camera.y + screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM, 0xff0000, 100);
            }
            // Shifts the origin by the camera offset, so everything queued in this frame, world
            // and pause text alike, renders relative to the camera.
            g.translate(-Camera.x, -Camera.y);
            break;
         }
         //</editor-fold>
         //<editor-fold defaultstate="collapsed" desc="Level Select">
         case S_MISSION_START:
         {
            // The soft keys of level select are queued here instead; softKeyLabels row 10 is
            // empty, so nothing is drawn twice.
            drawLevelSelect();
            //softkeys
            SpriteRenderer.drawText(
               (byte) 4, "确定", 0, screenHeight,
               Graphics.LEFT | Graphics.BOTTOM, 0xffff00, 100);
            SpriteRenderer.drawText(
               (byte) 4, "返回", screenWidth, screenHeight,
               Graphics.RIGHT | Graphics.BOTTOM, 0xffff00, 100);
            break;
         }
         //</editor-fold>
         //<editor-fold defaultstate="collapsed" desc="Cutscene">
         case S_STORYBOARD:
         {
            drawOverlay(0);
            Cutscene.draw(cursor, maxSteps,
               screenWidth >>> 1, screenHeight >>> 1);
            // cursor counts storyboard frames, and the loading work is spread over fixed frames: 5
            // resets the run, 10 and 25 load sprite groups, and 15 loads the map.
            cursor++;
            switch (cursor)
            {
               // Full reset of the run, shared by new levels and retries. Setting frameCount to 0
               // also rearms tutorial step 0, which fires when frameCount equals 1.
               case 5:
                  actionDone = false;
                  levelActive = true;
                  tutorialStep = 0;
                  world.player.reset();
                  world.map.clear();
                  world.neighbor.init();
                  world.events = new Vector();
                  world.eventIndex = 0;
                  world.prankCount = 0;
                  world.inputLocked = false;
                  world.watchMode = false;
                  world.frameCount = 0;
                  world.failed = false;
                  world.levelCleared = false;
                  world.showRetryMenu = false;
                  world.hintShown = false;
                  break;
               case 10:
                  // buffer sprite resource
                  SpriteRenderer.addGroupResources(44);
                  SpriteRenderer.addGroupResources(43);
                  SpriteRenderer.addGroupResources(64);
                  break;
               case 15:
                  // The map has to be loaded before its tileGroup is passed to SpriteRenderer.
                  world.map.load("mapLayer_0");
                  SpriteRenderer.addLayerResources(world.map.tileGroup, 1);
                  break;
               // Loads the sprite group named in column 2 of each event table row.
               case 25:
                  // buffer sprite resource
                  for (int i = 0; i < Collision.eventTable.length; i++)
                     SpriteRenderer
                        .addGroupResources(Collision.eventTable[i][2]);
                  break;
            }
            break;
         }
         //</editor-fold>
         //<editor-fold defaultstate="collapsed" desc="Game Completed">
         case S_GAME_COMPLETED:
         {
            // Counts frames: the message stays for 21 paints, and when cursor goes past 20 the
            // main menu opens.
            drawOverlay(dimColor);
            cursor++;
            SpriteRenderer.drawText(
               (byte) 4, "恭喜，全部通关", screenWidth >>> 1, screenHeight >>> 1,
               Graphics.HCENTER | Graphics.BOTTOM, textColor, 100);
            if (cursor > 20) changeState(S_MAIN_MENU);
            break;
         }
         //</editor-fold>
         case S_PRE_EXIT:
         {
            // The dialog screens draw directly on g and queue nothing, so the sprite pass adds
            // nothing on top of them.
            drawConfirmDialog(g, screenWidth, screenHeight, false);
            break;
         }
         case S_PRE_LEAVE:
         {
            drawConfirmDialog(g, screenWidth, screenHeight, true);
            break;
         }
         case S_EXIT_PROMPT:
         {
            drawOverlay(dimColor);
            SpriteRenderer.drawText(
               (byte) 4, "退出游戏吗?", screenWidth >>> 1, screenHeight >>> 1,
               Graphics.HCENTER | Graphics.BOTTOM, textColor, 100);
            break;
         }
         case S_PRE_MAIN_MENU:
         {
            drawOverlay(0);
            SpriteRenderer.drawText(
               (byte) 4, "返回菜单吗？", screenWidth / 2,
               screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM, 0xff0000, 100);
            break;
         }
      }
      renderSortedSprites(g);
      // Draw softkeys
      if ( state != S_PRE_LEAVE )
      {
         // S_PRE_LEAVE is skipped because drawConfirmDialog draws its own labels, and the state >=
         // 0 test skips the negative intro ids.
         if (state >= 0 && state <= softKeyLabels.length)
         {
            g.setColor(textColor);
            g.drawString(softKeyLabels[state][0], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(softKeyLabels[state][1], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
         }
      }
   }
   
   /**
    * Queues one page of textBuffer, each line trimmed and centred on startX, plus ">>" and "<<" at
    * arrowY when later or earlier pages exist. It stores the page count in menuPageCount and
    * returns it, e.g. 15 lines at 10 per page give (14 / 10) + 1 = 2.
    */
   private static int drawPagedText(
      String[] textBuffer,
      int maxLines,
      int lineHeight,
      int startX,
      int startY,
      byte linesPerPage,
      int color,
      int arrowY,
      int alpha,
      int pageNumber)
   {
      menuPageCount = ((maxLines - 1) / linesPerPage) + 1;
      // An out-of-range page wraps around: page -1 of 2 becomes 1, and page 2 of 2 becomes 0.
      if (pageNumber >= menuPageCount || pageNumber < 0)
         pageNumber = (pageNumber + menuPageCount) % menuPageCount;
      int begin = pageNumber * linesPerPage;
      // The last page may be short, and the begin + i bound stops there.
      for (int i = 0; i < linesPerPage && begin + i < maxLines; i++)
      {
         SpriteRenderer.drawText(
            (byte) 4, textBuffer[begin + i].trim(), startX,
            startY + i * lineHeight, Graphics.TOP | Graphics.HCENTER,
            color, alpha);
      }
      if (pageNumber != menuPageCount - 1)
         SpriteRenderer.drawText(
            (byte) 4, ">>", startX + 1, arrowY, Graphics.BOTTOM | Graphics.LEFT,
            color, alpha);
      if (pageNumber != 0)
         SpriteRenderer.drawText(
            (byte) 4, "<<", startX - 1, arrowY, Graphics.BOTTOM | Graphics.RIGHT,
            color, alpha);
      return menuPageCount;
   }
   
   /**
    * Queues either the grid of seven level slots with a marker on cursor, or, in the sub-menu, the
    * chosen level's thumbnail, title, subtitle and paged story body.
    */
   private void drawLevelSelect()
   {
      // Seven x, y pairs, slot i at pos[2i] and pos[2i + 1]; every y is moved down by 56 when
      // drawn.
      final short[] pos = new short[]
      {
         66, 31, 115, 56, 45, 79, 66, 125, 134, 102, 115, 150, 45, 173
      };
      // draw backdrop
      SpriteRenderer.drawSprite(
         A_LEVEL_SELECT, screenWidth / 2, screenHeight / 2, 3, (byte) 0, 100);
      if (!inSubMenu)
      {
         for (int i = 0; i < pos.length / 2; i++)
            drawLevelSlot(pos[i << 1], 56 + pos[(i << 1) + 1], i, cursor);
         SpriteRenderer.drawSprite(
            60, pos[cursor << 1], 56 + pos[(cursor << 1) + 1], 3, (byte) 0, 100);
      }
      else
      {
         // Three entries per slot: title, subtitle and body. Slot 0 is the tutorial, which never
         // opens the sub-menu, so its entries are empty.
         final String[] storyText =
         {
            "", "", "",
            "第一关：", "恶作剧一",
            "邻居是一个非常讨厌的家伙 ，随着时间的推移 ，将越发明显 ，安安静静的座在沙发上对他来说是很少有的 ，而我们则很了解能证明这条规则的例外 ，不过 ，假如他只是为了警惕周围的一切才假装如此安静呢 ？伍迪作为他的邻居 ，很讨厌他的行为 ，所以 ，伍迪决定拜访一下他的邻居",
            "第二关 ：", "午后电视",
            "就像每个周日的下午一样，我们可以发现邻居懒洋洋的坐在电视机前看那些无聊的肥皂剧。他来往于冰箱，喝着一瓶又一瓶的啤酒，伍迪怎么会想起来在他身上恶作剧的呢?随着时间的推移，我们很快就会知道答案了",
            "第三关 ：", "生日惊喜",
            "邻居的生日到了 ，而他和他的朋友一起庆祝这快乐的日子 ，其实----只有他自己而已 ，他吹灭蜡烛 ，并给自己许愿 ，偶尔也会去信箱中看看 ，看有没有邮寄给自己的生日卡 ，甚至是一个包裹 ，这样过生日实在太可怜了 ，所以伍迪决定 ，给自己的邻居过一次 “难忘 ”的生日",
            "第四关 ：", "苹果派",
            "多好吃的苹果派啊 ，邻居一边想着 ，一边吃着微波炉中的另一块派 ，不过 ，就算在吃美味的时候 ，如果天性召唤 ，你也不得不去 ，现在 ，到厕所去一趟的要求被发出了 。而伍迪则注意到这件事情 ，他将在没有任何打扰的情况下顺利地完成他想要完成的事情",
            "第五关 ：", "扫兴的老头",
            "邻居是一个足球迷 ，但 ，如果有孩子将足球踢入他的厨房的时候倒是个例外 ，他只想用谈钢琴的方式进行放松 ，唯一能让他紧张得到缓解的 ，就是苏珊 ，他最爱的花的香味 。而伍迪则又一次进入了邻居的房间", "第六关 ：", "沐浴时间",
            "清洁几乎是一种信仰 ，隔壁的那个老臭鬼正高兴的准备享受一次放松的沐浴 。在洗澡的同时 ，他一边翻着一本满是亲爱妈妈的旧相册 ，一边大口大口的吃着糖果和布丁 。不过伍迪则已经在他的袖子里 ，藏了更多的恶作剧"
         };
         //thumbnail
         byte[] storyLayout = new byte[]
         {
            40, 40, 112, 32, 112, 55, 70
         };
         // storyLayout holds the thumbnail x, y, the title x, y, the subtitle x, y, then the
         // body's top y.
         drawLevelSlot(storyLayout[0], 56 + storyLayout[1],
            storyIndex, -1);
         //story
         for (int i = 0; i < 2; i++)
            SpriteRenderer.drawText(
               (byte) 4, storyText[storyIndex * 3 + i],
               storyLayout[2 * (i + 1)], 56 + storyLayout[2 * (i + 1) + 1],
               Graphics.HCENTER | Graphics.BOTTOM, textColor, 100);
         // Cuts the body into 5-character lines: a 12-character body gives lines of 5, 5 and 2
         // characters, and an empty body still gives one empty line.
         int lineCount = 0;
         String[] lines = new String[30];
         int lineLength = 5;
         int start = 0,
            end = 0;
         do
         {
            start = lineCount * lineLength;
            end = (lineCount + 1) * lineLength;
            end = Math.min(end, storyText[storyIndex * 3 + 2].length());
            lines[lineCount] = storyText[storyIndex * 3 + 2].substring(start, end);
            lineCount++;
         }
         while (end < storyText[storyIndex * 3 + 2].length());
         int arrowY = screenHeight - 12 - 56;
         // Five lines per page. Here cursor is the page number, set to 0 when FIRE opened the
         // sub-menu.
         menuPageCount = drawPagedText(
            lines, lineCount, 20, screenWidth >>> 1, 56 + storyLayout[6],
            (byte) 5, textColor, arrowY, 100, cursor);
      }
   }
   
   /**
    * Queues a slot frame, the slot's 34 x 34 thumbnail and, for every slot except the selected
    * one, a 14 x 14 badge. Thumbnail row 0 is the unlocked look and row 34 the locked one.
    */
   private static void drawLevelSlot(
      int x, int y, int slot,
      int selectedSlot)
   {
      SpriteRenderer.drawSprite(
         A_LEVEL_SLOT, x, y, 3, (byte) 0, 100);
      // Slots 0 through bestLevel + 1 count as unlocked; with bestLevel 2, slots 0-3 are open and
      // slots 4-6 are locked.
      SpriteRenderer.drawSpriteRegion(
         63, x, y, slot * 34,
         (slot == 0 || slot <= bestLevel + 1) ? 0 : 34,
         34, 34, 3, (byte) 0, 100);
      // The story view passes -1 as selectedSlot, so there the badge is always drawn.
      if (selectedSlot != slot)
         SpriteRenderer.drawSpriteRegion(
            62, x - 4, y - 8, slot * 14, 0, 14,
            14, 40, (byte) 0, 100);
   }
   
   /**
    * Translates the key once and dispatches on the current state; each branch either moves cursor
    * within that screen's bounds or calls changeState.
    */
   public final synchronized void keyPressed(int keycode)
   {
      // remap key code to custom game action
      int key = toGameAction(keycode);
      switch (state)
      {
         //<editor-fold defaultstate="collapsed" desc="main menu">
         case S_MAIN_MENU:
         case S_STAGE_MENU:
            switch (key)
            {
               case Canvas.LEFT:
               case Canvas.KEY_NUM4:
               {
                  // Left and right wrap around, e.g. left from position 0 of the main menu goes to
                  // position 5.
                  if (--cursor == -1)
                     cursor = menuIndexes.length - 1;
                  break;
               }
               case Canvas.FIRE:
               case Canvas.KEY_NUM5:
               case L_SK:
               {
                  if (state == S_MAIN_MENU)
                  {
                     // cursor + 1 picks the action: 1 level select, 2 the leave dialog, 3 sound, 4
                     // rules, 5 about, 6 the exit prompt.
                     switch (cursor + 1)
                     {
                        case 1:
                        {
                           changeState(S_MISSION_START);
                           break;
                        }
                        case 2:
                        {
                           changeState(S_PRE_LEAVE);
                           break;
                        }
                        case 3:
                        {
                           changeState(S_SOUND_OPTION);
                           break;
                        }
                        case 4:
                        {
                           changeState(S_GAME_RULES);
                           break;
                        }
                        case 5:
                        {
                           changeState(S_ABOUT);
                           break;
                        }
                        case 6:
                        {
                           changeState(S_EXIT_PROMPT);
                           break;
                        }
                     }
                  }
                  else if (state == S_STAGE_MENU)
                  {
                     switch (cursor + 1)
                     {
                        case 1:
                        {// continue
                           // Continue unloads the menu art, then enters S_PAUSED by way of
                           // S_GAME_PLAY, so prevState is S_GAME_PLAY and the game resumes paused
                           // until R_SK is pressed.
                           SpriteRenderer.removeGroupResources(
                              A_INTRO_3);
                           SpriteRenderer.removeGroupResources(
                              38);
                           SpriteRenderer.removeGroupResources(
                              39);
                           changeState(S_GAME_PLAY);
                           changeState(S_PAUSED);
                           break;
                        }
                        case 2:
                           changeState(S_SOUND_OPTION);
                           break;
                        case 3:
                           changeState(S_GAME_RULES);
                           break;
                        case 4:
                           changeState(S_PRE_MAIN_MENU);
                           break;
                     }
                  }
                  break;
               }
               case Canvas.RIGHT:
               case Canvas.KEY_NUM6:
               {
                  if (++cursor == menuIndexes.length)
                     cursor = 0;
                  break;
               }
            }
            break;
         //</editor-fold>
         //<editor-fold defaultstate="collapsed" desc="Sound Option">
         case S_SOUND_OPTION:
            switch (key)
            {
               case Canvas.UP:
               case Canvas.KEY_NUM2:
               {
                  if (--cursor == -1)
                     cursor = 1;
                  break;
               }
               case Canvas.DOWN:
               case Canvas.KEY_NUM8:
               {
                  if (++cursor == 2)
                     cursor = 0;
                  break;
               }
               case Canvas.KEY_NUM5:
               case Canvas.FIRE:
               case L_SK:
               {
                  // Choosing the upper item (cursor 0) restarts the level's track only if sound
                  // was off, and choosing the lower item stops sound only if it was on. The menu
                  // that opened this screen then returns with cursor 0.
                  if (cursor == 0)
                  {
                     if (SoundManager.menuSelection == 1)
                     {
                        SoundManager.menuSelection = 0;
                        SoundManager.playMusic(
                           Camera.level == 6 ? 0 : Camera.level / 2);
                     }
                     SoundManager.menuSelection = 0;
                  }
                  else
                  {
                     if (SoundManager.menuSelection == 0)
                     {
                        SoundManager.stop();
                     }
                     SoundManager.menuSelection = 1;
                  }
                  changeState(prevState);
                  break;
               }
            }
            break;
         //</editor-fold>
         case S_GAME_RULES:
            switch (key)
            {
               case Canvas.KEY_NUM4:
               case Canvas.LEFT:
               {
                  // Rules pages clamp at both ends instead of wrapping, using the page count from
                  // the last paint.
                  if (--cursor <= 0)
                     cursor = 0;
                  break;
               }
               case Canvas.KEY_NUM6:
               case Canvas.RIGHT:
               {
                  if (++cursor >= menuPageCount)
                     cursor = menuPageCount - 1;
                  break;
               }
               case R_SK:
                  changeState(prevState);
                  break;
            }
            break;
         case S_ABOUT:
            switch (key)
            {
               case Canvas.FIRE:
               case L_SK:
               case R_SK:
               case CLEAR_SK:
                  changeState(prevState);
                  break;
            }
            break;
         case S_GAME_PLAY:
         {
            System.out.println("A");
            // While a tutorial tip holds play, keys go to the tip: left and right page through it,
            // and FIRE or 5 clears actionDone, moves to the next step and stamps the player's
            // lastEventFrame with the current frame.
            if (Camera.level == 6 && levelActive && actionDone)
            {
               switch (key)
               {
                  case Canvas.LEFT:
                  case Canvas.KEY_NUM4:
                     if (--cursor <= 0) cursor = 0;
                     break;
                  case Canvas.RIGHT:
                  case Canvas.KEY_NUM6:
                     if (++cursor >= menuPageCount)
                        cursor = menuPageCount - 1;
                     break;
                  case Canvas.FIRE:
                  case Canvas.KEY_NUM5:
                  {
                     actionDone = false;
                     tutorialStep++;
                     world.player.lastEventFrame = world.frameCount;
                     // Step 6 requires the cleared level, so the count reaches 7 only then; with
                     // Camera.level 0, level select opens on slot 1.
                     if (world.levelCleared &&
                        tutorialStep == 7)
                     {
                        // tutorial finished, back to level select
                        Camera.level = 0;
                        changeState(S_MISSION_START);
                     }
                     break;
                  }
               }
            }
            else if (world.showRetryMenu)
            {
               System.out.println("B");
               // Retry menu: up and down choose 0 or 1. Confirming 0 replays the storyboard, which
               // resets the run on its fifth frame, and confirming 1 asks about returning to the
               // main menu.
               switch (key)
               {
                  case Canvas.KEY_NUM2:
                  case Canvas.UP:
                     cursor = 0;
                     break;
                  case Canvas.KEY_NUM8:
                  case Canvas.DOWN:
                     cursor = 1;
                     break;
                  case Canvas.KEY_NUM5:
                  case Canvas.FIRE:
                  case L_SK:
                     System.out.println("C");
                     if (cursor == 0)
                        changeState(S_STORYBOARD);
                     else if (cursor == 1)
                        changeState(S_PRE_MAIN_MENU);
                     break;
               }
            }
            else
            {
               System.out.println("D");
               // In normal play every key goes to the player unless GameWorld has locked input.
               if (!world.inputLocked)
                  world.player.keyPressed(key);
            }
            // This check runs after the branches above, so soft keys open the stage menu or pause
            // in the tutorial and the retry menu too, but only while the level is neither failed
            // nor cleared.
            if (!world.failed && !world.levelCleared)
            // handle input
            {
               System.out.println("E");
               switch (key)
               {
                  case Canvas.LEFT:
                  case Canvas.RIGHT:
                     break;
                  case L_SK:
                     changeState(S_STAGE_MENU);
                     break;
                  case R_SK:
                     changeState(S_PAUSED);
                     break;
               }
            }
            break;
         }
         case S_PAUSED:
            switch (key)
            {
               // R_SK is the only key that acts here; resuming restarts the level's music, which
               // hideNotify stops.
               case R_SK:
                  changeState(S_GAME_PLAY);
                  SoundManager.playMusic(
                     Camera.level == 6 ? 0 : Camera.level / 2);
                  break;
            }
            break;
         case S_MISSION_START:
            switch (key)
            {
               case Canvas.KEY_NUM2:
               case Canvas.UP:
               {
                  // Up and down move through slots 0 to bestLevel + 1 on the grid; left and right
                  // page the story only in the sub-menu.
                  if ((!inSubMenu) && (cursor > 0)) --cursor;
                  break;
               }
               case Canvas.KEY_NUM4:
               case Canvas.LEFT:
               {
                  if (inSubMenu && (cursor > 0))
                     cursor--;
                  break;
               }
               case Canvas.KEY_NUM6:
               case Canvas.RIGHT:
               {
                  if (inSubMenu && (++cursor >= menuPageCount))
                     cursor = menuPageCount - 1;
                  break;
               }
               case Canvas.KEY_NUM8:
               case Canvas.DOWN:
               {
                  if ((!inSubMenu) && (cursor < bestLevel + 1))
                     cursor++;
                  break;
               }
               case Canvas.FIRE:
               case Canvas.KEY_NUM5:
               case L_SK:
               {
                  //select level to play
                  if (inSubMenu)
                     changeState(S_STORYBOARD);
                  else if (cursor == 0)
                  {
                     // Slot 0 starts the tutorial at once, without showing a story.
                     levelActive = true;
                     Camera.level = 6; // tutorial
                     changeState(S_STORYBOARD);
                  }
                  else
                  {
                     // Any other slot opens its story: slot k selects level (k + 6) % 7 = k - 1,
                     // so slot 3 is level 2, and cursor becomes the story page.
                     storyIndex = (byte) cursor;
                     //show story of selected level
                     Camera.level = (byte) ((cursor + 7 - 1)
                        % 7);
                     cursor = 0;
                     inSubMenu = true;
                  }
                  break;
               }
               case R_SK:
               {
                  // Leaving the story puts the marker back on the level's slot, using the same
                  // formula as changeState(S_MISSION_START).
                  if (inSubMenu)
                  {
                     inSubMenu = false;
                     cursor = (Camera.level + 1) % 7;
                  }
                  else
                  {
                     changeState(S_MAIN_MENU);
                  }
                  break;
               }
            }
            break;
         case S_EXIT_PROMPT:
            switch (key)
            {
               // Left moves on to the pre-exit screen; right returns to the screen that opened the
               // prompt.
               case L_SK:
                  changeState(S_PRE_EXIT);
                  break;
               case R_SK:
                  changeState(prevState);
                  break;
            }
            break;
         case S_PRE_LEAVE:
         {
            switch (key)
            {
               case L_SK:
               {
                  // The left soft key quits with openPortal set. The right one goes back and
                  // drops the dialog image.
                  openPortal = true;
                  GameMIDlet.quit();
                  break;
               }
               case R_SK:
               {
                  bgImage = null;
                  changeState(prevState);
                  break;
               }
            }
            break;
         }
         case S_PRE_EXIT:
         {
            switch (key)
            {
               case L_SK:
               {
                  // Both soft keys quit from this screen; they differ only in openPortal.
                  openPortal = true;
                  GameMIDlet.quit();
                  break;
               }
               case R_SK:
               {
                  openPortal = false;
                  GameMIDlet.quit();
                  break;
               }
            }
            break;
         }
         case S_PRE_MAIN_MENU:
         {
            switch (key)
            {
               // Left goes to the main menu, which also stops the music; right returns to the
               // screen where the question was asked.
               case L_SK:
                  changeState(S_MAIN_MENU);
                  break;
               case R_SK:
                  changeState(prevState);
                  break;
            }
            break;
         }
      }
   }
   
   /**
    * Releases reach the player only during play and only while GameWorld leaves input unlocked.
    */
   public final synchronized void keyReleased(int keyCode)
   {
      int key = toGameAction(keyCode);
      switch (state)
      {
         case S_GAME_PLAY:
         {
            if (!world.inputLocked)
               world.player.keyReleased(key);
            break;
         }
      }
   }
   
   /**
    * Stores bestLevel as one byte, creating the store if needed. When a record exists, record 1 is
    * overwritten; otherwise addRecord makes the first record, which RMS numbers 1. Errors are
    * printed and swallowed, and the store is closed in finally whether or not the write worked.
    */
   public static void saveProgress()
   {
      RecordStore rs = null;
      try
      {
         ByteArrayOutputStream bas = new ByteArrayOutputStream();
         DataOutputStream das = new DataOutputStream(bas);
         das.writeByte(bestLevel);
         byte[] record = bas.toByteArray();
         bas.close();
         das.close();
         rs = RecordStore.
            openRecordStore(recordStoreName, true);
         if (rs.getNumRecords() > 0)
         {
            rs.setRecord(1, record, 0, record.length);
         }
         else
            rs.addRecord(record, 0, record.length);
      }
      catch (RecordStoreException ex)
      {
         ex.printStackTrace();
         System.out.println("record store write error ");
      }
      catch (IOException x)
      {
         x.printStackTrace();
         System.out.println("io error");
      }
      finally
      {
         try
         {
            if (rs != null)
               rs.closeRecordStore();
         }
         catch (RecordStoreException ex)
         {
            ex.printStackTrace();
            System.out.println("record store write error ");
         }
      }
   }
   
   /**
    * Reads the byte in record 1 into both bestLevel and Camera.level, so the game resumes at the
    * best level reached; an empty store gives 0 for both. On an exception the values stay as they
    * were and a message is printed.
    */
   public static void loadProgress()
   {
      try
      {
         RecordStore rs = RecordStore.openRecordStore(
            recordStoreName, true);
         if (rs.getNumRecords() > 0)
         {
            ByteArrayInputStream bais =
               new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dais = new DataInputStream(bais);
            Camera.level = bestLevel = dais.readByte();
            bais.close();
            dais.close();
         }
         else
         {
            Camera.level = 0;
            bestLevel = 0;
         }
         rs.closeRecordStore();
      }
      catch (IOException x)
      {
         x.printStackTrace();
         System.out.println("io read error ");
      }
      catch (RecordStoreException ex)
      {
         ex.printStackTrace();
         System.out.println("record store read error ");
      }
   }
   
   public final void showNotify()
   {
   }
   
   /**
    * When the canvas is hidden, active play is paused and sound stops; play resumes only through
    * R_SK on the pause screen.
    */
   public final void hideNotify()
   {
      if (state == S_GAME_PLAY)
         changeState(S_PAUSED);
      SoundManager.stop();
   }
   /**
    * One tip for each tutorial step, indexed by tutorialStep 0 to 6.
    */
   private static final String[] helpText =
   {
      "欢迎来到教学关卡，在这里，你可以学到所有游戏最基本的操作。首先，请试着用左右方向键或数字键4/6控制伍迪向左/向右移动",
      "小心！你已经来到别人的房子里了。不要被那个粗鲁的伯伯发现你！被他逮住肯定不是一件愉快的事情。头顶上的小地图显示你和他两个人的位置，你可以观察左下角得知伯伯想要干什么。此外，按下*键可以进入观察模式，在该模式下你可以跟随伯伯当前的行动",
      "在这里有个门，你注意了吗？在门的下方按方向键上或数字键2可以开门上楼", "绿色箭头表示该位置有道具可以拿，走到箭头位置按方向键上或数字键2就可以拿到恶搞的道具啦",
      "红色箭头表示在该位置可以摆放道具。用数字键1或3选择需要摆放的道具。按数字键5摆放道具",
      "哈，伯伯被你恶搞了一次。在伯伯被恶搞时镜头会强制切换到观察模式，你可以按下任意键返回到正常模式中来", "在屏幕右上角你可以知道这一关需要恶搞的次数及你已经完成的恶搞次数。只有在规定时间内完成所有的恶搞才能通过这一关。我们的基础教学到此也全部结束了。但在游戏中还有很多技巧需要你自己去发掘哦！祝你恶搞成功"
   };
   
   /**
    * Draws the current tutorial tip: three background strips stacked upward 16 px apart, and
    * helpText[tutorialStep] split into 6-character lines shown one per page, with cursor choosing
    * the line. For example, a 40-character tip gives 7 lines and 7 pages.
    */
   public static void showHelpText(int x, int y)
   {
      int i;
      byte stripX = 52,
         stripY = 13,
         stripW = 122,
         stripH = 20;
      // Strip rectangle as x, y, width, height. Its x offset and half-width also set the text's
      // centre line.
      byte[][] pos =
      {
         {
            stripX, stripY, stripW, stripH
         }
      };
      // Three strips, each 16 px above the previous one, the lowest with its bottom edge at y - 2.
      for (i = 0; i < 3; i++)
         SpriteRenderer.drawSpriteRect(
            33, x + pos[0][0], y - 2 - i * 16, pos[0],
            Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
      int textLength = 6;
      int start = 0,
         end = 0,
         lineCount = 0;
      // The text column is the strip's centre, x + 52 + 61.
      int textX = x + pos[0][0] + pos[0][2] / 2;
      int textY = y - 50;
      String[] lines = new String[20];
      do
      {
         start = lineCount * textLength;
         end = (lineCount + 1) * textLength;
         end = Math.min(end, helpText[tutorialStep].length());
         lines[lineCount] =
            helpText[tutorialStep].substring(start, end);
         lineCount++;
      }
      while (end < helpText[tutorialStep].length());
      int color = 0xffff00,
         arrowPos = y - 5;
      // One line per page, so menuPageCount equals the line count and left and right in keyPressed
      // step through the tip one line at a time.
      menuPageCount = drawPagedText(
         lines, lineCount, 20, textX, textY, (byte) 1, color, arrowPos,
         100, cursor);
   }
   
   /**
    * Maps raw key codes onto one value space. Soft keys become L_SK, R_SK or CLEAR_SK. Digits, '*'
    * and '#' pass through unchanged, so the number pad stays distinct from the direction
    * keys. Everything else goes through getGameAction. Case lists elsewhere mix game actions (1 to
    * 12) with KEY_NUM codes (48 to 57), which works only because the two ranges never overlap.
    */
   private int toGameAction(int keycode)
   {
      int key;
      switch (keycode)
      {
         // Several raw codes, plus R_SK and L_SK themselves, map to each soft key.
         case -22:
         case -7:
         case 22:
         case R_SK:
         {
            key = R_SK;
            break;
         }
         case -21:
         case 21:
         case L_SK:
         {
            key = L_SK;
            break;
         }
         case -11:
         case -8:
         {//clear
            key = CLEAR_SK;
            break;
         }
         // -6 is the left soft key unless the constructor found the device reporting it as DOWN.
         case -6:
            if (useNumericSoftKeys)
               key = Canvas.DOWN;
            else
               key = L_SK;
            break;
         case Canvas.KEY_POUND:
         case Canvas.KEY_STAR:
         case Canvas.KEY_NUM0:
         case Canvas.KEY_NUM1:
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM3:
         case Canvas.KEY_NUM4:
         case Canvas.KEY_NUM5:
         case Canvas.KEY_NUM6:
         case Canvas.KEY_NUM7:
         case Canvas.KEY_NUM8:
         case Canvas.KEY_NUM9:
         {
            key = keycode;
            break;
         }
         default:
         {
            // Other keys become game actions; getGameAction returns 0 for a code with no action,
            // and 0 matches no case in keyPressed.
            key = super.getGameAction(keycode);
            break;
         }
      }
      return key;
   }
}
