import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level being played: the house, Woody, the neighbour, the traps set (events), the clock, and
 * the HUD. GameScreen resets it at storyboard step 5 and calls update and render once a frame.
 */
final class GameWorld
{
   /**
    * Per level, 0 to 5 and the tutorial (6): pranks needed, seconds, then the neighbour's routine
    * as pairs of a spot and the frames he stays there.
    */
   private static final short[][] LEVELS =
   {
      {1, 90, 1, 120, 9, 30, 5, 120},
      {2, 120, 1, 100, 9, 30, 5, 80, 11, 30},
      {2, 120, 2, 100, 4, 30, 10, 100, 13, 30},
      {3, 160, 1, 80, 9, 30, 5, 60, 13, 30, 2, 80, 4, 30},
      {3, 170, 10, 80, 4, 30, 2, 60, 11, 30, 5, 60, 9, 30, 1, 60},
      {4, 180, 1, 60, 9, 30, 5, 50, 11, 30, 13, 30, 2, 60, 4, 30, 10, 60},
      {1, 600, 10, 300, 4, 40, 2, 100}
   };
   /** How near the neighbour must come to catch Woody. */
   private static final int CATCH = 20;
   int frameCount;
   int clearedFrame;
   int prankCount;
   /** The neighbour's place in his routine. */
   int eventIndex;
   boolean levelCleared;
   boolean failed;
   boolean showRetryMenu;
   boolean inputLocked;
   /** The camera follows the neighbour. */
   boolean watchMode;
   boolean hintShown;
   Vector events = new Vector();
   Player player = new Player(this);
   Neighbor neighbor = new Neighbor();
   TileMap map = new TileMap();
   private int timeLeft;
   private int failedFrame;

   int nextSpot()
   {
      return LEVELS[Camera.level][2 + 2 * eventIndex];
   }

   int stay()
   {
      return LEVELS[Camera.level][3 + 2 * eventIndex];
   }

   int routineLength()
   {
      return (LEVELS[Camera.level].length - 2) / 2;
   }

   /** The neighbour was pranked; the last prank the level needs clears it. */
   void pranked()
   {
      prankCount++;
      watchMode = true;
      if (prankCount >= LEVELS[Camera.level][0] && !failed)
      {
         levelCleared = true;
         clearedFrame = frameCount;
         inputLocked = true;
      }
   }

   void update()
   {
      short[] level = LEVELS[Camera.level];
      if (frameCount++ == 0)
      {
         timeLeft = level[1] * 25 / 2;
         neighbor.x = map.eventX[level[2]];
         neighbor.floor = Collision.eventTable[level[2]][0];
      }
      player.update();
      // While a tutorial tip is up only Woody's wait goes on.
      if (Camera.level != 6 || !GameScreen.actionDone)
      {
         neighbor.update(this);
         if (failed)
            showRetryMenu = frameCount - failedFrame > 20;
         else if (!levelCleared && (caught() || --timeLeft <= 0))
         {
            failed = true;
            inputLocked = true;
            failedFrame = frameCount;
         }
      }
      Actor seen = watchMode ? neighbor : player;
      Camera.x = Math.max(0, Math.min(seen.x - GameScreen.screenWidth / 2,
         map.width - GameScreen.screenWidth));
   }

   /** He meets Woody inside, on his floor, while no prank holds him. */
   private boolean caught()
   {
      return player.inside && neighbor.pose != Neighbor.PRANKED && neighbor.floor == player.floor
         && Math.abs(neighbor.x - player.x) < CATCH;
   }

   void render()
   {
      map.render(events);
      player.draw(43, player.actionId, 24, 48, map.floorY(player.floor), 30);
      neighbor.draw(44, neighbor.pose, 32, 56, map.floorY(neighbor.floor), 31);
      int left = Camera.x, top = Camera.y;
      int w = GameScreen.screenWidth, h = GameScreen.screenHeight;
      // the minimap: upstairs above the ground floor, Woody blue, the neighbour red
      SpriteRenderer.drawRect((byte) 1, left + 40, top + 4, 160, 26, false, 20, 0xffffff, 90);
      mark(player, 0x3060ff);
      mark(neighbor, 0xff3030);
      text(prankCount + "/" + LEVELS[Camera.level][0], left + w - 4, top + 4,
         Graphics.TOP | Graphics.RIGHT);
      text(String.valueOf(timeLeft * 2 / 25), left + 4, top + 4, Graphics.TOP | Graphics.LEFT);
      SpriteRenderer.drawSpriteRegion(Collision.eventTable[nextSpot()][2], left + 4, top + h - 4,
         0, 0, 24, 24, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 90);
      if (player.items.size() > 0)
         SpriteRenderer.drawSpriteRegion(64, left + w - 4, top + h - 4,
            (((Integer) player.items.elementAt(player.chosen)).intValue() - 1) * 20, 0, 20, 20,
            Graphics.BOTTOM | Graphics.RIGHT, (byte) 0, 90);
      if (!hintShown)
      {
         text("完成" + LEVELS[Camera.level][0] + "次恶作剧", left + w / 2, top + 60,
            Graphics.TOP | Graphics.HCENTER);
         hintShown = frameCount > 40;
      }
      if (Camera.level == 6 && GameScreen.actionDone)
         GameScreen.showHelpText(Math.max(left - 52, Math.min(player.x - 113, left + w - 174)),
            map.floorY(player.floor) - 52);
      if (showRetryMenu)
      {
         SpriteRenderer.drawRect((byte) 1, left + w / 2, top + h / 2, 120, 70, true, 3, 0, 95);
         text("重新开始", left + w / 2, top + h / 2 - 20, Graphics.TOP | Graphics.HCENTER);
         text("返回菜单", left + w / 2, top + h / 2 + 5, Graphics.TOP | Graphics.HCENTER);
         text(">", left + w / 2 - 40, top + h / 2 - 20 + 25 * GameScreen.cursor,
            Graphics.TOP | Graphics.LEFT);
      }
   }

   private void mark(Actor a, int color)
   {
      SpriteRenderer.drawRect((byte) 1, Camera.x + 40 + a.x * 160 / map.width,
         Camera.y + (a.floor == 1 ? 10 : 22), 4, 4, true, 3, color, 91);
   }

   private static void text(String s, int x, int y, int anchor)
   {
      SpriteRenderer.drawText((byte) 4, s, x, y, anchor, 0xffff00, 96);
   }
}
