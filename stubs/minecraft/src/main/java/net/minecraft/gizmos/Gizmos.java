// Stand-in for Minecraft's Gizmos: debug shapes added to the collector in use.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private static Collector current;

    public record Rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style, boolean[] alwaysOnTop) {}

    public static final class Collector {
        private final List<Rect> rects = new ArrayList<>();

        public List<Rect> rects() { return rects; }
    }

    public static final class TemporaryCollection implements AutoCloseable {
        private final Collector previous;

        TemporaryCollection(Collector previous) { this.previous = previous; }

        @Override public void close() { current = previous; }
    }

    public static TemporaryCollection withCollector(Collector collector) {
        var collection = new TemporaryCollection(current);
        current = collector;
        return collection;
    }

    public static GizmoProperties rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style) {
        if (current == null) return new GizmoProperties(new boolean[1]);
        var rect = new Rect(a, b, c, d, style, new boolean[1]);
        current.rects.add(rect);
        return new GizmoProperties(rect.alwaysOnTop());
    }

    public static final class GizmoProperties {
        private final boolean[] alwaysOnTop;

        GizmoProperties(boolean[] alwaysOnTop) { this.alwaysOnTop = alwaysOnTop; }

        public GizmoProperties setAlwaysOnTop() { alwaysOnTop[0] = true; return this; }
    }

    private Gizmos() {}
}
