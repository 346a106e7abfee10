import static org.junit.Assert.assertEquals;

import org.junit.Test;

// the start as the phone drives it, in a JVM of its own, as the game loop it starts runs on
public class GameMidletTest
{
  @Test
  public void resumeAfterPauseGoesOnWithTheOneGameLoop()
  {
    // The headless emulator must be up before the canvas touches lcdui.
    org.microemu.app.Headless.main(new String[0]);
    GameMidlet midlet = new GameMidlet();
    midlet.startApp();
    // The count is taken after the first start, so the game thread is included. A second thread
    // would raise it.
    int threads = Thread.activeCount();
    midlet.pauseApp();
    midlet.startApp();
    assertEquals(threads, Thread.activeCount());
  }
}
