/*
 * Encodes and decodes command strings of the form "<wire name> <JSON array of strings>", using the
 * wire names from BrisalixOpcode. encode refuses opcodes that are not emittable, but decode
 * accepts any known wire name. When the payload does not start with "[", decode splits it on
 * whitespace. A decoded command keeps an immutable argument list that argument(int) reads by
 * position.
 */
package com.brisalix.minecraft.common.protocol;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record BrisalixCommand(BrisalixOpcode opcode, List<String> arguments) {
    private static final Gson GSON = new Gson();

    public BrisalixCommand {
        Objects.requireNonNull(opcode, "opcode");
        // List.copyOf throws on a null list or a null element, so a record never holds null
        // arguments.
        arguments = List.copyOf(arguments);
    }

    public static String encode(BrisalixOpcode opcode, String... arguments) {
        Objects.requireNonNull(opcode, "opcode");
        if (!opcode.isEmittable()) {
            throw new IllegalArgumentException("Opcode is compatibility-only: " + opcode.wireName());
        }
        // With no arguments only the bare wire name is produced, and decode maps that back to an
        // empty argument list.
        if (arguments == null || arguments.length == 0) {
            return opcode.wireName();
        }
        JsonArray encodedArguments = new JsonArray();
        for (String argument : arguments) {
            // For example encode(SET_FOOD, "5") produces brisalix:set-food ["5"].
            encodedArguments.add(Objects.requireNonNull(argument, "argument"));
        }
        return opcode.wireName() + " " + GSON.toJson(encodedArguments);
    }

    public static Optional<BrisalixCommand> decode(String commandString) {
        if (commandString == null || !commandString.startsWith("brisalix:")) {
            return Optional.empty();
        }
        // Only the first space splits the name from the payload, so spaces inside JSON strings are
        // kept.
        int separator = commandString.indexOf(' ');
        String wireName = separator < 0 ? commandString : commandString.substring(0, separator);
        Optional<BrisalixOpcode> opcode = BrisalixOpcode.fromWireName(wireName);
        if (opcode.isEmpty()) {
            return Optional.empty();
        }
        // A trailing space or a payload of only whitespace also yields no arguments.
        if (separator < 0 || commandString.substring(separator + 1).isBlank()) {
            return Optional.of(new BrisalixCommand(opcode.get(), List.of()));
        }

        String payload = commandString.substring(separator + 1).trim();
        // Payloads that are not a JSON array are treated as whitespace-separated arguments.
        if (!payload.startsWith("[")) {
            // For example "brisalix:set-food  5 extra" yields ["5", "extra"]; quoting is not honoured
            // here.
            return Optional.of(new BrisalixCommand(opcode.get(), List.of(payload.split("\\s+"))));
        }

        try {
            JsonArray encodedArguments = GSON.fromJson(payload, JsonArray.class);
            List<String> arguments = new ArrayList<>(encodedArguments.size());
            for (JsonElement argument : encodedArguments) {
                // A non-string element, such as the number 5 or a nested array, makes the whole
                // command fail to decode rather than being converted.
                if (!argument.isJsonPrimitive() || !argument.getAsJsonPrimitive().isString()) {
                    return Optional.empty();
                }
                arguments.add(argument.getAsString());
            }
            return Optional.of(new BrisalixCommand(opcode.get(), arguments));
        } catch (JsonParseException | IllegalStateException exception) {
            return Optional.empty();
        }
    }

    /**
     * Throws IllegalArgumentException naming the index and wire name, for example index 1 on a
     * command with one argument.
     */
    public String argument(int index) {
        if (index < 0 || index >= arguments.size()) {
            throw new IllegalArgumentException("Missing argument " + index + " for " + opcode.wireName());
        }
        return arguments.get(index);
    }

    /**
     * Joins with single spaces, so argument boundaries are lost: ["a b","c"] becomes "a b c".
     */
    public String joinedArguments() {
        return String.join(" ", arguments);
    }
}
