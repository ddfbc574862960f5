/**
 * The grumpy neighbour: walks his level's routine from spot to spot, taking the stairs door when
 * the next spot is on the other floor, and stays a while at each. A trap waiting at the spot he
 * comes to pranks him (pose 5).
 */
final class Neighbor extends Actor
{
   private static final int SPEED = 3;
   private static final byte WALK = 1;
   static final byte PRANKED = 5;
   private static final int PRANK_FRAMES = 40;
   /** Frames left to stay where he is. */
   private int wait;

   void init()
   {
      pose = 0;
      wait = 0;
      dir = -1;
      setState((byte) 0);
      Trap.triggered = false;
   }

   void update(GameWorld world)
   {
      if (wait > 0)
      {
         if (--wait == 0)
         {
            Trap.triggered = false;
            pose = 0;
            world.eventIndex = (world.eventIndex + 1) % world.routineLength();
         }
         return;
      }
      int spot = world.nextSpot();
      pose = WALK;
      if (floor != Collision.eventTable[spot][0])
      {
         if (walkTo(world.map.eventX[Collision.find(2, floor)]))
            floor = Collision.floorTrigger(floor);
      }
      else if (walkTo(world.map.eventX[spot]))
      {
         pose = 0;
         wait = world.stay();
         Trap trap = Trap.at(world.events, spot);
         if (trap != null && !trap.fired)
         {
            trap.fired = true;
            Trap.triggered = true;
            pose = PRANKED;
            wait = PRANK_FRAMES;
            world.pranked();
         }
      }
   }

   /** One step toward tx; true once he stands there. */
   private boolean walkTo(int tx)
   {
      if (Math.abs(tx - x) <= SPEED)
      {
         x = tx;
         return true;
      }
      dir = tx < x ? -1 : 1;
      x += dir * SPEED;
      return false;
   }
}
