package dev.torrera.vigil.xray;

/**
 * "Payoff ratio": how often a direction change in the player's mined path leads immediately into
 * ore. For each turn, the next few broken blocks are watched - if any is ore, it was a payoff.
 * Blind tunneling turns into mostly empty stone; someone who knows where ore is turns straight
 * into it (ratio -> 1.0).
 */
public class PathGeometry {

    public int turns;
    public int payoffs;

    /** Blocks broken since the last direction change; only meaningful while {@code turnPending}. */
    public int blocksSinceTurn;

    /** True between a turn and either its first payoff or the end of its payoff window. */
    public boolean turnPending;

    private int lastX;
    private int lastY;
    private int lastZ;
    private boolean hasLast;
    private int dirX;
    private int dirY;
    private int dirZ;
    private boolean hasDir;

    /** Turn count at which turns and payoffs are halved to keep the ratio responsive. */
    public static final int DECAY_AT_TURNS = 60;

    /** Feed one broken block, in order. {@code payoffWindow} = blocks after a turn that can count. */
    public void accept(int x, int y, int z, boolean wasOre, int payoffWindow) {
        if (hasLast) {
            int sx = Integer.signum(x - lastX);
            int sy = Integer.signum(y - lastY);
            int sz = Integer.signum(z - lastZ);
            // Diagonal neighbours count as contiguous (a 3x3x3 neighbourhood); any larger jump
            // breaks the path.
            boolean contiguous = Math.abs(x - lastX) <= 1 && Math.abs(y - lastY) <= 1 && Math.abs(z - lastZ) <= 1;
            boolean moved = sx != 0 || sy != 0 || sz != 0;
            if (contiguous && moved) {
                // The first contiguous step only sets a direction; a turn needs an earlier
                // direction to differ from.
                if (hasDir && (sx != dirX || sy != dirY || sz != dirZ)) {
                    turns++;
                    turnPending = true;
                    blocksSinceTurn = 0;
                } else {
                    blocksSinceTurn++;
                }
                dirX = sx;
                dirY = sy;
                dirZ = sz;
                hasDir = true;
            } else {
                // A jump forgets the direction and any pending turn, so it counts as neither a
                // turn nor a payoff.
                hasDir = false;
                turnPending = false;
            }
        }
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;

        // The turning block itself is tested at blocksSinceTurn 0. With payoffWindow 3, that block
        // plus the next three can pay off.
        if (turnPending) {
            if (blocksSinceTurn > payoffWindow) {
                turnPending = false;
            } else if (wasOre) {
                payoffs++;
                turnPending = false;
            }
        }
        // Halving keeps roughly the same ratio, though integer division rounds down. For example,
        // 60 turns and 45 payoffs become 30 and 22 (0.75 to 0.733).
        if (turns >= DECAY_AT_TURNS) {
            turns /= 2;
            payoffs /= 2;
        }
    }

    public double payoffRatio() {
        return turns == 0 ? 0 : (double) payoffs / turns;
    }

    /** Forget everything. */
    public void reset() {
        // Stale coordinates and direction remain, but clearing hasLast and hasDir makes them
        // ignored.
        blocksSinceTurn = 0;
        payoffs = 0;
        turns = 0;
        turnPending = false;
        hasDir = false;
        hasLast = false;
    }
}
