/**
 * The view: the level being played and the top-left of the screen in world pixels.
 */
final class Camera
{
   /** 0 to 5 the levels, 6 the tutorial. */
   static byte level;
   static int x, y;
}
