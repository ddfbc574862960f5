/*
 * Starts the game in the emulator through the Phone helper, then drives GameScreen with key
 * presses and frame steps and checks its state and cursor. A message listener collects the text of
 * every emulator message, so the quit checks can tell whether the portal request went out. One
 * test swaps the emulator's record store manager to see what a save does when storage is full.
 * Other tests read pixels of the drawn frame and slots of the image cache to check the
 * SpriteRenderer queue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The start, the menus and saved progress, each from a new start of GameMIDlet. */
public class MenuTest
{
   /**
    * The GameScreen.state values that each screen is expected to reach.
    */
   private static final byte SPLASH = 0, MAIN_MENU = 2, SOUND = 4, RULES = 5, ABOUT = 6,
      LEVEL_SELECT = 10, EXIT_QUESTION = 13, MORE_GAMES = 14, YES_NO = 15;
   /**
    * The address that a quit through the portal must show in the emulator's messages.
    */
   private static final String PORTAL = "http://wap.portal.example";
   private static Vector messages = new Vector();

   @BeforeClass
   public static void listen()
   {
      // Registered once for the whole class; assertQuits clears the list before each quit it
      // checks.
      Message.addListener(new MessageListener()
      {
         public void showMessage(int level, String title, String text, Throwable e)
         {
            messages.addElement(text);
         }
      });
   }

   /**
    * After 46 frames the splash is still up; the 47th frame brings the main menu.
    */
   @Test
   public void splashPlays46FramesThenMainMenu() throws Exception
   {
      Phone.start();
      Phone.frames(46);
      assertEquals(SPLASH, GameScreen.state);
      Phone.frames(1);
      assertEquals(MAIN_MENU, GameScreen.state);
   }

   @Test
   public void mainMenuWrapsAndOpensItsSixEntriesInOrder() throws Exception
   {
      Phone.mainMenu();
      // The cursor wraps both ways: LEFT from entry 0 goes to 5, and '6' from 5 goes back to 0.
      Phone.press(Phone.LEFT);
      assertEquals(5, GameScreen.cursor);
      Phone.press('6');
      assertEquals(0, GameScreen.cursor);
      byte[] opens = {LEVEL_SELECT, MORE_GAMES, SOUND, RULES, ABOUT, EXIT_QUESTION};
      int[] keys = {Phone.FIRE, '5', Phone.LEFT_SOFT, Phone.FIRE, Phone.FIRE, Phone.FIRE};
      for (int i = 0; i < opens.length; i++)
      {
         // Each round starts again from the main menu, steps RIGHT i times to entry i and opens it
         // with that round's key, so FIRE, '5' and LEFT_SOFT are each checked as a way to open an
         // entry.
         GameScreen.changeState(MAIN_MENU);
         Phone.frames(1);
         for (int j = 0; j < i; j++)
            Phone.press(Phone.RIGHT);
         Phone.press(keys[i]);
         assertEquals(opens[i], GameScreen.state);
      }
   }

   @Test
   public void soundSettingsTurnMusicOffAndOnAndReturn() throws Exception
   {
      Phone.mainMenu();
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      assertEquals(SOUND, GameScreen.state);
      // The two sound entries wrap: UP from 0 goes to 1 and '8' goes back to 0; FIRE on entry 0,
      // sound on, returns to the main menu.
      Phone.press(Phone.UP);
      assertEquals(1, GameScreen.cursor);
      Phone.press('8');
      assertEquals(0, GameScreen.cursor);
      Phone.press(Phone.FIRE);
      assertEquals(MAIN_MENU, GameScreen.state);
      // opened from the stage menu while level 3's music plays
      Camera.level = 3;
      SoundManager.playMusic(1);
      GameScreen.changeState((byte) 3);
      GameScreen.changeState(SOUND);
      // Choosing off stops the music, sets menuSelection to 1 and returns to state 3, the screen
      // the settings were opened from.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals(1, SoundManager.menuSelection);
      assertEquals(-1, SoundManager.playing);
      assertEquals(3, GameScreen.state);
      // While sound is off playMusic returns at once, so nothing starts.
      SoundManager.playMusic(2);
      assertEquals(-1, SoundManager.playing);
      GameScreen.changeState(SOUND);
      // Reopened, the cursor stands on the current setting, off; choosing on again is expected to
      // start track 1 once more.
      assertEquals(1, GameScreen.cursor);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      assertEquals(0, SoundManager.menuSelection);
      assertEquals(1, SoundManager.playing);
   }

   @Test
   public void rulesPageBetweenTheirTwoPages() throws Exception
   {
      Phone.mainMenu();
      GameScreen.cursor = 3;
      Phone.press(Phone.FIRE);
      assertEquals(RULES, GameScreen.state);
      // The two pages do not wrap: LEFT on page 0 stays on 0, and RIGHT then '6' stays on 1.
      Phone.press(Phone.LEFT);
      assertEquals(0, GameScreen.cursor);
      Phone.press(Phone.RIGHT);
      Phone.press('6');
      assertEquals(1, GameScreen.cursor);
      Phone.press('4');
      assertEquals(0, GameScreen.cursor);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(MAIN_MENU, GameScreen.state);
   }

   @Test
   public void aboutReturnsOnFireSoftKeysAndBackspace() throws Exception
   {
      Phone.mainMenu();
      // Each of the four keys should close the about screen and return to the main menu.
      int[] keys = {Phone.FIRE, Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.BACKSPACE};
      for (int i = 0; i < keys.length; i++)
      {
         GameScreen.cursor = 4;
         Phone.press(Phone.FIRE);
         assertEquals(ABOUT, GameScreen.state);
         Phone.press(keys[i]);
         assertEquals(MAIN_MENU, GameScreen.state);
      }
   }

   @Test
   public void moreGamesGoesBackOrQuitsThroughThePortal() throws Exception
   {
      Phone.mainMenu();
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      assertEquals(MORE_GAMES, GameScreen.state);
      // RIGHT_SOFT goes back; LEFT_SOFT quits and hands the portal to the phone.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(MAIN_MENU, GameScreen.state);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      assertQuits(Phone.LEFT_SOFT, true);
   }

   @Test
   public void exitAsksThenQuitsWithOrWithoutThePortal() throws Exception
   {
      Phone.mainMenu();
      GameScreen.cursor = 5;
      Phone.press(Phone.FIRE);
      assertEquals(EXIT_QUESTION, GameScreen.state);
      // RIGHT_SOFT cancels; LEFT_SOFT moves on to the yes/no dialog, where LEFT_SOFT quits through
      // the portal and RIGHT_SOFT quits without it.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(MAIN_MENU, GameScreen.state);
      GameScreen.cursor = 5;
      Phone.press(Phone.FIRE);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(YES_NO, GameScreen.state);
      assertQuits(Phone.LEFT_SOFT, true);
      // The game was destroyed by the quit above, so it is started again first.
      Phone.mainMenu();
      GameScreen.cursor = 5;
      Phone.press(Phone.FIRE);
      Phone.press(Phone.LEFT_SOFT);
      assertQuits(Phone.RIGHT_SOFT, false);
   }

   private static void assertQuits(int key, boolean portal) throws InterruptedException
   {
      messages.removeAllElements();
      Phone.press(key);
      // Gives the run loop, which sleeps 80 ms between frames, time to stop and the MIDlet time to
      // be destroyed.
      Thread.sleep(200);
      assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
      // The portal was requested only if its address shows up in one of the collected message
      // texts.
      assertEquals(portal, messages.toString().indexOf(PORTAL) >= 0);
   }

   @Test
   public void levelSelectMovesOverUnlockedSlotsAndShowsTheStory() throws Exception
   {
      Phone.mainMenu();
      // With bestLevel 2 the cursor stops at slot 3 going down and at slot 0 going up, so slots
      // run from 0 to one past bestLevel.
      GameScreen.bestLevel = 2;
      Phone.press(Phone.FIRE);
      assertEquals(LEVEL_SELECT, GameScreen.state);
      for (int i = 0; i < 5; i++)
         Phone.press(Phone.DOWN);
      assertEquals(3, GameScreen.cursor);
      for (int i = 0; i < 5; i++)
         Phone.press('2');
      assertEquals(0, GameScreen.cursor);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      // Slot 2 starts Camera.level 1, one less than the slot, and opens the story with the cursor
      // on its first page.
      Phone.press(Phone.FIRE);
      assertEquals(1, Camera.level);
      assertEquals(0, GameScreen.cursor);
      Phone.press(Phone.RIGHT);
      assertEquals(1, GameScreen.cursor);
      Phone.press(Phone.LEFT);
      assertEquals(0, GameScreen.cursor);
      // RIGHT_SOFT in the story goes back to level select with the cursor on the slot chosen, 2; a
      // second RIGHT_SOFT goes back to the main menu.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(2, GameScreen.cursor);
      assertEquals(LEVEL_SELECT, GameScreen.state);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(MAIN_MENU, GameScreen.state);
   }

   @Test
   public void bestLevelIsKeptInTheRecordStoreThatTheStartLoads() throws Exception
   {
      Phone.mainMenu();
      // A fresh start with an empty record store begins at bestLevel 0.
      assertEquals(0, GameScreen.bestLevel);
      GameScreen.bestLevel = 3;
      GameScreen.saveProgress();
      GameScreen.bestLevel = 0;
      // what GameMIDlet's start does
      GameScreen.loadProgress();
      assertEquals(3, GameScreen.bestLevel);
      Phone.press(Phone.FIRE);
      for (int i = 0; i < 6; i++)
         Phone.press(Phone.DOWN);
      // The loaded bestLevel 3 unlocks slots up to 4, one past it, as in the level select test.
      assertEquals(4, GameScreen.cursor);
   }

   @Test
   public void aSaveThatFindsTheStorageFullStillClosesTheRecordStore() throws Exception
   {
      Phone.mainMenu();
      final RecordStoreImpl[] opened = new RecordStoreImpl[1];
      ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager()
      {
         // Reports no space left and remembers the store, so the test can check afterwards that
         // the save closed it.
         public int getSizeAvailable(RecordStoreImpl store)
         {
            opened[0] = store;
            return 0;
         }
      });
      GameScreen.saveProgress();
      assertFalse(opened[0].isOpen());
   }

   @Test
   public void queuedDrawsAreRenderedInDepthOrder() throws Exception
   {
      Phone.mainMenu();
      GameScreen.cursor = 5;
      Phone.press(Phone.FIRE);
      Phone.press(Phone.LEFT_SOFT);
      // the yes/no dialog queues nothing of its own
      SpriteRenderer.drawRect((byte) 1, 100, 100, 20, 20, true, 20, 0xff0000, 7);
      SpriteRenderer.drawRect((byte) 1, 100, 100, 20, 20, true, 20, 0x0000ff, 3);
      SpriteRenderer.drawRect((byte) 1, 100, 130, 20, 20, true, 20, 0xffff00, 3);
      // Anchor 3, HCENTER|VCENTER, centers this square on 140,140, so it covers 130 to 149 and
      // pixel 131,135 is cyan; the yellow square, anchored top-left at 100,130, covers 105,135.
      SpriteRenderer.drawRect((byte) 1, 140, 140, 20, 20, true, 3, 0x00ffff, 3);
      Phone.frames(1);
      assertEquals(0xff0000, pixel(105, 105));
      assertEquals(0xffff00, pixel(105, 135));
      assertEquals(0x00ffff, pixel(131, 135));
      // Drawing the frame is expected to empty the queue.
      assertEquals(0, SpriteRenderer.count);
   }

   private static int pixel(int x, int y)
   {
      int[] rgb = new int[1];
      Phone.image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The mask drops the alpha byte so the value can be compared with a plain RGB colour.
      return rgb[0] & 0xffffff;
   }

   @Test
   public void groupsLoadOnDemandAndAreDropped() throws Exception
   {
      Phone.start();
      Phone.frames(46);
      // Group 28 is loaded on the splash's last frame, dropped on the next and loaded again on the
      // one after.
      assertNotNull(SpriteRenderer.images[28]);
      Phone.frames(1);
      assertNull(SpriteRenderer.images[28]);
      Phone.frames(1);
      assertNotNull(SpriteRenderer.images[28]);
      SpriteRenderer.removeGroupResources(28);
      assertNull(SpriteRenderer.images[28]);
      SpriteRenderer.addGroupResources(64);
      Image items = SpriteRenderer.images[64];
      // A second load of a group that is already cached keeps the same Image.
      SpriteRenderer.addGroupResources(64);
      assertSame(items, SpriteRenderer.images[64]);
      // Opening level select from the main menu is expected to drop group 64 and load group 59.
      Phone.press(Phone.FIRE);
      assertNull(SpriteRenderer.images[64]);
      assertNotNull(SpriteRenderer.images[59]);
   }
}
