/*
 * Runs the game on one canvas: a thread repeats step, repaint and serviceRepaints every 70 ms;
 * step lets each unit of the current TileMap update, and paint draws the map, the units, a status
 * line and any open text box. Keys go to a battle first, then to open text, and otherwise to the
 * current unit while waitingInput holds. loadLevel resets the shared statics and builds the
 * TileMap, which sets currentUnit from the level's type-0 unit.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  public static int levelIndex;
  public static boolean battleActive;
  public static int mode;
  public static Image shadowImage;
  public Actor currentUnit;
  public Animation tipSheet;
  public Animation sleepSheet;
  public MusicPlayer musicPlayer;
  public boolean waitingInput;
  public TileMap map;
  String textLines[];
  private DialogueScript story;
  private Actor shownItem;
  private Actor foe;

  public GameCanvas()
  {
    try
    {
      shadowImage = Image.createImage("/res/shadow.png");
      tipSheet = new Animation(Image.createImage("/res/tip.png"), 6, 6);
      sleepSheet = new Animation(Image.createImage("/res/sleep.png"), 6, 6);
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
    musicPlayer = new MusicPlayer();
    // paint and keyReleased use currentUnit, which only the TileMap built here assigns.
    loadLevel(0, false, null);
  }

  private void loadLevel(int index, boolean loadSaved, Actor previous)
  {
    levelIndex = index;
    battleActive = false;
    mode = 0;
    waitingInput = true;
    try
    {
      map = new TileMap(this, index, loadSaved, previous);
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  public final void run()
  {
    while(true)
    {
      step();
      repaint();
      // serviceRepaints waits for paint to finish, so each 70 ms pause starts after a whole tick
      // is on screen.
      serviceRepaints();
      try
      {
        Thread.sleep(70);
      }
      catch(Exception exception)
      {
        exception.printStackTrace();
      }
    }
  }

  // one tick of play: every unit moves on, none while a battle is open
  public final synchronized void step()
  {
    if(battleActive)
      return;
    Vector units = map.units;
    // The identity check stops the loop once map.units is a different vector, as happens if an
    // update leads to a level load, so units of the old level get no further updates.
    for(int i = 0; i < units.size() && units == map.units; i++)
      ((Actor)units.elementAt(i)).update();

  }

  public final synchronized void paint(Graphics g)
  {
    int width = getWidth();
    int height = getHeight();
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    map.draw(g);
    Vector units = map.units;
    for(int i = 0; i < units.size(); i++)
    {
      Actor unit = (Actor)units.elementAt(i);
      if(unit != currentUnit)
        unit.draw(g, 0, 0, unit.slide);
    }

    currentUnit.draw(g, 0, 0, currentUnit.slide);
    g.setColor(0xffffff);
    g.drawString("HP " + currentUnit.hp + "/" + currentUnit.maxHp + "  GUN " + currentUnit.gun, 2, 2, Graphics.TOP | Graphics.LEFT);
    for(int i = 0; i < map.collectedItems.size(); i++)
      ((Actor)map.collectedItems.elementAt(i)).drawFlashing(g, width - 10 - i * 18, 20);

    String lines[] = textLines;
    // A battle shows its own two lines over any text; with no battle the box is drawn only in mode
    // 1.
    if(battleActive)
      lines = new String[]{"Battle! You " + currentUnit.hp + " hp, foe " + foe.hp + " hp", "FIRE: strike"};
    else
    if(mode != 1)
      return;
    int top = height - 52;
    g.setColor(0xffffff);
    g.fillRect(2, top, width - 4, 50);
    g.setColor(0);
    g.drawRect(2, top, width - 5, 49);
    int left = 6;
    if(shownItem != null && !battleActive)
    {
      shownItem.drawIcon(g, 14, top + 22);
      left = 26;
    }
    for(int i = 0; lines != null && i < lines.length; i++)
      g.drawString(lines[i] == null ? "" : lines[i], left, top + 4 + i * 15, Graphics.TOP | Graphics.LEFT);

  }

  protected final synchronized void keyPressed(int keyCode)
  {
    int action = getGameAction(keyCode);
    if(battleActive)
    {
      if(action == FIRE)
        strike();
      return;
    }
    if(mode == 1)
    {
      if(action == FIRE)
      {
        // With no script, as after showText, the first FIRE closes the box.
        textLines = story == null ? null : story.nextLine();
        if(textLines == null)
        {
          mode = 0;
          shownItem = null;
        }
      }
      return;
    }
    if(waitingInput)
      currentUnit.handleInput(keyCode, action);
  }

  protected final synchronized void keyReleased(int keyCode)
  {
    currentUnit.wake();
  }

  public final void setWaiting()
  {
    waitingInput = false;
  }

  public final void queueUnit(Actor unit)
  {
    unit.activate();
  }

  public final void showText(String text)
  {
    story = null;
    shownItem = null;
    textLines = new String[]{text};
    mode = 1;
  }

  public final void showStoryText(String path)
  {
    // showText(null) resets story and item and opens mode 1; the script's first line then replaces
    // the null placeholder, which paint would draw as an empty line.
    showText(null);
    story = new DialogueScript(path);
    textLines = story.nextLine();
  }

  public final void showPickup(Actor item)
  {
    item.hidden = true;
    showText(item.name);
    shownItem = item;
  }

  public final void startBattle(Actor hero, Actor enemy)
  {
    battleActive = true;
    foe = enemy;
    try
    {
      enemy.pause();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  // one exchange of a battle: the foe is hit first, then strikes back
  private void strike()
  {
    // Damage is 1 plus the striker's gun: a foe with 2 hp hit with gun 1 drops to 0 and fades
    // without striking back.
    foe.hp -= 1 + currentUnit.gun;
    if(foe.hp <= 0)
    {
      foe.clearOccupancy();
      foe.vanish();
      battleActive = false;
      return;
    }
    currentUnit.hp -= 1 + foe.gun;
    if(currentUnit.hp <= 0)
      loadLevel(levelIndex, true, null);
  }

  public final void nextLevel()
  {
    currentUnit.saveStats();
    int next = levelIndex + 1;
    InputStream test = getClass().getResourceAsStream("/res/l" + next + ".bin");
    // The next level exists only if its resource opens; after the last level play wraps to 0, so
    // level 1 goes to 0 when no l2.bin is shipped.
    if(test == null)
      next = 0;
    else
      try
      {
        test.close();
      }
      catch(Exception exception)
      {
        exception.printStackTrace();
      }
    loadLevel(next, false, currentUnit);
  }
}
