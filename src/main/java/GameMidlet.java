import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
  protected final void startApp()
  {
    GameCanvas canvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    new Thread(canvas).start();
  }

  protected final void pauseApp()
  {
  }

  protected final void destroyApp(boolean unconditional)
  {
  }
}
