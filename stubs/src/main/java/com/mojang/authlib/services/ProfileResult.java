// Stand-in for Mojang's authlib com.mojang.authlib.services.ProfileResult: a profile fetched from the session server.
package com.mojang.authlib.services;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {
}
