/*
 * Keeps one side's game state: gold and income, its units (Block) and buildings (Unit), the
 * current selection and focused building, and a run-length list of marked tiles. tick advances the
 * blink, warning and income timers, and the onTileClicked, selection and focus methods turn a
 * tapped tile into selection, follow, engage or move orders. placeBuilding charges gold through
 * canAfford and adds an occupancy amount to game.tileMap.cells over the building's footprint, and
 * removeBuilding and removeUnit subtract it again. In mode 20 markArea repaints the touched tiles
 * into an off-screen image, one pixel per tile, so createBuffer must run before any markArea call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard{
    /**
     * Set by startBlink and cleared by tick once blinkTimer passes 2000.
     */
    boolean blinking;
    boolean multiSelect;
    /**
     * Highest type.speed among the selected units, set by setGroupLead when a group forms.
     */
    byte groupSpeed; 
    /**
     * Compared against 20 and 40 here, passed to tileMap queries, and also the amount removeUnit
     * takes off a unit's tile cell.
     */
    byte mode;
    /**
     * tick pays one gold every 4000 / incomeRate time units, so the starting 2 pays every 2000;
     * each house placed adds one and each house removed takes one back.
     */
    byte incomeRate;
    byte buildType;
    short gold;
    /**
     * showAlert sets this together with a 3000 alertTimer.
     */
    short alertCode;
    short alertTimer;
    /**
     * Counts down only while blinking; in mode 20 it fires game.startCooldown(114) and restarts at
     * 10000.
     */
    short warningTimer;
    short soldiersTrained;
    short buildingsBuilt;
    short blinkTimer;
    short incomeTimer;
    /**
     * Block entries; in a group move index 0 is the unit the others keep their offsets from.
     */
    Vector units;
    Vector buildings;
    /**
     * The building chosen by focusBuilding or a tap; cleared when that building is removed.
     */
    Unit focus;
    Resource firstSide;
    Resource secondSide;
    Resource thirdSide;
    Resource fourthSide;
    UnitType coreType;
    UnitType houseType;
    UnitType wallType;
    UnitType quarryType;
    UnitType depotType;
    UnitType turretType;
    UnitType bridgeType;
    Graphics graphics;
    /**
     * Only created in mode 20, and graphics draws into it; markArea uses graphics only in that
     * mode.
     */
    Image buffer;
    /**
     * Alternating run lengths over tile indexes x * mapSize + y, where the first run is marked,
     * the second unmarked, and so on; see isMarked and setMarked.
     */
    short[] runs;
    Battlefield game;
    
    /**
     * mode and game are set before createBuffer because it reads both, and the seven UnitType
     * objects are built before initBuildingTypes fills their queues.
     */
    public GameBoard(Battlefield g, byte m) {
	blinking = false;
	blinkTimer = 0;
	incomeTimer = (short) 0;
	multiSelect = false;
	focus = null;
	buildType = (byte) 2;
	gold = (short) 50;
	incomeRate = (byte) 2;
	alertCode = (short) 0;
	alertTimer = (short) 0;
	warningTimer = (short) 0;
	soldiersTrained = (short) 1;
	buildingsBuilt = (short) 0;
	mode = m;
	game = g;
	units = new Vector();
	buildings = new Vector();
	runs = new short[2];
	runs[0] = 0;
	// A marked run of length 0 followed by 64 * 64 unmarked positions means nothing is marked at
	// the start.
	runs[1] = 64 * 64;
	createBuffer();
	coreType = new UnitType((byte) 0);
	houseType = new UnitType((byte) 1);
	wallType = new UnitType((byte) 2);
	quarryType = new UnitType((byte) 3);
	depotType = new UnitType((byte) 4);
	turretType = new UnitType((byte) 5);
	bridgeType = new UnitType((byte) 6);
	initBuildingTypes();
	firstSide = new Resource((byte) 0);
	secondSide = new Resource((byte) 1);
	thirdSide = new Resource((byte) 2);
	fourthSide = new Resource((byte) 3);
	// In mode 40 all four sides get a sight range of 10.
	if (mode == 40) {
	    firstSide.sightRange = (byte) 10;
	    secondSide.sightRange = (byte) 10;
	    thirdSide.sightRange = (byte) 10;
	    fourthSide.sightRange = (byte) 10;
	}
    }

    /**
     * A black square image with one pixel per map tile.
     */
    public void createBuffer() {
	if (mode == 20) {
	    buffer = Image.createImage(game.mapSize, game.mapSize);
	    graphics = buffer.getGraphics();
	    graphics.setColor(0, 0, 0);
	    graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
	}
    }

    /**
     * Advances the blink and warning timers when blinking, then the income timer; the loop pays
     * every elapsed period, so a large dt can add several gold.
     */
    public void tick(long dt){
	if(blinking){
	    // warningTimer starts at 0, so the first blinking tick in mode 20 fires the cooldown at
	    // once and then waits 10000.
	    warningTimer = (short) (warningTimer - dt);
	    if(mode == 20 && warningTimer< 0){
		warningTimer = (short) 10000;
		game.startCooldown(114);
	    }
	    blinkTimer = (short) (blinkTimer + dt);
	    if(blinkTimer > 2000){
		blinkTimer = (short) 0;
		blinking = false;
	    }
	}
	incomeTimer = (short) (incomeTimer - dt);
	// Example with incomeRate 2: the timer starts at 0, a first tick of 16 gives -16, one period
	// of 2000 brings it to 1984 and pays one gold; a later tick of 5000 gives -3016, which needs
	// two periods and pays two gold.
	while(incomeTimer<=0){
	    incomeTimer = (short) (incomeTimer + (4000 / incomeRate));
	    gold++;
	}
    }
    
    public void startBlink(){
	blinking = true;
	blinkTimer = (short) 0;
    }

    /**
     * Sizes are cast to byte in these loops, so they expect at most 127 entries.
     */
    public void selectAll() {
	for (byte i = (byte) units.size(); --i >= 0; ) {
	    Block cur;
	    if ((cur = (Block) units.elementAt(i)).isOnScreen()) {
		cur.selected = true;
	    }
	}
    }

    /**
     * Also clears useGroupSpeed and multiSelect, undoing what setGroupLead set up.
     */
    public void clearSelection() {
	for (byte i = (byte) units.size(); --i >= 0; ) {
	    Block cur;
	    if ((cur = (Block) units.elementAt(i)).selected) {
		cur.selected = false;
		cur.useGroupSpeed = false;
	    }
	}
	multiSelect = false;
    }
    
    /**
     * Scans from the end, so it returns the selected unit with the highest index.
     */
    public Block firstSelected(){
	//can be null
	for (byte i = (byte) units.size(); --i >= 0; ){
	    Block cur;
	    if ((cur = (Block) units.elementAt(i)).selected) {
		return cur;
	    }
	}	
	return null;
    }
    
    /**
     * The returned Vector holds the selected units in reverse index order.
     */
    public Vector getSelectedUnits(){
	Vector sel = new Vector();
	for (byte i = (byte) units.size(); --i >= 0; ) {
	    Block cur;
	    if ((cur = (Block) units.elementAt(i)).selected) {
		sel.addElement(cur);
	    }
	}
	return sel;
    }
    
    public byte countSelected(){
	byte count = (byte) 0;
	for (byte i = (byte) units.size(); --i >= 0; ) {
	    Block cur;
	    if ((cur = (Block) units.elementAt(i)).selected) {
		count++;
	    }
	}
	return count;
    }

    /**
     * Moves focus to the building after the current one, ordered by column and then row. If none
     * comes after it, the search runs once more from (0,0), which may then be chosen. It then
     * centres the view on that building, clamped to the map.
     */
    public void focusBuilding(boolean keepLooking) {
	clearSelection();
	byte initX = 0;
	byte initY = 0;
	if (keepLooking && focus != null) {
	    initX = focus.column;
	    initY = focus.row;
	}
	//next building after the focused one, ordered by column, then by row
	focus = null;
	// With keepLooking false the test accepts every building with column 0 or more, so the
	// smallest column, then smallest row, wins. Example with focus at (3,5): (3,7) qualifies by
	// row and beats (4,1) because its column offset is smaller.
	for (byte i = (byte) buildings.size(); --i >= 0; ) {
	    Unit cur;
	    if (((cur = (Unit) buildings.elementAt(i)).column - initX > 0) ||
		(cur.column - initX == 0) && (cur.row - initY > 0 || !keepLooking)) {
		if (focus == null) {
		    focus = cur;
		}
		else if (cur.column - initX < focus.column - initX) {
		    focus = cur;
		}
		else if (cur.column - initX == focus.column - initX && cur.row - initY < focus.row - initY) {
		    focus = cur;
		}
	    }
	}
	// Nothing lies after the focus, so the search restarts from (0,0); that call centres the view
	// itself, and the block below centres it again on the same building.
	if (focus == null && keepLooking) {
	    focusBuilding(false);
	}
	if (focus != null) {
	    // Centres the view on the focus: viewCols columns across, viewRows rows down.
	    game.scrollX = (byte) (focus.column - game.viewCols / 2);
	    game.scrollY = (byte) (focus.row - game.viewRows / 2);
	    if (game.scrollX < 0) {
		game.scrollX = 0;
	    }
	    if (game.scrollY < 0) {
		game.scrollY = 0;
	    }
	    if (game.scrollX >= game.mapSize - game.viewCols) {
		game.scrollX = (byte) (game.mapSize - game.viewCols);
	    }
	    if (game.scrollY >= game.mapSize - game.viewRows) {
		game.scrollY = (byte) (game.mapSize - game.viewRows);
	    }
	}
    }
    
    // Select the next unit, based on coordinates
    public void selectNextUnit(boolean keepLooking) {
	focus = null;
	Block sel = firstSelected();
	Block found = null;
	byte initX = 0;
	byte initY = 0;
	// The search starts from the first selected unit only when it is on screen; otherwise it
	// starts at (0,0).
	if (keepLooking && sel!=null && sel.isOnScreen() ) {
	    initX = sel.tileX;
	    initY = sel.tileY;
	}
	for (byte i = (byte) units.size(); --i >= 0; ) {
	    Block cur;
	    // Units already selected are skipped, so the current selection is never picked again,
	    // while another unit on the same tile (tileY offset 0) can be.
	    if (!(cur = (Block) units.elementAt(i)).selected && !cur.dead) {
		if (((cur.tileX - initX) > 0) || (cur.tileX - initX == 0) && (cur.tileY - initY) >= 0) {
		    if (found == null) {
			found = cur;
		    }
		    else if (cur.tileX - initX < found.tileX - initX) {
			found = cur;
		    }
		    else if (cur.tileX - initX == found.tileX - initX && cur.tileY - initY < found.tileY - initY) {
			found = cur;
		    }
		}
	    }
	}
	// Cleared after the search so the old selection is dropped whether or not a new unit is found.
	clearSelection();
	// The call with keepLooking false selects and scrolls by itself; found stays null here, so the
	// steps below are skipped.
	if (found == null && keepLooking) {
	    selectNextUnit(false);
	}
	if (found != null) {
	    found.selected = true;
	}
	if (found != null) {
	    game.scrollX = (byte) (found.tileX - game.viewCols / 2);
	    game.scrollY = (byte) (found.tileY - game.viewRows / 2);
	    if (game.scrollX < 0) {
		game.scrollX = 0;
	    }
	    if (game.scrollY < 0) {
		game.scrollY = 0;
	    }
	    if (game.scrollX >= game.mapSize - game.viewCols) {
		game.scrollX = (byte) (game.mapSize - game.viewCols);
	    }
	    if (game.scrollY >= game.mapSize - game.viewRows) {
		game.scrollY = (byte) (game.mapSize - game.viewRows);
	    }
	}
    }

    
    //Handle clicked tile
    public void onTileClicked(byte x, byte y){
	boolean handled = false;
	Block selUnit;
	Unit selBuild;
	if(mode == 20 ){
	    game.startCooldown(99);
	}
	
	for (byte i = (byte) buildings.size(); --i >= 0;) {
	    selBuild = (Unit)buildings.elementAt(i);
	    boolean withinBounds = false;
	    if (selBuild.column == x && selBuild.row == y) {
		withinBounds = true;
	    }
	    // Tier 4 buildings cover a 2x2 block from (column, row); tier 2 buildings also cover
	    // column + 1.
	    if (selBuild.unitType.tier == 4) {
		if (selBuild.column + 1 == x && selBuild.row == y) {
		    withinBounds = true;
		}
		if (selBuild.column == x && selBuild.row + 1 == y) {
		    withinBounds = true;
		}
		if (selBuild.column + 1 == x && selBuild.row + 1 == y) {
		    withinBounds = true;
		}
	    }
	    if (selBuild.unitType.tier == 2) {
		if (selBuild.column + 1 == x && selBuild.row == y) {
		    withinBounds = true;
		}
	    }
	    if (withinBounds) {
		// With units selected, the return below ends the click even when no unit was sent, so a
		// tap on a building never becomes a move order.
		if (countSelected() > 0) {
		    for (byte k = (byte) units.size(); --k >= 0; ) {
			if ((selUnit = (Block) units.elementAt(k)).selected) {
			    // A building with a queue takes selected units, unless it is idle or its queue
			    // already holds unitType.capacity entries. A building without a queue only takes the
			    // focus.
			    if (selBuild.queue != null) {
				if (selBuild.idle) {
				    showAlert( (short) 297);
				}
				else if (selBuild.queue.size() >= selBuild.unitType.capacity) {
				    showAlert( (short) 298);
				}
				else {
				    // The unit is sent to the building's origin tile, not to the tapped tile.
				    selUnit.retreating = true;
				    selUnit.moveTo(selBuild.column, selBuild.row);
				}
			    }
			    else {
				selUnit.selected = false;
				focus = selBuild;
			    }
			}
		    }
		    return;
		}
		else {
		    // With nothing selected a building tap only sets the focus.
		    focus = selBuild;
		    return;
		}
	    }
	}
	
	
	 // No building covers the tile, so any earlier focus is dropped.
	 focus = null;
	        // search in units
	        for (byte i = (byte) units.size(); --i >= 0;) {
	            selUnit = (Block)units.elementAt(i);
	            if (selUnit.tileX == x && selUnit.tileY == y) {
	                boolean wasSelected = selUnit.selected;
	                byte selected = countSelected();
	                clearSelection();
	                // Tapping the only selected unit deselects it; otherwise it becomes the sole
	                // selection. Example: with three selected including this one, all are cleared
	                // and only this one is selected again.
	                if (wasSelected && selected == 1) {
	                    selUnit.selected = false;
	                }
	                else {
	                    selUnit.selected = true;
	                }
	                handled = true;
	            }
	        }
	        // attach selected units to the block on this tile
	        if(game.tileMap.hasEnemySoldier(x, y, mode)){
	            // handled is set even when nothing is selected, so a tile with an enemy soldier
	            // never becomes a move target.
	            handled = true;
	            for (byte i = (byte) units.size(); --i >= 0;) {
	                selUnit = (Block)units.elementAt(i);
	                if (selUnit.selected) {
	                    selUnit.follow(game.getBlockAt(x, y));
	                }
	            }
	        }
	        // attach selected units to the unit on this tile
	        if(game.tileMap.hasEnemyBuilding(x, y, mode)){
	            handled = true;
	            for (byte i = (byte) units.size(); --i >= 0;) {
	                selUnit = (Block)units.elementAt(i);
	                if (selUnit.selected) {
	                    selUnit.engage(game.getUnitAt(x, y));
	                }
	            }
	        }
	        // Move unit(s)
	        if (!handled) {
	            Vector selected = getSelectedUnits();
	            // Without a group every selected unit heads for the same tile.
	            if (!multiSelect) {
	                for (byte i = 0; i < selected.size(); i++) {
	                    selUnit = (Block)selected.elementAt(i);
	                    if (selUnit.targetUnit != null) {
	                        selUnit.targetUnit = null;
	                    }
	                    selUnit.moveTo(x, y);
	                    selUnit.blockedX = -1;
	                    selUnit.blockedY = -1;
	                }
	            }
	            else {
	                // Example: lead at (5,5), a member at (6,4) and a tap at (10,10) give that
	                // member (11,9). Destinations off the map or not open leave the member
	                // unmoved, but its target and blocked tile are still cleared.
	                Block mainUnit = (Block)units.elementAt(0);
	                byte mainX = mainUnit.tileX;
	                byte mainY = mainUnit.tileY;
	                for (byte i = (byte) selected.size(); --i >= 0;) {
	                    selUnit = (Block)selected.elementAt(i);
	                    if (selUnit.targetUnit != null) {
	                        selUnit.targetUnit = null;
	                    }
	                    selUnit.blockedX = -1;
	                    selUnit.blockedY = -1;
	                    byte dstX = (byte) (x + (selUnit.tileX - mainX));
	                    byte dstY = (byte) (y + (selUnit.tileY - mainY));
	                    if (dstX >= 0 && dstX < game.mapSize && dstY >= 0 && dstY < game.mapSize) {
	                        if (game.tileMap.isOpenFor(dstX, dstY, mode)) {
	                            // The history arrays and pathLength are reset before moveTo so the
	                            // new path starts clean.
	                            selUnit.historyX = new byte[6];
	                            selUnit.historyY = new byte[6];
	                            selUnit.pathLength = 0;
	                            selUnit.moveTo(dstX, dstY);
	                        }
	                    }
	                }
	            }
	        }
    }

    /**
     * A unit matches on its current or previous tile, so a unit between tiles answers for both. If
     * the first match, at the highest index, is dead, null is returned without looking further.
     */
    public Block unitAt(byte x, byte y) {
	for (byte i = (byte) units.size(); --i >= 0; ) {
	    Block cur = (Block) units.elementAt(i);
	    if ( (cur.tileX == x && cur.tileY == y) || (cur.prevX == x && cur.prevY == y)) {
		if (cur.dead) {
		    return null;
		}
		return cur;
	    }
	}
	return null;
    }

    /**
     * Uses the same tier 4 and tier 2 footprints as onTileClicked.
     */
    public Unit buildingAt(byte x, byte y) {
	Unit cur;
	for (byte i = (byte) buildings.size(); --i >= 0; ) {
	    cur = (Unit) buildings.elementAt(i);
	    if (cur.column == x && cur.row == y) {
		return cur;
	    }
	    if (cur.unitType.tier == 4) {
		if (cur.column + 1 == x && cur.row == y) {
		    return cur;
		}
		if (cur.column == x && cur.row + 1 == y) {
		    return cur;
		}
		if (cur.column + 1 == x && cur.row + 1 == y) {
		    return cur;
		}
	    }
	    if (cur.unitType.tier == 2) {
		if (cur.column + 1 == x && cur.row == y) {
		    return cur;
		}
	    }
	}
	return null;
    }

    /**
     * The cell is lowered and the tile unmarked before the unit leaves units, and markArea with
     * range 1 then repaints its surroundings in mode 20.
     */
    public void removeUnit(Block selUnit) {
	game.tileMap.cells[selUnit.tileX][selUnit.tileY] -= mode;
	setMarked(selUnit.tileX, selUnit.tileY, false);
	game.corpses.addElement(selUnit);
	if(mode == 40){
	    game.director.groupMembers.removeElement(selUnit);
	}
	units.removeElement(selUnit);
	markArea(selUnit.tileX, selUnit.tileY, (byte) 1);
	game.startCooldown(113);
    }

    public void removeBuilding(Unit selBuild) {
	// The same amount placeBuilding adds per footprint cell: 10 in mode 20, 30 otherwise.
	int flag = mode == 20?10:30;
	game.tileMap.cells[selBuild.column][selBuild.row] -= flag;
	if (selBuild.unitType.tier == 4) {
	    game.tileMap.cells[selBuild.column + 1][selBuild.row] -= flag;
	    game.tileMap.cells[selBuild.column][selBuild.row + 1] -= flag;
	    game.tileMap.cells[selBuild.column + 1][selBuild.row + 1] -= flag;
	}
	if (selBuild.unitType.tier == 2) {
	    game.tileMap.cells[selBuild.column + 1][selBuild.row] -= flag;
	}
	game.ruins.addElement(selBuild);
	buildings.removeElement(selBuild);
	if (selBuild == focus) {
	    focus = null;
	}
	// Losing a type 0 building ends this side's game through game.setLoser.
	if (selBuild.unitType.type == 0) {
	    game.setLoser(this);
	}
	// A house raised the income rate when it was placed, so it takes that back.
	if (selBuild.unitType.type == 1) {
	    incomeRate--;
	}
	markArea(selBuild.column, selBuild.row, (byte) 2);
	game.startCooldown(101);
    }

    /**
     * Works only in mode 20. It covers the square of radius overrideRange around (radX, radY)
     * minus cells whose Manhattan distance exceeds overrideRange + 1; with radius 1 all nine cells
     * are kept, with radius 2 the four corners (distance 4) are dropped.
     */
    public void markArea(byte radX, byte radY, byte overrideRange) {
	if(mode == 20){
	    for (byte m = (byte) (radX - overrideRange); m <= radX+ overrideRange; m++) {
		if (m >= 0 && m < game.mapSize) {
		    for (byte j = (byte) (radY - overrideRange); j <= radY + overrideRange;
			 j++) {
			if (j >= 0 && j < game.mapSize) {
			    if (Math.abs(m - radX) + Math.abs(j - radY) > (overrideRange + 1)) {
				continue;
			    }
			    // The value is read before the last digit is cleared, so the colour is chosen from
			    // the value as it was.
			    byte tile = game.tileMap.cells[m][j];
			    // lower the tile's counter
			    if (tile % 10 == 1) {
				game.tileMap.cells[m][j] -= 1;
			    }
			    if (tile % 10 == 2) {
				game.tileMap.cells[m][j] -= 2;
			    }
			    // choose color
			    if (tile >= 50 && tile <= 50+ 2) {
				graphics.setColor(64, 139, 255);
			    }
			    else if (tile >= 0 && tile <= 0 + 2) {
				graphics.setColor(80, 180, 50);
			    }
			    else if (tile >= 60 && tile <= 60 + 2) {
				graphics.setColor(30, 160, 30);
			    }
			    else if (tile >= 70 && tile <= 70 + 2) {
				graphics.setColor(0xFF, 0xFF, 0x00);
				if (m - 1 > 0 && j - 1 > 0) {
				    graphics.drawLine(m - 1, j - 1, m - 1, j);
				    graphics.drawLine(m, j - 1, m, j - 1);
				}
			    } //paint cell
			    graphics.drawLine(m, j, m, j);
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Cells where tileMap.isVisible holds gain one in every mode; markArea then, in mode 20 only,
     * clears those counters within each unit's and building's sight range and repaints them.
     */
    public void recomputeOccupancy(){
	  for(byte x = game.mapSize;--x>=0;){
	    for(byte y=game.mapSize;--y>=0;){
	      if(game.tileMap.isVisible(x, y)){
	        game.tileMap.cells[x][y]++;
	      }
	    }
	  }
	  for(byte i = (byte) units.size(); --i>=0;){
	    Block b = (Block) units.elementAt(i);
	    markArea(b.tileX, b.tileY, b.type.sightRange);
	  }
	  for(byte i = (byte) buildings.size(); --i>=0;){
	    Unit b = (Unit) buildings.elementAt(i);
	    markArea(b.column, b.row, b.unitType.sightRange);
	  }
	}

    /**
     * Makes every selected unit drop its current path through resetPath.
     */
    public void updateSelectedUnits() {
	byte i = (byte) units.size();
	while (--i >= 0) {
	    Block cur = (Block) units.elementAt(i);
	    if (cur.selected) {
		cur.resetPath();
	    }
	}
    }

    /**
     * Only units that are flashing or have a target unit count as candidates. The range is
     * type.attackRange in stance 2 and type.sightRange otherwise. A candidate must also be within range+1
     * Manhattan distance. On a tie, the one found first, at the higher index, is kept. selUnit
     * itself is not excluded.
     */
    public Block findNearestUnit(Block selUnit) {
	Block found = null;
	byte range;
	byte sep;
	if (selUnit.stance == 2) {
	    range = selUnit.type.attackRange;
	}
	else {
	    range = selUnit.type.sightRange;
	}
	for (byte i = (byte) units.size(); --i>=0;) {
	    Block cur;
	    if(!(cur = (Block) units.elementAt(i)).flashing && cur.targetUnit==null){
		continue;
	    }
	    // The square test runs first and the Manhattan test second. Example with range 3: an
	    // offset of (3,1) gives 4, which is allowed, while (3,2) gives 5 and is rejected.
	    if(Math.abs(cur.tileX - selUnit.tileX)>range || Math.abs(cur.tileY - selUnit.tileY)>range){
		continue;
	    }
	    if((sep = (byte) (Math.abs(cur.tileX - selUnit.tileX) + Math.abs(cur.tileY - selUnit.tileY))) > range + 1){
		continue;
	    }
	    if (found==null) {
		found = cur;
	    }
	    else if (sep < (Math.abs(found.tileX - selUnit.tileX) + Math.abs(found.tileY - selUnit.tileY))) {
		found = cur;
	    }
	}
	return found;
    }

    /**
     * The unit on (x, y) goes to index 0 and becomes the reference for group moves. Every selected
     * unit moves at the group's speed.
     */
    public void setGroupLead(byte x, byte y) {
	Vector sel = getSelectedUnits();
	// A single selected unit forms no group, and multiSelect stays as it was.
	if (sel.size() > 1) {
	    multiSelect = true;
	    Block cur;
	    for (byte i = (byte) sel.size(); --i >= 0;) {
		(cur = (Block) sel.elementAt(i)).useGroupSpeed = true;
		if (cur.tileX == x && cur.tileY == y || cur.prevX == x && cur.prevY == y) {
		    // Removing and then inserting at 0 leaves the other units in their relative order.
		    units.removeElement(cur);
		    units.insertElementAt(cur, 0);
		}
	    }
	    groupSpeed = computeGroupSpeed();
	}
    }

    public boolean canPlace() {
	// Screen cursor plus scroll gives the map tile under the cursor.
	byte x = (byte) (game.cursorX + game.scrollX);
	byte y = (byte) (game.cursorY + game.scrollY);
	// x+1 is read directly, so the cursor must not be on the last column. In buildType 1, one of
	// the two tiles must be 70 and the other 0. In every other mode (x, y) must be 0.
	if (buildType == 3 || buildType == 4 || buildType == 5) {
	    if (game.tileMap.cells[x + 1][y] != 0) {
		return false;
	    }
	}
	if (buildType == 1) {
	    if ( (game.tileMap.cells[x][y] == 70) && (game.tileMap.cells[x + 1][y] == 0)) {
		return true;
	    }
	    if ( (game.tileMap.cells[x][y] == 0) && (game.tileMap.cells[x + 1][y] == 70)) {
		return true;
	    }
	    return false;
	}
	else if (game.tileMap.cells[x][y] != 0) {
	    return false;
	}
	return true;
    }

    /**
     * Counts buildings of type 2 that are not idle and returns 4 plus four per building; three
     * such buildings give 16.
     */
    public byte countReadyBuildings() {
	byte j = 0;
	for (byte i = (byte) buildings.size(); --i >= 0;) {
	    Unit cur;
	    if (!(cur = (Unit) buildings.elementAt(i)).idle && cur.unitType.type == 2) {
		j++;
	    }
	}
	return (byte) (4 + (j << 2));
    }

    /**
     * Any index other than 0, 1 or 2, including negatives, gives fourthSide.
     */
    public Resource getSide(byte sideIndex) {
	if (sideIndex == 0) {
	    return firstSide;
	}
	else if (sideIndex == 1) {
	    return secondSide;
	}
	else if (sideIndex == 2) {
	    return thirdSide;
	}
	else {
	    return fourthSide;
	}
    }
    

    /**
     * Only core, quarry, depot and turret get job queues here. The first Job argument numbers the
     * jobs 0 to 11 across all of them, and the second is 0 for core, 2 for quarry, 1 for depot and
     * 3 for turret.
     */
    public void initBuildingTypes() {
	//core
	coreType.queue = new Vector();
	coreType.queue.addElement(new Job((byte) 0, (byte) 0, ((byte) 20), (byte) 0, (byte) 5, (byte) 0));
	coreType.queue.addElement(new Job((byte) 1, (byte) 0, ((byte) 40), (byte) 0, (byte) 5, (byte) 1));
	coreType.queue.addElement(new Job((byte) 2, (byte) 0, ((byte) 20), (byte) 1, (byte) 0, (byte) 0));
	coreType.queue.addElement(new Job((byte) 3, (byte) 0, ((byte) 80), (byte) 2, (byte) 0, (byte) 1));
	//quarry
	quarryType.queue = new Vector();
	quarryType.queue.addElement(new Job((byte) 4, (byte) 2, ((byte) 25), (byte) 1, (byte) 0, (byte) 0));
	quarryType.queue.addElement(new Job((byte) 5, (byte) 2, ((byte) 25), (byte) 0, (byte) 5, (byte) 0));
	quarryType.queue.addElement(new Job((byte) 6, (byte) 2, ((byte) 50), (byte) 0, (byte) 5, (byte) 1));
	//depot
	depotType.queue = new Vector();
	depotType.queue.addElement(new Job((byte) 7, (byte) 1, ((byte) 40), (byte) 0, (byte) 5, (byte) 0));
	depotType.queue.addElement(new Job((byte) 8, (byte) 1, ((byte) 80), (byte) 0, (byte) 10, (byte) 1));
	depotType.queue.addElement(new Job((byte) 9, (byte) 1, ((byte) 40), (byte) 1, (byte) 0, (byte) 0));
	//turret
	turretType.queue = new Vector();
	turretType.queue.addElement(new Job((byte) 10, (byte) 3, ((byte) 80), (byte) 0, (byte) 40, (byte) 0));
	turretType.queue.addElement(new Job((byte) 11, (byte) 3, ((byte) 80), (byte) 0, (byte) 40, (byte) 1));
    }

    /**
     * canAfford takes the gold before any cell is marked. Building 0 fills a 2x2 block, 1 and 3 to
     * 5 fill two cells side by side, 2 and 6 fill one, and any other value adds nothing. The
     * caller must keep x + 1 and y + 1 inside cells where needed.
     */
    public void placeBuilding(byte x, byte y, byte building) {
	boolean canPlace = false;
	int flag = mode == 20?10:30;
	if (building == 0) {
	    if(canAfford( coreType) ){
		buildings.addElement(new Unit(game, x, y, coreType, this));
		canPlace = true;
	    }
	}
	else if (building == 1) {
	    if(canAfford(houseType) ){
		buildings.addElement(new Unit(game, x, y, houseType, this));
		canPlace = true;
		incomeRate++;
	    }
	}
	else if (building == 2) {
	    if(canAfford(wallType)){
		buildings.addElement(new Unit(game, x, y, wallType, this));
		canPlace = true;
	    }
	}
	else if (building == 3) {
	    if(canAfford(quarryType)){
		buildings.addElement(new Unit(game, x, y, quarryType, this));
		canPlace = true;
	    }
	}
	else if (building == 4) {
	    if(canAfford(depotType)){
		buildings.addElement(new Unit(game, x, y, depotType, this));
		canPlace = true;
	    }
	}
	else if (building == 5) {
	    if(canAfford(turretType)){
		buildings.addElement(new Unit(game, x, y, turretType, this));
		canPlace = true;
	    }
	}
	else if (building == 6) {
	    if(canAfford(bridgeType)){
		buildings.addElement(new Unit(game, x, y, bridgeType, this));
		canPlace = true;
	    }
	}
	if (canPlace) {
	    game.tileMap.cells[x][y] += flag;
	    if (building == 0) {
		game.tileMap.cells[x + 1][y] += flag;
		game.tileMap.cells[x][y + 1] += flag;
		game.tileMap.cells[x + 1][y + 1] += flag;
	    }
	    if (building == 1 || building == 3 || building == 4 ||
		building == 5) {
		game.tileMap.cells[x + 1][y] += flag;
	    }
	}
	// The cooldown in mode 20 starts whether or not the building was placed.
	if(mode == 20){
	    game.startCooldown(103);
	}
    }

    /**
     * Deducts the cost on success. The limit test allows up to 36 buildings, alert 201 means too
     * little gold and alert 301 means the limit was reached.
     */
    public boolean canAfford(UnitType unitType) {
	boolean b = false;
	if (buildings.size()<=35) {
	    if(unitType.cost<=gold){
		gold-=unitType.cost;
		b = true;
	    }
	    else{
		showAlert((short) 201);
	    }
	}
	else {
	    showAlert((short) 301);
	}
	return b;
    }

    /**
     * Compares by identity and returns -1 when the building is not in the list.
     */
    public byte indexOfBuilding(Unit b) {
	byte i = (byte) buildings.size();
	while (--i >= 0) {
	    if (b == (Unit) buildings.elementAt(i)) {
		return (byte) i;
	    }
	}
	return -1;
    }
    
    public void showAlert(short a){
	alertCode = a;
	alertTimer = (short) (3000);
    }
    
    /**
     * Returns the highest speed among the selected units, or 0 when none is selected.
     */
    public byte computeGroupSpeed(){
	Block b;
	byte level = 0;
	Vector sel = getSelectedUnits();
	for(byte i=(byte) sel.size();--i>=0;){
	    if((b = (Block) sel.elementAt(i)).type.speed>level){
		level = b.type.speed;
	    }
	}
	return level;
    }
    
    /**
     * Subtracts run after run and flips the state each time; the first run that leaves a negative
     * remainder holds the position. Example with runs {0, 4096} and index 100: the first run
     * leaves 100 and flips to unmarked, the second gives a negative remainder, so false. Positions
     * past every run are unmarked.
     */
    public boolean isMarked(byte x, byte y) {
	int index = x*game.mapSize+y;
	boolean marked = true;
	short offset;
	for (short i = 0; i < runs.length; i++) {
	    offset = (short)(index - runs[i]);
	    if (offset < 0 ) {
		// the position falls inside this run
		return marked;
	    }
	    else {
		// runs alternate between marked and unmarked
		if (marked == false) marked = true;
		else if (marked == true) marked = false;
		index -= runs[i];
	    }
	}

	return false;
    }
    
    public void setMarked(byte x, byte y, boolean mark) {
	// Tiles with x equal to 0 or mapSize - 1, y equal to 0, or y equal to mapSize are never
	// recorded.
	if (x == game.mapSize-1 || y == game.mapSize) return;
	if (x == 0 || y == 0) return;
	short index = (short)(x * game.mapSize + y);
	boolean marked = true;
	short offset;
	for (short i = 0; i < runs.length; i++) {
	    offset = index;
	    offset -= runs[i];

	    // An offset below -1 lies inside run i, -1 is its last position, and 0 is the first
	    // position of run i + 1. Where the state already matches mark, nothing changes.
	    if (offset <= 0) {
		if (offset < -1 ) {
		    if (marked != mark) {
			// split this run in three around the position
			short[] split = new short[runs.length + (2)];
			// copy the runs before this one
			System.arraycopy(runs, 0, split, 0, i);
			// part before the position
			split[i] = (short) (runs[i] + offset);
			// Example with mapSize 64, runs {0, 4096} and (2,3) set: index 131 splits the second
			// run into 131 unmarked, 1 marked and 3964 unmarked, giving {0, 131, 1, 3964}.
			split[i + 1] = 1;
			// part after the position
			split[i + 2] = (short) (runs[i] - (runs[i] + offset) - 1);
			// copy the remaining runs
			if (i + 3 <= split.length) {
			    System.arraycopy(runs, i + 1, split, i + 3, split.length - i - 3);
			}
			runs = new short[split.length];
			System.arraycopy(split, 0, runs, 0, runs.length);
		    }
		}else if (offset == -1) {
		    if (marked != mark) {
			// the position is the last one of this run: move it to the next run
			runs[i]--;
			// Needs a run after i to receive the position.
			runs[i + 1]++;
		    }
		}else if (offset == 0) {
		    if (marked == mark) {
			// the position starts the next run: move it into this run
			runs[i]++;
			runs[i + 1]--;
			// Example: clearing (2,3) from {0, 131, 1, 3964} grows run 1 to 132 and empties run 2,
			// and the merge adds 3964 to give {0, 4096} again.
			if (runs[i + 1] == 0) {
			    // the next run is empty: merge this run with the one after it
			    short merged[] = new short[runs.length];
			    System.arraycopy(runs, 0, merged, 0, runs.length);
			    runs = new short[merged.length - 2];
			    merged[i] += merged[i + 2];
			    System.arraycopy(merged, 0, runs, 0, i + 1);
			    System.arraycopy(merged, i + 3, runs, i + 1, runs.length - (i + 1));
			}
		    }
		}
		// Only the first run reached at offset 0 or below is edited.
		return;
	    }
	    else {
		if (marked == false) marked = true;
		else marked = false;

		index -= runs[i];
	    }
	}
    }
    
    /**
     * A cursorMode of 2 falls back to 1, and the selection and focus are cleared.
     */
    public void reset(){
      if(game.cursorMode == 2){
        game.cursorMode = 1;
      }
      clearSelection();
      focus = null;
    }
	
    
}
