package com.obsavex.playerauctions.utils.updater;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

    @Test
    void onlyAHigherVersionOrTheReleaseOfAPreReleaseIsNewer() {
        assertTrue(UpdateChecker.isNewerVersion("2.0", "1.0-SNAPSHOT"));
        assertTrue(UpdateChecker.isNewerVersion("1.4.1", "1.4"));
        assertFalse(UpdateChecker.isNewerVersion("1.4", "1.4"));
        assertFalse(UpdateChecker.isNewerVersion("1.0", "1.0-SNAPSHOT"));
        assertFalse(UpdateChecker.isNewerVersion("1.3", "1.4"));
        // A lower leading number is never newer, even with more digits after it.
        assertFalse(UpdateChecker.isNewerVersion("1.9.9", "2.0"));
        assertTrue(UpdateChecker.isNewerVersion("2.0", "2.0-pre3"));
        // Each dot-separated number counts on its own: 1.5 is after 1.4.1.
        assertTrue(UpdateChecker.isNewerVersion("1.5", "1.4.1"));
        assertFalse(UpdateChecker.isNewerVersion("1.4.1", "1.5"));
    }
}
