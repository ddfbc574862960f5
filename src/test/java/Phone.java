import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless mode and plays the phone's part: a headless display
 * never paints, so frames are painted here onto an offscreen image, one paint a frame.
 */
class Phone
{
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
      RIGHT_SOFT = -7, BACKSPACE = -8, STAR = 42;
   static GameScreen screen;
   static Image image;

   /**
    * A new emulator running GameMIDlet. Its frame loop is stopped once the screen is current, so
    * the test paints every frame itself, from the splash's first.
    */
   static GameScreen start() throws InterruptedException
   {
      screen = null;
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
      // setCurrent takes effect on MicroEmulator's event thread
      for (int i = 0; i < 100 && screen == null; i++)
      {
         Thread.sleep(20);
         screen = (GameScreen) Display.getDisplay(GameMIDlet.instance).getCurrent();
      }
      GameMIDlet.instance.destroyApp(true);
      Thread.sleep(200);
      GameScreen.changeState((byte) 0);
      image = Image.createImage(240, 320);
      return screen;
   }

   static GameWorld world() throws Exception
   {
      Field f = GameScreen.class.getDeclaredField("world");
      f.setAccessible(true);
      return (GameWorld) f.get(null);
   }

   static void frames(int n)
   {
      for (int i = 0; i < n; i++)
         screen.paint(image.getGraphics());
   }

   /** A key pressed and released, then one frame. */
   static void press(int code)
   {
      screen.keyPressed(code);
      screen.keyReleased(code);
      frames(1);
   }

   /** A key held for n frames. */
   static void hold(int code, int n)
   {
      screen.keyPressed(code);
      frames(n);
      screen.keyReleased(code);
   }

   /** A new start, through the splash to the main menu shown. */
   static void mainMenu() throws InterruptedException
   {
      start();
      frames(48);
   }
}
