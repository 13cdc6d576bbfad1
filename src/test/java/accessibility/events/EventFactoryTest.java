/*
 * Checks that EventFactory.createEvent returns an accessibility event of the requested type and
 * that two calls give distinct objects, under Robolectric so the Android event class runs on the
 * JVM.
 */
package accessibility.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventFactoryTest {

    @Test
    public void eachCallGivesANewEventOfTheTypeAsked() {
        AccessibilityEvent event = EventFactory.createEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED, event.getEventType());
        assertNotSame(event, EventFactory.createEvent(AccessibilityEvent.TYPE_VIEW_CLICKED));
    }
}
