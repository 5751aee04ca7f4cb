package com.obsavex.playerauctions.modules;

/**
 * The module loader that a plugin may hand to BasePlugin#setModuleLoader. BasePlugin only keeps
 * it; this plugin sets none, so the getter returns null.
 */
public class ModuleLoader {
}
