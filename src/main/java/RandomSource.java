import java.util.Random;

/**
 * The game's random numbers; next() is never negative.
 */
final class RandomSource {
    private static final Random random = new Random();

    static int next() {
        return random.nextInt() >>> 1;
    }
}
