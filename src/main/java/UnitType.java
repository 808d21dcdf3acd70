/*
 * Fixed statistics for each unit type, chosen by the number passed to the constructor.
 */
import java.util.Vector;

public class UnitType
{
    byte type;
    byte tier;
    byte cost;
    byte buildTime;
    byte speed;
    byte capacity;
    byte sightRange;
    short maxHealth;
    Vector queue;

    /**
     * Types 0 through 6 are filled in. Any other value leaves tier, cost, buildTime, speed,
     * capacity and maxHealth at zero. Queue is not created here.
     */
    public UnitType(byte n) {
        // The sight range is 3 for every type.
        this.sightRange = 3;
        this.type = n;
        switch (this.type)
        {
            case 0:
                this.tier = 4;
                this.maxHealth = 3500;
                // Type 0 is the only one that costs nothing, and it has the most health.
                this.cost = 0;
                this.buildTime = 3;
                this.speed = 2;
                this.capacity = 4;
                break;
            case 1:
                this.tier = 2;
                this.maxHealth = 700;
                this.cost = 40;
                this.buildTime = 3;
                this.speed = 1;
                this.capacity = 2;
                break;
            // Types 2 through 5 all have speed 0 and capacity 0.
            case 2:
                this.tier = 1;
                this.maxHealth = 700;
                this.cost = 30;
                this.buildTime = 1;
                this.speed = 0;
                this.capacity = 0;
                break;
            case 3:
                this.tier = 2;
                this.maxHealth = 700;
                this.cost = 60;
                this.buildTime = 3;
                this.speed = 0;
                this.capacity = 0;
                break;
            // Types 4 and 5 carry identical values.
            case 4:
                this.tier = 2;
                this.maxHealth = 850;
                this.cost = 80;
                this.buildTime = 3;
                this.speed = 0;
                this.capacity = 0;
                break;
            case 5:
                this.tier = 2;
                this.maxHealth = 850;
                this.cost = 80;
                this.buildTime = 3;
                this.speed = 0;
                this.capacity = 0;
                break;
            case 6:
                this.tier = 1;
                this.maxHealth = 250;
                this.cost = 30;
                this.buildTime = 2;
                this.speed = 0;
                this.capacity = 2;
                break;
        }
    }
}
