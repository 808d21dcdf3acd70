/*
 * Drives a computer player on a timer schedule: update scales each step's time by difficulty and
 * counts down six timers, and when one runs out it is reset to a random multiple and one routine
 * is called. The routines defend flagged buildings and soldiers, send loose soldiers to map slots,
 * start training, plan and place buildings, hurry queued jobs, and gather an attack group at rally
 * slots before sending it at a rival target. They share three parallel slot vectors (x, y, kind)
 * that tryAddSlot grows and manageFormation prunes, and the busy flag that placeTarget sets and
 * the build timer clears. Every soldier order from sendDefenders and dispatchSquad passes through
 * issueOrderExcluding, which never moves members of the attack group.
 */
import java.util.Random;
import java.util.Vector;

public class EnemyDirector {

 	/**
 	 * Map holding the tile grid, its size and the spawn points read by planAction.
 	 */
 	Battlefield board;
 	/**
 	 * The computer player's own side: its buildings, soldiers, gold and job queues.
 	 */
 	GameBoard level;
 	/**
 	 * The opposing side, read for its soldier count, job queues and the buildings to attack.
 	 */
 	GameBoard rivalLevel;
	/**
	 * 1 makes the AI act sooner, 2 and 3 later; any other value leaves time unscaled.
	 */
	byte difficulty;
	
	Random random = new Random();
	// internal timers that manage the computer player/AI
	short defenceTimer = 1000;
	short squadTimer = 2000;
	short trainTimer = 5000;  // unit training
	short buildTimer = 5000;   // building management
	short spreadTimer = 15000;    // job assignment
	// attacking squads manager
	int maxBudget = 100000;
	/**
	 * Equals maxBudget while no attack is under way; manageFormation takes one off at launch,
	 * after which update drains it by scaled time until it goes negative and the group is dropped.
	 */
	int remainingBudget = maxBudget;
	/**
	 * Starts far above the other timers, so the first formation waits about 100000 scaled ms.
	 */
	int formationTimer = 100000;
	
	/**
	 * True while the group waits at rally slots; it makes formationTimer drain five times faster.
	 */
	boolean holding = false;
	/**
	 * Tile the current attack aims at; -1 means none is chosen.
	 */
	byte targetX = -1;
	byte targetY = -1;
	/**
	 * Counts formation checks in which the group had not yet gathered; at 50 the stragglers are
	 * dropped.
	 */
	byte stallCount;
	
	/**
	 * Buildings already given defenders while flashing, so each is served once until it stops
	 * flashing.
	 */
	Vector activeUnits;
	/**
	 * Soldiers already given helpers while flashing, kept the same way as activeUnits.
	 */
	Vector activeSoldiers;

	long elapsed = 0;
	
	/**
	 * Set by every placeTarget call; while set, the build timer repairs buildings instead of
	 * planning, and it stays set while any building has its idle flag.
	 */
	boolean busy = false;
	Vector slotX; // x-positions of the computer player's placement and rally slots
	Vector slotY; // y-positions of the computer player's placement and rally slots
	Vector slotKinds; // kind of each slot
	/**
	 * Soldiers in the current attack; update replaces it when it is empty or the budget runs out.
	 */
	Vector groupMembers = new Vector();
	/**
	 * Position of the kind-9 slot added once every building type exists; placeTarget starts its
	 * search there when useMem is true.
	 */
	byte pendingTargetX = -1;
	byte pendingTargetY = -1;
	
	public EnemyDirector(Battlefield playfield, GameBoard home, GameBoard rival, byte difficulty) {
		this.difficulty = difficulty;
		board  = playfield;
		this.level = home;
		rivalLevel = rival;
		
		activeUnits = new Vector(home.buildings.size());
		activeSoldiers = new Vector(home.units.size());
		
		slotKinds = new Vector(2);
		slotX = new Vector(2);
		slotY = new Vector(2);
		// Both kind-4 slots are only added where tryAddSlot finds a suitable spot near the far
		// corner.
		tryAddSlot(((byte)(board.mapSize - 15)),((byte)(board.mapSize - 5)),(byte)4);
		tryAddSlot(((byte)(board.mapSize - 5)),((byte)(board.mapSize - 15)),(byte)4);
	}
	
	public void update(long time) {
		// Example: a 100 ms step becomes 150 with difficulty 1, 75 with 2 and 50 with 3.
		if (difficulty==1) time += time / 2;
		if (difficulty==2) time -= time / 4;
		if (difficulty==3) time -= time / 2;
		elapsed += time; // measures game time that's passed to date
		// random factor of 10..19 for resetting the timers
		byte BETWEEN = 10;
		// roll ends in 10..19, so each timer is reset to 10 to 19 times its base step, e.g. the
		// defence timer to 1000..1900.
		byte roll = (byte)(Math.abs(random.nextInt()) % BETWEEN);
		roll += BETWEEN;
		// Only counts down after a launch has taken it below maxBudget.
		if (remainingBudget < maxBudget) remainingBudget -= time;
		// An empty group also resets the budget, so the countdown only runs while launched
		// soldiers are still listed.
		if ((remainingBudget < 0) || (groupMembers.size() == 0)) {
			groupMembers = new Vector();
			remainingBudget = maxBudget;
		}
		// Keeps the computer player's gold at 1000 or more on every step.
		if (level.gold < 1000) level.gold = 1000;
		// counting down
		if (defenceTimer <= 0) {
			defenceTimer = ((short)(100*roll));
			sendDefenders();
		}
		if (squadTimer <= 0) {
			squadTimer = ((short)(200*roll));
			dispatchSquad();
		}
		if (trainTimer <= 0) {
			trainTimer = ((short)(500*roll));
			trainRandomUnit();
		}
		if (buildTimer <= 0) {
			buildTimer = ((short)(500*roll));
			// After a placement this tick repairs every damaged building instead of planning; busy
			// is set again if any building has its idle flag, which delays the next plan.
			if (busy) {
				busy = false;
				byte index = (byte)level.buildings.size();
				while (--index >= 0) {
					Unit b = (Unit)level.buildings.elementAt(index);
					if (b.idle) busy = true;
					if (b.health < b.unitType.maxHealth) b.startRepairing();
				}
			}
			else {
				planAction();
			}
		}
		if (spreadTimer <= 0) {
			spreadTimer = ((short)(1500*roll));
			assignIdleWorker();
		}
		if (formationTimer <= 0) {
			// At 1000*19 this exceeds the short range, which is why formationTimer is an int.
			formationTimer = (int)(1000*roll);
			manageFormation();
		}
		
		
		// Timers drop after the checks, so one that reaches zero fires on the next update.
		defenceTimer -= time;
		squadTimer -= time;
		trainTimer -= time;
		buildTimer -= time;
		spreadTimer -= time;
		if (holding) formationTimer -= 5*time;
		else formationTimer -= time;
	}
	// Sends nearby soldiers to flagged buildings and soldiers when the tiles of
	// kind 40..41 around them outnumber the tiles of kind 20..21
	public void sendDefenders() {
		byte roll = (byte)level.buildings.size();
		while (--roll >= 0) {
			Unit b = (Unit)level.buildings.elementAt(roll);
			if ((b.flashing) && (!activeUnits.contains(b))) {
				// check the surroudings
				byte DGR = 8; // Danger Gauge Radius
				byte point = 0; // tiles of kind 20..21
				byte point2 = 0; // tiles of kind 40..41
				// The loops pre-decrement, so the window covers column-8..column+7 by
				// row-8..row+7, 16 by 16 tiles, skipping the map's border rows and columns.
				for (byte dx = (byte)(b.column+DGR); --dx >= (b.column-DGR); )
				for (byte dy = (byte)(b.row+DGR); --dy >= (b.row-DGR); ) {
					if ((dx <= 0) || (dx >= board.mapSize-1) || (dx <= 0) ||(dx >= board.mapSize-1) || (dy <= 0) || (dy >= board.mapSize-1) || (dy <= 0) || (dy >= board.mapSize-1)) continue;
					if ((board.tileMap.cells[dx][dy]>=40)&&(board.tileMap.cells[dx][dy]<=41)) point2++;
					if ((board.tileMap.cells[dx][dy]>=20)&&(board.tileMap.cells[dx][dy]<=21)) point++;
				}
				freeze:  {
					int keep = 64;
					if (b.unitType.type == 0) {
						keep = 100;
					}
					// Example: 3 tiles of 20..21 and 2 of 40..41 give 4 > 3, so soldiers within 64
					// (100 for type 0) of the tile left of the building are sent there, with at
					// most 5 soldiers examined; type-0 buildings are defended whatever the counts.
					if ((point2 + 2) > point || b.unitType.type == 0) {
						issueOrder((byte)(b.column - 1),b.row,(byte)(b.column-1),b.row,(byte)keep,(byte)(point+2));
						// Remembering the building stops it from being served again until it is no
						// longer flashing.
						activeUnits.addElement(b);
					}
				}
			}
			// This runs for every building, so one can be served again once it flashes anew.
			if ((!b.flashing) && (activeUnits.contains(b))) activeUnits.removeElement(b);
		}
		// check all soldier units
		roll = (byte)level.units.size();
		while (--roll >= 0) {
			Block b = (Block)level.units.elementAt(roll);
			if ((b.flashing) && (!activeSoldiers.contains(b))) {
				// check the surroudings
				byte DGR = 8; // Danger Gauge Radius
				byte point = 0; // tiles of kind 20..21
				byte point2 = 0; // tiles of kind 40..41
				for (byte dx = (byte)(b.tileX+DGR); --dx >= (b.tileX-DGR); )
				for (byte dy = (byte)(b.tileY+DGR); --dy >= (b.tileY-DGR); ) {
					if ((dx <= 0) || (dx >= board.mapSize-1) || (dx <= 0) ||(dx >= board.mapSize-1) || (dy <= 0) || (dy >= board.mapSize-1) || (dy <= 0) || (dy >= board.mapSize-1)) continue;
					if ((board.tileMap.cells[dx][dy]>=40)&&(board.tileMap.cells[dx][dy]<=41)) point2++;
					if ((board.tileMap.cells[dx][dy]>=20)&&(board.tileMap.cells[dx][dy]<=21)) point++;
				}
				hold: {
					if ((point2 + 2) > point) {
						// The soldier's own tile is both target and reference, and soldiers within
						// their sight range of it are skipped, so only farther ones come.
						issueOrder(b.tileX,b.tileY,b.tileX,b.tileY,(byte)(DGR*DGR),(byte)(point+2));
						activeSoldiers.addElement(b);
					}
				}
			}
			if ((!b.flashing) && (activeSoldiers.contains(b))) activeSoldiers.removeElement(b);
		}
	}
	
	public void trainRandomUnit() {
		// Values 10..15 of 0..49 give a 6-in-50 chance per call that anything is trained.
		byte roll = ((byte)Math.abs(random.nextInt()%50));
		if ((roll>=10)&&(roll<=15)) {
			int canUpgrade = 0;
			Vector ready = new Vector();
			byte index = (byte)level.buildings.size();
			while (--index >= 0) {
				Unit b = (Unit)level.buildings.elementAt(index);
				if ((b.cooldown == 0) && ((b.unitType.type == 0) || (b.unitType.type == 3) || (b.unitType.type == 5))) {
					ready.addElement(b);
				}
				// A ready type-4 building lets type-0 buildings run job 1.
				if ((b.unitType.type == 4) && (b.cooldown == 0)) canUpgrade = 1;
			}
			if (ready.size() > 0) {
				Unit b = (Unit)ready.elementAt((byte)(Math.abs(random.nextInt())%ready.size()));
				if (b.unitType.type == 0) {
					if (canUpgrade!=0) {
						// Values 7..9 of 0..9 pick job 0, so with job 1 available it is chosen
						// seven times in ten.
						if (((byte)(Math.abs(random.nextInt())%10))>6) orderUnit(b,(byte)0);
						else orderUnit(b,(byte)1);
					}
					else orderUnit(b,(byte)0);
				}
				if (b.unitType.type == 3) orderUnit(b,(byte)2);
				if (b.unitType.type == 5) orderUnit(b,(byte)3);
			}
		}
	}
	public void orderUnit(Unit b, byte job) {
		// Keeps soldiers at 34 or fewer and below the number of ready buildings the level reports.
		if ((level.units.size() < 35) && (level.units.size() < level.countReadyBuildings())) b.startTask(job);
	}
	// Decides what to build next (if anything) and issues the build order
	public void planAction() {
		boolean useMem = false;
		// Example: 6 soldiers and 10 ready buildings give 10 >= 10, so a type-2 building is placed
		// at a searched spot and nothing else is planned.
		if (level.units.size()+4 >= level.countReadyBuildings()) {
			placeTarget((byte)2,(byte)-1,(byte)-1,false);
			return;
		}
		if (pendingTargetX == -1) {
			// Building types index this array directly, so they must be 0..6.
			boolean exits[] = new boolean[7];
			byte index = (byte)level.buildings.size();
			while (--index >= 0) exits[((Unit)level.buildings.elementAt(index)).unitType.type] = true;
			int complete = 1;
			index = (byte)exits.length;
			while (--index >= 0) if (exits[index] == false) complete = 0;
			// Only when all seven types exist is a kind-9 slot sought near (20,20); its position
			// is kept for later searches.
			if (complete!=0) {
				if (tryAddSlot((byte)20,(byte)20,(byte)9)) {
					pendingTargetX = ((Byte)slotX.lastElement()).byteValue();
					pendingTargetY = ((Byte)slotY.lastElement()).byteValue();
				}
			}
		}
		else if (((byte)Math.abs(random.nextInt()%10))>5) useMem=true;
		
		// Once a slot is remembered, 4 calls in 10 search from it (values 6..9 of 0..9). roll is
		// 0..59: 0..2 handles type 6, 10..15 types 4, 5 and 3, 20..28 type 1; other values plan
		// nothing and leave busy clear, so the next build tick plans again.
		byte roll = ((byte)Math.abs(random.nextInt()%60));
		if ((roll>=0)&&(roll<=2)) {
			byte count = 0;
			byte me = 0;
			byte index = (byte)level.buildings.size();
			while (--index >= 0) {
				Unit b = (Unit)level.buildings.elementAt(index);
				if ((b.unitType.type!=1)&&(b.unitType.type!=6)) count++;
				if (b.unitType.type==6) me++;
			}
			// count is buildings other than types 1 and 6, me the type-6 ones; while count+2 >= me
			// a type-6 building goes at a searched spot.
			if ((count+2) >= me) {
				placeTarget((byte)6,(byte)-1,(byte)-1,useMem);
				return;
			}
			else {
				byte targettx = -1;
				byte targetty = -1;
				index = (byte)level.buildings.size();
				// Otherwise a type-1 building with no type-6 building within Manhattan distance 3
				// is chosen; the backward scan lets the lowest-index match win, and nothing is
				// placed if none qualifies.
				while (--index >= 0) {
					Unit b = (Unit)level.buildings.elementAt(index);
					if (b.unitType.type==1) {
						boolean opens = true;
						byte index2 = (byte)level.buildings.size();
						while (--index2 >= 0) {
							Unit q = (Unit)level.buildings.elementAt(index2);
							if ((q.unitType.type==6) && ((Math.abs(b.column-q.column)+Math.abs(b.row-q.row))<4)) opens = false;
						}
						if (opens) {
							targettx = b.column;
							targetty = b.row;
						}
					}
				}
				if ((targettx>-1)&&(targetty>-1)) {
					placeTarget((byte)6,(byte)(targettx-1),(byte)(targetty-1),false);
				}
				return;
			}
		}
		if ((roll>=10)&&(roll<=16)) {
			if ((roll==10) || (roll==11)) {
				int here = 0;
				byte index = (byte)level.buildings.size();
				while (--index >= 0) {
					Unit b = (Unit)level.buildings.elementAt(index);
					if (b.unitType.type == 4) here = 1;
				}
				
				if (here == 0) placeTarget((byte)4,(byte)-1,(byte)-1,useMem);
			}
			if ((roll==12) || (roll==13)) {
				int here = 0;
				byte index = (byte)level.buildings.size();
				while (--index >= 0) {
					Unit b = (Unit)level.buildings.elementAt(index);
					if (b.unitType.type == 5) here = 1;
				}
				if (here == 0) placeTarget((byte)5,(byte)-1,(byte)-1,false);
				else {
					// With a type-5 building already present, another is added on a 1-in-15
					// chance.
					if ((roll = (byte)Math.abs(random.nextInt()%15))==1) placeTarget((byte)5,(byte)-1,(byte)-1,useMem);
				}
			}
			if ((roll==14) || (roll==15)) {	
				int here = 0;
				byte index = (byte)level.buildings.size();
				while (--index >= 0) {
					Unit b = (Unit)level.buildings.elementAt(index);
					if (b.unitType.type == 3) here = 1;
				}
				
				if (here == 0) placeTarget((byte)3,(byte)-1,(byte)-1,false);
				else {
					if (((byte)Math.abs(random.nextInt()%15))==1) placeTarget((byte)3,(byte)-1,(byte)-1,useMem);
				}
			}
		}
		else if ((roll>=20)&&(roll<=28)) {
			// Starts from (0,0) and keeps any spawn point of tile kind 70..72 that is closer to
			// the first building than the current pick, so the nearest such of the six spawn
			// points wins.
			byte x = ((Unit)level.buildings.firstElement()).column;
			byte y = ((Unit)level.buildings.firstElement()).row;
			
			byte targettx = 0;
			byte targetty = 0;
			byte index = 6;
			while (--index >= 0) {
				if ((Math.abs(x-targettx)+Math.abs(y-targetty))>(Math.abs(x-board.spawnX[index])+Math.abs(y-board.spawnY[index]))) {
					if ((board.tileMap.cells[board.spawnX[index]][board.spawnY[index]]>=70)&&(board.tileMap.cells[board.spawnX[index]][board.spawnY[index]]<=72)) { 
						targettx = board.spawnX[index];
						targetty = board.spawnY[index];
					}
				}
			}
			
			// A pick on row or column 0 counts as none found.
			if ((targettx==0)||(targetty==0)) return;
			int safe = 0;
			index = (byte)level.units.size();
			while (--index >= 0) {
				Block w = (Block)level.units.elementAt(index);
				// A soldier within Manhattan distance 4 makes the spot count as guarded.
				if ((Math.abs(targettx-w.tileX)+Math.abs(targetty-w.tileY))<5) safe = 1;
			}
			// The spot itself is passed, so placeTarget skips its search.
			if (safe != 0) placeTarget((byte)1,(byte)targettx,(byte)targetty,false);
			else {
				// Unguarded: a kind-6 slot is sought near it and a soldier is sent beside it; with
				// maxunits 1 only the last soldier in the list is examined.
				tryAddSlot((byte)(targettx-2),(byte)(targetty-2),(byte)6);
				issueOrder((byte)(targettx-1),(byte)(targetty),(byte)(targettx-1),(byte)targetty,(byte)0,(byte)1);
			}	
		}
	}
	
	// If no target location is given, scan for a free spot starting at +1,-2 from
	// the base (or remembered) location, moving in steps of 2 row by row
	public void placeTarget(byte uType,byte targetX, byte targetY, boolean useMem) {
		// busy is set below even when nothing is placed, so later calls do nothing until the build
		// timer clears it.
		if ((!busy) && (level.buildings.size() < 35)) {
			if ((targetX < 0) || (targetY < 0)) {
				byte x = 0;
				byte y = 0;
				if (useMem) {
					x = pendingTargetX;
					y = pendingTargetY;
				}
				else {
					x = ((Unit)level.buildings.firstElement()).column;
					y = ((Unit)level.buildings.firstElement()).row;
				}
				// Example from base (30,30): (31,28), (29,28), (27,28) and (27,30) are checked;
				// the next step passes row 30, so row 2 restarts at (31,26), goes left to (25,26),
				// then down through (25,28) and (25,30). Each ring runs left along row y-2*row,
				// then down a column back to row y.
				targetX = (byte)(x+1);
				targetY = (byte)(y-2);
				byte row = 1;
				int looking = 1;
				while (looking!=0) {
						// Types 1, 3, 4 and 5 also need the tile at targetY+1 to be of kind 0..2.
						if ((uType!=1) && (uType!=3)&& (uType!=4)&& (uType!=5)) {
							if (	(	(board.tileMap.cells[targetX][targetY] >= 0)) && 
									(	(board.tileMap.cells[targetX][targetY] <= 2)) 	) looking = 0;
						}
						else {
							if (	(	(board.tileMap.cells[targetX][targetY] >= 0)) && 
									(	(board.tileMap.cells[targetX][targetY] <= 2)) &&
									(	(board.tileMap.cells[targetX][targetY+1] >= 0)) && 
									(	(board.tileMap.cells[targetX][targetY+1] <= 2)) 	) looking = 0;
						}
	
						if (looking != 0) {
							if (targetX < x-(y-targetY)) targetY+=2;
							else targetX-=2; 
							if (targetY > y)  {
								row++;
								targetY = (byte)(y-(row<<1));
								targetX = (byte)(x+1);
							}
						}
								
				}
			}
			level.placeBuilding(targetX,targetY,uType);
		}
		busy = true;
	}
	
	public void assignIdleWorker() {
		
		// Free counts are 12 minus the jobs queued on four building types. Example: rival queues
		// holding 2 jobs and own queues holding 5 give 10 > 7, so a job is hurried.
		byte otherFree = ((byte)(12-(rivalLevel.coreType.queue.size()+rivalLevel.quarryType.queue.size()+rivalLevel.depotType.queue.size()+rivalLevel.turretType.queue.size())));
		byte ownFree = ((byte)(12-(level.coreType.queue.size()+level.quarryType.queue.size()+level.depotType.queue.size()+level.turretType.queue.size())));
		byte roll = ((byte)(Math.abs(random.nextInt()%20)));	// 5%
		if (( otherFree > ownFree) || (roll == 1)) {
			Vector ready = new Vector();
			byte index = (byte)level.buildings.size();
			while (--index >= 0) {
				Unit b = (Unit)level.buildings.elementAt(index);
				if ((b.cooldown == 0) && ((b.unitType.type == 0) || (b.unitType.type == 3) || (b.unitType.type == 4) || (b.unitType.type == 5))) {
					ready.addElement(b);
				}
			}
			if (ready.size() > 0) {
				Unit b = (Unit)ready.elementAt((byte)(Math.abs(random.nextInt())%ready.size()));
				if ((b.unitType.queue.size() > 0)) {
					// The first job queued on the building's type is finished at once through
					// completeJob.
					b.job = (Job)b.unitType.queue.firstElement();
					b.completeJob();
				}
			}	
		}
	}
	public byte countOpenTiles(byte x,byte y, byte radius) {
		byte index = 0;
		// Scans the square x±radius by y±radius from its top-right corner leftward, row by row
		// downward, clamped at index 63; in open ground radius 2 gives 25 tiles.
		byte PX = (byte)(x+radius);
		byte PY = (byte)(y+radius);
		byte NY = (byte)(y-radius);
		if (PY > 63) PY = 63;
		if (PX > 63) PX = 63;
		// When the square crosses row 0, PY is raised by the overshoot; e.g. y=1 with radius 2
		// scans rows 4 down to 1.
		if (NY < 0) { PY-=NY; NY=0;}
		// Column 0 is never counted, since each row turns back at column 1, and row 0 is never
		// counted, since the loop stops at it.
		while ((PY >= NY) && (PX > 0) && (PY > 0)) {
			// Kinds below 3 count as open, the same kinds 0..2 placeTarget builds on.
			if (board.tileMap.cells[PX][PY] < 3) index++;
			if ((PX > 1) && (PX > (x-radius))) PX--;
			else {
				if (PY > 0) {
					PX = (byte)(x+radius);
					if (PX > 63) PX = 63;
					PY--;
				}
			}
		}
		return index;
	}
	/**
	 * Same scan as countOpenTiles; kind 0 counts tiles 20..22, kind 1 tiles 10..12, and any other
	 * kind counts nothing.
	 */
	public byte countTilesOfKind(byte x,byte y, byte radius,byte kind) {
		byte index = 0;
		byte PX = (byte)(x+radius);
		byte PY = (byte)(y+radius);
		byte NY = (byte)(y-radius);
		if (PY > 63) PY = 63;
		if (PX > 63) PX = 63;
		if (NY < 0) { PY-=NY; NY=0;}
		while ((PY >= NY) && (PX > 0) && (PY > 0)) {
			if (		(kind == 0) && 
					(board.tileMap.cells[PX][PY]>19) && 
					(board.tileMap.cells[PX][PY]<23)) index++;
			else if (	(kind == 1) && 
					(board.tileMap.cells[PX][PY]>9) && 
					(board.tileMap.cells[PX][PY]<13)) index++;
			if ((PX > 1) && (PX > (x-radius))) PX--;
			else {
				if (PY > 0) {
					PX = (byte)(x+radius);
					if (PX > 63) PX = 63;
					PY--;
				}
			}
		}
		return index;
	}
	
	// Send the soldiers that are not near any slot to a randomly chosen slot
	// whose kind is not READY.
	public void dispatchSquad() {
		byte READY = 10;
		// choose target location
		byte index = 0;
		// The loop below needs a slot of a kind other than READY; without one no squad is sent.
		while ((index < slotKinds.size()) && (((Byte)slotKinds.elementAt(index)).byteValue() == READY)) index++;
		if (index == slotKinds.size()) return;
		// Draws random slots until one is not READY; the check above ensures one exists.
		byte roll = (byte)(Math.abs(random.nextInt())%slotX.size());
		while (((Byte)slotKinds.elementAt(roll)).byteValue() == READY) roll = (byte)(Math.abs(random.nextInt())%slotX.size());
		byte targettx = ((Byte)slotX.elementAt(roll)).byteValue();
		byte targetty = ((Byte)slotY.elementAt(roll)).byteValue();
		
		// collect the soldiers standing near any slot
		byte RADI = 2; // initial gather action radius
		// MAXDIST 0 lifts the distance limit, and the maxunits of 0 passed below is never reached
		// by the counter, which starts at 1, so every soldier is considered.
		byte MAXDIST = 0; // distance limit for attacking force
		Vector taken = new Vector();		// soldiers found near the slots so far
		Vector current;	// soldiers near the current slot
		index = 0;
		while (index < slotX.size()) {
			// READY slots count here too, so soldiers at rally points stay where they are.
			current = findSoldiersNear(((Byte)slotX.elementAt(index)).byteValue(),((Byte)slotY.elementAt(index)).byteValue(),RADI);
			byte index2 = (byte)current.size();
			while (--index2 >= 0) if (!taken.contains(current.elementAt(index2))) taken.addElement(current.elementAt(index2));
			index++;
		}
		// send all other soldiers to the chosen place
		issueOrderExcluding((byte)targettx,(byte)targetty,(byte)targettx,(byte)targetty,(byte)MAXDIST,(byte)0,taken);
	}
	
	public Vector findSoldiersNear(byte x, byte y, byte MAXDIST) {
		Vector list = new Vector();
		byte index = (byte)level.units.size();
		while (--index >= 0) {
			Block b  = (Block)level.units.elementAt(index);
			// Manhattan distance; a MAXDIST of 0 returns every soldier.
			byte dist = (byte)(Math.abs(b.tileX - x) + Math.abs(b.tileY - y));
			if ((MAXDIST == 0) || (dist <= MAXDIST)) list.addElement(b);
		}
		return list;
	}
	
	public void issueOrder(byte targetx, byte targety, byte refx, byte refy, byte MAXDIST, byte maxunits) {
		issueOrderExcluding(targetx,targety,refx,refy,MAXDIST,maxunits,new Vector());
	}
	
	// Order soldiers within MAXDIST of refx,refy to go to targetx,targety, skipping
	// excluded and group members, claimed or busy ones and those within their own
	// radius of the reference point; stops after maxunits soldiers were looked at
	public void issueOrderExcluding(byte targetx, byte targety, byte refx, byte refy,byte MAXDIST, byte maxunits, Vector exclude) {
		byte counter = 0;
		// Soldiers are examined from the end of the list; e.g. with maxunits 5 the last five are
		// examined, even if all are skipped.
		byte index = (byte)level.units.size();
		while (--index >= 0) {
			Block b = (Block)level.units.elementAt(index);
			byte dist = (byte)(Math.abs(b.tileX - refx) + Math.abs(b.tileY - refy));
			if (((MAXDIST != 0) && (dist > MAXDIST)) || 
					(b.moving) || 
					(b.phase != 0) || 
					(dist <= b.type.sightRange) ||
					(exclude.contains(b)) ||
					(this.groupMembers.contains(b))) {
			}
			else {
				b.setTarget(targetx,targety);		
			}
			counter++;
			if (counter==maxunits) break;
		}
	}
	
	public boolean tryAddSlot(byte x, byte y, byte type) {
		byte targetX = x;
		byte maxTX = x;
		byte maxTY = y;
		
		// scan two rows, starting at the given position
		for (byte cycle = 0; cycle < 2; cycle++) {
		
			// Scans row y from x to the map edge, then row y+1 from x again; the first spot
			// passing every test wins.
			for (;	(maxTX < board.mapSize) && 
					(maxTY < board.mapSize); maxTX++) {
			
				// A spot must be open for kind 40, have more than 15 tiles of kind 0..2 within
				// radius 2, at most 2 tiles of 20..22 and at most 1 of 10..12.
				if (	(board.tileMap.isOpenFor(maxTX,maxTY,(byte)40)) &&
						(countOpenTiles(maxTX,maxTY,(byte)2) > 15) && 
						(countTilesOfKind(maxTX,maxTY,(byte)2,(byte)0) <= 2) &&
						(countTilesOfKind(maxTX,maxTY,(byte)2,(byte)1) <= 1)) {
					// all cirteria met
					int available = 1;
					for (byte counter = 0; counter < slotX.size(); counter++) {
						byte x1 = ((Byte)slotX.elementAt(counter)).byteValue();
						byte y1 = ((Byte)slotY.elementAt(counter)).byteValue();
						// Rejects spots within 4 tiles on both axes of any existing slot, so slots
						// stay spread out.
						if ((Math.abs(x1-maxTX)<5)&&(Math.abs(y1-maxTY)<5)) available = 0;
					}
					if (available != 0) {
						// The three vectors are appended together, so one index names a slot in
						// all of them.
						slotX.addElement(new Byte(maxTX)); 
						slotY.addElement(new Byte(maxTY)); 
						slotKinds.addElement(new Byte(type)); 
						return true;
						
					}
				}
			}
			
			maxTX = targetX;
			maxTY++;
			
		}
		// failing all the tries
		return false;
	}
	
	// Gathers soldiers at rally slots near a rival target, then launches the
	// attack once they have all arrived
	public void manageFormation() {
		byte index;
		// Example: 5 own soldiers against 12 rival ones is below 6, so training is tried instead.
		if (((level.units.size() < (rivalLevel.units.size()/2)) || (level.units.size() < 3))) {
			// too few soldiers, train more instead
			trainRandomUnit();
			return;
		}
		// prepare army group
		if ((targetX<0) && (targetX<0) && (groupMembers.size()==0)) {
			new Random();
			// run 0 aims at the rival building with the highest row, run 1 at the one with the
			// highest column, run 2 at tile (3,3); with no rival buildings runs 0 and 1 leave the
			// target at (0,0).
			byte run = (byte)Math.abs(random.nextInt()%3);
			targetX = 0;
			targetY = 0;
			if (run == 0) {
				index = (byte)rivalLevel.buildings.size();
				while (--index >= 0) {
					Unit b = (Unit)rivalLevel.buildings.elementAt(index);
					if (b.row > targetY) {
						targetX = b.column;
						targetY = b.row;
					}
				}
			}
			else if (run == 1) {
				targetX = 0;
				targetY = 0;
				index = (byte)rivalLevel.buildings.size();
				while (--index >= 0) {
					Unit b = (Unit)rivalLevel.buildings.elementAt(index);
					if (b.column > targetX) {
						targetX = b.column;
						targetY = b.row;
					}
				}
			}
			else {
				targetX = 3;
				targetY = 3;
			}
			run = ((byte)Math.abs(random.nextInt()%5));
			// divider is how many soldiers join; units/10 is taken first, so 25 soldiers give 2*9
			// = 18 and 9 soldiers give 0.
			byte divider = ((byte)(level.units.size()/10*9));
			if (run == 0) {
				// one rally slot
				tryAddSlot(targetX,(byte)(targetY+8),(byte)10);
			}
			else if (run == 1) {
				// two rally slots
				tryAddSlot((byte)(targetX+8),(byte)(targetY),(byte)10);
				tryAddSlot((byte)(targetX),(byte)(targetY+8),(byte)10);
			}
			else if (run == 2) {
				// up to three rally slots
				tryAddSlot((byte)(targetX+8),(byte)(targetY),(byte)10);
				tryAddSlot((byte)(targetX),(byte)(targetY+8),(byte)10);
				if (level.units.size() >= 3) tryAddSlot((byte)(targetX+6),(byte)(targetY+6),(byte)10);
			}
			else if (run == 3) {
				// one rally slot for a quarter of the soldiers
				divider = (byte)(level.units.size()/4);
				tryAddSlot((byte)(targetX),(byte)(targetY+8),(byte)10);
			}
			else {
				// one rally slot at a random side
				run = ((byte)Math.abs(random.nextInt()%3));
				if (run == 0) tryAddSlot((byte)(targetX),(byte)(targetY+8),(byte)10);
				else if (run == 1) tryAddSlot((byte)(targetX+8),(byte)(targetY),(byte)10);
				else tryAddSlot((byte)(targetX+8),(byte)(targetY+8),(byte)10);
				// divider falls by one per type-1 soldier from 0, so the check below always
				// replaces it with the whole army.
				divider = 0;
				for (byte source = 0; source < level.units.size(); source++) {
					Block b = (Block)level.units.elementAt(source);
					if (b.type.type == 1) divider--;
				}
			}
			// Any divider below 3 or above the soldier count makes every soldier join.
			if ((divider > level.units.size()) || (divider < 3)) {
				divider = (byte)level.units.size();
			}
			byte counter = 0;
			index = 0;
			while (index < slotKinds.size()) {
				if (((Byte)slotKinds.elementAt(index)).byteValue() == 10) counter++;
				index++;
			}
			byte split = 0;
			// counter counts every kind-10 slot present, possibly fewer than requested when
			// tryAddSlot found no spot; e.g. 18 joining over 2 slots gives split 9.
			if (counter != 0) split = (byte)(divider/counter);
			
			// find the first three rally slots
			byte field1 = -1;
			byte field2 = -1;
			byte field3 = -1;
			index = 0;
			while (index < slotKinds.size()) {
				if (((Byte)slotKinds.elementAt(index)).byteValue() == 10) {
					// field3 is overwritten by each later match, so it ends as the last rally slot
					// found.
					if (field1 < 0) field1 = index;
					else {
						if (field2 < 0) field2 = index;
						else field3 = index;
					}
				}
				index++;
			}
			// split the soldiers among the rally slots
			if (split>0) {
				for (byte counter1 = 0; counter1 < counter; counter1++)
				for (byte source = 0; source < split; source++) {
					// Block counter1 takes list indices counter1*split up to
					// counter1*split+split-1, all below divider; block 0 goes to field1, block 1
					// to field2 and later blocks to field3, each falling back a slot when that one
					// is missing.
					Block b = (Block)level.units.elementAt(counter1*split+source);
					groupMembers.addElement(b);
					if ((counter1== 0) || (field2 < 0)) {
						b.setTarget(((Byte)slotX.elementAt(field1)).byteValue(), ((Byte)slotY.elementAt(field1)).byteValue());
					}
					else {
						if ((counter1== 1) || (field3 < 0)) b.setTarget(((Byte)slotX.elementAt(field2)).byteValue(), ((Byte)slotY.elementAt(field2)).byteValue());
						else b.setTarget(((Byte)slotX.elementAt(field3)).byteValue(), ((Byte)slotY.elementAt(field3)).byteValue());
					}
				}
			}
			else {
				// insufficient force to form a group
				byte last = (byte)(0 - split);
				byte source = 0;
				while (last > 0) {
					Block b = (Block)level.units.elementAt(source);
					if (b.type.type == 1) { 
						groupMembers.addElement(b);
						b.setTarget(((Byte)slotX.elementAt(field1)).byteValue(), ((Byte)slotY.elementAt(field1)).byteValue());
						last--;
					}
					source++;
				}
			}
		}
		else {
			// 'hold' the soldiers untill all gathered
			if (remainingBudget == maxBudget) {
				// After a launch the budget sits below maxBudget, so this branch does nothing
				// until update drops the group.
				byte field1 = -1;
				byte field2 = -1;
				byte field3 = -1;
				// holding makes formationTimer drain five times faster, so gathering is checked
				// more often.
				holding = true;
				for (byte counter = 0; counter < slotKinds.size(); counter++) {
					if (((Byte)slotKinds.elementAt(counter)).byteValue() == 10) {
						if (field1 < 0) field1 = counter;
						else {
							if (field2 < 0) field2 = counter;
							else field3 = counter;
						}
					}
				}
				int REPLRADI = 6; // max radius
				Vector others = new Vector();
				Vector current;
				// Soldiers within distance 6 of any of up to three rally slots count as gathered.
				if (field1 >= 0) others = findSoldiersNear(((Byte)slotX.elementAt(field1)).byteValue(), ((Byte)slotY.elementAt(field1)).byteValue(),(byte)REPLRADI);
				if (field2 >= 0) {
					current = findSoldiersNear(((Byte)slotX.elementAt(field2)).byteValue(), ((Byte)slotY.elementAt(field2)).byteValue(),(byte)REPLRADI);
					index = 0;
					while (index < current.size()) {
						Block b = (Block)current.elementAt(index);
						if (!others.contains(b)) others.addElement(b);
						index++;
					}
				}
				if (field3 >= 0) {
					current = findSoldiersNear(((Byte)slotX.elementAt(field3)).byteValue(), ((Byte)slotY.elementAt(field3)).byteValue(),(byte)REPLRADI);
					index = 0;
					while (index < current.size()) {
						Block b = (Block)current.elementAt(index);
						if (!others.contains(b)) others.addElement(b);
						index++;
					}
				}
				
				// Fewer gathered soldiers than members means some have not arrived yet.
				if (others.size() < groupMembers.size()) {
					for (index = 0; index < groupMembers.size(); index++) {
						Block b = (Block)groupMembers.elementAt(index);
						// remove stalled units
						if (!others.contains(b)&&(stallCount>=50)) {
							groupMembers.removeElement(b);
							// The next member has moved into this index, so it is checked next.
							index--;
						}
						// A member that stopped on its own target tile outside every slot is sent
						// back to field1.
						if ((!b.moving) && (b.phase == 0) && (b.targetX==b.tileX) && 
							(b.targetY==b.tileY)	&& (!others.contains(b))) {
							b.setTarget(((Byte)slotX.elementAt(field1)).byteValue(), ((Byte)slotY.elementAt(field1)).byteValue());
						}
					}
					// stallCount runs 1..50 and restarts, so stragglers are pruned about every
					// 50th check.
					if (stallCount >= 50) stallCount = 0;
					stallCount++;
				}
				else {
					stallCount = 0;
					// launch the attackers; determine where they'll go
					Unit b1 = null;					
					// A rival building at the target is engaged directly; otherwise the group
					// walks to the tile.
					if (board.tileMap.hasEnemyBuilding(targetX,targetY,level.mode)) b1 = rivalLevel.buildingAt(targetX,targetY);
					for (index = 0; index < groupMembers.size(); index++) {
						Block b = (Block)groupMembers.elementAt(index);
						if (b1 != null) b.engage(b1);
						else b.setTarget(targetX,targetY);
					}
					// Every kind-10 slot is removed; slot-- rechecks the index that the next slot
					// shifted into.
					for (byte slot = 0; slot < slotKinds.size(); slot++) {
						if (((Byte)slotKinds.elementAt(slot)).byteValue() == 10) {
							slotX.removeElementAt(slot);
							slotY.removeElementAt(slot);					
							slotKinds.removeElementAt(slot);
							slot--;
						}
					}
					holding = false;
					targetX = -1;
					targetY = -1;
					// Dropping below maxBudget starts the countdown in update; the group is kept
					// until the budget goes negative, so no new attack forms meanwhile.
					remainingBudget--;
				}
				
			}
		}
	}
}
