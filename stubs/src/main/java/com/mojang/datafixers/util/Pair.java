/* Stand-in for the game's DataFixerUpper pair, which Maven Central does not serve. */
package com.mojang.datafixers.util;

public record Pair<F, S>(F first, S second) {
	public static <F, S> Pair<F, S> of(F first, S second) {
		return new Pair<>(first, second);
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}
