/**
 * An upgrade that a building type offers for one soldier type. type is the soldier type it
 * upgrades, cost its gold price, output the defence gain added to defense and input the attack
 * gain added to attack; distance tells the first (0) and second (1) step of a line apart.
 */
public class Job {
	byte id;
	byte type;
	byte cost;
	byte output;
	byte input;
	byte distance;

	public Job(byte id, byte type, byte cost, byte output, byte input, byte distance) {
		this.id = id;
		this.type = type;
		this.cost = cost;
		this.output = output;
		this.input = input;
		this.distance = distance;
	}
}
