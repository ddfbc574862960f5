import java.util.Vector;

/**
 * A prank Woody set at a red-arrow spot, waiting for the neighbour to come to that spot.
 */
final class Trap
{
   /** True while a prank plays on the neighbour. */
   static boolean triggered;
   final int spot;
   boolean fired;

   Trap(int spot)
   {
      this.spot = spot;
   }

   /** The trap set at that spot, null where none. */
   static Trap at(Vector events, int spot)
   {
      for (int i = 0; i < events.size(); i++)
         if (((Trap) events.elementAt(i)).spot == spot)
            return (Trap) events.elementAt(i);
      return null;
   }
}
