/**
 * Stats for types 0 to 3. Any other type leaves every stat at 0, and Block.updateMovement would
 * then divide by zero. In Block, defense is the damage reduction in tenths, attackDelay times
 * 250 ms is the attack interval, and sightRange is the scan and reveal radius.
 */
public class Resource {
	byte type;
	byte price;
	byte maxHealth;
	byte attack;
	byte defense;
	byte attackRange;
	byte sightRange;
	byte speed;
	byte trainingTime;
	byte attackDelay;
	byte attackBonus = 0;
	byte defenseBonus = 0;
	
	public Resource(byte type) {
		this.type = type;
		
		if(type == 0) {
			this.price = (byte)20;
			this.maxHealth = (byte)100;
			this.attack = (byte)20;
			this.defense = (byte)4;
			this.attackRange = (byte)1;
			this.sightRange = (byte)4;
			this.speed = (byte)2;
			this.trainingTime = (byte)1;
			this.attackDelay = (byte)4;
		}
		
		if(type == 1) {
			this.price = (byte)40;
			this.maxHealth = (byte)100;
			this.attack = (byte)40;
			this.defense = (byte)3;
			this.attackRange = (byte)1;
			this.sightRange = (byte)4;
			this.speed = (byte)1;
			this.trainingTime = (byte)2;
			this.attackDelay = (byte)4;
		}
		
		if(type == 2) {
			this.price = (byte)25;
			this.maxHealth = (byte)100;
			this.attack = (byte)20;
			this.defense = (byte)2;
			this.attackRange = (byte)3;
			this.sightRange = (byte)7;
			this.speed = (byte)2;
			this.trainingTime = (byte)1;
			this.attackDelay = (byte)8;
		}
		
		if(type == 3) {
			this.price = (byte)80;
			this.maxHealth = (byte)100;
			this.attack = (byte)40;
			this.defense = (byte)1;
			this.attackRange = (byte)5;
			this.sightRange = (byte)6;
			this.speed = (byte)3;
			this.trainingTime = (byte)2;
			this.attackDelay = (byte)16;
		}
	}
}
