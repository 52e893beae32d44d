/*
 * Delegates the experience cost lookup to TrainingCosts218, which rejects levels outside 0 to 540.
 */
package org.melvazo.shared;

import java.math.BigInteger;

public final class TrainingExperience {
    private TrainingExperience() {
    }

    public static BigInteger amount(int level) {
        return TrainingCosts218.experience(level);
    }
}
