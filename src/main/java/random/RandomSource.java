/*
 * Base for integer sources, holding a shared secure source from SecureRandomProvider and a
 * serializable source that calls into it.
 */
package random;

import platform.SecureRandomProvider;

public abstract class RandomSource {
    public static final SerializableRandom serializableSource = new SerializableRandom();
    public static final RandomSource secureSource = SecureRandomProvider.provider.create();

    public abstract int nextValue();
}
