/*
 * Stand-in for the premium SDK's start-up callback, which no registry serves: the stand-in PremiumHelper
 * calls it once per launch.
 */
package events;

public interface SpeedEventListener
{
    void onSpeedEvent(SpeedEvent event);
}
