import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A figure in the house: Woody or the neighbour.
 */
class Actor
{
   /** World x of the feet. */
   int x;
   /** 0 the ground floor, 1 upstairs. */
   int floor;
   byte state;
   byte pose;
   boolean active;
   /** -1 facing left, 1 facing right. */
   int dir = 1;
   /** Frames since the state was set. */
   int time;

   void setState(byte s)
   {
      state = s;
      time = 0;
   }

   /** Queues row of the sprite sheet group, cells w by h, standing at y. */
   void draw(int group, int row, int w, int h, int y, int depth)
   {
      SpriteRenderer.drawSpriteRegion(
         group, x, y, 0, row * h, w, h, Graphics.BOTTOM | Graphics.HCENTER,
         (byte) (dir < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE), depth);
   }
}
