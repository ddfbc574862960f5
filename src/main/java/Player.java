import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Woody: walks while a direction key is held, goes in at the front door, changes floor at a
 * stairs door, takes items at green arrows and sets the chosen one as a trap at a red arrow.
 */
final class Player extends Actor
{
   private static final int SPEED = 6;
   private static final byte STAND = 0;
   private static final byte WALK = 1;
   static final byte TAKE = 2;
   static final byte GO_IN = 7;
   static final byte WAIT = 10;
   /** The sprite row drawn. */
   int actionId;
   int lastEventFrame;
   /** True once through the front door; the door closes behind him. */
   boolean inside;
   /** The items carried, as Integer ids; chosen indexes them. */
   Vector items = new Vector();
   int chosen;
   private int poseTime;
   private final GameWorld world;

   Player(GameWorld world)
   {
      this.world = world;
   }

   /** Back outside the house, before the front door, carrying nothing. */
   void reset()
   {
      x = 40;
      floor = 0;
      dir = 1;
      inside = false;
      active = false;
      pose = 0;
      actionId = 0;
      lastEventFrame = 0;
      items.removeAllElements();
      chosen = 0;
      setState(STAND);
   }

   void keyPressed(int key)
   {
      // In watch mode any key brings the camera back and does nothing else.
      if (world.watchMode)
      {
         world.watchMode = false;
         return;
      }
      int spot = Collision.spotAt(x, floor);
      int kind = spot < 0 ? 0 : Collision.eventTable[spot][1];
      switch (key)
      {
         case Canvas.LEFT:
         case Canvas.KEY_NUM4:
            dir = -1;
            active = true;
            break;
         case Canvas.RIGHT:
         case Canvas.KEY_NUM6:
            dir = 1;
            active = true;
            break;
         case Canvas.UP:
         case Canvas.KEY_NUM2:
            if (kind == 3 && !inside)
            {
               inside = true;
               setState(GO_IN);
            }
            else if (kind == 2)
               floor = Collision.floorTrigger(floor);
            else
               take(spot);
            break;
         case Canvas.FIRE:
         case Canvas.KEY_NUM5:
            if (!take(spot) && kind == 1 && Collision.eventTable[spot][3] == 0
               && Trap.at(world.events, spot) == null && items.size() > 0)
            {
               world.events.addElement(new Trap(spot));
               items.removeElementAt(chosen);
               chosen = 0;
               pose = TAKE;
               poseTime = 0;
            }
            break;
         case Canvas.KEY_NUM1:
            if (items.size() > 0)
               chosen = (chosen + items.size() - 1) % items.size();
            break;
         case Canvas.KEY_NUM3:
            if (items.size() > 0)
               chosen = (chosen + 1) % items.size();
            break;
         case Canvas.KEY_STAR:
            world.watchMode = true;
            break;
      }
   }

   void keyReleased(int key)
   {
      if (key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.KEY_NUM4
         || key == Canvas.KEY_NUM6)
         active = false;
   }

   /** Picks up the item lying at a green arrow; false where there is none. */
   private boolean take(int spot)
   {
      if (spot < 0 || world.map.items[spot] == 0)
         return false;
      items.addElement(new Integer(world.map.items[spot]));
      world.map.items[spot] = 0;
      pose = TAKE;
      poseTime = 0;
      return true;
   }

   void update()
   {
      time++;
      if (pose == TAKE && ++poseTime > 6)
         pose = 0;
      // A tutorial tip holds him until GameScreen lets it go.
      if (state == WAIT)
      {
         if (!GameScreen.actionDone)
            setState(STAND);
         return;
      }
      if (state != GO_IN || time > 8)
      {
         if (active && !world.inputLocked)
         {
            int door = world.map.eventX[Collision.find(3, 0)];
            x = Math.max(inside ? door : 0,
               Math.min(x + dir * SPEED, inside ? world.map.width - 20 : door));
         }
         state = active ? WALK : STAND;
      }
      actionId = pose == TAKE ? TAKE : state;
   }
}
