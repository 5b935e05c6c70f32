/*
 * Supplies the Random held in its RandomStorage, checked non-null through Preconditions before an
 * unchecked cast, so a stored non-Random would throw ClassCastException.
 */
package random;

import checks.Preconditions;

import java.util.Random;

public final class ThreadLocalRandom extends RandomBase {
    public final RandomStorage storage = new RandomStorage();

    @Override // random.RandomBase
    public final Random getRandom() {
        Object value = this.storage.get();
        Preconditions.checkNotNull(value, "implStorage.get()");
        return (Random) value;
    }
}
