/*
 * Rewrites a registrar's component list so that each named component's factory runs inside a
 * Firebase trace section labelled with that name. Components without a name are passed through
 * unchanged. The returned list keeps the registrar's order and has one entry per input component.
 */
package firebase.registrar;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor
{
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar)
    {
        final List<Component<?>> components = new ArrayList<>();
        // Raw, so that the wrapped factory may return what the original one creates
        for (final Component component : registrar.getComponents())
        {
            // The name is read once here and captured by the wrapping factory below.
            final String name = component.getName();
            if (name != null)
            {
                // Named components get their factory wrapped in a trace section
                final Component<?> tracedComponent =
                        component.withFactory(container ->
                        {
                            // Push comes before creation and pop sits in finally, so the trace
                            // stack stays balanced even when the factory throws.
                            try
                            {
                                FirebaseTrace.pushTrace(name);
                                // Calls the factory of the original component captured here, not
                                // the wrapped one, so the wrapper does not call itself.
                                return component.getFactory().create(container);
                            }
                            finally
                            {
                                FirebaseTrace.popTrace();
                            }
                        });
                components.add(tracedComponent);
            }
            else
            {
                components.add(component);
            }
        }
        return components;
    }
}
