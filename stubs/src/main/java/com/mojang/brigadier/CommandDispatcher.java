// Stand-in for Brigadier's CommandDispatcher: splits the input on spaces, walks literal children by
// name (before arguments) and argument children by parsing, honours requirements and runs the last
// node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        this.root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = this.root;
        Map<String, Object> arguments = new HashMap<>();
        // Splits on spaces only; Brigadier also reads quoted strings and arguments that span
        // spaces.
        for (String word : input.trim().split(" +")) {
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getArgumentType() == null && child.getName().equals(word)) {
                    next = child;
                    break;
                }
            }
            for (CommandNode<S> child : node.getChildren()) {
                if (next != null) {
                    break;
                }
                ArgumentType<?> type = child.getArgumentType();
                if (type != null) {
                    // A word this argument cannot parse throws at once here; Brigadier records the
                    // error and tries the other argument children.
                    arguments.put(child.getName(), type.parse(word));
                    next = child;
                }
            }
            if (next == null || !next.canUse(source)) {
                throw new CommandSyntaxException("Unknown or incomplete command at '" + word + "': " + input);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
