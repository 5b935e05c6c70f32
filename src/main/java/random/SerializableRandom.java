/*
 * Serializable source with no state that forwards every call to the shared secure source.
 */
package random;

import java.io.Serializable;

public final class SerializableRandom extends RandomSource implements Serializable {
    @Override // random.RandomSource
    public final int nextValue() {
        return RandomSource.secureSource.nextValue();
    }
}
