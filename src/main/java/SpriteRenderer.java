/*
 * Keeps one frame's draw commands in parallel arrays that share the index count: the kind, a
 * nine-int box of numbers, the image or string, the depth, and order, which starts as each entry's
 * own index for the depth sort to rearrange. Sprite groups are cached in images by id and loaded
 * the first time any sprite draw asks for them; removeGroupResources and gc drop them again. An
 * entry holds only ints, one image reference and one string, so render needs nothing but the
 * Graphics and the entry's index.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frame's draw queue and the cache of sprite groups. Each draw call appends one entry with its
 * depth; GameScreen sorts the entries by depth and calls render for each. A group id names the
 * image resource "/<id>.png".
 */
final class SpriteRenderer
{
   /**
    * The capacity of every per-entry array, so the most entries one frame can hold.
    */
   private static final int MAX = 256;
   /**
    * Kind 0 is fixed here; the other kinds come from the callers: render treats 4 as text, 2 as an
    * arc, and any other value as a rectangle.
    */
   private static final byte SPRITE = 0;
   static int count;
   static int[] depth = new int[MAX];
   static int[] order = new int[MAX];
   private static byte[] kind = new byte[MAX];
   /**
    * Nine slots per entry: the eight that queue writes plus the arc angle that only drawArc sets.
    */
   private static int[][] box = new int[MAX][9];
   private static Image[] entryImage = new Image[MAX];
   private static String[] text = new String[MAX];
   /**
    * Indexed by group id, so ids run from 0 to 127.
    */
   static Image[] images = new Image[128];

   static void addGroupResources(int group)
   {
      // A group loads only once; a failed load prints the trace and leaves the slot null, so the
      // next call tries again.
      if (images[group] == null)
      {
         try
         {
            images[group] = Image.createImage("/" + group + ".png");
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
   }

   static void removeGroupResources(int group)
   {
      images[group] = null;
   }

   static void gc()
   {
      for (int i = 0; i < images.length; i++)
         images[i] = null;
   }

   static void addLayerResources(int group, int count)
   {
      // Loads count groups with consecutive ids, e.g. group 10 with count 3 loads 10, 11 and 12.
      for (int i = 0; i < count; i++)
         addGroupResources(group + i);
   }

   static void drawSprite(int group, int x, int y, int anchor, byte transform, int depth)
   {
      // Loading has to come first, because the region drawn is the whole image and its size is
      // read from it.
      addGroupResources(group);
      drawSpriteRegion(group, x, y, 0, 0, images[group].getWidth(), images[group].getHeight(),
         anchor, transform, depth);
   }

   static void drawSpriteRect(
      int group, int x, int y, byte[] rect, int anchor, byte transform, int depth)
   {
      drawSpriteRegion(group, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
   }

   static void drawSpriteRegion(
      int group, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform,
      int depth)
   {
      addGroupResources(group);
      // Stored under count before queue advances count, so the image lines up with the entry queue
      // fills.
      entryImage[count] = images[group];
      queue(SPRITE, x, y, w, h, srcX, srcY, transform, anchor, depth);
   }

   static void drawRect(
      byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth)
   {
      queue(kind, x, y, w, h, fill ? 1 : 0, color, 0, anchor, depth);
   }

   static void drawArc(
      byte kind, int x, int y, int w, int h, int start, int arc, boolean fill, int anchor,
      int color, int depth)
   {
      // Written before queue because queue fills only slots 0 to 7 of the entry at count and then
      // moves count on.
      box[count][8] = arc;
      queue(kind, x, y, w, h, fill ? 1 : 0, color, start, anchor, depth);
   }

   static void drawText(byte kind, String s, int x, int y, int anchor, int color, int depth)
   {
      // Set under count before queue advances it, in the same way as the sprite's image.
      text[count] = s;
      queue(kind, x, y, 0, 0, 0, color, 0, anchor, depth);
   }

   private static void queue(
      byte k, int x, int y, int w, int h, int a, int b, int c, int anchor, int d)
   {
      int[] e = box[count];
      e[0] = x;
      e[1] = y;
      e[2] = w;
      e[3] = h;
      e[4] = a;
      e[5] = b;
      e[6] = c;
      e[7] = anchor;
      kind[count] = k;
      // Each entry starts in its own place in order; only depth decides where it ends up.
      order[count] = count;
      depth[count] = d;
      count++;
   }

   /**
    * Draws entry i. Sprites keep {x, y, w, h, srcX, srcY, transform, anchor}; the shapes keep
    * {x, y, w, h, fill, color, start angle, anchor, arc angle}; text keeps x, y, color and anchor.
    */
   static void render(Graphics g, int i)
   {
      int[] e = box[i];
      if (kind[i] == SPRITE)
      {
         // drawRegion applies the anchor and the transform itself, so sprites need none of the
         // adjustment below.
         g.drawRegion(entryImage[i], e[4], e[5], e[2], e[3], e[6], e[0], e[1], e[7]);
         return;
      }
      g.setColor(e[5]);
      if (kind[i] == 4)
      {
         g.setFont(GameScreen.font);
         g.drawString(text[i], e[0], e[1], e[7]);
         return;
      }
      // drawRect, fillRect and the arc calls take a top-left corner, so the anchor is applied by
      // hand: a 20 by 20 box at 140,140 with HCENTER|VCENTER starts at 130,130.
      int x = e[0], y = e[1];
      if ((e[7] & Graphics.HCENTER) != 0)
         x -= e[2] / 2;
      else if ((e[7] & Graphics.RIGHT) != 0)
         x -= e[2];
      if ((e[7] & Graphics.VCENTER) != 0)
         y -= e[3] / 2;
      else if ((e[7] & Graphics.BOTTOM) != 0)
         y -= e[3];
      // Slot 4 holds 1 for a filled shape and 0 for an outline.
      if (kind[i] == 2 && e[4] == 1)
         g.fillArc(x, y, e[2], e[3], e[6], e[8]);
      else if (kind[i] == 2)
         g.drawArc(x, y, e[2], e[3], e[6], e[8]);
      else if (e[4] == 1)
         g.fillRect(x, y, e[2], e[3]);
      else
         g.drawRect(x, y, e[2], e[3]);
   }
}
