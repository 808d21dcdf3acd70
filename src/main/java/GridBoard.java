/**
 * Square board of byte codes: the tens digit gives the owner state (10/30 a building, 20/40 a
 * soldier, 50 and up also count as revealed) and the last digit gives 0 visible, 1 remembered,
 * 2 unexplored.
 * Every cell starts at 2.
 */
public class GridBoard {
	
	byte[][] cells;
	byte size;
	
	public GridBoard (byte size){
		
		this.size = size;
		this.cells = new byte[this.size][this.size];
				
		for (byte i = 0; i < size; i++)
			
			for (byte j = 0; j < size; j++){
				
				cells[i][j] = 2;
				
			}
		
	}

	public boolean isOpenFor(byte row, byte column, byte side){
		
		// The enemy is 20 unless the side is exactly 40; any other value counts as 40's enemy.
		int enemy = side == 40 ? 
				20 : 40;
		
		byte cell = cells[row][column];
		
		if (cell >= enemy && cell <= enemy + 2)
			return false;
		
		else if (cells[row][column] < 50 && !this.hasBuilding(row, column))
			return true;
		
		return false;		
		
	}
	
	public boolean hasSoldierOf (byte i, byte j, byte side){
		
		// Checks a band of three codes, side to side + 2, one for each last digit.
		if (this.cells[i][j] >= side && this.cells[i][j] <= side + 2)
			return true;
		else
			return false;
		
	}

	public boolean hasEnemySoldier (byte i, byte j, byte side){
		
		int enemy = side == 40 ? 
				20 : 40;
		
		if (cells[i][j] >= enemy && cells[i][j] <= enemy + 2)
			return true;
		
		return false;
		
	}
	public boolean hasBuilding (byte i, byte j){
		
		byte cell = cells[i][j];
		
		if (cell >= 10 && cell <= 10 + 2 ||
				cell >= 30 && cell <= 30 + 2)
			return true;
		
		return false;
		
	}

	public boolean hasEnemyBuilding (byte i, byte j, byte side){
		
		int enemy = side == 40 ? 
				10 : 30;
		
		if (cells[i][j] >= enemy && cells[i][j] <= enemy + 2)
			return true;
		
		return false;
		
	}
	
	public boolean isVisible (byte i, byte j){
		
		if (cells[i][j] % 10 == 0)
			return true;
		
		return false;
		
	}
	
	public boolean isRemembered (byte i, byte j){
		
		if (cells[i][j] % 10 == 1)
			return true;
		
		return false;
		
	}
	
	public boolean isUnexplored (byte i, byte j){
		
		if (cells[i][j] % 10 == 2)
			return true;
		
		return false;
		
	}
	
	/**
	 * A cell counts as revealed when its code is 50 or more or lies in the 30 band.
	 */
	public boolean isRevealed (byte i, byte j){
		
		if (cells[i][j] < 50 && 
				(cells[i][j] < 30 || 
					cells[i][j] > 30 + 2))
			return false;
		
		return true;
		
	}
	
}
