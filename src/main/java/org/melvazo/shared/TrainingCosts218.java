/*
 * Computes training experience and gold costs for levels 0 to 540 as BigIntegers. Up to level 389
 * each cost comes from a piecewise double formula that is truncated toward zero. Above 389, the
 * level-389 cost is scaled exactly by 1.012 per extra level.
 */
package org.melvazo.shared;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class TrainingCosts218 {
    private TrainingCosts218() {
    }

    // Grows the value by 1.2% for each level above 389, using exact integer arithmetic.
    private static BigInteger ramp(BigInteger value, int level) {
        // The division comes once, after the full product, so truncation happens only at the end;
        // level 391 gives value times 1012 squared, divided by 1000000.
        int steps = level - 389;
        return value
                .multiply(BigInteger.valueOf(1012).pow(steps))
                .divide(BigInteger.valueOf(1000).pow(steps));
    }

    private static void valid(int level) {
        if (level < 0 || level > 540)
            throw new IllegalArgumentException("Training level must be between 0 and 540.");
    }

    public static BigInteger experience(int level) {
        valid(level);
        if (level > 389)
            return ramp(experience(389), level);
        // Level 0 yields 5, because the first branch adds 5 to a zero product.
        double exp = level < 300
                ? (5.0 + level) * (level + 1) * (level * 0.0025) + 5
                : (5.0 + level) * (level + 1) * (1 + ((level - 299) * 0.25));
        if (level > 380)
            exp = Math.pow(exp, 1.0 + ((level - 380) * 0.025));
        return BigDecimal.valueOf(exp).toBigInteger();
    }

    public static BigInteger gold(int level) {
        valid(level);
        if (level > 389)
            return ramp(gold(389), level);
        // Levels 0 through 5 cost no gold.
        if (level <= 5)
            return BigInteger.ZERO;
        double gold = level < 300
                ? (((5.0 + level) * (level + 1)) + 5.0) * 10.0 * (level * 0.0025)
                : level < 361
                        ? (5.0 + level) * (level + 1) * (5.0 + ((level - 299) * (level / 85.0)))
                        : (5.0 + level) * (level + 1) * (5.0 + ((level - 299) * 5.0));
        if (level > 380)
            gold = Math.pow(gold, 1.0 + ((level - 380) * 0.005));
        return BigDecimal.valueOf(gold).toBigInteger();
    }
}
