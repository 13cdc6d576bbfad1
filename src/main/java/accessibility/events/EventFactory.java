/*
 * Creates a new AccessibilityEvent of the given event type for callers.
 */
package accessibility.events;

import android.view.accessibility.AccessibilityEvent;

public final class EventFactory
{
    public static AccessibilityEvent createEvent(final int eventType)
    {
        return new AccessibilityEvent(eventType);
    }
}
