/**
 * Carries damage from the attacker's cell to the target's cell in pixel steps. The constructor
 * converts both cells to pixels and calls setTarget with the start cell, which sets a step of a
 * quarter of the distance on each axis. update moves one step per 250 * speed ms. When within one
 * chunk of the target, it damages the Block (targetKind 0) or the Unit (targetKind 1) on the
 * target cell and removes itself through map.removeProjectile.
 */
public class Projectile {
    short targetX;
    short targetY;
    byte stepX;
    byte stepY;
    short posX;
    short posY;
    Battlefield map;
    long moveAccumulator;
    byte speed = 1;
    byte damage;
    byte kind = 0;
    byte targetKind = 0;
    
    public Projectile(byte kind, byte startX, byte startY, byte destX, byte destY, Battlefield map, byte damage, byte targetKind) {
        this.map = map;
        this.kind = kind;
        this.targetKind = targetKind;
        this.targetX = (short)(destX * this.map.chunkSize);
        this.targetY = (short)(destY * this.map.chunkSize);
        this.posX = (short)(startX * this.map.chunkSize);
        this.posY = (short)(startY * this.map.chunkSize);
        this.setTarget(startX, startY);
        this.damage = damage;
    }
    
    public void update(long elapsed) {
        this.moveAccumulator += (long)elapsed;
        
        // The arrival check runs before each move. Example: chunkSize 16 and cells 2 to 6 give
        // pixels 32 to 96 with a step of 16. After moves to 48, 64 and 80, the gap is 16, which
        // counts as a hit on the fourth slice.
        while(this.moveAccumulator > (long)(this.speed * 250)) {
            this.moveAccumulator -= (long)(this.speed * 250);
            Block block;
            // Within one chunk on both axes counts as a hit. The damage goes to whatever is on the
            // target cell at that moment. If nothing is there, the projectile is removed without
            // effect. Either way it is spent, so the steps left over in this update are dropped.
            if(Math.abs(this.targetX - this.posX) <= this.map.chunkSize && Math.abs(this.targetY - this.posY) <= this.map.chunkSize) {
                if(this.targetKind == 0 && (block = this.map.getBlockAt((byte)(this.targetX / this.map.chunkSize), (byte)(this.targetY / this.map.chunkSize))) != null) {
                    block.takeDamage(this.damage);
                    block.toggleAnim();
                }
                
                Unit unit;
                if(this.targetKind == 1 && (unit = this.map.getUnitAt((byte)(this.targetX / this.map.chunkSize), (byte)(this.targetY / this.map.chunkSize))) != null) {
                    unit.takeDamage(this.damage);
                }
                
                this.map.removeProjectile(this);
                return;
            } else {
                this.posX += this.stepX;
                this.posY += this.stepY;
            }
        }
    }
    
    public void setTarget(byte destX, byte destY) {
        // Passed the start cell, this gives a quarter of the distance from start to target on each
        // axis. The sign comes from which side of posX/posY the target lies.
        this.stepX = (byte)(Math.abs((destX * this.map.chunkSize) - this.targetX) / 4);
        this.stepY = (byte)(Math.abs((destY * this.map.chunkSize) - this.targetY) / 4);
        if(this.targetX - this.posX < 0) {
            this.stepX = (byte)(0 - this.stepX);
        }
        
        if(this.targetY - this.posY < 0) {
            this.stepY = (byte)(0 - this.stepY);
        }
    }
    
    /**
     * Uses the same scroll window as Block.isOnScreen, converted to pixels.
     */
    public boolean isOnScreen() {
        return this.posX >= this.map.scrollX * this.map.chunkSize && this.posX <= (this.map.scrollX + this.map.viewCols) * this.map.chunkSize && (this.posY >= this.map.scrollY * this.map.chunkSize && this.posY <= (this.map.scrollY + this.map.viewRows) * this.map.chunkSize);
    }
}
