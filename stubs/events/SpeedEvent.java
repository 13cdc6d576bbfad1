/*
 * Stand-in for the premium SDK's start-up event, which no registry serves: it carries nothing.
 */
package events;

public class SpeedEvent
{
}
