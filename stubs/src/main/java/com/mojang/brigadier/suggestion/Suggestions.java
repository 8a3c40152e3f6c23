// Stand-in for Mojang's brigadier com.mojang.brigadier.suggestion.Suggestions: the completions offered for a place in the input.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(int start, List<String> list) {
    public List<String> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
