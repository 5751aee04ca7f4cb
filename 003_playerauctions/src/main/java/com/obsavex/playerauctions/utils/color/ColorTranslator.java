package com.obsavex.playerauctions.utils.color;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;

public class ColorTranslator {

    private static final Pattern HEX_PATTERN = Pattern.compile("\\{#([A-Fa-f0-9]){6}}");
    /**
     * Needs two or more colon-separated #RRGGBB values, and the lookbehind rejects a trailing
     * colon.
     */
    private static final Pattern GRADIENT_PATTERN = Pattern.compile("\\{(?<hex>(#([A-Fa-f0-9]{6}):?){2,}(?<!:))}");

    /**
     * Matches legacy section-sign color and format codes, including the hex marker x,
     * case-insensitively.
     */
    public static final Pattern LEGACY_CODE_PATTERN = Pattern.compile("(?i)" + "§" + "[0-9A-FRX]");

    /**
     * ChatColor.of(Color) only exists on servers with hex color support, so a failure here means
     * legacy colors only.
     */
    public boolean isHexSupported() {
        try {
            ChatColor.of(Color.WHITE);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public String translateHex(String message) {
        Matcher matcher = HEX_PATTERN.matcher(message);
        // The matcher is rebuilt after each replacement because the string length changes and old
        // offsets would be wrong.
        while (matcher.find()) {
            String hex = matcher.group();
            String hexTemp = hex.substring(1, hex.length() - 1);
            message = message.substring(0, matcher.start()) + ChatColor.of(hexTemp) + message.substring(matcher.end());
            matcher = HEX_PATTERN.matcher(message);
        }

        return message;
    }

    public String translate(String text) {
        String translated = text;
        Matcher gMatcher = GRADIENT_PATTERN.matcher(translated);
        Matcher hMatcher = HEX_PATTERN.matcher(translated);
        Matcher lMatcher = LEGACY_CODE_PATTERN.matcher(translated);

        while (gMatcher.find()) {
            StringBuilder builder = new StringBuilder();

            // Only six-digit colors reach this point, so the shorthand expansion below never
            // changes anything here.
            List<String> hex = Arrays.stream(gMatcher.group("hex").split(":")).toList();

            List<Color> gradient = hex.stream()
                // transform short-hand form into long-hand form
                // #fff -> #ffffff
                .map(h -> h.length() != 4 ? h : String.format("#%s%s%s%s%s%s",
                    h.charAt(1), h.charAt(1),
                    h.charAt(2), h.charAt(2),
                    h.charAt(3), h.charAt(3)
                ))
                // transform hexadecimal to RGB
                .map(Color::decode)
                .collect(Collectors.toList());

            // The gradient runs from the end of its tag to the next hex tag, legacy code or
            // gradient tag, or to the end of the text.
            int index = gMatcher.end(),
                endIndex = this.findSegmentEnd(
                    translated,
                    index,
                    hMatcher.find() ? hMatcher.end() : -1,
                    lMatcher.find() ? lMatcher.end() : -1
                );

            String section = translated.substring(index, endIndex);
            int adjustedLength = section.length();
            char[] chars = section.toCharArray();
            // Stops one before the end so chars[i + 1] is always in bounds.
            for (int i = 0; i < chars.length - 1; i++) {
                if (chars[i] != '§') {
                    continue;
                }

                if ("KkLlMmNnOoRr".indexOf(chars[i + 1]) > -1) {
                    // '§X' doesn't actually add one character to the string, as it would with normal text. So we
                    // should negate this from calculation, the same goes for the characters that follow it.
                    adjustedLength -= 2;
                }
            }

            Gradient generator = new Gradient(gradient, adjustedLength);
            String formatCodes = "";
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                // Format codes such as bold are gathered and repeated after every new color, since
                // a color code resets formatting.
                if (c == '§' && i + 1 < chars.length) {
                    char formatCodeChar = chars[i + 1];
                    org.bukkit.ChatColor formatChatColor = org.bukkit.ChatColor.getByChar(formatCodeChar);
                    if (formatChatColor != null && formatChatColor.isFormat()) {
                        formatCodes += "§" + formatCodeChar;
                        i++;
                        continue;
                    }
                }

                builder.append(generator.nextChatColor()).append(formatCodes).append(c);
            }

            String start = translated.substring(0, gMatcher.start());
            String end = translated.substring(endIndex);
            translated = start + builder + end;

            // Rebuilt against the changed text so the next gradient tag is found at the right
            // offset.
            gMatcher = GRADIENT_PATTERN.matcher(translated);
            hMatcher = HEX_PATTERN.matcher(translated);
            lMatcher = LEGACY_CODE_PATTERN.matcher(translated);
        }

        return this.translateHex(translated);
    }

    private static int findSegmentEnd(String source, int start, int potentialHex, int potentialLegacy) {
        // The segment ends at the nearest hex tag, legacy code or gradient tag at or after start,
        // or at the end of the text.
        int end = source.length();
        Matcher hexMatcher = HEX_PATTERN.matcher(source);
        if (potentialHex != -1 && hexMatcher.find(start)) end = Math.min(end, hexMatcher.start());
        Matcher legacyMatcher = LEGACY_CODE_PATTERN.matcher(source);
        if (potentialLegacy != -1 && legacyMatcher.find(start)) end = Math.min(end, legacyMatcher.start());
        Matcher gradientMatcher = GRADIENT_PATTERN.matcher(source);
        if (gradientMatcher.find(start)) end = Math.min(end, gradientMatcher.start());
        return end;
    }

    public static class Gradient {

        private final List<GradientSegment> segments;
        private final int length;
        protected long progress;

        /**
         * Create a new gradient from a list of colours. The gradient will span the specified length. The actual string produced will be longer than this length; length here strictly refers to the string that will be passed
         * to this generator, for example "Hello, World" has a length of 12.
         *
         * @param colors    The colours to create a gradient from
         * @param length    The length of the string this generator will be used with
         * @throws IllegalArgumentException If less than 2 colours are passed, in which case a gradient cannot be formed
         */
        public Gradient(List<Color> colors, int length) {
            if (colors.size() < 2) {
                throw new IllegalArgumentException("Must provide at least 2 colors");
            }

            this.segments = new ArrayList<>();
            this.length = length;
            progress = 0;

            // With 3 colors over length 11, segmentLength is 5, so the segments span 0-5 and 5-10.
            float segmentLength = (float) (length - 1) / (float) (colors.size() - 1); // We need to subtract 1 from length and size so that the length and indices are not 1 greater than they should be.
            for (int i = 0; i < colors.size() - 1; i++) {
                segments.add(new GradientSegment(colors.get(i), colors.get(i + 1), segmentLength * i, segmentLength * (i + 1)));
            }

        }

        /**
         * Get the next chat colour in the sequence. Progress moves back and forth between the first and last colours.
         * If the length is 1 or less, the first colour is returned and progress is left unchanged.
         *
         * @return A chat colour part way through the defined gradient
         */
        public ChatColor nextChatColor() {
            // A length of 0 or 1 cannot be divided into steps, so the first color is used every
            // time.
            if (this.length <= 1) return toChatColor(segments.get(0).colorAt(0));
            return toChatColor(nextColor());
        }

        /**
         * Get the next colour in the sequence and increment progress. Progress moves back and forth between the first and last colours.
         *
         * @return A colour part way through the defined gradient
         */
        public Color nextColor() {
            // pingpong
            int p = (int) Math.round(Math.abs(2 * Math.asin(Math.sin((progress) * (Math.PI / (2 * length)))) / Math.PI * length));

            // Find the segment that the char lies within
            Color col;
            if (segments.size() < 2) col = segments.get(0).colorAt(p);
            else {
                // Picks the segment by p's share of the length, with the min below keeping p equal
                // to length inside the last segment.
                double segmentIndex = p / ((float) length / segments.size());
                segmentIndex = Math.min(Math.floor(segmentIndex), segments.size() - 1);
                col = segments.get((int) segmentIndex).colorAt(p);
            }

            progress++;
            return col;
        }

        public static ChatColor toChatColor(Color color) {
            return ChatColor.of(color);
        }

    }

    public static class GradientSegment {

        private final Color start, end;
        private final float startFraction, endFraction;

        private GradientSegment(Color start, Color end, float startFraction, float endFraction) {
            this.start = start;
            this.end = end;
            this.startFraction = startFraction;
            this.endFraction = endFraction;
        }

        /**
         * Get the colour at specified index within this segment.
         *
         * @param index The absolute index
         * @return The interpolated colour, with each channel clamped to 0-255
         */
        public Color colorAt(int index) {
            int red = interpolate(index, start.getRed(), end.getRed());
            int green = interpolate(index, start.getGreen(), end.getGreen());
            int blue = interpolate(index, start.getBlue(), end.getBlue());
            return new Color(red, green, blue);
        }

        private int interpolate(int index, int start, int end) {
            float fractionRange = endFraction - startFraction;
            // A zero-width segment comes from a gradient of length 1 and would otherwise divide by
            // zero.
            if (fractionRange == 0) {
                return start;
            }

            float relIndex = index - startFraction;
            float colRange = end - start;
            int colValue = Math.round(colRange / fractionRange * relIndex + start);
            // Clamped because p can run past a segment's end fraction, which would push the color
            // outside 0-255.
            return Math.min(Math.max(colValue, 0), 255);
        }

    }
}
