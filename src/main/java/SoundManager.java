import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music: three looping MIDI tracks, "/music0.mid" to "/music2.mid". A phone that cannot play
 * them leaves the game silent.
 */
final class SoundManager
{
   /** 0 sound on, 1 sound off. */
   static int menuSelection;
   /** The track looping now, -1 for none. */
   static int playing = -1;
   private static Player[] players = new Player[3];

   SoundManager()
   {
      for (int i = 0; i < players.length; i++)
      {
         try
         {
            players[i] = Manager.createPlayer(
               getClass().getResourceAsStream("/music" + i + ".mid"), "audio/midi");
            players[i].setLoopCount(-1);
         }
         catch (Exception e)
         {
            players[i] = null;
         }
      }
   }

   static void playMusic(int track)
   {
      if (menuSelection != 0)
         return;
      stop();
      playing = track;
      try
      {
         players[track].start();
      }
      catch (Exception e)
      {
         // no audio device: the game stays silent
      }
   }

   static void stop()
   {
      if (playing < 0)
         return;
      try
      {
         players[playing].stop();
      }
      catch (Exception e)
      {
         // nothing was playing
      }
      playing = -1;
   }
}
