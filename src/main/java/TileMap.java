/*
 * Loads one level from /res/l<index>.bin and holds its staggered grid: per-cell arrays for tile
 * data, blocked state, occupants and flags, plus the level's units. The constructor reads size,
 * tiles and units, handing each unit's remaining bytes to Actor.loadActor; the static tables are
 * cleared first, since they outlive a level. Neighbour, facing and turn helpers share one
 * direction code, and draw paints each ground cell as a diamond offset by the scroll that
 * scrollToTile sets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  /**
   * Index by dir for a clockwise turn and by 4 + dir for the other way: clockwise, 0 goes to 3, 3
   * to 1, 1 to 2 and 2 back to 0.
   */
  private static final byte TURNS[] = {3, 2, 0, 1, 2, 3, 1, 0};
  // ground colours by terrain code: none, grass, sand (patrol ground), water, wall
  private static final int COLORS[] = {0, 0x70a050, 0xc0a860, 0x4070d0, 0xa0a0a0};
  public static Hashtable unitTable = new Hashtable();
  public static Vector candidatePaths = new Vector();
  public static Vector knownPaths = new Vector();
  public static Vector targetUnits = new Vector();
  public final int tileWidth = 32;
  public final int tileHeight = 16;
  public int mapWidth;
  public int mapHeight;
  public byte tileData[];
  public boolean blocked[];
  public byte overlay[];
  public byte unitIds[];
  public byte tileFlags[];
  public Vector collectedItems;
  public Vector units;
  public Actor selectedUnit;
  public byte selectedX;
  public byte selectedY;
  public int scrollX;
  public int scrollY;
  public GameCanvas game;

  public TileMap(GameCanvas canvas, int index, boolean loadSaved, Actor previous)
    throws Exception
  {
    game = canvas;
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/l" + index + ".bin"));
    mapWidth = in.readByte();
    mapHeight = in.readByte();
    int size = mapWidth * mapHeight;
    tileData = readBytes(in, size);
    blocked = new boolean[size];
    overlay = new byte[size];
    unitIds = new byte[size];
    tileFlags = new byte[size];
    for(int i = 0; i < size; i++)
    {
      // Bit 0x80 of a tile byte marks it blocked, 0x40 a hole, and the low six bits its terrain
      // code; -128 marks an empty overlay or unit cell.
      blocked[i] = (tileData[i] & 0x80) != 0;
      overlay[i] = -128;
      unitIds[i] = -128;
    }
    collectedItems = new Vector();
    units = new Vector();
    unitTable.clear();
    candidatePaths.removeAllElements();
    knownPaths.removeAllElements();
    targetUnits.removeAllElements();
    Actor.stringIndex = 0;
    Actor.slotCount = 0;
    String path = "/res/t" + index + ".bin";
    InputStream test = getClass().getResourceAsStream(path);
    DialogueScript script = test == null ? null : new DialogueScript(path);
    if(test != null)
      test.close();
    int count = in.readByte();
    for(int i = 0; i < count; i++)
    {
      Actor unit = new Actor(this, (byte)i, in.readByte());
      unit.type = in.readByte();
      unit.col = in.readByte();
      unit.row = in.readByte();
      unit.animation = new Animation(Image.createImage("/res/s" + unit.typeId + ".png"), 16, 16);
      switch(unit.type)
      {
        case 3:
        case 5:
        case 6:
        case 8:
        case 11:
        case 12:
        case 15:
          unit.slide = 16;
          break;

        default:
          break;
      }
      unitTable.put("" + unit.actorId, unit);
      units.addElement(unit);
      if(unit.type == 0)
      {
        game.currentUnit = unit;
        unit.snapToTile(true);
      } else
      {
        unit.centerOnTile(true);
      }
      Actor.loadActor(unit, in, loadSaved, previous, script);
    }

    in.close();
    // Sized from slotCount as it stands after every unit has been read, since it was reset to 0
    // before loading.
    Actor.slotFilled = new boolean[Actor.slotCount];
  }

  public static byte[] readBytes(DataInputStream in, int n)
    throws IOException
  {
    byte bytes[] = new byte[n];
    in.readFully(bytes);
    return bytes;
  }

  public final int indexOf(int col, int row)
  {
    return row * mapWidth + col;
  }

  public final void setCell(byte cells[], byte id, int col, int row)
  {
    cells[indexOf(col, row)] = id;
  }

  public final Actor getUnit(int id)
  {
    return (Actor)unitTable.get("" + id);
  }

  public final byte[] getNeighbor(int col, int row, int dir)
  {
    // Rows are staggered, odd rows half a tile right: dirs 0 and 3 go up, 1 and 2 down, 0 and 2
    // left. From (3, 2) dir 0 gives (2, 1); from (3, 1) it gives (3, 0).
    int r = row + (dir == 0 || dir == 3 ? -1 : 1);
    int c = col + (row & 1) - (dir == 0 || dir == 2 ? 1 : 0);
    if(c < 0 || r < 0 || c >= mapWidth || r >= mapHeight)
      return null;
    return new byte[]{(byte)c, (byte)r};
  }

  public final byte[] findReachableCell(int col, int row, int dir, boolean ground)
  {
    byte cell[] = getNeighbor(col, row, dir);
    if(ground && cell != null && (tileData[indexOf(cell[0], cell[1])] & 0x3f) == 0)
      return null;
    return cell;
  }

  public static byte computeFacing(int fromCol, int fromRow, int toCol, int toRow)
  {
    // Compares doubled x plus the row's half-tile offset: from (3, 2) to (2, 1) gives 5 < 6, so
    // left and up, which is 0.
    boolean left = 2 * toCol + (toRow & 1) < 2 * fromCol + (fromRow & 1);
    if(toRow < fromRow)
      return left ? (byte)0 : (byte)3;
    return left ? (byte)2 : (byte)1;
  }

  public static byte turnDirection(boolean clockwise, int dir)
  {
    return TURNS[(clockwise ? 0 : 4) + dir];
  }

  public static byte reverseDirection(int dir)
  {
    return (byte)(dir ^ 1);
  }

  public final boolean isOccupied(int x, int y, boolean units)
  {
    int i = indexOf(x, y);
    // With units false only the blocked state counts; otherwise an overlay or unit id also
    // occupies the cell.
    return blocked[i] || units && (overlay[i] != -128 || unitIds[i] != -128);
  }

  public final boolean stopsBox(int x, int y)
  {
    // An open hole stops nothing, so a box may be pushed into it.
    return isOccupied(x, y, true) && !isOpenHole(x, y);
  }

  public final boolean isOpenHole(int col, int row)
  {
    int i = indexOf(col, row);
    // Once a hole's cell is unblocked, as when filled, it stops being an open hole.
    return (tileData[i] & 0x40) != 0 && blocked[i];
  }

  public final boolean isFreeCell(byte cell[])
  {
    return cell != null && !blocked[indexOf(cell[0], cell[1])];
  }

  public final void jumpToTile(int col, int row, boolean flag)
  {
    scrollToTile(col, row);
  }

  public final void scrollToTile(int col, int row)
  {
    // Centres the tile's middle on screen: col 2, row 1 lies at (96, 16) on the map.
    scrollX = game.getWidth() / 2 - (col * tileWidth + tileWidth / 2 + (row % 2) * (tileWidth / 2));
    scrollY = game.getHeight() / 2 - (row * (tileHeight / 2) + tileHeight / 2);
  }

  public final void draw(Graphics g)
  {
    for(int i = 0; i < tileData.length; i++)
    {
      int code = tileData[i] & 0x3f;
      if(code == 0)
        continue;
      int col = i % mapWidth;
      int row = i / mapWidth;
      int color = COLORS[code];
      if(blocked[i])
        color = color >> 1 & 0x7f7f7f;
      if(isOpenHole(col, row))
        color = 0x402010;
      if(tileFlags[i] == 1)
        color = 0xc04040;
      int x = col * tileWidth + tileWidth / 2 + (row % 2) * (tileWidth / 2) + scrollX;
      int y = row * (tileHeight / 2) + tileHeight / 2 + scrollY;
      g.setColor(color);
      // Two triangles form a diamond 30 wide and 14 tall; rows 8 px apart let staggered rows
      // interlock.
      g.fillTriangle(x - 15, y, x + 15, y, x, y - 7);
      g.fillTriangle(x - 15, y, x + 15, y, x, y + 7);
    }

  }
}
