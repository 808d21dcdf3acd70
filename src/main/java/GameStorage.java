/*
 * Saves a running Battlefield as one record in the MIDP record store "BattleW" and builds a new
 * Battlefield back from that record. save walks the game in a fixed order: difficulty, elapsed
 * time, base gold and income, the units of both layers, the buildings of both layers, queued job
 * ids, then the map. It puts a negative marker byte (-1 to -8) before each section, and load reads
 * the sections in the same order, using those markers to find where each variable-length list
 * ends. Loading takes several passes: units and buildings first, then a second walk over the unit
 * records to garrison units by building index, then the job queues, then the map. The helper
 * codecs write shorts big-endian and ints and longs little-endian, and each writer is paired with
 * the reader of the same width.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class GameStorage {

    /**
     * The battlefield that save reads from; load never uses it and builds its own instance.
     */
    Battlefield game = null;


    public GameStorage (Battlefield game){

        this.game = game;
    }


    /**
     * Leaves game null, which is enough for load; save needs a game to read from.
     */
    public GameStorage (){


    }


    /**
     * Writes the sections in marker order into a fixed 5400-byte buffer; the map alone takes
     * mapSize * mapSize bytes, and the rest holds both sides at their caps (35 soldiers and 36
     * buildings each).
     */
    public void save (){


        // i is the write cursor, and its final value is the record length that gets stored.
        byte[] data = new byte[5400];

        int i = 0;

        try{

            // Deleting first means the store is created fresh below, so the addRecord branch is
            // the one normally taken. The empty catch covers the first save, when no store exists
            // yet and deleteRecordStore throws.
            RecordStore.deleteRecordStore("BattleW");

        }
        catch (Exception e){



        }

        //mode
        data[i] = this.game.director.difficulty; i++;
        //elapsed
        writeLong(data, this.game.elapsed, (short) i); i += 8;
        //base gold
        data[i] = -1; i++;
        // Gold is stored as a signed short, so only values from -32768 to 32767 survive the round
        // trip.
        writeShort(data, this.game.baseLayer.gold, (short) i); i += 2;
        data[i] = this.game.baseLayer.incomeRate; i++;
        //base workers
        data[i] = -2; i++;
        // Each unit takes 5 bytes: tileX, tileY, stance, garrison building index (or -1), type.
        // The loader finds the end of this list because tileX is never negative, unlike the marker
        // that follows.
        for (byte j = 0; j < this.game.baseLayer.units.size(); j++){
    		
    		Block block = (Block) this.game.baseLayer.units.elementAt(j); 
    		
    		// Clears the path on the live block itself; paths are not part of the record.
    		block.resetPath();
    		    	
    		data[i] = block.tileX; i++;
    		data[i] = block.tileY; i++;
    		data[i] = block.stance; i++;
    		// A dead block is written with the index of the building on its tile, and load reads
    		// any value other than -1 as "garrisoned in building number n". The index therefore
    		// depends on the buildings being saved in vector order.
    		if (block.dead)
    			data[i] = this.game.baseLayer.indexOfBuilding(this.game.baseLayer.buildingAt(block.tileX, block.tileY));
    		else data[i] = -1;
    		i++;
    		data[i] = block.type.type; i++;

    	}
        //overlay workers
        data[i] = -3; i++;
        for (byte j = 0; j < this.game.overlayLayer.units.size(); j++){
    		
    		Block block = (Block) this.game.overlayLayer.units.elementAt(j); 
    		
    		block.resetPath();
    		    	
    		data[i] = block.tileX; i++;
    		data[i] = block.tileY; i++;
    		data[i] = block.stance; i++;
    		if (block.dead)
    			data[i] = this.game.overlayLayer.indexOfBuilding(this.game.overlayLayer.buildingAt(block.tileX, block.tileY));
    		else
    			data[i] = -1;
    		i++;
    		data[i] = block.type.type; i++;

    	}
        //base buildings
        data[i] = -4; i++;
        // Each building takes 12 bytes: type, health (2, big-endian), column, row, percent,
        // taskIndex, idle, cooldown (4, little-endian). load reads fixed offsets into this layout,
        // so both sides must change together.
        for (byte j = 0; j < this.game.baseLayer.buildings.size(); j++){

    		Unit building = (Unit) this.game.baseLayer.buildings.elementAt(j);    		
    		
    		data[i] = building.unitType.type; i++;
    		writeShort(data, building.health, (short) i); i += 2;
    		data[i] = building.column; i++;
    		data[i] = building.row; i++;
    		data[i] = building.percent; i++;
    		data[i] = building.taskIndex; i ++;
    		// idle is stored as 1 or 0, and load treats only 1 as true.
    		data[i] = (byte) (building.idle ? 1 : 0); i++;
    		writeInt(data, building.cooldown, (short) i); i += 4;

    	}
        //overlay buildings
        data[i] = -5; i++;
        for (byte j = 0; j < this.game.overlayLayer.buildings.size(); j++){

    		Unit building = (Unit) this.game.overlayLayer.buildings.elementAt(j);    		
    		
    		data[i] = building.unitType.type; i++;
    		writeShort(data, building.health, (short) i); i += 2;
    		data[i] = building.column; i++;
    		data[i] = building.row; i++;
    		data[i] = building.percent; i++;
    		data[i] = building.taskIndex; i ++;
    		data[i] = (byte) (building.idle ? 1 : 0); i++;
    		writeInt(data, building.cooldown, (short) i); i += 4;

    	}
        
        System.gc();
        //base queue
        data[i] = -6; i++;
        // The ids of the core, quarry, depot and turret queues are written in that order as one
        // run with no separators. load reads each id as an index into the same four queues joined
        // in the same order.
        for (byte j = 0; j < this.game.baseLayer.coreType.queue.size(); j++) {
        	
    		Job job = (Job) this.game.baseLayer.coreType.queue.elementAt(j);
    		
    		data[i] = job.id; i++;

    	}
        for (byte j = 0; j < this.game.baseLayer.quarryType.queue.size(); j++) {
        	
    		Job job = (Job) this.game.baseLayer.quarryType.queue.elementAt(j);
    		
    		data[i] = job.id; i++;

    	}
        for (byte j = 0; j < this.game.baseLayer.depotType.queue.size(); j++) {
        	
    		Job job = (Job) this.game.baseLayer.depotType.queue.elementAt(j);
    		
    		data[i] = job.id; i++;

    	}
        for (byte j = 0; j < this.game.baseLayer.turretType.queue.size(); j++) {
        	
    		Job job = (Job) this.game.baseLayer.turretType.queue.elementAt(j);
    		
    		data[i] = job.id; i++;

    	}
        //overlay queue
        data[i] = -7; i++;
        for (byte j = 0; j < this.game.overlayLayer.coreType.queue.size(); j++) {
        	
    		Job job = (Job) this.game.overlayLayer.coreType.queue.elementAt(j);
    		
    		data[i] = job.id; i++;

    	}
        for (byte j = 0; j < this.game.overlayLayer.quarryType.queue.size(); j++) {
        	
    		Job job = (Job) this.game.overlayLayer.quarryType.queue.elementAt(j);
    		
    		data[i] = job.id; i++;

    	}
        for (byte j = 0; j < this.game.overlayLayer.depotType.queue.size(); j++) {
        	
    		Job job = (Job) this.game.overlayLayer.depotType.queue.elementAt(j);
    		
    		data[i] = job.id; i++;

    	}
        for (byte j = 0; j < this.game.overlayLayer.turretType.queue.size(); j++) {
        	
    		Job job = (Job) this.game.overlayLayer.turretType.queue.elementAt(j);
    		
    		data[i] = job.id; i++;

    	}
        //map matrix
        data[i] = -8; i++;
   
        // Cells are written row-major at offset row * cells.length + column, which matches load's
        // k / mapSize and k % mapSize only when the map is square with side mapSize.
        for (short row = 0; row < this.game.tileMap.cells.length; row++) {
         	
         	 for (short column = 0; column < this.game.tileMap.cells[0].length; column++) {
         		    		         		    	       		    
         		data[i + (row * this.game.tileMap.cells.length + column)] = this.game.tileMap.cells[row][column];
         	    
         	 }
         	
        }
        // The inner loops write relative to i without moving it, so the cursor skips past the
        // whole map here.
        i += this.game.mapSize * this.game.mapSize;
        
        // From here this instance no longer holds the game, so calling save on it again needs game
        // set again.
        game = null;
        System.gc();

        
        RecordStore r = null;
        try{

            // Passing true creates the store if the delete above removed it.
            r = RecordStore.openRecordStore("BattleW", true);  // NOTE the use of TRUE here!

            if (r.getNumRecords() == 0) {

                // Only data[0..i) is stored, so the record is as long as the bytes written, not
                // the full buffer.
                r.addRecord(data, 0, i);

            }
            else {

                // getNextRecordID() - 1 is the id of the newest record, the same id load reads.
                r.setRecord(r.getNextRecordID() - 1, data, 0, i);

            }

            r.closeRecordStore();

        }
        catch (Exception e){

      	    /*
      	    	TODO player must know hot his level was damaged
      	    */
            System.out.println("saving failure");
            // If openRecordStore itself threw, r is still null; the resulting exception from close
            // is swallowed here.
            try {
                r.closeRecordStore();
            }
            catch (Exception e2) {
            }

        }
        System.gc();
    }

    public Battlefield load (byte viewCols, byte viewRows){
    	Battlefield loaded = null;
        try{

            // With false, a missing store throws, which is caught below and makes load return
            // null.
            RecordStore r = RecordStore.openRecordStore("BattleW", false);
            byte[] data = r.getRecord(r.getNextRecordID() - 1);
            r.closeRecordStore();


            int i = 0;
            
            // The difficulty byte written first goes straight to the constructor; everything after
            // it overwrites the fresh battlefield's state.
            loaded = new Battlefield (viewCols, viewRows, data[i], null); i++;
            loaded.elapsed = readLong(data, (short) i); i += 8;
            
            // The gold section is optional on read; if the marker is absent, gold and incomeRate
            // keep the constructor's values.
            if (data[i] == -1){

            	i++;
            	loaded.baseLayer.gold = readShort(data, (short) i); i += 2;
            	loaded.baseLayer.incomeRate = data[i]; i++;

            }

            // Remembers where the unit sections start so the garrison pass below can reread them
            // after the buildings exist.
            int iStart = i;
            if (data[i] == -2){

            	i++;
            	loaded.baseLayer.units = new Vector();
            	// Reads 5-byte unit records until a negative byte, which is the next section's
            	// marker.
            	while (data[i] >= 0){
            		
            		Resource resource = null; 
            		// The type byte at offset 4 picks one of the four sides, 0 to 3; any other
            		// value leaves resource null.
            		if (data[i + 4] == 0)
            			resource = loaded.baseLayer.firstSide;
            		else if (data[i + 4] == 1)
            			resource = loaded.baseLayer.secondSide;
            		else if (data[i + 4] == 2)
            			resource = loaded.baseLayer.thirdSide;
            		else if (data[i + 4] == 3)
            			resource = loaded.baseLayer.fourthSide;
            			
            		// Offsets 0 and 1 are tileX and tileY. Offset 3, the garrison index, is
            		// skipped here because the buildings are not loaded yet.
            		Block block = new Block(loaded, data[i], data[i + 1], 
            				resource, loaded.baseLayer);
            		block.stance = data[i + 2];
            		loaded.baseLayer.units.addElement(block)  ;
            		
            		i += 5;           		
            		
            	}

            }
            if (data[i] == -3){

            	i++;
            	loaded.overlayLayer.units = new Vector();
            	while (data[i] >= 0){
            		
            		Resource resource = null; 
            		if (data[i + 4] == 0)
            			resource = loaded.overlayLayer.firstSide;
            		else if (data[i + 4] == 1)
            			resource = loaded.overlayLayer.secondSide;
            		else if (data[i + 4] == 2)
            			resource = loaded.overlayLayer.thirdSide;
            		else if (data[i + 4] == 3)
            			resource = loaded.overlayLayer.fourthSide;
            		
            		Block block = new Block(loaded, data[i], data[i + 1], 
            				resource, loaded.overlayLayer);
            		block.stance = data[i + 2];
            		loaded.overlayLayer.units.addElement(block)  ;
            		
            		i += 5;           		

            	}

            }
            if (data[i] == -4){

            	i++;
            	loaded.baseLayer.buildings = new Vector();
            	while (data[i] >= 0){
            		
            		UnitType type = null;
            		// Type codes 0 to 6 map to core, house, wall, quarry, depot, turret and
            		// bridge; any other code leaves type null.
            		if (data[i] == 0)
            			type = loaded.baseLayer.coreType;
            		else if (data[i] == 1)
            			type = loaded.baseLayer.houseType;
            		else if (data[i] == 2)
            			type = loaded.baseLayer.wallType;
            		else if (data[i] == 3)
            			type = loaded.baseLayer.quarryType;
            		else if (data[i] == 4)
            			type = loaded.baseLayer.depotType;
            		else if (data[i] == 5)
            			type = loaded.baseLayer.turretType;
            		else if (data[i] == 6)
            			type = loaded.baseLayer.bridgeType;
            		
            		// Column and row sit at offsets 3 and 4 because health fills offsets 1 and 2.
            		Unit unit = new Unit(loaded, data[i + 3], data[i + 4], type, loaded.baseLayer);
            		
            		unit.health = readShort(data, (short) (i + 1));
            		unit.percent = data[i + 5];
            		unit.taskIndex = data[i + 6];
            		unit.idle = data[i + 7] == 1;
            		unit.cooldown = readInt(data, (short) (i + 8));
            		
            		loaded.baseLayer.buildings.addElement(unit);
            		
            		// 12 = type 1 + health 2 + column, row, percent, taskIndex, idle 1 each +
            		// cooldown 4.
            		i += 12;

            	}

            }
            if (data[i] == -5){

            	i++;
            	loaded.overlayLayer.buildings = new Vector();
            	while (data[i] >= 0){
            		
            		UnitType type = null;
            		if (data[i] == 0)
            			type = loaded.overlayLayer.coreType;
            		else if (data[i] == 1)
            			type = loaded.overlayLayer.houseType;
            		else if (data[i] == 2)
            			type = loaded.overlayLayer.wallType;
            		else if (data[i] == 3)
            			type = loaded.overlayLayer.quarryType;
            		else if (data[i] == 4)
            			type = loaded.overlayLayer.depotType;
            		else if (data[i] == 5)
            			type = loaded.overlayLayer.turretType;
            		else if (data[i] == 6)
            			type = loaded.overlayLayer.bridgeType;
            		
            		Unit unit = new Unit(loaded, data[i + 3], data[i + 4], type, loaded.overlayLayer);
            		// This side's income rate is not saved: each house raises it again, as
            		// placeBuilding does, so that removeBuilding can take it back.
            		if (data[i] == 1)
            			loaded.overlayLayer.incomeRate++;
            		
            		unit.health = readShort(data, (short) (i + 1));
            		unit.percent = data[i + 5];
            		unit.taskIndex = data[i + 6];
            		unit.idle = data[i + 7] == 1;
            		unit.cooldown = readInt(data, (short) (i + 8));
            		
            		loaded.overlayLayer.buildings.addElement(unit);
            		
            		i += 12;

            	}

            }
                        
            // Second walk over the same unit records. The j-th record matches the j-th block added
            // above, and its offset-3 byte indexes the buildings vector in saved order.
            if (data[iStart] == -2){

            	iStart++;
            	byte j = 0;
            	while (data[iStart] >= 0){
            		
            		// -1 means the unit was not garrisoned when saved. Any other value marks the
            		// block dead, clears its selection and hands it to that building's garrison.
            		if (data[iStart + 3] != -1){
            			
                		Block block = (Block) loaded.baseLayer.units.elementAt(j); 
                		Unit buildingAt = (Unit) loaded.baseLayer.buildings.elementAt(data[iStart + 3]);
                		block.dead = true;
                		block.selected = false;
                		buildingAt.garrison(block);

            		}            	
            		iStart += 5;
            		j++;
            	}
            }
            // After the base pass, iStart rests on the overlay marker; if the base section was
            // absent, it was already pointing there.
            if (data[iStart] == -3){

            	iStart++;
            	byte j = 0;
            	while (data[iStart] >= 0){
            		
            		if (data[iStart + 3] != -1){
            			
                		Block block = (Block) loaded.overlayLayer.units.elementAt(j); 
                		Unit buildingAt = (Unit) loaded.overlayLayer.buildings.elementAt(data[iStart + 3]);
                		block.dead = true;
                		block.selected = false;
                		buildingAt.garrison(block);

            		}            	
            		iStart += 5;
            		j++;
            	}
            }
            
            // queue sections follow the building sections
            int iStart2 = i;
            // Both vectors list the freshly built base queues as core, then quarry, then depot,
            // then turret, the order save wrote them. A saved id is an index into allJobs. For
            // example, with 2 core jobs and 3 quarry jobs, id 3 names the second quarry job. Ids
            // found in the record are struck from remainingJobs.
            Vector allJobs = new Vector();
            Vector remainingJobs = new Vector();
            for (byte j = 0; j < loaded.baseLayer.coreType.queue.size(); j++) {
            	allJobs.addElement(loaded.baseLayer.coreType.queue.elementAt(j));
            	remainingJobs.addElement(loaded.baseLayer.coreType.queue.elementAt(j));
            }
            for (byte j = 0; j < loaded.baseLayer.quarryType.queue.size(); j++) {
            	allJobs.addElement(loaded.baseLayer.quarryType.queue.elementAt(j));
            	remainingJobs.addElement(loaded.baseLayer.quarryType.queue.elementAt(j));
            }
            for (byte j = 0; j < loaded.baseLayer.depotType.queue.size(); j++) {
            	allJobs.addElement(loaded.baseLayer.depotType.queue.elementAt(j));
            	remainingJobs.addElement(loaded.baseLayer.depotType.queue.elementAt(j));
            }
            for (byte j = 0; j < loaded.baseLayer.turretType.queue.size(); j++) {
            	allJobs.addElement(loaded.baseLayer.turretType.queue.elementAt(j));
            	remainingJobs.addElement(loaded.baseLayer.turretType.queue.elementAt(j));
            }
            if (data[iStart2] == -6){
            
            	iStart2++;
            	while (data[iStart2] >= 0){
            		
					remainingJobs.removeElement(allJobs.elementAt(data[iStart2]));
					
					iStart2 ++;
            		
            	}
            	
            }
    		// Jobs the record did not name are treated as done. Each one adds its defense to the
    		// side's defense and defenseBonus and its offense to attack and attackBonus. A job
    		// with defense 2 and offense 1 gives +2, +2, +1, +1. The job is then removed from
    		// whichever queue holds it.
    		for (byte o = 0; o < remainingJobs.size(); o++) {
        		Job refundJob = (Job) remainingJobs.elementAt(o);
        		Resource resource = loaded.baseLayer.getSide(refundJob.type);
    			resource.defense += refundJob.defense;
    			resource.defenseBonus += refundJob.defense;
    			resource.attack += refundJob.offense;
    			resource.attackBonus += refundJob.offense;
    			if (loaded.baseLayer.coreType.queue.contains(refundJob))
    				loaded.baseLayer.coreType.queue.removeElement(refundJob);
    			if (loaded.baseLayer.quarryType.queue.contains(refundJob))
    				loaded.baseLayer.quarryType.queue.removeElement(refundJob);
    			if (loaded.baseLayer.depotType.queue.contains(refundJob))
    				loaded.baseLayer.depotType.queue.removeElement(refundJob);
    			if (loaded.baseLayer.turretType.queue.contains(refundJob))
    				loaded.baseLayer.turretType.queue.removeElement(refundJob);
        	}
    		
            // The same rebuild for the overlay layer, using the -7 list that follows the base
            // list.
            Vector allJobs2 = new Vector();
            Vector remainingJobs2 = new Vector();
            for (byte j = 0; j < loaded.overlayLayer.coreType.queue.size(); j++) {
            	allJobs2.addElement(loaded.overlayLayer.coreType.queue.elementAt(j));
            	remainingJobs2.addElement(loaded.overlayLayer.coreType.queue.elementAt(j));
            }
            for (byte j = 0; j < loaded.overlayLayer.quarryType.queue.size(); j++) {
            	allJobs2.addElement(loaded.overlayLayer.quarryType.queue.elementAt(j));
            	remainingJobs2.addElement(loaded.overlayLayer.quarryType.queue.elementAt(j));
            }
            for (byte j = 0; j < loaded.overlayLayer.depotType.queue.size(); j++) {
            	allJobs2.addElement(loaded.overlayLayer.depotType.queue.elementAt(j));
            	remainingJobs2.addElement(loaded.overlayLayer.depotType.queue.elementAt(j));
            }
            for (byte j = 0; j < loaded.overlayLayer.turretType.queue.size(); j++) {
            	allJobs2.addElement(loaded.overlayLayer.turretType.queue.elementAt(j));
            	remainingJobs2.addElement(loaded.overlayLayer.turretType.queue.elementAt(j));
            }
            if (data[iStart2] == -7){
            
            	iStart2++;
            	while (data[iStart2] >= 0){
            		
					remainingJobs2.removeElement(allJobs2.elementAt(data[iStart2]));
					
					iStart2 ++;
            		
            	}
            	
            }
    		for (byte o = 0; o < remainingJobs2.size(); o++) {
        		Job refundJob = (Job) remainingJobs2.elementAt(o);
        		Resource resource = loaded.overlayLayer.getSide(refundJob.type);
    			resource.defense += refundJob.defense;
    			resource.defenseBonus += refundJob.defense;
    			resource.attack += refundJob.offense;
    			resource.attackBonus += refundJob.offense;
    			if (loaded.overlayLayer.coreType.queue.contains(refundJob))
    				loaded.overlayLayer.coreType.queue.removeElement(refundJob);
    			if (loaded.overlayLayer.quarryType.queue.contains(refundJob))
    				loaded.overlayLayer.quarryType.queue.removeElement(refundJob);
    			if (loaded.overlayLayer.depotType.queue.contains(refundJob))
    				loaded.overlayLayer.depotType.queue.removeElement(refundJob);
    			if (loaded.overlayLayer.turretType.queue.contains(refundJob))
    				loaded.overlayLayer.turretType.queue.removeElement(refundJob);
        	}

            System.gc();
            
            // Steps forward to the map marker whether or not the queue sections were present. Map
            // bytes come only after the marker, so the scan cannot stop inside them.
            while (data[iStart2] != -8){
            	
            	iStart2++;

            }
        	if (data[iStart2] == -8){

            	iStart2++;  

                // k walks the cells row-major. With mapSize 20, k = 45 lands on row 2, column 5,
                // the cell save wrote at 2 * 20 + 5.
                for (short k = 0; k < loaded.mapSize * loaded.mapSize; k++){

                    loaded.tileMap.cells[k / loaded.mapSize][k % loaded.mapSize] = data[k + iStart2];

                }               

            }

        	// Runs only once the units, buildings and map are all restored, and only on the base
        	// layer.
        	loaded.baseLayer.recomputeOccupancy();        	
        	loaded.baseLayer.createBuffer();
            System.gc();

        }
        catch (Exception e){

            // Any failure lands here. The result is null if it happened before the Battlefield was
            // built, and otherwise the battlefield as far as it was filled.
            System.out.println("loadGame an error occured!");
            e.printStackTrace();

        }

        return loaded;

    }

    // Convert a short value to byte array
    public byte[] shortToBytes(short value) {
        // Big-endian: 300 becomes {0x01, 0x2C}.
        byte[] buffer = new byte[2];
        buffer[0] = (byte) ((value >> 8) & 0xff);
        buffer[1] = (byte) (value & 0xff);
        return buffer;
    }

    // Convert 2 bytes to a short value
    public short bytesToShort (byte[] bytes){
    	// The high byte keeps its sign and the low byte is masked to 0..255. {0x01, 0x2C} gives
    	// 300, and {0xFF, 0xD4} gives -44.
    	return (short) (((short) (bytes[0]) << 8) | ((short) bytes[1] & 0xff));
    }
    
    // Write a short value to a buffer
    public void writeShort(byte[] array, short value, short offset) {
        // Copies the two big-endian bytes to offset and offset + 1, so the caller must leave two
        // bytes of room.
        byte[] buffer = new byte[2];
        buffer = shortToBytes(value);
        array[offset] = buffer[0];
        array[offset + 1] = buffer[1];

    }
    
    // Read a short from a buffer
    public short readShort(byte[] array, short offset) {
        // Inverse of writeShort at the same offset.
        byte[] buffer = new byte[2];
        buffer[0] = array[offset];
        buffer[1] = array[offset + 1];
        return bytesToShort (buffer);

    }
    
    
    // Convert a byte array to an long value
    static long bytesToLong (byte[]bytes){
      long result = 0;
      // Reads bytes in little-endian order, highest index first.
      for (int i = bytes.length; --i>=0;)
        result = (result <<8) | (bytes[i]&0xff);
      return result;
    }
    
 // Convert a long value to a byte array
   static byte[] longToBytes (long l){
     // Lowest byte first, with an unsigned shift so that negative values also fill all 8 bytes.
     // 258 becomes {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
     byte[] result = new byte[8];
     for (int i = 0; i < result.length; i++){
       result[i]=(byte)(l & 0xFF);
       l>>>=8;
     }
     return result;
   }
    
    // Write a long value to a buffer
    public void writeLong(byte[] array, long value, short offset) {
        // Copies 8 bytes to offset through offset + 7.
        byte[] buffer = new byte[8];
        buffer = longToBytes(value);
        for (int i = 0; i < 8; i++)
        	array[offset + i] = buffer[i];

    }
    
    // Read a long from a buffer
    public long readLong(byte[] array, short offset) {
        // Reads offset through offset + 7 and rebuilds the value with bytesToLong.
        byte[] buffer = new byte[8];
        for (int i = 0; i < 8; i++)
        	buffer[i] = array[offset + i];
        return bytesToLong (buffer);

    }
    
 // Convert a byte array into an int value
    static int bytesToInt(byte[] bytes) {
      int rv = 0;
      // As with longs, little-endian, highest index first.
      for (int i = bytes.length; --i>=0;)
        rv = (rv<<8)|(bytes[i]&0xff);
      return rv;
    }

    // Convert an int to a proper byte array
    static byte[] intToBytes(long value){
      // Takes a long, so an int argument arrives sign-extended, and only its low four bytes are
      // kept. 1000 becomes {0xE8, 0x03, 0, 0}, and -1 becomes four 0xFF bytes, which bytesToInt
      // turns back into -1.
      byte[] rv = new byte[4];
      for (int i = 0; i < rv.length; i++){
        rv[i] = (byte)(value & 0xff);
        value >>>= 8;
      }
      return rv;
    }
    
    // Write an int value to a buffer
    public void writeInt(byte[] array, int value, short offset) {
        // Copies 4 little-endian bytes to offset through offset + 3.
        byte[] buffer = new byte[4];
        buffer = intToBytes(value);
        for (int i = 0; i < 4; i++)
        	array[offset + i] = buffer[i];

    }
    
    // Read a int from a buffer
    public int readInt(byte[] array, short offset) {
        // Inverse of writeInt at the same offset.
        byte[] buffer = new byte[4];
        for (int i = 0; i < 4; i++)
        	buffer[i] = array[offset + i];
        return bytesToInt (buffer);
        
    }

}
