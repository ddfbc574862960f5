/**
 * The storyboard shown while a level loads: a bar that fills step by step.
 */
final class Cutscene
{
   static void draw(int step, int maxSteps, int cx, int cy)
   {
      SpriteRenderer.drawRect((byte) 1, cx - 60, cy, 120, 10, false, 20, 0xf8dc9f, 1);
      SpriteRenderer.drawRect(
         (byte) 1, cx - 60, cy, 120 * step / maxSteps, 10, true, 20, 0xf8dc9f, 1);
   }
}
