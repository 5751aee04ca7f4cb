package com.obsavex.playerauctions;

// Plugins implementing this run the anti-piracy check on enable and disable.
public interface AntiPiracyMarker {
}
