/*
 * Actor models each object placed on an isometric tile map: player characters, enemies, plates,
 * doors, levers, pushed blocks, moving platforms and pickups, told apart by the byte field type.
 * The game calls update once per tick to advance movement according to aiState and mode. It calls
 * draw each frame to render by type, and some animation-driven state changes happen there when a
 * one-shot sequence finishes. handleInput only acts while aiState is 0. Movement runs in
 * sub-steps: slideTowards shifts pixel and scroll values, and at the half-way sub-step onArrive
 * moves the actor's id between cells of the level's overlay or unitIds arrays. loadActor switches
 * on the type field, so that field must be assigned before it runs. The static slotFilled,
 * slotCount and stringIndex are shared by every actor.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Actor
{
  /**
   * Destination cell [col, row] of the tile move in progress; chosen while stepCount is 0 and
   * copied into col and row by setCell inside onArrive.
   */
  public byte currentCoords[];
  /**
   * When true, slideTowards also shifts the level scroll opposite to the sprite, so the view
   * follows this actor.
   */
  public boolean placed;
  public boolean hasPartner;
  /**
   * The type 3 block this character pushes in mode 2, set in tryMove; followPartner asks it for
   * its next cell.
   */
  private Actor partner;
  public short col;
  public short row;
  private byte blinkTick;
  public byte moveSteps;
  private boolean blinkToggle;
  /**
   * Behaviour state read by update, drawCharacter and handleInput: 0 waits for input, 1 moves by
   * mode or type, 2 follows pathSteps, 3 and 14 play one-shot sequences, 7 vanishes, 12 is reached
   * by goIdle after a queued step.
   */
  public byte aiState;
  private TileMap level;
  public byte subState;
  public boolean frozen;
  /**
   * Queue of [col, row] cells consumed by stepPath, one element removed per completed tile.
   */
  private Vector pathSteps;
  public boolean stepping;
  /**
   * Set to 1 to draw the tip icon over this actor; checkTarget, interact and patrol set and clear
   * it.
   */
  public byte alertFlag;
  public boolean queued;
  /**
   * Index into pathX/pathY of the next patrol waypoint; starts at 1 because the actor begins on
   * waypoint 0.
   */
  private byte pathIndex;
  /**
   * Movement kind chosen by beginMove; update picks the routine by it and drawMoving picks the
   * sequence by it.
   */
  public byte mode;
  private byte waitTicks;
  /**
   * Sub-step counter inside one tile move; 0 means between tiles, which is the only point where
   * new destinations are chosen or pickups and threats are checked.
   */
  public byte stepCount;
  public boolean idle;
  private byte idleTicks;
  /**
   * Pair of unit ids to queue when this door finishes animating; -1 in slot 0 means nothing is
   * pending.
   */
  public byte queuedMove[];
  public byte facing;
  /**
   * Kept equal to facing by setFacing; when updateWalk finds them different, that tick only turns
   * the character.
   */
  private byte lastFacing;
  public boolean fading;
  /**
   * Set by interact before a mode 1 move; on the next walk step it becomes holding if the target
   * is a type 3 block.
   */
  private boolean awaitingEntry;
  public byte pathX[];
  public byte pathY[];
  /**
   * Direction along the patrol waypoints: false walks up the arrays, true walks down.
   */
  private boolean reverse;
  public boolean showInfo;
  public byte typeId;
  /**
   * The patrolling platform grabbed by a mode 5 move; interact checks its idle flag before letting
   * go.
   */
  private Actor pushedActor;
  /**
   * Type-specific link data from loadActor: two trigger cells for type 0, a unit id and a
   * follow-up id for type 8, one unit id for types 11 and 12, and the ids queued when the last
   * type 15 slot fills.
   */
  public byte linkCoords[];
  /**
   * While true, walking only continues toward a type 3 target, and FIRE leaves it rather than
   * entering something else.
   */
  private boolean holding;
  /**
   * Selects where this actor's map entry lives: unitIds holds the negated id when registered,
   * overlay holds the plain id otherwise.
   */
  public boolean registered;
  public boolean solid;
  public Actor companion;
  /**
   * Vertical offset animated by plates: pressing lowers it by 3 per frame and ends at 3, releasing
   * raises it and ends at 16.
   */
  public short slide;
  public boolean linked;
  public boolean held;
  private short lastDrawX;
  private short lastDrawY;
  public boolean fixed;
  public boolean hidden;
  public boolean special;
  public byte savedTile;
  public boolean stuck;
  public boolean selected;
  private GameCanvas game;
  public byte state;
  private byte animTimer;
  public byte type;
  public boolean vertical;
  public byte cellRow;
  public byte cellCol;
  /**
   * Up to six map indices flagged in tileFlags as this enemy's watch area; -1 marks an unused
   * slot.
   */
  public short reservedTiles[];
  private boolean resting;
  /**
   * One more than the highest type 15 slot number loaded.
   */
  public static byte slotCount;
  public Actor lastActor;
  public byte actorId;
  public byte gun;
  public byte hp;
  public byte maxHp;
  public byte marker;
  public byte lastCode;
  public boolean pickup;
  private byte flashTick;
  private boolean flashing;
  public boolean hasTarget;
  private Actor targetActor;
  public String name;
  public String description;
  public boolean open;
  public String message;
  public byte capacity;
  public Animation animation;
  public byte rank;
  public String dialogue;
  public boolean hovered;
  /**
   * Per-slot pressed flags for the ordered type 15 plates, indexed by slot.
   */
  public static boolean slotFilled[];
  public boolean highlighted;
  /**
   * Type 5 holds two unit ids to queue when pressed; type 6 adds two more ids that become the
   * queued unit's queuedMove.
   */
  public byte pairCoords[];
  public byte slot;
  public boolean movable;
  public byte kind;
  private short pixelX;
  private short pixelY;
  public byte targetId;
  public String label;
  public int screenX;
  public int screenY;
  /**
   * Shared cursor into the per-level message arrays, advanced once for each type 13 or 14 pickup
   * loaded.
   */
  static int stringIndex = 0;
  public boolean flipped;

  /**
   * Tile centre in pixels is col*tileWidth + tileWidth/2, plus half a tile on odd rows, and
   * row*(tileHeight/2) + tileHeight/2. For example, with tileWidth 32, tileHeight 16, col 2 and
   * row 3, x = 64+16+16 = 96 and y = 24+8 = 32. The overlay entry and screen position are written
   * only when store is true.
   */
  public final void snapToTile(boolean store)
  {
    placed = true;
    level.jumpToTile(col, row, false);
    int i = col * level.tileWidth + level.tileWidth / 2;
    int j = row * (level.tileHeight / 2) + level.tileHeight / 2;
    if(row % 2 != 0)
      i += level.tileWidth / 2;
    if(store)
    {
      level.overlay[row * level.mapWidth + col] = actorId;
      screenX = i;
      screenY = j;
    }
  }

  /**
   * Plays sequence 17 once (mode 1) and returns what drawFrame reports; elsewhere in this class
   * that result is treated as the one-shot having finished.
   */
  public final boolean hitTest(Graphics g, int i, int j)
  {
    animation.setSequence(17);
    animation.mode = 1;
    return animation.drawFrame(g, i, j);
  }

  public final boolean drawAndCheck(Graphics g, int i, int j)
  {
    animation.setSequence(18);
    animation.mode = 1;
    return animation.drawFrame(g, i, j);
  }

  public final boolean drawHint(Graphics g, int i, int j)
  {
    animation.setSequence(16);
    animation.mode = 1;
    return animation.drawFrame(g, i, j);
  }

  /**
   * Picks sequence 2 for fixed actors and 3 otherwise, played once.
   */
  public final boolean drawMarker(Graphics g, int i, int j)
  {
    animation.setSequence(fixed ? 2 : 3);
    animation.mode = 1;
    return animation.drawFrame(g, i, j);
  }

  /**
   * aiState 3 makes drawCharacter play sequence 20 once and record its completion in hovered.
   */
  public final void pause()
    throws Exception
  {
    aiState = 3;
    animTimer = 0;
  }

  /**
   * Frees the map cell and unit table entry, then resets every flagged watch tile to 0 and every
   * slot to -1, so a later reserveTiles starts from an empty set.
   */
  public final void clearOccupancy()
  {
    clearTile();
    int i = reservedTiles.length;
    for(int j = 0; j < i; j++)
    {
      if(reservedTiles[j] != -1)
        level.tileFlags[reservedTiles[j]] = 0;
      reservedTiles[j] = -1;
    }

  }

  /**
   * The unit table is keyed by the decimal string of actorId; -128 marks an empty cell in both map
   * arrays.
   */
  private void clearTile()
  {
    TileMap.unitTable.remove("" + actorId);
    if(registered)
    {
      level.unitIds[level.indexOf(col, row)] = -128;
      return;
    }
    level.overlay[level.indexOf(col, row)] = -128;
  }

  public final void drawIcon(Graphics g, int i, int j)
  {
    animation.setSequence(2);
    animation.drawFrame(g, i, j);
  }

  /**
   * In aiState 4, update does nothing and drawCharacter draws only the shadow.
   */
  public final void freeze()
  {
    aiState = 4;
  }

  /**
   * Starts a one-shot toggle. State 0 goes to 1 and puts the game into waiting, state 3 goes to 2
   * only for solid actors, and other states are left alone. The draw routines then turn 1 into 3
   * and 2 into 0 when the animation finishes.
   */
  public final void activate()
  {
    animation.mode = 1;
    switch(state)
    {
      case 0:
        state = 1;
        game.setWaiting();
        return;

      case 3:
        if(solid)
          state = 2;
        break;

      default:
        break;
    }
  }

  /**
   * aiState 7 lets drawCharacter count animTimer to 8, then empty the overlay cell and hide the
   * actor.
   */
  public final void vanish()
  {
    animTimer = 0;
    hidden = false;
    aiState = 7;
  }

  /**
   * restoreTile puts back whatever savedTile held under this actor and takes it out of
   * collectedItems.
   */
  public final void hide(boolean restoreTile)
  {
    hidden = true;
    level.overlay[row * level.mapWidth + col] = -128;
    if(restoreTile)
    {
      updateTileLink(savedTile);
      level.collectedItems.removeElement(this);
    }
  }

  /**
   * Leaves the old cell, recentres on the new one and fades in. drawEffect shows only a shadow for
   * 9 frames, then unhides and sets aiState 0. setTile claims the new cell last, so its selection
   * logic sees the destination.
   */
  public final void warpTo(byte x, byte y)
  {
    updateTileLink((byte)-128);
    col = x;
    row = y;
    centerOnTile(false);
    animTimer = 0;
    fading = true;
    hidden = true;
    setTile(actorId);
  }

  /**
   * Moves this actor's entry from overlay into unitIds as the negated id, so a negative unitIds
   * value identifies a registered actor and lookups use Math.abs. blocking is written into the
   * level's blocked flag for the cell.
   */
  private void register(boolean blocking)
  {
    int index = level.indexOf(col, row);
    if(level.overlay[index] == actorId)
      level.overlay[index] = -128;
    // Registered actors are reachable by id string, which triggerEvent and the type 15 reset rely
    // on.
    TileMap.unitTable.put("" + actorId, this);
    level.unitIds[index] = (byte)-actorId;
    marker = (byte)-actorId;
    registered = true;
    if(game.currentUnit != null)
      game.currentUnit.savedTile = -128;
    level.blocked[index] = blocking;
  }

  /**
   * Snapshots the last drawn position, because drawMoving anchors modes 1 and 3 there instead of
   * the moving pixel position.
   */
  private void beginMove(byte moveMode)
  {
    idle = false;
    aiState = 1;
    mode = moveMode;
    pixelX = lastDrawX;
    pixelY = lastDrawY;
  }

  /**
   * Walking for character modes 0, 1 and 3. Between tiles it first spends a tick turning if facing
   * changed, then stops on a missing or occupied cell or when checkTarget opens dialogue. A target
   * is only walked onto when holding a type 3 one, and holding with no target stops too. Every
   * tick then slides and checks for a pickup.
   */
  private void updateWalk()
  {
    if(idle && stepCount == 0)
    {
      aiState = 0;
      return;
    }
    if(stepCount == 0)
    {
      if(lastFacing != facing)
      {
        setFacing(facing);
        checkTarget();
        return;
      }
      byte next[] = level.findReachableCell(col, row, facing, true);
      // Every candidate is appended to TileMap.candidatePaths, including a null result.
      TileMap.candidatePaths.addElement(next);
      if(next == null || level.isOccupied(next[0], next[1], false))
      {
        goIdle();
        return;
      }
      if(checkTarget())
      {
        goIdle();
        return;
      }
      if(awaitingEntry)
      {
        if(targetActor.type == 3)
        {
          resting = false;
          holding = true;
        }
        awaitingEntry = false;
      } else
      if(targetActor != null)
      {
        if(!holding || targetActor.type != 3)
        {
          goIdle();
          return;
        }
      } else
      if(holding)
      {
        goIdle();
        return;
      }
      facing = TileMap.computeFacing(col, row, next[0], next[1]);
      currentCoords = next;
    }
    advanceSlide();
    triggerEvent();
  }

  /**
   * Same centre formula as snapToTile, but the pixel position is always stored and store only
   * decides whether the cell is claimed.
   */
  public final void centerOnTile(boolean store)
  {
    int i = col * level.tileWidth + level.tileWidth / 2;
    int j = row * (level.tileHeight / 2) + level.tileHeight / 2;
    if(row % 2 != 0)
      i += level.tileWidth / 2;
    if(store)
      setTile(actorId);
    screenX = i;
    screenY = j;
  }

  /**
   * Runs between tiles only. A negative unitIds entry under the actor names a registered actor; if
   * it is a pickup, its effect is applied by type and kind, then it is removed from the map and
   * shown. The exit item, kind 4, returns before that removal.
   */
  private void triggerEvent()
  {
    byte id;
    Actor item;
    if(stepCount == 0 && (id = level.unitIds[level.indexOf(col, row)]) != -128 && id < 0
        && (item = level.getUnit(Math.abs(id))).pickup)
    {
      switch(item.type)
      {
        case 13:
          switch(item.kind)
          {
            case 0:
              // Example: with hp 2 and maxHp 3, hp becomes 3; with hp already 3, the item's name
              // is replaced by the restored-health text instead.
              if(hp < maxHp)
              {
                hp++;
                break;
              }
              item.name = DialogueScript.healthRestoredText;
              break;

            case 1:
              maxHp++;
              break;

            case 2:
              gun++;
              break;

            case 3:
              level.collectedItems.addElement(item);
              item.startFlash();
              break;

            case 4:
              // With a capacity set, fewer collected items than capacity shows message and stops
              // the current unit; reaching capacity goes to the next level.
              if(capacity > 0)
              {
                if(level.collectedItems.size() < capacity)
                {
                  goIdle();
                  game.currentUnit.stepCount = 0;
                  game.showText(message);
                } else
                {
                  goIdle();
                  game.nextLevel();
                }
                return;
              }
              goIdle();
              game.nextLevel();
              return;

            default:
              break;
          }
          break;

        case 14:
          item.startFlash();
          level.collectedItems.addElement(item);
          break;

        default:
          break;
      }
      item.clearTile();
      game.showPickup(item);
      goIdle();
    }
  }

  /**
   * Screen position is the stored pixel position plus level scroll plus the caller's offset,
   * raised by lift. The effect is drawn before the hidden check so a fading actor still shows its
   * shadow.
   */
  public final void draw(Graphics g, int i, int j, short lift)
  {
    int k = screenX + level.scrollX + i;
    int l = screenY + level.scrollY + j - lift;
    drawEffect(g, k, l);
    if(hidden)
      return;
    if(pickup)
    {
      drawPickup(g, k, l);
    } else
    {
      switch(type)
      {
        case 0:
        case 1:
        case 2:
          drawCharacter(g, k, l);
          break;

        case 3:
        case 5:
        case 6:
        case 8:
        case 11:
        case 12:
        case 15:
          drawPlate(g, k, l);
          break;

        case 4:
          drawDoor(g, k, l);
          break;

        case 7:
          drawLever(g, k, l);
          break;

        case 9:
        case 10:
          drawCarry(g, k, l);
          break;

        default:
          break;
      }
    }
    // alertFlag 1 adds the tip icon one pixel left of the sprite centre.
    switch(alertFlag)
    {
      case 1:
        game.tipSheet.setSequence(0);
        game.tipSheet.drawFrame(g, k - 1, l);
        break;

      default:
        break;
    }
    if(type == 0)
    {
      if(showInfo)
      {
        game.sleepSheet.setSequence(0);
        game.sleepSheet.mode = 1;
        // showInfo stays true until the sleep sheet reports its sequence finished, and replaces
        // the normal highlight that frame.
        showInfo = !game.sleepSheet.drawFrame(g, k, l);
        return;
      }
      if(highlighted || stuck)
      {
        game.sleepSheet.setSequence(0);
        game.sleepSheet.drawFrame(g, k, l);
      }
    }
  }

  public final void setFacing(byte direction)
  {
    lastFacing = direction;
    facing = direction;
  }

  /**
   * Slides a pushed type 3 block one tile along facing, refusing cells that are null or for which
   * stopsBox holds. Landing on an open hole activates the block and idles both it and the current
   * unit.
   */
  private void moveToward()
  {
    if(idle && stepCount == 0)
    {
      aiState = 0;
    } else
    {
      if(stepCount == 0)
      {
        byte next[];
        if((next = level.findReachableCell(col, row, facing, true)) == null || level.stopsBox(next[0], next[1]))
        {
          goIdle();
          return;
        }
        currentCoords = next;
      }
      advancePath(facing, (byte)2, (byte)4);
      if(stepCount == 0 && level.isOpenHole(col, row))
      {
        activate();
        idle = true;
        game.currentUnit.idle = true;
      }
    }
  }

  /**
   * Called when a lever animation finishes. State 0 clears the cell's blocked flag and state 3
   * sets it. A pending targetId is passed on once with -1 as its follow-up, so the chain stops
   * after that hop; otherwise the view returns to the current unit.
   */
  private void applyState()
  {
    switch(state)
    {
      case 0:
        level.blocked[level.indexOf(col, row)] = false;
        break;

      case 3:
        level.blocked[level.indexOf(col, row)] = true;
        break;

      default:
        break;
    }
    if(targetId != -1)
    {
      relinkTo(targetId, (byte)-1);
      targetId = -1;
    } else
    {
      refreshView();
    }
  }

  /**
   * Enemy movement restricted to tiles whose low six bits equal lastCode. Between tiles it keeps
   * going ahead if that tile matches and is free; otherwise it takes the first match among left,
   * right and back. If none matches, the previous destination and facing are kept.
   */
  private void seekTile()
  {
    byte ahead[];
    if(stepCount == 0 && (ahead = level.getNeighbor(col, row, facing)) != null)
    {
      int i = level.indexOf(ahead[0], ahead[1]);
      if((level.tileData[i] & 0x3f) != lastCode || level.isOccupied(ahead[0], ahead[1], true))
      {
        // try turning left, right, then back onto a tile of the same terrain code
        for(byte attempt = 0; attempt < 3; attempt++)
        {
          byte direction = 0;
          switch(attempt)
          {
            case 0:
              direction = TileMap.turnDirection(false, facing);
              break;

            case 1:
              direction = TileMap.turnDirection(true, facing);
              break;

            case 2:
              direction = TileMap.reverseDirection(facing);
              break;

            default:
              break;
          }
          byte side[];
          if((side = level.getNeighbor(col, row, direction)) != null)
          {
            int j = level.indexOf(side[0], side[1]);
            if((level.tileData[j] & 0x3f) == lastCode && !level.isOccupied(side[0], side[1], true))
            {
              setFacing(direction);
              currentCoords = side;
              break;
            }
          }
        }
      } else
      {
        currentCoords = ahead;
        // Records the accepted cell and this actor in TileMap's shared lists.
        TileMap.knownPaths.addElement(currentCoords);
        TileMap.targetUnits.addElement(this);
      }
    }
    advancePath(facing, (byte)2, (byte)4);
  }

  /**
   * blinkTick counts 0, 1, 2, so blinkToggle flips on every third blinking call.
   */
  private void drawBlinking(Graphics g, int i, int j, byte sequence, boolean blink)
  {
    animation.setSequence(sequence);
    animation.drawFrame(g, i, j);
    if(blink)
      if(blinkTick >= 2)
      {
        blinkTick = 0;
        blinkToggle = !blinkToggle;
      } else
      {
        blinkTick++;
      }
  }

  private void drawLever(Graphics g, int i, int j)
  {
    // The state doubles as the sequence index; states 1 and 2 are transitions that settle into 3
    // and 0.
    animation.setSequence(state);
    boolean done = animation.drawFrame(g, i, j);
    switch(state)
    {
      default:
        break;

      case 1:
        if(done)
        {
          state = 3;
          applyState();
        }
        break;

      case 2:
        if(done)
        {
          state = 0;
          applyState();
        }
        break;
    }
  }

  private void drawDoor(Graphics g, int i, int j)
  {
    animation.setSequence(state);
    boolean done = animation.drawFrame(g, i, j);
    switch(state)
    {
      default:
        break;

      case 1:
        if(done)
        {
          state = 3;
          finishDoor();
        }
        break;

      case 2:
        if(done)
        {
          state = 0;
          finishDoor();
        }
        break;
    }
  }

  /**
   * State 0 writes true and state 3 writes false into the blocked flag at (cellCol, cellRow),
   * resetting the state too. Then pending units are queued, or a selected door returns the view.
   */
  private void finishDoor()
  {
    switch(state)
    {
      case 0:
        setOpen(true);
        break;

      case 3:
        setOpen(false);
        break;

      default:
        break;
    }
    if(queuedMove[0] != -1)
    {
      queueUnits(queuedMove);
      queuedMove[0] = -1;
      queuedMove[1] = -1;
    } else
    if(selected)
      refreshView();
  }

  /**
   * Plate logic driven by the state-indexed animation. State 1 presses and runs the type's effect
   * once the sequence ends, state 2 releases, and state 4 holds a type 15 plate for 10 ticks
   * before it registers and fills its slot.
   */
  private void drawPlate(Graphics g, int i, int j)
  {
    animation.setSequence(state);
    boolean done = animation.drawFrame(g, i, j);
    switch(state)
    {
      default:
        break;

      case 4:
        if(waitTicks >= 10)
        {
          register(false);
          slotFilled[slot] = true;
          state = 3;
          // Filling the last slot queues the linkCoords units; any other slot just lets input
          // resume.
          if(slot >= slotFilled.length - 1)
          {
            Actor target = queueUnits(linkCoords);
            target.queuedMove[0] = -1;
            target.queuedMove[1] = -1;
          } else
          {
            game.waitingInput = true;
          }
        }
        waitTicks++;
        break;

      case 1:
        slide -= 3;
        if(done)
        {
          slide = 3;
          state = 3;
          switch(type)
          {
            case 3:
              // A type 3 block resting on a plate registers it and rechecks what the current unit
              // faces.
              register(false);
              refreshView();
              game.currentUnit.checkTarget();
              break;

            case 5:
            case 6:
            {
              Actor target = queueUnits(new byte[]{pairCoords[0], pairCoords[1]});
              target.queuedMove[0] = -1;
              target.queuedMove[1] = -1;
              if(type == 6)
              {
                target.queuedMove[0] = pairCoords[2];
                target.queuedMove[1] = pairCoords[3];
              }
              // Non-solid plates stay registered, so activate cannot lift them again.
              if(!solid)
                register(false);
              break;
            }

            case 8:
              relinkTo(linkCoords[0], linkCoords[1]);
              if(!solid)
                register(false);
              break;

            case 11:
            case 12:
            {
              Actor target = level.getUnit(linkCoords[0]);
              game.queueUnit(target);
              level.scrollToTile(target.col, target.row);
              if(!solid)
                register(false);
              break;
            }

            case 15:
              // Order check for later slots: the first empty earlier slot stops the press. If some
              // earlier slot was filled before that gap, every slot is cleared and every
              // registered type 15 plate is released to state 0. Example: slot 2 with [true,
              // false] resets; with [false, ...] it only returns.
              if(slot > 0)
              {
                boolean pressedBefore = false;
                for(int n = 0; n < slot; n++)
                {
                  if(!slotFilled[n])
                  {
                    // pressed out of order: clear every slot and release all slot plates
                    if(pressedBefore)
                    {
                      for(int m = 0; m < slotFilled.length; m++)
                        slotFilled[m] = false;
                      Enumeration keys = TileMap.unitTable.keys();
                      while(keys.hasMoreElements())
                      {
                        Object key = keys.nextElement();
                        Actor plate;
                        if((plate = (Actor)TileMap.unitTable.get(key)).type == 15 && plate.registered)
                        {
                          plate.unregister();
                          plate.state = 0;
                        }
                      }
                    }
                    game.waitingInput = true;
                    return;
                  }
                  pressedBefore = true;
                }
              }
              waitTicks = 0;
              state = 4;
              break;

            default:
              break;
          }
          return;
        }
        break;

      case 2:
        slide += 3;
        if(done)
        {
          slide = 16;
          state = 0;
          return;
        }
        break;
    }
  }

  /**
   * Gives input back and scrolls to the current unit.
   */
  private void refreshView()
  {
    game.waitingInput = true;
    level.scrollToTile(game.currentUnit.col, game.currentUnit.row);
  }

  /**
   * Character mode 2, walking behind the pushed block. If the block has no next cell or that cell
   * stops boxes, both stop and go idle.
   */
  private void followPartner()
  {
    if(idle && stepCount == 0)
    {
      checkTarget();
      aiState = 0;
      return;
    }
    if(stepCount == 0)
    {
      byte next[];
      if((next = partner.getCoords()) == null || level.stopsBox(next[0], next[1]))
      {
        checkTarget();
        aiState = 0;
        idle = true;
        partner.idle = true;
        partner.aiState = 0;
        return;
      }
      currentCoords = level.findReachableCell(col, row, facing, true);
    }
    advancePath(facing, (byte)2, (byte)4);
  }

  /**
   * Walks the queued path. Normal steps slide 4 by 2 pixels over 4 sub-steps, queued ones 2 by 1
   * over 8, so both cover 16 by 8 but queued steps take twice as long. flipped only lasts for the
   * path and restores facing at the end.
   */
  private void stepPath()
  {
    int size;
    if((size = pathSteps.size()) <= 0)
    {
      aiState = 1;
      stepping = false;
      if(flipped)
      {
        facing = TileMap.reverseDirection(facing);
        flipped = false;
      }
      goIdle();
      return;
    }
    if(stepCount == 0)
    {
      byte step[] = (byte[])pathSteps.elementAt(0);
      currentCoords = step;
      facing = TileMap.computeFacing(col, row, step[0], step[1]);
    }
    int dx = queued ? 2 : 4;
    int dy = queued ? 1 : 2;
    int steps = queued ? 7 : 3;
    slideTowards(facing, stepCount, (byte)steps, (byte)dx, (byte)dy);
    if(stepCount >= steps)
    {
      // Each tile consumes one path element; the last one ends stepping and idles the actor.
      pathSteps.removeElementAt(0);
      if(size <= 1)
      {
        if(flipped)
        {
          facing = TileMap.reverseDirection(facing);
          flipped = false;
        }
        stepping = false;
        goIdle();
      }
      stepCount = 0;
      return;
    }
    stepCount++;
  }

  /**
   * Fade-in counter: the shadow is drawn for animTimer 0 through 8, then the actor becomes visible
   * and idle.
   */
  private void drawEffect(Graphics g, int i, int j)
  {
    if(fading)
    {
      g.drawImage(GameCanvas.shadowImage, i - 8, j - 3, 0);
      if(animTimer >= 8)
      {
        hidden = false;
        aiState = 0;
        fading = false;
      }
      animTimer++;
    }
  }

  /**
   * Claims the cell for id, keeping the previous occupant in savedTile so leaving can restore it.
   * A resting type 0 actor not holding over a type 3 block forgets that block. Any other occupant
   * becomes the level selection; a movable one plays sound 4, is activated and stops the walker.
   * Stepping onto an empty cell activates a solid unregistered former selection.
   */
  private void setTile(byte id)
  {
    if(type == 3)
    {
      level.overlay[row * level.mapWidth + col] = id;
      return;
    }
    savedTile = level.overlay[row * level.mapWidth + col];
    if(savedTile != -128)
    {
      Actor under = level.getUnit(savedTile);
      if(resting && under.type == 3)
      {
        if(resting && type == 0 && !holding)
          savedTile = -128;
      } else
      {
        level.selectedUnit = under;
        level.selectedX = (byte)col;
        level.selectedY = (byte)row;
        if(level.selectedUnit != null && level.selectedUnit.movable)
        {
          game.musicPlayer.play(4, 1);
          level.selectedUnit.activate();
          resting = true;
          holding = false;
          idle = true;
        }
      }
    } else
    {
      if(level.selectedUnit != null && level.selectedUnit.solid && !level.selectedUnit.registered)
        level.selectedUnit.activate();
      level.selectedUnit = null;
    }
    level.overlay[row * level.mapWidth + col] = id;
  }

  private void setOpen(boolean isOpen)
  {
    state = isOpen ? (byte)0 : (byte)3;
    level.blocked[cellRow * level.mapWidth + cellCol] = isOpen;
  }

  /**
   * Queues every id that resolves to a unit; the last one found is selected and scrolled to. At
   * least one id must resolve, since the last unit is always dereferenced.
   */
  private Actor queueUnits(byte ids[])
  {
    Actor last = null;
    for(int i = 0; i < ids.length; i++)
    {
      Actor unit;
      if((unit = level.getUnit(ids[i])) != null)
      {
        last = unit;
        unit.selected = false;
        game.queueUnit(unit);
      }
    }

    last.selected = true;
    level.scrollToTile(last.col, last.row);
    return last;
  }

  private void drawPickup(Graphics g, int i, int j)
  {
    animation.setSequence(1);
    animation.drawFrame(g, i, j);
  }

  private void startFlash()
  {
    flashing = true;
    flashTick = 0;
  }

  /**
   * While flashing, the sprite is drawn only on even ticks 0 to 8, five of ten frames, then
   * steadily.
   */
  public final void drawFlashing(Graphics g, int i, int j)
  {
    animation.setSequence(0);
    if(flashing)
    {
      if(flashTick++ % 2 == 0)
        animation.drawFrame(g, i, j);
      if(flashTick >= 10)
        flashing = false;
    } else
    {
      animation.drawFrame(g, i, j);
    }
  }

  public final void goIdle()
  {
    idle = true;
    // After a queued step the actor enters aiState 12, which draws sequence 9 and has no update
    // branch.
    aiState = queued ? (byte)12 : (byte)0;
    queued = false;
  }

  public final void wake()
  {
    idle = true;
    if(partner != null)
      partner.idle = true;
  }

  /**
   * Sub-steps per tile are tileHeight/dx - 1, counting from 0 inclusive. Example: tileHeight 16
   * and dx 4 gives 3, so 4 slides of 4 pixels; patrol's dx 2 gives 7, so 8 slides of 2.
   */
  private void advancePath(byte direction, byte dy, byte dx)
  {
    byte steps = (byte)(level.tileHeight / dx - 1);
    slideTowards(direction, stepCount, steps, dx, dy);
    if(stepCount >= steps)
    {
      stepCount = 0;
    } else
    {
      stepCount++;
    }
  }

  /**
   * Character slide fixed at 4 by 2. At the end of a tile, a type 0 actor that lost placed regains
   * it so the view follows again.
   */
  private void advanceSlide()
  {
    byte steps = (byte)(level.tileHeight / 4 - 1);
    slideTowards(facing, stepCount, steps, (byte)4, (byte)2);
    if(stepCount >= steps)
    {
      if(type == 0 && !placed)
      {
        placed = true;
        level.jumpToTile(col, row, false);
      }
      if(idle)
        aiState = 0;
      stepCount = 0;
    } else
    {
      stepCount++;
    }
  }

  // moves the sprite one sub-step; halfway through the step the tile bookkeeping is updated
  private void slideTowards(byte direction, byte step, byte steps, byte dx, byte dy)
  {
    // Direction 0 moves the sprite up-left, 1 down-right, 2 down-left and 3 up-right, with the
    // scroll moving oppositely. With steps 3, onArrive runs at step 1.
    switch(direction)
    {
      case 0:
        if(placed)
        {
          level.scrollY += dy;
          level.scrollX += dx;
        }
        screenX -= dx;
        screenY -= dy;
        if(step == steps / 2)
        {
          onArrive();
          return;
        }
        break;

      case 1:
        if(placed)
        {
          level.scrollY -= dy;
          level.scrollX -= dx;
        }
        screenY += dy;
        screenX += dx;
        if(step == steps / 2)
        {
          onArrive();
          return;
        }
        break;

      case 2:
        if(placed)
        {
          level.scrollY -= dy;
          level.scrollX += dx;
        }
        screenY += dy;
        screenX -= dx;
        if(step == steps / 2)
        {
          onArrive();
          return;
        }
        break;

      case 3:
        if(placed)
        {
          level.scrollY += dy;
          level.scrollX -= dx;
        }
        screenY -= dy;
        screenX += dx;
        if(step == steps / 2)
          onArrive();
        break;

      default:
        break;
    }
  }

  /**
   * Updates map ownership mid-move. Fixed enemies move their id and rebuild their watch area.
   * Platforms move their marker and carry a linked companion's id. Other actors restore what lay
   * under them and claim the new cell, with mode 2 writing the id directly to skip setTile's
   * selection logic.
   */
  private void onArrive()
  {
    if(fixed)
    {
      updateTileLink((byte)-128);
      setCell(currentCoords);
      updateTileLink(actorId);
      reserveTiles();
    } else
    if(hasPartner)
    {
      updateTileLink((byte)-128);
      setCell(currentCoords);
      if(linked)
      {
        companion.updateTileLink((byte)-128);
        companion.setCell(currentCoords);
        companion.updateTileLink(companion.actorId);
      }
      updateTileLink(marker);
    } else
    if(!held)
    {
      updateTileLink(savedTile);
      setCell(currentCoords);
      if(mode == 2)
      {
        updateTileLink(actorId);
      } else
      {
        setTile(actorId);
        if(type == 0)
        {
          // Landing on either linkCoords trigger cell shows the story resource built from the
          // level index.
          for(int i = 0; i < 2; i++)
            if(col == linkCoords[i * 2] && row == linkCoords[i * 2 + 1])
              game.showStoryText("/res/a" + GameCanvas.levelIndex + "0.bin");

        }
      }
      setFacing(facing);
      if(!holding)
        resting = true;
      if(!GameCanvas.battleActive)
        checkTarget();
    }
  }

  /**
   * Starts a battle when the current unit, between tiles, stands on or is heading into a watched
   * tile. It is skipped during battle, while the unit holds a block, or when GameCanvas.mode is 1.
   */
  private void checkThreats()
  {
    if(GameCanvas.battleActive)
      return;
    if(game.currentUnit.stepCount != 0)
      return;
    int i = reservedTiles.length;
    int j = level.indexOf(game.currentUnit.currentCoords[0], game.currentUnit.currentCoords[1]);
    int k = level.indexOf(game.currentUnit.col, game.currentUnit.row);
    if(game.currentUnit.holding || GameCanvas.mode == 1)
      return;
    for(int l = 0; l < i; l++)
    {
      if(reservedTiles[l] == -1)
        continue;
      if(j == reservedTiles[l] || k == reservedTiles[l])
      {
        game.currentUnit.goIdle();
        game.startBattle(game.currentUnit, this);
        return;
      }
    }

  }

  /**
   * For type 0 only, inspects the overlay cell ahead. The previous target's alert is cleared
   * first. A type 2 occupant starts a battle. Interactable occupants not in state 3 get the alert
   * icon, and an open one shows its dialogue once and returns true so walking stops. Otherwise it
   * returns false.
   */
  private boolean checkTarget()
  {
    if(type != 0)
      return false;
    byte next[] = level.getNeighbor(col, row, facing);
    if(targetActor != null)
      targetActor.alertFlag = 0;
    if(next == null)
      return false;
    byte id;
    if((id = level.overlay[next[1] * level.mapWidth + next[0]]) != -128)
    {
      Actor unit;
      if((unit = level.getUnit(id)).type != 0)
      {
        if(unit.type == 2)
        {
          game.currentUnit.goIdle();
          game.startBattle(game.currentUnit, unit);
          return false;
        }
        if((unit.fixed || unit.movable || unit.type == 3) && !holding && unit.state != 3)
        {
          unit.alertFlag = 1;
          if(unit.open)
          {
            game.showText(unit.dialogue);
            unit.open = false;
            targetActor = unit;
            return true;
          }
        }
        targetActor = unit;
        return false;
      }
    }
    targetActor = null;
    return false;
  }

  private byte[] getCoords()
  {
    return level.findReachableCell(col, row, facing, true);
  }

  /**
   * FIRE action. A free character first tries to grab an idle moving platform ahead (mode 5).
   * While holding with nothing targeted it leaves (mode 3); otherwise it enters a movable or type
   * 3 target (mode 1). A held character lets go only once the platform is idle and the cell ahead
   * is not blocked.
   */
  private void interact()
  {
    if(!held)
    {
      byte next[];
      byte id;
      Actor platform;
      if((next = level.findReachableCell(col, row, facing, true)) != null
          && (id = level.unitIds[level.indexOf(next[0], next[1])]) < 0 && id != -128
          && (platform = level.getUnit(Math.abs(id))).hasPartner && platform.aiState == 1 && platform.idle)
      {
        platform.hasTarget = true;
        hasTarget = true;
        pushedActor = platform;
        currentCoords = next;
        beginMove((byte)5);
        return;
      }
      if(holding)
      {
        if(targetActor == null)
        {
          holding = false;
          beginMove((byte)3);
          placed = false;
        }
        return;
      }
      if(targetActor != null && (targetActor.movable || targetActor.type == 3))
      {
        targetActor.alertFlag = 0;
        awaitingEntry = true;
        beginMove((byte)1);
        placed = false;
      }
      return;
    }
    if(pushedActor.idle)
    {
      byte next[] = level.findReachableCell(col, row, facing, true);
      if(level.blocked[level.indexOf(next[0], next[1])])
        return;
      pushedActor.linked = false;
      pushedActor.companion = null;
      held = false;
      beginMove((byte)0);
    }
  }

  public final void handleInput(int keyCode, int action)
  {
    switch(aiState)
    {
      case 0:
        if(action == Canvas.FIRE)
        {
          interact();
          return;
        }
        tryMove(action);
        break;

      default:
        break;
    }
  }

  /**
   * Maps keys to directions 0 up, 1 down, 2 left and 3 right. A held character only turns.
   * Otherwise movement starts only when idle between tiles: facing a type 3 block while not
   * holding pushes it, with the block in mode 0 and the character following in mode 2.
   */
  private void tryMove(int action)
  {
    boolean move = false;
    int direction = 0;
    switch(action)
    {
      case Canvas.UP:
        move = true;
        direction = 0;
        break;

      case Canvas.LEFT:
        move = true;
        direction = 2;
        break;

      case Canvas.RIGHT:
        move = true;
        direction = 3;
        break;

      case Canvas.DOWN:
        move = true;
        direction = 1;
        break;

      default:
        break;
    }
    if(held)
    {
      setFacing((byte)direction);
      return;
    }
    if(idle && stepCount == 0)
    {
      if(move)
      {
        facing = (byte)direction;
        checkTarget();
        if(!holding && targetActor != null && targetActor.type == 3)
        {
          targetActor.alertFlag = 0;
          partner = targetActor;
          partner.setFacing(facing);
          partner.beginMove((byte)0);
          // The block records the pusher as its savedTile, so the pusher's id is restored into the
          // cell the block leaves.
          partner.savedTile = actorId;
          beginMove((byte)2);
          return;
        }
        beginMove((byte)0);
      }
    }
  }

  private void updateTileLink(byte id)
  {
    // Writes into whichever array currently holds this actor's entry, chosen by registered.
    byte cells[] = registered ? level.unitIds : level.overlay;
    level.setCell(cells, id, col, row);
  }

  /**
   * Rebuilds the watch area: the old flags are cleared, then the cell directly ahead and its left
   * and right neighbours, where free, are stored in slots 3 to 5 and flagged 1 in tileFlags. Slots
   * 0 to 2 stay -1. Nothing is done during battle.
   */
  private void reserveTiles()
  {
    if(GameCanvas.battleActive)
      return;
    int i = reservedTiles.length;
    for(int j = 0; j < i; j++)
    {
      if(reservedTiles[j] != -1)
        level.tileFlags[reservedTiles[j]] = 0;
      reservedTiles[j] = -1;
    }

    byte cell[] = new byte[2];
    cell[0] = (byte)col;
    cell[1] = (byte)row;
    for(int k = 0; k < 2; k++)
    {
      if(k > 0)
      {
        byte side[];
        if(level.isFreeCell(cell))
          reservedTiles[k * 3] = (short)level.indexOf(cell[0], cell[1]);
        for(int l = 0; l < 2; l++)
        {
          if(cell == null)
            continue;
          if(level.isFreeCell(side = level.getNeighbor(cell[0], cell[1], TileMap.turnDirection(l == 0, facing))))
            reservedTiles[k * 3 + l + 1] = (short)level.indexOf(side[0], side[1]);
        }

      }
      if(cell == null)
        break;
      cell = level.getNeighbor(cell[0], cell[1], facing);
    }

    for(int m = 0; m < i; m++)
      if(reservedTiles[m] != -1)
        level.tileFlags[reservedTiles[m]] = 1;

  }

  private void drawCharacter(Graphics g, int i, int j)
  {
    // Remembered so beginMove can anchor entering and leaving animations at this point.
    lastDrawX = (short)i;
    lastDrawY = (short)j;
    g.drawImage(GameCanvas.shadowImage, i - 11, j - 6, 0);
    switch(aiState)
    {
      case 0:
        drawBlinking(g, i, j, facing, true);
        return;

      case 1:
        drawMoving(g, i, j, facing);
        return;

      case 2:
        switch(subState)
        {
          case 2:
            drawMoving(g, i, j, facing);
            break;

          default:
            break;
        }
        return;

      case 3:
        animation.setSequence(20);
        animation.mode = 1;
        // hovered becomes true once sequence 20 has played to its end.
        hovered = animation.drawFrame(g, i, j);
        return;

      case 4:
      case 5:
      case 6:
        return;

      case 7:
        if(animTimer >= 8)
        {
          level.overlay[row * level.mapWidth + col] = -128;
          hidden = true;
          aiState = 0;
        }
        animTimer++;
        return;

      case 8:
      case 9:
      case 10:
      case 11:
        return;

      case 12:
        animation.setSequence(9);
        animation.drawFrame(g, i, j);
        return;

      case 13:
        animation.setSequence(20);
        animation.drawFrame(g, i, j);
        return;

      case 14:
        animation.setSequence(19);
        animation.mode = 1;
        // Sequence 19 plays once, then aiState 13 holds sequence 20.
        if(animation.drawFrame(g, i, j))
        {
          aiState = 13;
          return;
        }
        break;

      case 15:
        animation.setSequence(19);
        animation.drawFrame(g, i, j);
        break;

      default:
        break;
    }
  }

  private void setCell(byte coords[])
  {
    col = coords[0];
    row = coords[1];
  }

  /**
   * Modes 0, 2 and 5 walk with sequence 4 plus direction, or 8 when queued. Modes 1 and 3 use 8 or
   * 12 plus direction at the snapshotted pixel, and waking the current unit when they finish ends
   * that move's wait.
   */
  private void drawMoving(Graphics g, int i, int j, byte direction)
  {
    if(flipped)
      direction = TileMap.reverseDirection(direction);
    switch(mode)
    {
      case 0:
      case 2:
      case 5:
        animation.setSequence(queued ? 8 : direction + 4);
        break;

      case 1:
        i = pixelX;
        j = pixelY;
        animation.setSequence(direction + 8);
        break;

      case 3:
        i = pixelX;
        j = pixelY;
        animation.setSequence(direction + 12);
        break;

      default:
        break;
    }
    boolean done = animation.drawFrame(g, i, j);
    if((mode == 3 || mode == 1) && done)
      game.currentUnit.wake();
  }

  /**
   * Sets the state, registers with the matching blocking flag, and writes the same value into the
   * cell's blocked flag.
   */
  private void setActive(boolean active)
  {
    state = active ? (byte)3 : (byte)0;
    register(active);
    level.blocked[level.indexOf(col, row)] = active;
  }

  /**
   * Queues the unit with the given id and scrolls to it; nextTarget becomes that unit's own
   * follow-up, read by its applyState.
   */
  private void relinkTo(byte id, byte nextTarget)
  {
    Actor actor = level.getUnit(id);
    game.queueUnit(actor);
    actor.targetId = nextTarget;
    level.scrollToTile(actor.col, actor.row);
  }

  /**
   * Platform patrol. While idle, it rests 6 ticks unless someone is on it, and raises the alert
   * when the current unit stands adjacent. While moving, each tile takes the next waypoint and
   * carries the companion along. At either end it bounces and rests. Example with 4 waypoints: 1,
   * 2, 3, then index 4 becomes 2 reversed, giving 2, 1, 0, then -1 becomes 1.
   */
  private void patrol()
  {
    if(idle)
    {
      if(idleTicks >= 6 && !hasTarget)
        idle = false;
      else
        idleTicks++;
      if(alertFlag == 0 && !linked)
      {
        for(byte direction = 0; direction < 4; direction++)
        {
          byte cell[];
          if((cell = level.getNeighbor(col, row, direction)) != null && cell[0] == game.currentUnit.col && cell[1] == game.currentUnit.row)
          {
            alertFlag = 1;
            break;
          }
        }

      }
    } else
    {
      alertFlag = 0;
      if(stepCount == 0)
      {
        currentCoords[0] = pathX[pathIndex];
        currentCoords[1] = pathY[pathIndex];
        facing = TileMap.computeFacing(col, row, currentCoords[0], currentCoords[1]);
        if(!reverse)
          pathIndex++;
        else
          pathIndex--;
      }
      advancePath(facing, (byte)1, (byte)2);
      if(linked)
        companion.advancePath(facing, (byte)1, (byte)2);
      if(stepCount == 0)
        if(pathIndex < 0)
        {
          pathIndex = 1;
          toggleDirection();
        } else
        if(pathIndex >= pathX.length)
        {
          pathIndex = (byte)(pathX.length - 2);
          toggleDirection();
        }
    }
  }

  private void toggleDirection()
  {
    reverse = !reverse;
    idle = true;
    idleTicks = 0;
  }

  /**
   * When the state 1 sequence ends, the platform starts patrolling (aiState 1) in state 2 and the
   * view returns to the current unit.
   */
  private void drawCarry(Graphics g, int i, int j)
  {
    animation.mode = 1;
    animation.setSequence(state);
    boolean done = animation.drawFrame(g, i, j);
    switch(state)
    {
      case 1:
        if(done)
        {
          aiState = 1;
          state = 2;
          refreshView();
        }
        break;

      default:
        break;
    }
  }

  /**
   * A one-tile path to the cell ahead; queued halves the step speed and makes goIdle enter aiState
   * 12.
   */
  public final void queueSelf()
  {
    byte next[] = level.getNeighbor(col, row, facing);
    Vector vector = new Vector();
    vector.addElement(next);
    setPath(vector);
    queued = true;
  }

  /**
   * Replaces any current path, so update calls stepPath each tick from a fresh tile.
   */
  public final void setPath(Vector vector)
  {
    pathSteps = vector;
    aiState = 2;
    subState = 2;
    idle = false;
    stepping = true;
    stepCount = 0;
  }

  /**
   * Reverses register: clears unitIds and the blocked flag, forgets savedTile and puts the plain
   * id back into overlay.
   */
  private void unregister()
  {
    int index = level.indexOf(col, row);
    level.unitIds[index] = -128;
    level.blocked[index] = false;
    savedTile = -128;
    level.overlay[index] = actorId;
    registered = false;
  }

  /**
   * Tick dispatch. Idle fixed enemies still watch for threats. Moving actors act by type: enemies
   * seek tiles, blocks slide, platforms patrol, and characters follow their mode. aiState 2 walks
   * its path.
   */
  public final void update()
  {
    switch(aiState)
    {
      case 0:
        if(fixed)
          checkThreats();
        break;

      case 1:
        switch(type)
        {
          case 1:
          case 2:
            checkThreats();
            seekTile();
            return;

          case 3:
            moveToward();
            return;

          case 9:
          case 10:
            patrol();
            return;

          default:
            switch(mode)
            {
              case 0:
              case 1:
              case 3:
                updateWalk();
                break;

              case 2:
                followPartner();
                break;

              case 5:
                advanceSlide();
                // After the grab slide ends, the platform links this character as its companion
                // and the character becomes held.
                if(stepCount == 0)
                {
                  pushedActor.linked = true;
                  pushedActor.companion = this;
                  pushedActor.hasTarget = false;
                  held = true;
                  goIdle();
                }
                break;

              default:
                break;
            }
            return;
        }

      case 2:
        switch(subState)
        {
          case 2:
            stepPath();
            break;

          default:
            break;
        }
        return;

      default:
        break;
    }
  }

  /**
   * Stores hp, maxHp and gun as strings in a Settings record named by the decimal typeId; failures
   * are printed and ignored.
   */
  public final void saveStats()
  {
    try
    {
      Settings settings = new Settings();
      settings.open("" + typeId);
      settings.writeString("hp", "" + hp);
      settings.writeString("mhp", "" + maxHp);
      settings.writeString("gun", "" + gun);
      settings.close();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Ids start at index + 1. The type field is not set here, and the starting cell (5, 23) applies
   * until the actor is placed.
   */
  public Actor(TileMap tilemap, byte index, byte type)
  {
    moveSteps = 7;
    pathIndex = 1;
    savedTile = -128;
    resting = true;
    col = 5;
    row = 23;
    stepCount = 0;
    idle = true;
    facing = 0;
    currentCoords = new byte[2];
    level = tilemap;
    game = tilemap.game;
    actorId = (byte)(index + 1);
    typeId = type;
    aiState = 0;
    hidden = false;
    queuedMove = new byte[2];
    queuedMove[0] = -1;
    queuedMove[1] = -1;
    awaitingEntry = false;
    targetId = -1;
    hp = 3;
    maxHp = 3;
    gun = 0;
  }

  /**
   * Reads the counterparts of saveStats, with 3, 3 and 0 passed as the fallback values.
   */
  private void loadStats()
  {
    try
    {
      Settings settings = new Settings();
      settings.open("" + typeId);
      hp = (byte)Settings.readInt("hp", 3);
      maxHp = (byte)Settings.readInt("mhp", 3);
      gun = (byte)Settings.readInt("gun", 0);
      settings.close();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Reads type-specific fields in stream order, so the order must match the level data exactly. A
   * visibility byte of 0 means hidden. When a script is given, it replaces each string read, but
   * the stream string is still consumed. Characters take stats from saved settings, else from
   * previous, else the constructor defaults.
   */
  public static void loadActor(Actor actor1, DataInputStream in, boolean loadSaved, Actor previous, DialogueScript script)
    throws Exception
  {
    switch(actor1.type)
    {
      case 0:
        actor1.setFacing(in.readByte());
        actor1.linkCoords = new byte[4];
        for(int i = 0; i < 4; i++)
          actor1.linkCoords[i] = in.readByte();

        actor1.capacity = in.readByte();
        actor1.hidden = in.readByte() == 0;
        actor1.rank = in.readByte();
        actor1.description = in.readUTF();
        if(script != null)
          actor1.description = script.nextLine()[0];
        actor1.label = in.readUTF();
        if(script != null)
          actor1.label = script.nextLine()[0];
        actor1.message = in.readUTF();
        if(script != null)
          actor1.message = script.nextLine()[0];
        if(loadSaved)
        {
          actor1.loadStats();
          return;
        }
        if(previous != null)
        {
          actor1.hp = previous.hp;
          actor1.maxHp = previous.maxHp;
          actor1.gun = previous.gun;
          return;
        }
        break;

      case 1:
        actor1.setFacing(in.readByte());
        in.readUTF();
        in.readUTF();
        in.readUTF();
        actor1.hidden = in.readByte() == 0;
        return;

      case 2:
      {
        actor1.special = actor1.typeId == 26;
        byte placement = in.readByte();
        actor1.fixed = true;
        actor1.reservedTiles = new short[6];
        for(int j = 0; j < 6; j++)
          actor1.reservedTiles[j] = -1;

        actor1.setFacing(in.readByte());
        actor1.lastCode = in.readByte();
        actor1.gun = in.readByte();
        actor1.hp = in.readByte();
        actor1.maxHp = actor1.hp;
        actor1.hidden = in.readByte() == 0;
        // Placement 0 makes the enemy stuck, 1 sets a watch area, and 2 also starts it moving.
        switch(placement)
        {
          case 0:
            actor1.stuck = true;
            break;

          case 1:
            actor1.reserveTiles();
            break;

          case 2:
            actor1.beginMove((byte)0);
            actor1.reserveTiles();
            break;

          default:
            break;
        }
        return;
      }

      case 3:
        actor1.open = in.readByte() == 0;
        actor1.dialogue = in.readUTF();
        if(script != null)
        {
          actor1.dialogue = script.nextLine()[0];
          return;
        }
        break;

      case 4:
        // Byte 0 means vertical, and the same flag is what setOpen receives.
        actor1.vertical = in.readByte() == 0;
        actor1.cellCol = in.readByte();
        actor1.cellRow = in.readByte();
        actor1.setOpen(actor1.vertical);
        actor1.solid = true;
        return;

      case 5:
        actor1.movable = true;
        actor1.solid = false;
        actor1.pairCoords = new byte[2];
        for(int k = 0; k < actor1.pairCoords.length; k++)
          actor1.pairCoords[k] = in.readByte();

        actor1.open = in.readByte() == 0;
        actor1.dialogue = in.readUTF();
        if(script != null)
        {
          actor1.dialogue = script.nextLine()[0];
          return;
        }
        break;

      case 6:
        actor1.pairCoords = new byte[4];
        actor1.movable = true;
        actor1.solid = true;
        for(int l = 0; l < actor1.pairCoords.length; l++)
          actor1.pairCoords[l] = in.readByte();

        return;

      case 7:
        actor1.solid = true;
        actor1.setActive(in.readByte() == 1);
        return;

      case 8:
        actor1.movable = true;
        actor1.linkCoords = new byte[2];
        actor1.linkCoords[0] = in.readByte();
        actor1.linkCoords[1] = in.readByte();
        actor1.solid = in.readByte() == 1;
        return;

      case 9:
      case 10:
      {
        byte count = in.readByte();
        actor1.pathX = TileMap.readBytes(in, count);
        actor1.pathY = TileMap.readBytes(in, count);
        actor1.hasPartner = true;
        // Platforms register as blocking and carry a marker used by onArrive.
        actor1.register(true);
        return;
      }

      case 11:
      case 12:
        actor1.linkCoords = new byte[1];
        actor1.linkCoords[0] = in.readByte();
        actor1.movable = true;
        actor1.solid = false;
        actor1.open = in.readByte() == 0;
        actor1.dialogue = in.readUTF();
        // The script line replaces the dialogue only when the plate is open.
        if(actor1.open)
        {
          if(script != null)
            actor1.dialogue = script.nextLine()[0];
          return;
        }
        break;

      case 13:
      case 14:
        actor1.kind = in.readByte();
        // The stream string is skipped; the name comes from the current level's message array at
        // the shared cursor.
        in.readUTF();
        switch(GameCanvas.levelIndex)
        {
          case 0:
            actor1.name = DialogueScript.messagesHint[stringIndex];
            stringIndex++;
            break;

          case 1:
            actor1.name = DialogueScript.messagesAction[stringIndex];
            stringIndex++;
            break;

          case 2:
            actor1.name = DialogueScript.messagesFood[stringIndex];
            stringIndex++;
            break;

          case 3:
            actor1.name = DialogueScript.messagesSkill[stringIndex];
            stringIndex++;
            break;

          case 4:
            actor1.name = DialogueScript.messagesSample[stringIndex];
            stringIndex++;
            break;

          default:
            break;
        }
        actor1.pickup = true;
        actor1.register(false);
        break;

      case 15:
        actor1.movable = true;
        actor1.solid = true;
        actor1.linkCoords = new byte[2];
        actor1.linkCoords[0] = in.readByte();
        actor1.linkCoords[1] = in.readByte();
        actor1.slot = in.readByte();
        // Tracks the number of slots as the highest slot seen plus one.
        if(actor1.slot + 1 > slotCount)
        {
          slotCount = (byte)(actor1.slot + 1);
          return;
        }
        break;

      default:
        break;
    }
  }
}
