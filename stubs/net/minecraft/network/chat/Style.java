// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** How a text is shown: italic or not (null = inherited) and its colour. */
public record Style(Boolean italic, ChatFormatting color) {
    public static final Style EMPTY = new Style(null, null);

    public Style withItalic(Boolean italic) {
        return new Style(italic, color);
    }

    public Style applyFormat(ChatFormatting format) {
        return new Style(italic, format);
    }
}
