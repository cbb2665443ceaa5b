// Stand-in for Brigadier's StringArgumentType: word() takes one unquoted word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /**
     * Takes the whole word as a String, unlike Brigadier's parse, which reads from a StringReader.
     */
    @Override
    public String parse(String word) throws CommandSyntaxException {
        for (char c : word.toCharArray()) {
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || "_-.+".indexOf(c) >= 0)) {
                throw new CommandSyntaxException("Invalid character '" + c + "' in " + word);
            }
        }
        return word;
    }
}
