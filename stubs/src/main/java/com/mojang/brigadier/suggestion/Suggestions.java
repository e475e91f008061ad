// Host stand-in: plain stand-in of brigadier's Suggestions, not the real library.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Suggested texts, each replacing the input from {@link #getStart()} to its end; sorted ignoring
 * case, without duplicates.
 */
public final class Suggestions {
    private final int start;
    private final List<String> texts;

    public Suggestions(int start, Collection<String> texts) {
        this.start = start;
        TreeSet<String> sorted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER.thenComparing(t -> t));
        sorted.addAll(texts);
        this.texts = List.copyOf(sorted);
    }

    public static Suggestions empty(int start) {
        return new Suggestions(start, List.of());
    }

    /** Joins suggestions made at different starts into one, widening each to the earliest start. */
    public static Suggestions merge(String input, Collection<Suggestions> all) {
        int start = input.length();
        for (Suggestions s : all) start = Math.min(start, s.start);
        List<String> texts = new ArrayList<>();
        for (Suggestions s : all) {
            String prefix = input.substring(start, s.start);
            for (String t : s.texts) texts.add(prefix + t);
        }
        return new Suggestions(start, texts);
    }

    public int getStart() {
        return start;
    }

    public List<String> getTexts() {
        return texts;
    }

    public boolean isEmpty() {
        return texts.isEmpty();
    }
}
