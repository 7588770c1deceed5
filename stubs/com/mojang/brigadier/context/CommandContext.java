// Stand-in for Brigadier's CommandContext (not served here).
package com.mojang.brigadier.context;

public record CommandContext<S>(S getSource) {
}
