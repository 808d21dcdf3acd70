/*
 * Holds the state of one battle on a 64-by-64 tile map and advances it over time. Two GameBoards,
 * baseLayer and overlayLayer, each own lists of buildings and units. The corpses, ruins and
 * projectiles lists are kept here and shared by both boards. The caller feeds elapsed milliseconds
 * to update. Update advances the EnemyDirector on every call, but it batches entity updates and
 * board ticks into steps of just over 100 ms. Lookup helpers find what stands on a tile or the
 * nearest unit or building on one board, and startCooldown gates a sound behind a 1600 ms timer
 * that update counts down.
 */
import java.util.Vector;

public class Battlefield
{
    GridBoard tileMap;
    byte mapSize;
    byte chunkSize;
    byte scrollX;
    byte scrollY;
    byte viewCols;
    byte viewRows;
    /**
     * Update casts corpses entries to Block, ruins entries to Unit and projectiles entries to
     * Projectile, so each list must only hold that type.
     */
    Vector corpses;
    Vector ruins;
    Vector projectiles;
    GameBoard loser;
    long elapsed;
    GameBoard baseLayer;
    GameBoard overlayLayer;
    EnemyDirector director;
    byte mode;
    byte cursorMode;
    PathFinder pathFinder;
    boolean paused;
    byte cursorX;
    byte cursorY;
    byte[] spawnX;
    byte[] spawnY;
    BattleCanvas screen;
    /**
     * Millisecond counters advanced by every update call. Update resets frameTicks once it exceeds
     * 2000 and redrawTicks once it exceeds 100. Update subtracts from cooldown on every call, so
     * it may run negative.
     */
    public short frameTicks;
    public short redrawTicks;
    public short cooldown;
    /**
     * Set by startCooldown and cleared by update once cooldown is below zero. While it is set,
     * further startCooldown calls are ignored.
     */
    boolean cooldownActive;
    boolean timeWeighted;

    /**
     * Builds a playable map: a Block at tile (2,2) on the base board, tiles laid down by
     * MapGenerator, a first building at (3,3) on the base board, and one at (60,60) on the overlay
     * board, four tiles in from the far corner.
     */
    public Battlefield(byte viewCols, byte viewRows, byte mapType, byte difficulty, BattleCanvas screen) {
        super();
        this.mapSize = 64;
        this.chunkSize = 16;
        this.loser = null;
        this.elapsed = 0L;
        this.mode = 1;
        this.cursorMode = 1;
        this.pathFinder = new PathFinder();
        this.paused = false;
        this.spawnX = new byte[6];
        this.spawnY = new byte[6];
        this.frameTicks = 0;
        this.redrawTicks = 0;
        this.cooldownActive = false;
        this.viewCols = viewCols;
        this.viewRows = viewRows;
        this.screen = screen;
        this.tileMap = new GridBoard(this.mapSize);
        this.baseLayer = new GameBoard(this, (byte)20);
        Block base = new Block(this, (byte)2, (byte)2, this.baseLayer.firstSide, this.baseLayer);
        this.baseLayer.units.addElement(base);
        MapGenerator mapGenerator = new MapGenerator(this, mapType, base);
        mapGenerator.copyTilesToLevel();
        // The generator's tile array is dropped once it has been copied into the level.
        mapGenerator.tiles = null;
        this.ruins = new Vector();
        this.corpses = new Vector();
        this.projectiles = new Vector();
        this.overlayLayer = new GameBoard(this, (byte)40);
        this.director = new EnemyDirector(this, this.overlayLayer, this.baseLayer, difficulty);
        this.cursorX = 0;
        this.cursorY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.baseLayer.placeBuilding((byte)3, (byte)3,(byte)0);
        ((Unit)this.baseLayer.buildings.firstElement()).activate();
        base.markOccupied();
        this.overlayLayer.placeBuilding((byte)(this.mapSize - 4), (byte)(this.mapSize - 4),(byte)0);
        ((Unit)this.overlayLayer.buildings.firstElement()).activate();

        // The buffer and occupancy are built only after both boards hold their starting pieces, so
        // the first occupancy pass includes them.
        this.baseLayer.createBuffer();
        this.baseLayer.recomputeOccupancy();
        this.baseLayer.runs = new short[2];
        this.baseLayer.runs[0] = 0;
        this.baseLayer.runs[1] = 4096;
    }

    /**
     * Sets up the same collections, boards and director as the other constructor. It places no
     * Block or buildings, generates no tiles, and creates neither the base board's buffer nor its
     * occupancy.
     */
    public Battlefield(byte viewCols, byte viewRows, byte difficulty, BattleCanvas screen) {
        super();
        this.mapSize = 64;
        this.chunkSize = 16;
        this.loser = null;
        this.elapsed = 0L;
        this.mode = 1;
        this.cursorMode = 1;
        this.pathFinder = new PathFinder();
        this.paused = false;
        this.spawnX = new byte[6];
        this.spawnY = new byte[6];
        this.frameTicks = 0;
        this.redrawTicks = 0;
        this.cooldownActive = false;
        this.viewCols = viewCols;
        this.viewRows = viewRows;
        this.screen = screen;
        this.tileMap = new GridBoard(this.mapSize);
        this.baseLayer = new GameBoard(this, (byte)20);
        this.ruins = new Vector();
        this.corpses = new Vector();
        this.projectiles = new Vector();
        this.overlayLayer = new GameBoard(this, (byte)40);
        this.director = new EnemyDirector(this, this.overlayLayer, this.baseLayer, difficulty);
        this.cursorX = 0;
        this.cursorY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
    }

    /**
     * Because the expiry check runs before the subtraction, the flag clears one call after
     * cooldown first goes negative. After startCooldown sets 1600, twenty calls of 80 ms reach 0
     * and a twenty-first reaches -80. The flag then clears on the twenty-second call.
     */
    public void update(long ms) {
        // cooldown expired
        if (cooldown < 0)
        {
            cooldownActive = false;
        }
        this.elapsed += ms;
        this.frameTicks += (int)ms;
        this.redrawTicks += (int)ms;
        this.cooldown -= (int)ms;
        this.director.update(ms);
        // Entity updates are batched roughly every 100 ms rather than on every call, and are
        // handed all the time collected since the last batch.
        if (this.redrawTicks > 100) {
            // From here ms is the whole accumulated interval. Three calls of 40 ms give
            // redrawTicks 120, so every entity is stepped once by 120.
            ms = this.redrawTicks;
            Vector buildings = this.baseLayer.buildings;
            Vector buildings2 = this.overlayLayer.buildings;
            Vector units = this.baseLayer.units;
            Vector units2 = this.overlayLayer.units;
            // Each list is walked from its last index down, so an entity that removes itself from
            // its list during update does not make the loop skip the next one. Counts are held in
            // a byte, so each list is expected to stay under 128 entries.
            byte size = (byte)buildings.size();
            while (--size >= 0) {
                ((Unit)buildings.elementAt((int)size)).update(ms);
            }
            byte size2 = (byte)buildings2.size();
            while (--size2 >= 0) {
                ((Unit)buildings2.elementAt((int)size2)).update(ms);
            }
            byte size3 = (byte)units.size();
            while (--size3 >= 0) {
                ((Block)units.elementAt((int)size3)).update(ms);
            }
            byte size4 = (byte)units2.size();
            while (--size4 >= 0) {
                ((Block)units2.elementAt((int)size4)).update(ms);
            }
            byte size5 = (byte)this.corpses.size();
            while (--size5 >= 0) {
                ((Block)this.corpses.elementAt((int)size5)).update(ms);
            }
            byte size6 = (byte)this.ruins.size();
            while (--size6 >= 0) {
                ((Unit)this.ruins.elementAt((int)size6)).update(ms);
            }
            byte size7 = (byte)this.projectiles.size();
            while (--size7 >= 0) {
                ((Projectile)this.projectiles.elementAt((int)size7)).update(ms);
            }
            // The boards tick only after every entity in this batch has been updated.
            this.baseLayer.tick(ms);
            this.overlayLayer.tick(ms);
            this.redrawTicks = 0;
        }
        // Roughly every two seconds the base board's occupancy is rebuilt. The overlay board is
        // not recomputed here.
        if (this.frameTicks > 2000) {
            this.baseLayer.recomputeOccupancy();
            this.frameTicks = 0;
        }
    }

    /**
     * When both boards report a Block on the tile, the base board's wins. Otherwise the result is
     * whatever the overlay board returns.
     */
    public Block getBlockAt(byte n, byte n2) {
        final Block unitAt = this.baseLayer.unitAt(n, n2);
        if (unitAt != null) {
            return unitAt;
        }
        return this.overlayLayer.unitAt(n, n2);
    }

    /**
     * Gives the base board's building precedence over the overlay board's, as getBlockAt does for
     * blocks.
     */
    public Unit getUnitAt(byte n, byte n2) {
        final Unit buildingAt = this.baseLayer.buildingAt(n, n2);
        if (buildingAt != null) {
            return buildingAt;
        }
        return this.overlayLayer.buildingAt(n, n2);
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Passes the arguments through in order, with this battlefield inserted, and adds the result
     * to the list that update steps.
     */
    public void addProjectile(final byte b, final byte b2, final byte b3, final byte b4, byte b5, byte b6, byte layer) {
        final Projectile projectile = new Projectile(b, b2, b3, b4, b5, this, b6, layer);
        this.projectiles.addElement(projectile);
    }

    public void removeProjectile(final Projectile projectile) {
        this.projectiles.removeElement(projectile);
    }

    /**
     * Searches the overlay board when b4 is 20 and the base board otherwise, for the unit nearest
     * (b, b2). A unit qualifies if it is within b3 tiles on each axis and its Manhattan distance
     * is at most b3 + 1. With b3 = 2, an offset of (2,1) at distance 3 passes, while (2,2) at
     * distance 4 is rejected. The smallest distance wins, and on a tie the first one met, at the
     * higher index, is kept.
     */
    public Block findBlockNear(final byte b, final byte b2, final byte b3, final byte b4) {
        Block block = null;
        GameBoard board;
        if (b4 == 20) {
            board = this.overlayLayer;
        }
        else {
            board = this.baseLayer;
        }
        if (board.units == null) {
            return null;
        }
        final Vector units = board.units;
        Block block2 = null;
        byte size = (byte)units.size();
        while (--size >= 0) {
            block2 = (Block)units.elementAt((int)size);
            final byte column = block2.tileX;
            final byte row = block2.tileY;
            if (Math.abs(column - b) <= b3 && Math.abs(row - b2) <= b3) {
                final byte b5 = (byte)(Math.abs(column - b) + Math.abs(row - b2));
                if (b5 <= b3 + 1) {
                    if (block == null) {
                        block = block2;
                    }
                    else if (b5 < Math.abs(block.tileX - b) + Math.abs(block.tileY - b2)) {
                        block = block2;
                    }
                }
            }
        }
        return block;
    }

    /**
     * Same search and board choice as findBlockNear, but over the board's buildings, using their
     * column and row.
     */
    public Unit findUnitNear(final byte b, final byte b2, final byte b3, final byte b4) {
        Unit unit = null;
        GameBoard board;
        if (b4 == 20) {
            board = this.overlayLayer;
        }
        else {
            board = this.baseLayer;
        }
        if (board.buildings == null) {
            return null;
        }
        final Vector buildings = board.buildings;
        Unit unit2 = null;
        byte size = (byte)buildings.size();
        while (--size >= 0) {
            unit2 = (Unit)buildings.elementAt((int)size);
            final byte column = unit2.column;
            final byte row = unit2.row;
            if (Math.abs(column - b) <= b3 && Math.abs(row - b2) <= b3) {
                final byte b5 = (byte)(Math.abs(column - b) + Math.abs(row - b2));
                if (b5 <= b3 + 1) {
                    if (unit == null) {
                        unit = unit2;
                    }
                    else if (b5 < Math.abs(unit.column - b) + Math.abs(unit.row - b2)) {
                        unit = unit2;
                    }
                }
            }
        }
        return unit;
    }

    /**
     * Scans the units of the board picked by the block owner's mode, from the last index down.
     * Returns the first unit whose targetUnit is this exact block, or null if none targets it.
     */
    public Block findAttackerOf(final Block block) {
        GameBoard board;
        // Owners in mode 20 are looked up on the overlay board.
        if (block.player.mode == 20) {
            board = this.overlayLayer;
        }
        else {
            board = this.baseLayer;
        }
        final Vector units = board.units;
        byte size = (byte)units.size();
        Block block2;
        do {
            if (--size < 0) {
                return null;
            }
        } while ((block2 = (Block)units.elementAt((int)size)).targetUnit != block);
        return block2;
    }

    public void setLoser(GameBoard loser) {
        this.loser = loser;
    }

    /**
     * Plays sound n2 and arms a 1600 ms cooldown. If a cooldown is already running, the call does
     * nothing.
     */
    public void startCooldown(int n2)
    {
        if (!cooldownActive) {
            cooldownActive = true;
            this.screen.playSoundIfEnabled(n2);
            cooldown = 1600;
        }
    }
}
