import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The house, read from a map resource of whole numbers ('#' starts a comment): the tile group,
 * tile width and height, the column count, a row of tile numbers upstairs and one for the ground
 * floor, then the spot count and each spot as x and its Collision.eventTable row.
 */
final class TileMap
{
   int tileGroup;
   /** Width in world pixels. */
   int width;
   int[] eventX;
   /** The item lying at each spot, 0 where none. */
   int[] items;
   private int tileW, tileH;
   private int[][] tiles;

   void clear()
   {
      eventX = null;
      items = null;
      tiles = null;
   }

   void load(String name)
   {
      int[] a;
      try
      {
         a = numbers(getClass().getResourceAsStream("/" + name));
      }
      catch (IOException e)
      {
         e.printStackTrace();
         return;
      }
      tileGroup = a[0];
      tileW = a[1];
      tileH = a[2];
      tiles = new int[2][a[3]];
      width = a[3] * tileW;
      int p = 4;
      for (int r = 0; r < 2; r++)
         for (int c = 0; c < a[3]; c++)
            tiles[r][c] = a[p++];
      int spots = a[p++];
      eventX = new int[spots];
      items = new int[spots];
      Collision.eventTable = new int[spots][];
      Collision.eventX = eventX;
      for (int i = 0; i < spots; i++, p += 5)
      {
         eventX[i] = a[p];
         Collision.eventTable[i] = new int[] {a[p + 1], a[p + 2], a[p + 3], a[p + 4]};
         if (a[p + 2] == 1)
            items[i] = a[p + 4];
      }
   }

   private static int[] numbers(InputStream in) throws IOException
   {
      Vector v = new Vector();
      int c, n = 0;
      boolean digits = false, comment = false;
      while ((c = in.read()) >= 0)
      {
         if (c == '#')
            comment = true;
         else if (c == '\n')
            comment = false;
         if (!comment && c >= '0' && c <= '9')
         {
            n = n * 10 + c - '0';
            digits = true;
         }
         else if (digits)
         {
            v.addElement(new Integer(n));
            n = 0;
            digits = false;
         }
      }
      in.close();
      int[] a = new int[v.size()];
      for (int i = 0; i < a.length; i++)
         a[i] = ((Integer) v.elementAt(i)).intValue();
      return a;
   }

   /** The y the feet stand on: upstairs is the top row of tiles. */
   int floorY(int floor)
   {
      return (2 - floor) * tileH - 30;
   }

   /** Queues the tiles in view, the spots, and an arrow over each item (green) and each free red spot. */
   void render(Vector events)
   {
      int first = Camera.x / tileW;
      for (int r = 0; r < 2; r++)
         for (int c = first; c < tiles[r].length && c <= first + GameScreen.screenWidth / tileW; c++)
            SpriteRenderer.drawSpriteRegion(tileGroup, c * tileW, r * tileH, tiles[r][c] * tileW,
               0, tileW, tileH, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
      for (int i = 0; i < eventX.length; i++)
      {
         int[] spot = Collision.eventTable[i];
         int y = floorY(spot[0]);
         SpriteRenderer.drawSprite(
            spot[2], eventX[i], y, Graphics.BOTTOM | Graphics.HCENTER, (byte) 0, 10);
         int color = 0;
         if (items[i] > 0)
            color = 0x00ff00;
         else if (spot[1] == 1 && spot[3] == 0 && Trap.at(events, i) == null)
            color = 0xff0000;
         if (color != 0)
            SpriteRenderer.drawText((byte) 4, "▼", eventX[i], y - 50,
               Graphics.BOTTOM | Graphics.HCENTER, color, 20);
      }
   }
}
