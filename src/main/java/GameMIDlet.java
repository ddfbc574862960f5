import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: loads the saved progress, shows the GameScreen and repaints it every 80 ms (12.5
 * frames a second) until quit.
 */
public final class GameMIDlet extends MIDlet implements Runnable
{
   /** The "more games" portal of the dialogs' footer. */
   private static final String PORTAL = "http://wap.portal.example";
   static GameMIDlet instance;
   private static volatile boolean running;
   private GameScreen screen;

   protected void startApp()
   {
      if (screen != null)
         return;
      instance = this;
      GameScreen.loadProgress();
      screen = new GameScreen();
      Display.getDisplay(this).setCurrent(screen);
      running = true;
      new Thread(this).start();
   }

   protected void pauseApp()
   {
   }

   protected void destroyApp(boolean unconditional)
   {
      running = false;
   }

   public void run()
   {
      while (running)
      {
         screen.repaint();
         screen.serviceRepaints();
         try
         {
            Thread.sleep(80);
         }
         catch (InterruptedException e)
         {
            return;
         }
      }
   }

   /** Ends the game; when the player chose the portal it is handed to the phone first. */
   static void quit()
   {
      running = false;
      if (GameScreen.openPortal)
      {
         try
         {
            instance.platformRequest(PORTAL);
         }
         catch (ConnectionNotFoundException e)
         {
            e.printStackTrace();
         }
      }
      instance.notifyDestroyed();
   }
}
