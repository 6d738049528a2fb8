/*
 * Rewrites each registrar's component list so that creating a named component is recorded as an
 * Android trace section carrying its name. processRegistrar copies every component into a new list
 * and gives named ones a factory lambda that calls traceCreation, which runs the component's own
 * factory between beginSection and endSection.
 */
package app.tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracingRegistrar implements ComponentRegistrarProcessor {

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> wrapped = new ArrayList<>();
        for (Component component : registrar.getComponents()) {
            String name = component.getName();
            // Named components get a factory that wraps creation in a trace section.
            if (name != null) {
                // The lambda captures the original component, so traceCreation reaches its
                // original factory and not the wrapping one.
                wrapped.add(component.withFactory((container) -> traceCreation(name, component, container)));
            } else {
                wrapped.add(component);
            }
        }
        return wrapped;
    }

    private static Object traceCreation(String name, Component<?> component, ComponentContainer container) {
        try {
            TraceSections.beginSection(name);
            return component.getFactory().create(container);
        } finally {
            // Running this in finally closes the section even when the factory throws, keeping
            // begin and end paired.
            TraceSections.endSection();
        }
    }
}
