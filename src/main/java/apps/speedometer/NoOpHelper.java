/*
 * Holds one static method whose empty body has no effect.
 */
package apps.speedometer;

public final class NoOpHelper {
    public static void noOp() {
        // no-op
    }
}
