// Stand-in for Mojang's authlib (shipped with the server): com.mojang.authlib.properties.Property, a named (optionally signed) value.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
