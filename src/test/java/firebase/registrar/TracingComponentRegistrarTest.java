/*
 * Checks TracingComponentRegistrar.processRegistrar with three components: a named one whose
 * factory returns the innermost open trace section, an unnamed one, and a named one whose factory
 * throws. ShadowTrace exposes the open sections, so the test can see that each named factory runs
 * inside a section. It also sees that the section is closed after create returns or throws, and
 * that the unnamed component comes back as the same instance in its place.
 */
package firebase.registrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TracingComponentRegistrarTest {

    @Test
    public void namedFactoriesRunInATraceSectionEvenWhenTheyThrowAndUnnamedOnesPassUnchanged() {
        Component<String> named = Component.builder(String.class).name("named")
                .factory(container -> ShadowTrace.getCurrentSections().peek()).build();
        Component<Integer> unnamed = Component.of(3, Integer.class);
        Component<Long> failing = Component.builder(Long.class).name("failing")
                .factory(container -> { throw new IllegalStateException("no"); }).build();
        ComponentRegistrar registrar = () -> Arrays.asList(named, unnamed, failing);

        List<Component<?>> processed = new TracingComponentRegistrar().processRegistrar(registrar);
        assertEquals(3, processed.size());
        assertSame(unnamed, processed.get(1));
        // create(null) is enough here because none of these factories uses the container.
        assertEquals("named", processed.get(0).getFactory().create(null));
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        try {
            processed.get(2).getFactory().create(null);
            fail();
        } catch (IllegalStateException expected) {
            // The section is closed even though the factory threw.
            assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        }
    }
}
