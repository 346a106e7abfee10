/*
 * Each call builds and starts its own MMAPI Player from a MIDI resource; nothing keeps the player,
 * and failures are only printed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{
  // plays /res/<id>.mid loops times
  public final void play(int id, int loops)
  {
    try
    {
      Player player = Manager.createPlayer(getClass().getResourceAsStream("/res/" + id + ".mid"), "audio/midi");
      player.setLoopCount(loops);
      player.start();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }
}
