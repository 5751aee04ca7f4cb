/*
 * Checks how hex tags and two-colour gradient tags become the server's §x colour codes, with
 * gradients giving one colour per character.
 */
package com.obsavex.playerauctions.utils.color;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColorTranslatorTest {

    private final ColorTranslator translator = new ColorTranslator();

    @Test
    void hexTagBecomesTheServersHexCode() {
        assertEquals("§x§f§f§0§0§0§0Hi", translator.translate("{#ff0000}Hi"));
    }

    @Test
    void gradientRunsFromTheFirstColourToTheLast() {
        assertEquals("§x§f§f§0§0§0§0a§x§0§0§0§0§f§fb", translator.translate("{#ff0000:#0000ff}ab"));
    }

    @Test
    void gradientKeepsFormatCodesAfterEachColour() {
        // The §l after the tag is repeated after every colour code, so each letter stays bold.
        assertEquals("§x§f§f§0§0§0§0§la§x§0§0§0§0§f§f§lb", translator.translate("{#ff0000:#0000ff}§lab"));
    }

    @Test
    void gradientStopsAtTheNextHexOrGradientTag() {
        assertEquals("§x§f§f§0§0§0§0a§x§0§0§0§0§f§fb§x§0§0§f§f§0§0cd",
                translator.translate("{#ff0000:#0000ff}ab{#00ff00}cd"));
        // Three gradients of two letters each: every pair starts on its first colour and ends on
        // its last.
        assertEquals("§x§f§f§0§0§0§0a§x§0§0§0§0§f§fb§x§0§0§f§f§0§0c§x§0§0§0§0§f§fd§x§f§f§0§0§0§0e§x§0§0§f§f§0§0f",
                translator.translate("{#ff0000:#0000ff}ab{#00ff00:#0000ff}cd{#ff0000:#00ff00}ef"));
    }
}
