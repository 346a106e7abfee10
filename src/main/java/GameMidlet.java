/*
 * Starts the game: the first startApp builds the canvas and its loop thread; later calls, as after
 * a pause, only show that canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
  private GameCanvas canvas;

  protected final void startApp()
  {
    if(canvas == null)
    {
      canvas = new GameCanvas();
      new Thread(canvas).start();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected final void pauseApp()
  {
  }

  protected final void destroyApp(boolean unconditional)
  {
  }
}
