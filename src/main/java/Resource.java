/**
 * Stats for types 0 to 3. Any other type leaves every stat at 0, and Block.updateMovement would
 * then divide by zero. In Block, scale is the starting hp, visionRange the damage per attack,
 * moveDelay the damage reduction in tenths, and damage the movement speed. cost times 250 ms is
 * the attack interval, and sightRange is the scan and reveal radius.
 */
public class Resource {
	byte type;
	byte hitPoints;
	byte scale;
	byte visionRange;
	byte moveDelay;
	byte attackRange;
	byte sightRange;
	byte damage;
	byte armor;
	byte cost;
	byte reserved = 0;
	byte spare = 0;
	
	public Resource(byte type) {
		this.type = type;
		
		if(type == 0) {
			this.hitPoints = (byte)20;
			this.scale = (byte)100;
			this.visionRange = (byte)20;
			this.moveDelay = (byte)4;
			this.attackRange = (byte)1;
			this.sightRange = (byte)4;
			this.damage = (byte)2;
			this.armor = (byte)1;
			this.cost = (byte)4;
		}
		
		if(type == 1) {
			this.hitPoints = (byte)40;
			this.scale = (byte)100;
			this.visionRange = (byte)40;
			this.moveDelay = (byte)3;
			this.attackRange = (byte)1;
			this.sightRange = (byte)4;
			this.damage = (byte)1;
			this.armor = (byte)2;
			this.cost = (byte)4;
		}
		
		if(type == 2) {
			this.hitPoints = (byte)25;
			this.scale = (byte)100;
			this.visionRange = (byte)20;
			this.moveDelay = (byte)2;
			this.attackRange = (byte)3;
			this.sightRange = (byte)7;
			this.damage = (byte)2;
			this.armor = (byte)1;
			this.cost = (byte)8;
		}
		
		if(type == 3) {
			this.hitPoints = (byte)80;
			this.scale = (byte)100;
			this.visionRange = (byte)40;
			this.moveDelay = (byte)1;
			this.attackRange = (byte)5;
			this.sightRange = (byte)6;
			this.damage = (byte)3;
			this.armor = (byte)2;
			this.cost = (byte)16;
		}
	}
}
