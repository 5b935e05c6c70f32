/*
 * Draws twenty values from each of three RandomSource implementations, checking that each lies
 * between 0 and 2147418111 and that at least two differ, which catches a source stuck on one
 * value.
 */
package random;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RandomSourceTest {
    @Test
    public void everySourceGivesSpreadValuesInRange() {
        for (RandomSource source : new RandomSource[]{RandomSource.serializableSource, RandomSource.secureSource, new ThreadLocalRandom()}) {
            Set<Integer> seen = new HashSet<>();
            for (int i = 0; i < 20; i++) {
                int value = source.nextValue();
                assertTrue(value >= 0 && value <= 2147418111);
                seen.add(value);
            }
            assertTrue(seen.size() > 1);
        }
    }
}
