/**
 * The event spots of the house map, as TileMap.load reads them: one row per spot {floor, kind,
 * sprite group, extra}, and the spots' x. Kinds: 0 a place the neighbour goes to, 1 a prank spot
 * (extra: the item lying there, 0 for a red arrow where an item is set), 2 a stairs door (extra:
 * the floor it leads to), 3 the front door.
 */
final class Collision
{
   /** How far from a spot's x it can be used. */
   private static final int REACH = 12;
   static int[][] eventTable;
   static int[] eventX;

   /** The spot within reach of x on that floor, -1 where none. */
   static int spotAt(int x, int floor)
   {
      for (int i = 0; i < eventTable.length; i++)
         if (eventTable[i][0] == floor && Math.abs(eventX[i] - x) <= REACH)
            return i;
      return -1;
   }

   /** The kind of the spot within reach of x on that floor, 0 where none. */
   static int triggerAt(int x, int floor)
   {
      int i = spotAt(x, floor);
      return i < 0 ? 0 : eventTable[i][1];
   }

   /** The first spot of that kind on that floor, -1 where none. */
   static int find(int kind, int floor)
   {
      for (int i = 0; i < eventTable.length; i++)
         if (eventTable[i][0] == floor && eventTable[i][1] == kind)
            return i;
      return -1;
   }

   /** The floor that the stairs door on this floor leads to, -1 where there is none. */
   static int floorTrigger(int floor)
   {
      int i = find(2, floor);
      return i < 0 ? -1 : eventTable[i][3];
   }
}
