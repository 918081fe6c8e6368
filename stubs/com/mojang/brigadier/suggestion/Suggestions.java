// Stand-in for the host (Brigadier), written for Vigil's callers; not the real library.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The texts offered for the word being typed. */
public record Suggestions(List<String> getList) {
}
