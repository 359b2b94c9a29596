// Stand-in for Minecraft: not the real game.
package net.minecraft.commands;

/** Vanilla commands are not carried out here: the line is printed and reported to the source as a success. */
public class Commands {
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        System.out.println("[server] /" + (command.startsWith("/") ? command.substring(1) : command));
        if (source.callback() != null) source.callback().onResult(true, 1);
    }
}
