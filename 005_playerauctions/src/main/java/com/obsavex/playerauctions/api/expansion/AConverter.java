package com.obsavex.playerauctions.api.expansion;

/**
 * This is the converter expansion class to extend.<br>
 */
public abstract class AConverter extends Expansion {}
