package dev.imageblock.display;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SelectionFeedback(SelectionFeedback.Stage stage, class_2338 first, class_2338 second, class_2350 face, boolean plane)
        implements class_8710 {
    public enum Stage { CLEAR, FIRST, SAVED }

    public static final class_8710.class_9154<SelectionFeedback> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("imageblock", "selection"));
    public static final class_9139<class_9129, SelectionFeedback> CODEC =
            class_9139.method_56437(SelectionFeedback::write, SelectionFeedback::read);

    public SelectionFeedback {
        if (stage == null) throw new IllegalArgumentException("Selection stage required");
        DisplayBounds.between(first, second, face);
        if (stage != Stage.SAVED && !first.equals(second)) throw new IllegalArgumentException("Single first corner required");
        first = first.method_10062();
        second = second.method_10062();
    }

    @Override public class_8710.class_9154<SelectionFeedback> method_56479() { return TYPE; }
    public DisplayBounds bounds() { return DisplayBounds.between(first, second, face); }

    private static void write(class_9129 buffer, SelectionFeedback value) {
        buffer.method_10817(value.stage);
        buffer.method_10807(value.first);
        buffer.method_10807(value.second);
        buffer.method_10817(value.face);
        buffer.method_52964(value.plane);
    }

    private static SelectionFeedback read(class_9129 buffer) {
        return new SelectionFeedback(buffer.method_10818(Stage.class), buffer.method_10811(), buffer.method_10811(),
                buffer.method_10818(class_2350.class), buffer.readBoolean());
    }
}
