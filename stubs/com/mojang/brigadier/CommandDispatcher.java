// Stand-in for Brigadier's CommandDispatcher (not served here): follows literals word by word;
// a node whose requirement fails is as unknown as a missing one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<LiteralArgumentBuilder<S>> level = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            // Only literal words are matched after splitting on whitespace; Brigadier also parses
            // argument nodes and follows redirects.
            node = level.stream().filter(n -> n.getLiteral().equals(word) && n.getRequirement().test(source)).findFirst().orElse(null);
            if (node == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
            level = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        return node.getCommand().run(new CommandContext<>(source));
    }
}
