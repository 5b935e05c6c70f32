/*
 * Draws each value from the subclass's Random, non-negative and below the bound given to nextInt.
 */
package random;

import java.util.Random;

public abstract class RandomBase extends RandomSource {
    public abstract Random getRandom();

    @Override // random.RandomSource
    public final int nextValue() {
        return getRandom().nextInt(2147418112);
    }
}
