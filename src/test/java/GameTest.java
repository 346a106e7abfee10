/*
 * Plays level 0, and in one case level 1, on a headless MicroEmulator: each test builds a fresh
 * GameCanvas and drives it by calling step and paint itself in place of the run thread, with keys
 * sent through keyPressed and keyReleased. Units are found by their index in map.units, and
 * results are read from the map's arrays and the GameCanvas statics once the ticks meant to settle
 * them have run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// plays the shipped levels through the real classes, ticking the game loop and painting each tick
public class GameTest
{
  // level 0's units in file order
  private static final int PERSON = 1, WATCHER = 2, PATROL = 3, BOX1 = 4, BOX2 = 5, DOOR_A = 6, PLATE5 = 7, DOOR_B1 = 8,
      DOOR_B2 = 9, DOOR_C1 = 10, PLATE6 = 11, LEVER1 = 12, LEVER2 = 13, PLATE8 = 14, RAFT9 = 15, PLATE11 = 16, HERB = 19,
      HEART = 20, SLING = 21, MOON = 22, SUN = 23, EXIT = 24, DOOR_S = 25, SLOT0 = 26, SLOT1 = 27, SLOT2 = 28;
  /**
   * Indexed by TileMap direction code, so KEYS[dir] is the arrow that heads that way, UP for 0.
   */
  private static final int KEYS[] = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
  private GameCanvas game;
  private Image screen;

  @BeforeClass
  public static void phone()
  {
    // Starts the emulator once, before any canvas or image is made.
    org.microemu.app.Headless.main(new String[0]);
  }

  @Before
  public void start()
  {
    game = new GameCanvas();
    // An offscreen image the size of the canvas gives paint a real Graphics and lets pixels be
    // read back.
    screen = Image.createImage(game.getWidth(), game.getHeight());
  }

  private void tick(int n)
  {
    for(int i = 0; i < n; i++)
    {
      game.step();
      game.paint(screen.getGraphics());
    }
  }

  private void press(int action, int ticks)
  {
    // Holds the key for the given ticks, then releases it and runs 12 more, giving a started move
    // time to end before the test checks.
    int key = game.getKeyCode(action);
    game.keyPressed(key);
    tick(ticks);
    game.keyReleased(key);
    tick(12);
  }

  private Actor unit(int index)
  {
    return (Actor)game.map.units.elementAt(index);
  }

  private boolean blocked(int col, int row)
  {
    return game.map.blocked[game.map.indexOf(col, row)];
  }

  // lifts the hero off his cell and sets him down on another
  private Actor setHeroOn(byte cell[])
  {
    Actor hero = game.currentUnit;
    // Clears the overlay entry of the old cell, else isOccupied would still count it as taken.
    game.map.overlay[game.map.indexOf(hero.col, hero.row)] = -128;
    hero.col = cell[0];
    hero.row = cell[1];
    hero.snapToTile(true);
    return hero;
  }

  // sets the hero down beside the unit and turns him towards it with its arrow (dir as TileMap's), closing any text
  private Actor face(Actor target, int dir)
  {
    // Standing on the target's neighbour in the reverse direction makes dir point at the target;
    // facing away first turns the one-tick press into a turn onto the target, and FIRE closes any
    // text that turn opened.
    Actor hero = setHeroOn(game.map.getNeighbor(target.col, target.row, TileMap.reverseDirection(dir)));
    hero.setFacing(TileMap.reverseDirection(dir));
    press(KEYS[dir], 1);
    if(GameCanvas.mode == 1)
      press(Canvas.FIRE, 1);
    return hero;
  }

  private void assertAt(Actor target, int col, int row)
  {
    assertEquals(col, target.col);
    assertEquals(row, target.row);
  }

  @Test
  public void startShowsLevelZeroWithTheHeroInTheMiddle()
  {
    tick(1);
    Actor hero = game.currentUnit;
    assertEquals(0, GameCanvas.levelIndex);
    assertEquals(29, game.map.units.size());
    // The scroll puts the hero's map point at the screen centre.
    assertEquals(game.getWidth() / 2, hero.screenX + game.map.scrollX);
    assertEquals(game.getHeight() / 2, hero.screenY + game.map.scrollY);
    int pixel[] = new int[1];
    // Reads one painted pixel 8 px above that centre, inside the hero's 16-px frame.
    screen.getRGB(pixel, 0, 1, game.getWidth() / 2, game.getHeight() / 2 - 8, 1, 1);
    assertEquals(0xfaf078, pixel[0] & 0xffffff);
    assertEquals(3, hero.hp);
  }

  @Test
  public void arrowTurnsThenWalksWhileHeldAndStopsAtDoorsAndUnits()
  {
    Actor hero = game.currentUnit;
    int col = hero.col, row = hero.row;
    int key = game.getKeyCode(Canvas.UP);
    game.keyPressed(key);
    // One tick after the press only turns the hero; holding four more ticks moves him one cell.
    tick(1);
    assertEquals(0, hero.facing);
    assertAt(hero, col, row);
    tick(4);
    game.keyReleased(key);
    tick(12);
    byte cell[] = game.map.getNeighbor(col, row, 0);
    assertAt(hero, cell[0], cell[1]);
    assertEquals(game.getWidth() / 2, hero.screenX + game.map.scrollX);
    // on along the row until the closed door's gap
    press(Canvas.UP, 40);
    Actor door = unit(DOOR_B1);
    cell = game.map.getNeighbor(hero.col, hero.row, 0);
    assertEquals(door.cellCol, cell[0]);
    assertEquals(door.cellRow, cell[1]);
    // a unit in the way
    face(unit(PERSON), 1);
    col = hero.col;
    row = hero.row;
    // DOWN heads at the person, whose cell stops the step.
    press(Canvas.DOWN, 12);
    assertAt(hero, col, row);
  }

  @Test
  public void textsShowOnceAndTheStoryGoesLineByLine()
  {
    Actor units[] = {unit(BOX1), unit(PLATE5)};
    String texts[] = {"A hole beyond me: push!", "Jump on me with FIRE"};
    for(int i = 0; i < units.length; i++)
    {
      // Dir 3 puts the hero up-right of the unit, so LEFT, dir 2, faces it and opens its text.
      setHeroOn(game.map.getNeighbor(units[i].col, units[i].row, 3));
      press(Canvas.LEFT, 1);
      assertEquals(1, GameCanvas.mode);
      assertEquals(texts[i], game.textLines[0]);
      press(Canvas.FIRE, 1);
      assertEquals(0, GameCanvas.mode);
    }
    // once: turning away and back again shows nothing
    press(Canvas.UP, 1);
    press(Canvas.LEFT, 1);
    assertEquals(0, GameCanvas.mode);
    // the story point two cells up-right of the start
    start();
    press(Canvas.RIGHT, 8);
    assertEquals(1, GameCanvas.mode);
    assertEquals("The temple has woken.", game.textLines[0]);
    press(Canvas.FIRE, 1);
    assertEquals("the moon and sun relics.", game.textLines[0]);
    press(Canvas.FIRE, 1);
    press(Canvas.FIRE, 1);
    assertEquals(0, GameCanvas.mode);
  }

  @Test
  public void boxSinksIntoTheHoleOnceAndWallsStopBoxes()
    throws Exception
  {
    // the guard beyond the hole stands still, out of the way
    unit(PATROL).pause();
    Actor box1 = unit(BOX1), box2 = unit(BOX2);
    int col = box2.col, row = box2.row;
    // Pushing box2 down-left leaves it in place, as its way is stopped.
    face(box2, 2);
    assertAt(box2, col, row);
    Actor hero = face(box1, 2);
    // Twenty ticks let box1 sink; its cell is then free and the hero walks onto it.
    tick(20);
    assertTrue(box1.registered);
    assertFalse(blocked(box1.col, box1.row));
    press(Canvas.LEFT, 4);
    assertAt(hero, box1.col, box1.row);
    // the filled hole takes no second box
    face(box2, 0);
    face(box2, 2);
    // Box2 pushed up-left then down-left halts on the cell up-right of the filled hole.
    byte above[] = game.map.getNeighbor(box1.col, box1.row, 3);
    assertAt(box2, above[0], above[1]);
  }

  @Test
  public void fireClimbsABoxArrowsWalkBoxToBoxFireJumpsDown()
  {
    Actor box1 = unit(BOX1), box2 = unit(BOX2);
    Actor hero = face(box2, 2);
    // FIRE beside a box climbs onto it, UP walks to the neighbouring box, and FIRE jumps down to
    // the cell up-left of box1, leaving box1's id in the overlay.
    press(Canvas.FIRE, 2);
    assertAt(hero, box2.col, box2.row);
    press(Canvas.UP, 4);
    assertAt(hero, box1.col, box1.row);
    press(Canvas.FIRE, 1);
    byte below[] = game.map.getNeighbor(box1.col, box1.row, 0);
    assertAt(hero, below[0], below[1]);
    assertEquals(box1.actorId, game.map.overlay[game.map.indexOf(box1.col, box1.row)]);
  }

  @Test
  public void platesOpenTheirDoorsWhileTheArrowsWait()
  {
    Actor plate = unit(PLATE5), door = unit(DOOR_A);
    face(plate, 3);
    // FIRE is held without release: after 6 ticks the arrows are locked and the door still shut;
    // after 30 more it is open, input is back and the view is on the hero again.
    game.keyPressed(game.getKeyCode(Canvas.FIRE));
    tick(6);
    assertFalse(game.waitingInput);
    assertTrue(blocked(door.cellCol, door.cellRow));
    tick(30);
    assertFalse(blocked(door.cellCol, door.cellRow));
    assertTrue(game.waitingInput);
    assertTrue(plate.registered);
    assertEquals(game.getWidth() / 2, game.currentUnit.screenX + game.map.scrollX);
    // plate 6: its first pair, then its second; it rises when the hero leaves
    Actor plate6 = unit(PLATE6), b1 = unit(DOOR_B1), b2 = unit(DOOR_B2), c1 = unit(DOOR_C1);
    face(plate6, 2);
    game.keyPressed(game.getKeyCode(Canvas.FIRE));
    // Ticks until the first door opens, at most 40 ticks.
    for(int i = 0; i < 40 && blocked(b1.cellCol, b1.cellRow); i++)
      tick(1);
    assertFalse(blocked(b2.cellCol, b2.cellRow));
    assertTrue(blocked(c1.cellCol, c1.cellRow));
    tick(30);
    assertFalse(blocked(c1.cellCol, c1.cellRow));
    press(Canvas.RIGHT, 4);
    tick(10);
    assertEquals(0, plate6.state);
    assertEquals(16, plate6.slide);
  }

  @Test
  public void plateThrowsALeverThatThrowsTheNext()
  {
    Actor lever1 = unit(LEVER1), lever2 = unit(LEVER2);
    // The second lever starts blocked; after the plate it is free and the first blocked instead,
    // with the arrows back.
    assertTrue(blocked(lever2.col, lever2.row));
    face(unit(PLATE8), 1);
    press(Canvas.FIRE, 1);
    tick(40);
    assertTrue(blocked(lever1.col, lever1.row));
    assertFalse(blocked(lever2.col, lever2.row));
    assertTrue(game.waitingInput);
  }

  private void pressSlot(int index)
  {
    // One slot press: face the plate from up-right, FIRE, 20 ticks, then RIGHT to move off.
    face(unit(index), 2);
    press(Canvas.FIRE, 1);
    tick(20);
    press(Canvas.RIGHT, 4);
  }

  @Test
  public void slotPlatesOpenTheirDoorInOrderAndResetOutOfOrder()
    throws Exception
  {
    unit(PATROL).pause();
    Actor door = unit(DOOR_S);
    pressSlot(SLOT0);
    assertTrue(unit(SLOT0).registered);
    // Slot 2 before slot 1 resets slot 0 and leaves the door shut.
    pressSlot(SLOT2);
    assertFalse(unit(SLOT0).registered);
    assertEquals(0, unit(SLOT0).state);
    assertTrue(blocked(door.cellCol, door.cellRow));
    pressSlot(SLOT0);
    pressSlot(SLOT1);
    pressSlot(SLOT2);
    tick(20);
    assertFalse(blocked(door.cellCol, door.cellRow));
  }

  private void fireUntil(boolean held)
  {
    // Taps FIRE, one tick down and two up, until held matches, at most 100 taps, then runs 12
    // ticks.
    for(int i = 0; i < 100 && game.currentUnit.held != held; i++)
    {
      game.keyPressed(game.getKeyCode(Canvas.FIRE));
      tick(1);
      game.keyReleased(game.getKeyCode(Canvas.FIRE));
      tick(2);
    }
    tick(12);
  }

  @Test
  public void plateStartsARaftThatCarriesTheHeroOverWater()
  {
    Actor raft = unit(RAFT9);
    face(unit(PLATE11), 1);
    press(Canvas.FIRE, 1);
    tick(10);
    assertEquals(1, raft.aiState);
    // down to the shore beside the raft's stop, facing the water
    press(Canvas.LEFT, 4);
    press(Canvas.DOWN, 1);
    Actor hero = game.currentUnit;
    fireUntil(true);
    assertAt(hero, raft.col, raft.row);
    // Waits, at most 200 ticks, for the raft to rest idle on the last row of its path.
    for(int i = 0; i < 200 && !(raft.idle && raft.row == raft.pathY[raft.pathY.length - 1]); i++)
      tick(1);
    assertAt(hero, raft.col, raft.row);
    int keys[] = {Canvas.LEFT, Canvas.FIRE, Canvas.DOWN};
    for(int i = 0; i < keys.length; i++)
    {
      // Keys pressed and released with no tick between must leave the raft idle and the hero held.
      game.keyPressed(game.getKeyCode(keys[i]));
      game.keyReleased(game.getKeyCode(keys[i]));
    }
    assertTrue(raft.idle);
    assertTrue(hero.held);
    fireUntil(false);
    Actor heart = unit(HEART);
    assertAt(hero, heart.col, heart.row);
    assertEquals(4, hero.maxHp);
  }

  @Test
  public void pickupsGiveTheirGiftsAndRelicsJoinTheRow()
  {
    Actor hero = game.currentUnit;
    // Starting at 2 hp lets the herb heal; the gifts go in messagesHint order, so each text
    // matches its index.
    hero.hp = 2;
    int gifts[] = {HERB, HEART, SLING, MOON, SUN};
    for(int i = 0; i < gifts.length; i++)
    {
      Actor item = unit(gifts[i]);
      face(item, 1);
      press(Canvas.DOWN, 4);
      assertTrue(item.hidden);
      assertEquals(DialogueScript.messagesHint[i], game.textLines[0]);
      press(Canvas.FIRE, 1);
    }
    // Herb and heart leave 3 of 4 hp and the sling gives gun 1; only the two relics join
    // collectedItems, sun second.
    assertEquals(3, hero.hp);
    assertEquals(4, hero.maxHp);
    assertEquals(1, hero.gun);
    assertEquals(2, game.map.collectedItems.size());
    assertEquals(unit(SUN), game.map.collectedItems.elementAt(1));
  }

  @Test
  public void herbAtFullHealthIsCapped()
  {
    Actor herb = unit(HERB);
    face(herb, 1);
    press(Canvas.DOWN, 4);
    assertEquals(3, game.currentUnit.hp);
    assertEquals(DialogueScript.healthRestoredText, game.textLines[0]);
  }

  @Test
  public void exitRefusesWithoutTheRelicsThenEndsTheLevelAndTheStatsGoOn()
    throws Exception
  {
    Actor hero = face(unit(EXIT), 2);
    press(Canvas.LEFT, 4);
    assertEquals(0, GameCanvas.levelIndex);
    assertEquals("Bring both relics first", game.textLines[0]);
    press(Canvas.FIRE, 1);
    // The relics are put in the row directly, and the stats are set so the next level shows they
    // carried over.
    game.map.collectedItems.addElement(unit(MOON));
    game.map.collectedItems.addElement(unit(SUN));
    hero.hp = 2;
    hero.maxHp = 5;
    hero.gun = 1;
    face(unit(EXIT), 2);
    press(Canvas.LEFT, 4);
    assertEquals(1, GameCanvas.levelIndex);
    assertEquals(2, game.currentUnit.hp);
    assertEquals(5, game.currentUnit.maxHp);
    assertEquals(1, game.currentUnit.gun);
    Settings settings = new Settings();
    // Store "0" holds mhp 5 once the level has changed; 3 is only the default.
    settings.open("0");
    assertEquals(5, Settings.readInt("mhp", 3));
    settings.close();
    // level 1: its relic, then the way out leads back to level 0
    face(unit(1), 1);
    press(Canvas.DOWN, 4);
    press(Canvas.FIRE, 1);
    face(unit(2), 1);
    press(Canvas.DOWN, 4);
    assertEquals(0, GameCanvas.levelIndex);
    assertEquals(5, game.currentUnit.maxHp);
  }

  @Test
  public void guardsWatchTheirCellsAndThePatrolKeepsToItsGround()
  {
    Actor watcher = unit(WATCHER), patrol = unit(PATROL);
    byte ahead[] = game.map.getNeighbor(watcher.col, watcher.row, watcher.facing);
    assertEquals(1, game.map.tileFlags[game.map.indexOf(ahead[0], ahead[1])]);
    boolean turned = false;
    for(int i = 0; i < 200; i++)
    {
      tick(1);
      // Each tick the patrol must stand on terrain code 2, and it must face 1 at least once in 200
      // ticks.
      assertEquals(2, game.map.tileData[game.map.indexOf(patrol.col, patrol.row)] & 0x3f);
      turned |= patrol.facing == 1;
    }
    assertTrue(turned);
    // stepping into a watched cell starts a battle
    byte side[] = game.map.getNeighbor(ahead[0], ahead[1], 0);
    setHeroOn(side);
    press(Canvas.DOWN, 4);
    assertTrue(GameCanvas.battleActive);
  }

  @Test
  public void battleEndsWithTheFoeFadingOrTheLevelStartingAgainWithTheSavedStats()
  {
    Actor watcher = unit(WATCHER);
    byte ahead[] = game.map.getNeighbor(watcher.col, watcher.row, watcher.facing);
    watcher.hp = 2;
    // Placing the hero against the watcher's facing sets him on its watched cell, which starts the
    // battle.
    face(watcher, TileMap.reverseDirection(watcher.facing));
    assertTrue(GameCanvas.battleActive);
    // First strike: watcher 2 to 1, then its counter takes the hero from 3 to 2; the second strike
    // ends the battle.
    press(Canvas.FIRE, 1);
    assertEquals(1, watcher.hp);
    assertEquals(2, game.currentUnit.hp);
    press(Canvas.FIRE, 1);
    assertFalse(GameCanvas.battleActive);
    tick(10);
    assertTrue(watcher.hidden);
    assertEquals(0, game.map.tileFlags[game.map.indexOf(ahead[0], ahead[1])]);
    // losing: the level loads again with the stats saved last
    Actor hero = game.currentUnit;
    hero.maxHp = 6;
    // Saves hp 2 and maxHp 6; the reload must restore these, not the hp of 1 set next.
    hero.saveStats();
    hero.hp = 1;
    Actor patrol = unit(PATROL);
    // Walks into the patrol's watched cell again and again until a battle starts, at most 400
    // tries.
    for(int i = 0; i < 400 && !GameCanvas.battleActive; i++)
    {
      face(patrol, TileMap.reverseDirection(patrol.facing));
      tick(1);
    }
    // With 1 hp the hero loses at the patrol's counter, so the level reloads from the saved stats.
    press(Canvas.FIRE, 1);
    assertFalse(GameCanvas.battleActive);
    assertEquals(0, GameCanvas.levelIndex);
    assertEquals(2, game.currentUnit.hp);
    assertEquals(6, game.currentUnit.maxHp);
  }
}
