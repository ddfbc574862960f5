/*
 * Drives GameMIDlet through Phone's headless emulator. Each test starts fresh at the main menu,
 * goes through the level select into a level's storyboard, then plays by key presses and painted
 * frames. It checks GameScreen's statics and the GameWorld that Phone reads from a private field.
 * The helpers share the static world field, which only storyboard sets, so storyboard or
 * startLevel must run before walkTo, goIn, framesUntilNeighbourAt or getCaught. Each wait loop has
 * a frame cap, so a stalled game ends in a failed assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a level, from the level select, by keys and frames. */
public class PlayTest
{
   /**
    * Values of GameScreen.state as these tests meet them; the names follow what each test sees on
    * screen.
    */
   private static final byte MAIN_MENU = 2, STAGE_MENU = 3, SOUND = 4, RULES = 5, PLAY = 7,
      PAUSED = 9, LEVEL_SELECT = 10, STORYBOARD = 11, COMPLETED = 12, BACK_TO_MENU = 17;
   private static GameWorld world;

   /** From a new start through the level select and level n's story into the storyboard. */
   private static void storyboard(int n) throws Exception
   {
      Phone.mainMenu();
      // Set before FIRE opens the level select, so the cursor can reach every level the tests use,
      // up to level 5.
      GameScreen.bestLevel = 5;
      Phone.press(Phone.FIRE);
      // From where the select opens, n presses of DOWN reach level n: storyboard(2) ends with
      // Camera.level 2.
      for (int i = 0; i < n; i++)
         Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      // Read only after the second FIRE has reached the storyboard, where the level's world is
      // loaded.
      world = Phone.world();
   }

   private static void startLevel(int n) throws Exception
   {
      storyboard(n);
      // The storyboard stays for 30 painted frames and the 31st switches to PLAY, as the first
      // test checks.
      Phone.frames(31);
   }

   /** Holds LEFT or RIGHT until Woody is within a step of x. */
   private static void walkTo(int x)
   {
      // The direction is fixed once, so an overshoot is not walked back. Walking moves 6 a frame
      // (40 to 70 in five held frames below), so the 7-wide window of x±3 is always hit. Example:
      // from 40 to 120, Woody stops at 118.
      int key = x < world.player.x ? Phone.LEFT : Phone.RIGHT;
      Phone.screen.keyPressed(key);
      // The cap of 200 frames ends a blocked walk. The caller sees where Woody stopped.
      for (int i = 0; i < 200 && Math.abs(world.player.x - x) > 3; i++)
         Phone.frames(1);
      Phone.screen.keyReleased(key);
   }

   /** Goes in at the front door. */
   private static void goIn()
   {
      walkTo(120);
      Phone.press(Phone.UP);
      Phone.frames(9);
   }

   /** Frames until the neighbour stands at the spot. */
   private static void framesUntilNeighbourAt(int spot)
   {
      // Pose 0 is required as well as the x, so the neighbour must be standing at eventX[spot] and
      // not merely passing it. After 400 frames the wait gives up.
      for (int i = 0; i < 400 && !(world.neighbor.pose == 0
         && world.neighbor.x == world.map.eventX[spot]); i++)
         Phone.frames(1);
   }

   @Test
   public void storyboardLoadsTheLevelThenPlayBegins() throws Exception
   {
      storyboard(2);
      assertEquals(STORYBOARD, GameScreen.state);
      // Track 1 plays during the storyboard. The pause test shows track 0 once play resumes.
      assertEquals(1, SoundManager.playing);
      Phone.frames(30);
      assertEquals(STORYBOARD, GameScreen.state);
      Phone.frames(1);
      assertEquals(PLAY, GameScreen.state);
      assertEquals(2, Camera.level);
      // The frame that switches to PLAY is already the world's first frame.
      assertEquals(1, world.frameCount);
      assertEquals(40, world.player.x);
      // Level 2's map has 15 event spots.
      assertEquals(15, world.map.eventX.length);
   }

   @Test
   public void woodyWalksGoesInTakesClimbsAndWatchesTheNeighbourWalkOn() throws Exception
   {
      startLevel(2);
      Phone.hold(Phone.RIGHT, 5);
      // Five held frames move Woody 30, from the start x of 40.
      assertEquals(70, world.player.x);
      Phone.frames(3);
      // Once RIGHT is released, he does not drift.
      assertEquals(70, world.player.x);
      goIn();
      assertTrue(world.player.inside);
      walkTo(220);
      Phone.press('2');
      walkTo(560);
      Phone.press(Phone.UP);
      // The presses at 220 and 560 have each taken one item.
      assertEquals(2, world.player.items.size());
      Phone.press('3');
      // '3' and '1' choose item index 1 and item index 0.
      assertEquals(1, world.player.chosen);
      Phone.press('1');
      assertEquals(0, world.player.chosen);
      walkTo(800);
      Phone.press(Phone.UP);
      // UP at 800 leaves the floor unchanged. The stairs only work at 860.
      assertEquals(0, world.player.floor);
      walkTo(860);
      Phone.press(Phone.UP);
      assertEquals(1, world.player.floor);
      Phone.press('2');
      assertEquals(0, world.player.floor);
      Phone.press(Phone.STAR);
      assertTrue(world.watchMode);
      Phone.frames(1);
      // In watch mode the camera keeps the neighbour 120 from its left edge, half the 240 width of
      // Phone's image.
      assertEquals(world.neighbor.x - 120, Camera.x);
      Phone.press(Phone.LEFT);
      assertFalse(world.watchMode);
      // While the camera watched, the neighbour moved past his first event.
      assertTrue(world.eventIndex > 0);
   }

   @Test
   public void aTrapFiresWhenTheNeighbourReachesItAndClearsTheLevel() throws Exception
   {
      startLevel(0);
      // Cleared here so the assertions at the end show that clearing level 0 saved bestLevel 1.
      GameScreen.bestLevel = 0;
      goIn();
      walkTo(220);
      Phone.press(Phone.UP);
      framesUntilNeighbourAt(5);
      walkTo(470);
      Phone.press('5');
      walkTo(200);
      framesUntilNeighbourAt(1);
      assertEquals(0, world.prankCount);
      assertFalse(Trap.triggered);
      for (int i = 0; i < 200 && world.prankCount == 0; i++)
         Phone.frames(1);
      // The trap sprang at spot 9, with the neighbour in pose 5, the pranked pose.
      assertEquals(world.map.eventX[9], world.neighbor.x);
      assertEquals(5, world.neighbor.pose);
      assertTrue(Trap.triggered && world.watchMode && world.levelCleared);
      Phone.frames(25);
      // After the clear, play lasts 25 more frames; the 26th opens the level select on slot 2, the
      // next level.
      assertEquals(PLAY, GameScreen.state);
      Phone.frames(1);
      assertEquals(LEVEL_SELECT, GameScreen.state);
      assertEquals(2, GameScreen.cursor);
      GameScreen.bestLevel = 0;
      // Phone runs the emulator with a memory record store, so the reload reads what the clear
      // stored.
      GameScreen.loadProgress();
      assertEquals(1, GameScreen.bestLevel);
   }

   @Test
   public void clearingTheLastLevelCongratulatesThenTheMainMenu() throws Exception
   {
      startLevel(5);
      // Woody stays outside: the four traps are set for him
      int[] reds = {9, 11, 13, 4};
      for (int i = 0; i < reds.length; i++)
         world.events.addElement(new Trap(reds[i]));
      // Woody does nothing, so the loop runs until the four added traps have sprung.
      for (int i = 0; i < 2000 && !world.levelCleared; i++)
         Phone.frames(1);
      assertEquals(4, world.prankCount);
      Phone.frames(26);
      // After the last level, COMPLETED comes 26 frames after the clear, where another level would
      // return to the level select.
      assertEquals(COMPLETED, GameScreen.state);
      Phone.frames(21);
      assertEquals(MAIN_MENU, GameScreen.state);
   }

   /** Goes in and walks right into the neighbour. */
   private static void getCaught()
   {
      goIn();
      // RIGHT is not released, so Woody keeps walking until the neighbour catches him.
      Phone.screen.keyPressed(Phone.RIGHT);
      for (int i = 0; i < 100 && !world.failed; i++)
         Phone.frames(1);
   }

   @Test
   public void caughtThenRetryRestartsTheLevelOrAsksBeforeTheMenu() throws Exception
   {
      startLevel(0);
      getCaught();
      assertTrue(world.inputLocked);
      Phone.frames(20);
      assertFalse(world.showRetryMenu);
      Phone.frames(1);
      // The retry menu appears on the 21st frame after the catch.
      assertTrue(world.showRetryMenu);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      // DOWN and then FIRE pick the menu entry, which first asks for confirmation. RIGHT_SOFT
      // declines and play resumes.
      assertEquals(BACK_TO_MENU, GameScreen.state);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(PLAY, GameScreen.state);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      // UP then FIRE is retry. It replays the storyboard and resets the level.
      assertEquals(STORYBOARD, GameScreen.state);
      Phone.frames(31);
      assertEquals(PLAY, GameScreen.state);
      assertFalse(world.failed || world.showRetryMenu || world.player.inside);
      // Retry also restores the map's items, so slot 8 holds 2 again.
      assertEquals(2, world.map.items[8]);
      assertEquals(40, world.player.x);
      getCaught();
      Phone.frames(21);
      Phone.press(Phone.DOWN);
      Phone.press('5');
      Phone.press(Phone.LEFT_SOFT);
      // On the second catch, '5' picks the menu entry like FIRE, and LEFT_SOFT confirms.
      assertEquals(MAIN_MENU, GameScreen.state);
   }

   @Test
   public void timeRunningOutFailsTheLevel() throws Exception
   {
      startLevel(0);
      Phone.frames(1123);
      assertFalse(world.failed);
      Phone.frames(1);
      // Level 0's clock runs out exactly 1124 frames after startLevel returns.
      assertTrue(world.failed);
   }

   @Test
   public void noCatchOnTheOtherFloorOrWhilePranked() throws Exception
   {
      startLevel(0);
      goIn();
      world.player.x = world.neighbor.x;
      world.player.floor = 1;
      Phone.frames(1);
      // Sharing the neighbour's x is not a catch while Woody is on floor 1.
      assertFalse(world.failed);
      world.player.floor = 0;
      world.player.x = world.neighbor.x;
      // Pose 5 is the pose a sprung trap leaves the neighbour in.
      world.neighbor.pose = 5;
      GameScreen.state = PLAY;
      Phone.frames(1);
      assertFalse(world.failed);
      world.neighbor.pose = 0;
      Phone.frames(1);
      // The same spot on the same floor with pose 0 is a catch on the very next frame.
      assertTrue(world.failed);
   }

   @Test
   public void itemsAreTakenOnlyAtGreenArrowsAndSetOnlyAtRedOnes() throws Exception
   {
      startLevel(2);
      goIn();
      walkTo(220);
      Phone.press(Phone.FIRE);
      assertEquals(1, world.player.items.size());
      Phone.press(Phone.FIRE);
      // 220 is a green arrow: FIRE takes its item, and a second FIRE there sets nothing.
      assertEquals(0, world.events.size());
      walkTo(330);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      // At 330, neither UP nor FIRE takes anything.
      assertEquals(1, world.player.items.size());
      walkTo(470);
      Phone.press(Phone.UP);
      assertEquals(0, world.events.size());
      Phone.press(Phone.FIRE);
      assertEquals(1, world.events.size());
      // At the red arrow at 470, UP sets nothing. FIRE sets the held item as a trap and uses it
      // up.
      assertEquals(0, world.player.items.size());
      walkTo(560);
      Phone.press(Phone.UP);
      walkTo(470);
      Phone.press(Phone.FIRE);
      assertEquals(1, world.events.size());
      // With a new item from 560, a second FIRE at 470 adds no trap, because the arrow already
      // holds one.
      assertEquals(1, world.player.items.size());
   }

   @Test
   public void pauseFreezesTheWorldAndResumesTheMusic() throws Exception
   {
      startLevel(0);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(PAUSED, GameScreen.state);
      int frame = world.frameCount;
      Phone.frames(10);
      // While the game is paused, frameCount does not advance.
      assertEquals(frame, world.frameCount);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(PLAY, GameScreen.state);
      Phone.screen.hideNotify();
      assertEquals(PAUSED, GameScreen.state);
      // Hiding the screen pauses the game just as RIGHT_SOFT does, and it stops the music (-1).
      assertEquals(-1, SoundManager.playing);
      Phone.press(Phone.RIGHT_SOFT);
      // Resuming plays track 0 again.
      assertEquals(0, SoundManager.playing);
   }

   @Test
   public void stageMenuContinuesOrOpensSoundRulesAndTheMainMenu() throws Exception
   {
      startLevel(0);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(STAGE_MENU, GameScreen.state);
      Phone.press(Phone.FIRE);
      // The first entry, continue, goes to PAUSED and not straight back to PLAY.
      assertEquals(PAUSED, GameScreen.state);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.press(Phone.LEFT_SOFT);
      byte[] opens = {SOUND, RULES, BACK_TO_MENU};
      int[] back = {Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT};
      for (int i = 0; i < opens.length; i++)
      {
         // The cursor is on the first entry each time the stage menu comes back, so entry i+1
         // takes i+1 presses of RIGHT.
         for (int j = 0; j <= i; j++)
            Phone.press(Phone.RIGHT);
         Phone.press(Phone.FIRE);
         assertEquals(opens[i], GameScreen.state);
         Phone.press(back[i]);
         assertEquals(STAGE_MENU, GameScreen.state);
      }
      // LEFT from the first entry reaches the main-menu entry.
      Phone.press(Phone.LEFT);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(MAIN_MENU, GameScreen.state);
   }
}
