// Stand-in for Brigadier's command tree node: a literal word or an argument, with its
// requirement, command and children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> argumentType;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> argumentType, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.argumentType = argumentType;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() {
        return this.name;
    }

    /** Null for a literal node. */
    public ArgumentType<?> getArgumentType() {
        return this.argumentType;
    }

    public Command<S> getCommand() {
        return this.command;
    }

    public boolean canUse(S source) {
        return this.requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return this.children.values();
    }

    public void addChild(CommandNode<S> child) {
        // A same-named child replaces the old one and its subtree here; Brigadier merges the new
        // node's command and children into the old.
        this.children.put(child.name, child);
    }
}
