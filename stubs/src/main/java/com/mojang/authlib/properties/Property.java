// Stand-in for Mojang's authlib com.mojang.authlib.properties.Property: one named, optionally signed profile value.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
