// Stand-in for the host (authlib), written for Vigil's callers; not the real library.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
