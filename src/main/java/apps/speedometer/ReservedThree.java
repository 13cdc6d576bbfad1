/*
 * Declares an empty final class with no declared fields or methods.
 */
package apps.speedometer;

public final class ReservedThree {}
