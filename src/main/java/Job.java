/**
 * An upgrade that a building type offers for one soldier type. type is the soldier type it
 * upgrades, cost its gold price, defense the gain added to the soldier type's defense and offense
 * the gain added to its attack; distance tells the first (0) and second (1) step of a line apart.
 */
public class Job {
	byte id;
	byte type;
	byte cost;
	byte defense;
	byte offense;
	byte distance;

	/**
	 * All fields are bytes, so cost, defense and offense must stay within -128..127.
	 */
	public Job(byte id, byte type, byte cost, byte defense, byte offense, byte distance) {
		this.id = id;
		this.type = type;
		this.cost = cost;
		this.defense = defense;
		this.offense = offense;
		this.distance = distance;
	}
}
