/*
 * Tests BrisalixCommand, the wire form of a custom command: an opcode's wireName, optionally
 * followed by a JSON array of string arguments. encode writes that form and decode parses it back
 * into an opcode and an argument list. decode returns an empty Optional for anything malformed. A
 * payload that is not an array is split on whitespace instead. Some opcodes can be decoded but not
 * encoded.
 */
package com.brisalix.minecraft.common.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class BrisalixCommandTest {
    private static final String SET_FOOD = "brisalix:set-food";

    /**
     * Decodes and unwraps, failing the test if decode returns empty.
     */
    private static List<String> args(String wire) {
        return BrisalixCommand.decode(wire).orElseThrow().arguments();
    }

    @Test
    void encodeDecodeRoundTripsAndBareOpcodeHasNoArguments() {
        assertEquals(SET_FOOD, BrisalixCommand.encode(BrisalixOpcode.SET_FOOD));
        assertEquals(List.of(), args(SET_FOOD));
        // Trailing spaces after the opcode still mean no arguments.
        assertEquals(List.of(), args(SET_FOOD + "   "));

        // Arguments with spaces, quotes, brackets, or none at all survive the round trip, because
        // each travels as one JSON string element.
        String wire = BrisalixCommand.encode(BrisalixOpcode.SET_FOOD, "5", "two words", "q\"uote]", "");
        BrisalixCommand command = BrisalixCommand.decode(wire).orElseThrow();
        assertEquals(BrisalixOpcode.SET_FOOD, command.opcode());
        assertEquals(List.of("5", "two words", "q\"uote]", ""), command.arguments());
    }

    @Test
    void nonArrayPayloadSplitsOnWhitespace() {
        // Runs of spaces and tabs separate arguments, and leading or trailing whitespace adds no
        // empty arguments.
        assertEquals(List.of("5", "extra"), args(SET_FOOD + "  5 \t extra "));
    }

    @Test
    void decodeRejectsBadInput() {
        // Rejected in turn: a non-string array element, an unclosed array, an unknown opcode name,
        // and a name without its namespace prefix.
        for (String wire : new String[] {
            SET_FOOD + " [\"5\", 6]",
            SET_FOOD + " [\"5\"",
            "brisalix:no-such-opcode",
            "set-food [\"5\"]",
        }) {
            assertEquals(Optional.empty(), BrisalixCommand.decode(wire), String.valueOf(wire));
        }
    }

    @Test
    void compatibilityOnlyOpcodeDecodesButIsNeverEncoded() {
        // This opcode is accepted by decode but refused by encode with IllegalArgumentException.
        BrisalixOpcode legacy = BrisalixOpcode.PLACE_AMETHYST_GEODE;
        assertEquals(legacy, BrisalixCommand.decode(legacy.wireName()).orElseThrow().opcode());
        assertThrows(IllegalArgumentException.class, () -> BrisalixCommand.encode(legacy));
    }

    @Test
    void argumentOutOfRangeThrows() {
        BrisalixCommand command = BrisalixCommand.decode(SET_FOOD + " [\"5\"]").orElseThrow();
        assertEquals("5", command.argument(0));
        // Indexes outside 0 to size-1 throw IllegalArgumentException, on both the high and the
        // negative side.
        assertThrows(IllegalArgumentException.class, () -> command.argument(1));
        assertThrows(IllegalArgumentException.class, () -> command.argument(-1));
    }
}
