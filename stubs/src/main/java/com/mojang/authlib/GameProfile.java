// Stand-in for authlib: not the real thing.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
