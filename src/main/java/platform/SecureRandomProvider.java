/*
 * Shared singleton whose create wraps a new SecureRandom in a RandomBase, so each returned
 * RandomSource draws from its own SecureRandom.
 */
package platform;

import java.security.SecureRandom;
import java.util.Random;

import random.RandomBase;
import random.RandomSource;

public final class SecureRandomProvider {
    public static final SecureRandomProvider provider = new SecureRandomProvider();

    public final RandomSource create() {
        final SecureRandom secureRandom = new SecureRandom();
        return new RandomBase() {
            @Override
            public Random getRandom() {
                return secureRandom;
            }
        };
    }
}
