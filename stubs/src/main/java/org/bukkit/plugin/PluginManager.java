// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Keeps the plug-ins by name and calls the @EventHandler methods that take an event's type or a supertype of it. */
public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Map<String, Plugin> getPlugins() {
        return plugins;
    }

    /**
     * The plugin argument is ignored here; Bukkit throws for a plug-in that is not enabled and
     * also registers non-public handler methods.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                handlers.add(new Handler(listener, m, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || (h.info().ignoreCancelled() && event.isCancelled()))
                continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                System.err.println("Could not pass event " + event.getClass().getSimpleName() + " to " + h.listener().getClass().getName());
                (e.getCause() != null ? e.getCause() : e).printStackTrace();
            }
        }
    }
}
