// Stand-in for Minecraft's MutableComponent: styled text with appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Siblings print with their own style only; in Minecraft they inherit this part's colour and click
 * action.
 */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** What a console shows: colours as ANSI escapes, a clickable part followed by its command. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        TextColor color = style.color();
        if (color == null) {
            out.append(text);
        } else {
            int rgb = color.value();
            out.append(String.format("\033[38;2;%d;%d;%dm%s\033[0m", rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, text));
        }
        if (style.clickEvent() instanceof ClickEvent.RunCommand run) {
            out.append(" (runs ").append(run.command()).append(')');
        }
        siblings.forEach(out::append);
        return out.toString();
    }
}
