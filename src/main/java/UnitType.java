import java.util.Vector;

/**
 * Fixed stats per unit type, selected by type code 0 to 6.
 */
public class UnitType
{
    byte type;
    byte tier;
    byte hitPoints;
    byte attackRange;
    byte speed;
    byte armor;
    byte priority;
    short buildTime;
    Vector queue;

    public UnitType(byte n) {
        // Priority is 3 for every type.
        this.priority = 3;
        this.type = n;
        // A type code outside 0 to 6 leaves every stat at zero.
        switch (this.type)
        {
            case 0:
                this.tier = 4;
                this.buildTime = 3500;
                // Type 0 is the only one built with zero hit points, and it has the longest build
                // time.
                this.hitPoints = 0;
                this.attackRange = 3;
                this.speed = 2;
                this.armor = 4;
                break;
            case 1:
                this.tier = 2;
                this.buildTime = 700;
                this.hitPoints = 40;
                this.attackRange = 3;
                this.speed = 1;
                this.armor = 2;
                break;
            case 2:
                this.tier = 1;
                this.buildTime = 700;
                this.hitPoints = 30;
                this.attackRange = 1;
                this.speed = 0;
                this.armor = 0;
                break;
            case 3:
                this.tier = 2;
                this.buildTime = 700;
                this.hitPoints = 60;
                this.attackRange = 3;
                this.speed = 0;
                this.armor = 0;
                break;
            case 4:
                this.tier = 2;
                this.buildTime = 850;
                this.hitPoints = 80;
                this.attackRange = 3;
                this.speed = 0;
                this.armor = 0;
                break;
            case 5:
                this.tier = 2;
                this.buildTime = 850;
                this.hitPoints = 80;
                this.attackRange = 3;
                this.speed = 0;
                this.armor = 0;
                break;
            case 6:
                this.tier = 1;
                this.buildTime = 250;
                this.hitPoints = 30;
                this.attackRange = 2;
                this.speed = 0;
                this.armor = 2;
                break;
        }
    }
}
