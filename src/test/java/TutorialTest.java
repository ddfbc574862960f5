/*
 * Plays the tutorial with Phone's driver. startTutorial picks slot 0 and waits out the 31-frame
 * storyboard. The walks stop whenever GameScreen.actionDone raises a tip, which holds Woody until
 * FIRE, and tutorialStep tells which tip is up. startTutorial sets the static world that the
 * helpers and tests read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial (level 6) from slot 0 of the level select, by keys and frames. */
public class TutorialTest
{
   private static GameWorld world;

   private static void startTutorial() throws Exception
   {
      Phone.mainMenu();
      Phone.press(Phone.FIRE);
      // UP moves from the slot where the select opens to slot 0, the tutorial.
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      // State 11 is the storyboard, as in PlayTest.
      assertEquals(11, GameScreen.state);
      Phone.frames(31);
      world = Phone.world();
      assertEquals(6, Camera.level);
   }

   /** Holds LEFT or RIGHT until a tip comes up or Woody is within a step of x. */
   private static void walkTo(int x)
   {
      int key = x < world.player.x ? Phone.LEFT : Phone.RIGHT;
      Phone.screen.keyPressed(key);
      // A tip ends the walk early, so the caller checks which step it is.
      for (int i = 0; i < 200 && !GameScreen.actionDone && Math.abs(world.player.x - x) > 3; i++)
         Phone.frames(1);
      Phone.screen.keyReleased(key);
   }

   /** The tip of step n is up and holds Woody; FIRE lets him go. */
   private static void tip(int n)
   {
      assertTrue(GameScreen.actionDone);
      assertEquals(n, GameScreen.tutorialStep);
      Phone.frames(1);
      Phone.press(Phone.FIRE);
      assertFalse(GameScreen.actionDone);
   }

   @Test
   public void theSevenTipsComeInOrderAndTheLastReturnsToSlotOne() throws Exception
   {
      startTutorial();
      tip(0);
      walkTo(120);
      Phone.press(Phone.UP);
      // UP at the door puts Woody in state 10 with action 14. Tip 1 comes up after that state has
      // lasted three frames.
      assertEquals(10, world.player.state);
      assertEquals(14, world.player.actionId);
      Phone.frames(3);
      assertEquals(10, world.player.state);
      tip(1);
      Phone.frames(1);
      assertEquals(0, world.player.state);
      walkTo(860);
      // The walk was cut short at a tip that stops Woody.
      assertFalse(world.player.active);
      tip(2);
      walkTo(860);
      Phone.press(Phone.UP);
      walkTo(505);
      Phone.press(Phone.UP);
      tip(3);
      walkTo(338);
      tip(4);
      Phone.press('5');
      walkTo(520);
      for (int i = 0; i < 300 && !GameScreen.actionDone; i++)
         Phone.frames(1);
      assertEquals(5, world.neighbor.pose);
      tip(5);
      for (int i = 0; i < 30 && !GameScreen.actionDone; i++)
         Phone.frames(1);
      // Spring of the trap raised tip 5. Afterwards the level clears and tip 6, the seventh, comes
      // up.
      assertTrue(world.levelCleared);
      assertEquals(6, GameScreen.tutorialStep);
      Phone.frames(1);
      Phone.press(Phone.FIRE);
      assertEquals(10, GameScreen.state);
      assertEquals(1, GameScreen.cursor);
      // The tutorial does not raise bestLevel.
      assertEquals(0, GameScreen.bestLevel);
   }

   @Test
   public void aTipPagesBetweenItsFirstAndLastLine() throws Exception
   {
      startTutorial();
      Phone.frames(1);
      Phone.press(Phone.LEFT);
      // LEFT on the first page stays at 0.
      assertEquals(0, GameScreen.cursor);
      for (int i = 0; i < 12; i++)
         Phone.press(Phone.RIGHT);
      // 59 characters, 6 a page
      assertEquals(9, GameScreen.cursor);
      Phone.press('4');
      assertEquals(8, GameScreen.cursor);
   }

   @Test
   public void theStairsTipFiresOnlyInsideItsRange() throws Exception
   {
      startTutorial();
      tip(0);
      walkTo(120);
      Phone.press(Phone.UP);
      tip(1);
      int stairs = world.map.eventX[6];
      int[] outside = {stairs - 25, stairs + 5};
      for (int i = 0; i < outside.length; i++)
      {
         world.player.x = outside[i];
         Phone.frames(1);
         assertFalse(GameScreen.actionDone);
      }
      world.player.x = stairs - 24;
      Phone.frames(1);
      // The tip fires from 24 left of the stairs spot. At 25 left or 5 right it stays down.
      assertTrue(GameScreen.actionDone);
   }
}
