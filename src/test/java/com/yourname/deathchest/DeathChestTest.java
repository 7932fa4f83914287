package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathChestTest {
    @TempDir
    File plugins;
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(plugins, getClass().getClassLoader());
    }

    /** Sends console lines to the server and returns what it printed. */
    String run(String... lines) {
        // Kept so finally can restore it, so output is never left captured if a line throws.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            for (String line : lines) {
                server.console(line);
            }
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    String file(String name) throws Exception {
        return Files.readString(new File(plugins, "DeathChest/" + name).toPath());
    }

    @Test
    void startWritesFilesAndAnswersHelp() throws Exception {
        // Checked before any command runs, so enabling the plug-in alone must write the default
        // config and chest.yml.
        assertTrue(file("config.yml").contains("chest-lifetime: 300"));
        assertTrue(new File(plugins, "DeathChest/chest.yml").exists());
        assertTrue(run("Steve /dc999").contains("[Steve] /dc999 back - Teleport to your last death location"));
    }

    @Test
    void unknownSubcommandAndConsoleAreRefused() {
        // The second line has no player name before the slash, so Server runs it with the console
        // as sender.
        String out = run("Steve /dc999 fly", "/dc999 reload");
        assertTrue(out.contains("[Steve] Unknown command. Use /dc999 for help."));
        assertTrue(out.contains("[console] You must be a player to use this command!"));
    }

    @Test
    void deathFillsOneChest() {
        // give splits 100 STONE into stacks of 64 and 36. With the 3 DIAMOND that is three stacks,
        // which fit one 27-slot chest at the death spot, so the block beside it stays AIR.
        String out = run("give Steve STONE 100", "give Steve DIAMOND 3", "tp Steve 10 64 5", "kill Steve", "wait 3",
                "block 10 64 5", "block 11 64 5");
        assertTrue(out.contains("CHEST \"DeathChest\" [64 x STONE, 36 x STONE, 3 x DIAMOND]\nAIR\n"), out);
        assertTrue(out.contains("[Steve] You died at: X: 10 Y: 64 Z: 5"));
        assertFalse(out.contains("dropped"));
    }

    @Test
    void manyStacksFillSecondChestThatIsLockedAndRestored() throws Exception {
        // 1800 STONE is 28 stacks of 64 plus one of 8. The first chest takes 27 full stacks
        // (1728), and the second at x+1 gets the remaining 64 and 8. Its lock still refuses Alex.
        String out = run("give Steve STONE 1800", "kill Steve", "wait 4", "block 0 64 0", "block 1 64 0", "open Alex 1 64 0");
        assertTrue(out.contains("CHEST \"DeathChest\" [" + "64 x STONE, ".repeat(26) + "64 x STONE]\n"
                + "CHEST \"DeathChest\" [64 x STONE, 8 x STONE]\n"), out);
        assertTrue(out.endsWith("open refused\n"));
        run("stop");
        start();
        assertTrue(run("wait 2", "block 1 64 0").endsWith("CHEST \"DeathChest\" [64 x STONE, 8 x STONE]\n"));
    }

    @Test
    void blockedSpotDropsItemsAndChestButCaveAirIsFree() {
        // A STONE block at the death spot leaves no room, so the items and a chest item drop
        // there. In the second part, CAVE_AIR counts as free.
        String out = run("setblock 0 64 0 STONE", "give Steve DIRT 10", "kill Steve", "wait 3", "block 0 64 0");
        assertTrue(out.contains("dropped 1 x CHEST at 0 64 0"));
        assertTrue(out.contains("dropped 10 x DIRT at 0 64 0"));
        assertTrue(out.endsWith("STONE\n"));
        out = run("setblock 5 64 0 CAVE_AIR", "give Steve DIRT 10", "tp Steve 5 64 0", "kill Steve", "wait 3", "block 5 64 0");
        assertTrue(out.endsWith("CHEST \"DeathChest\" [10 x DIRT]\n"), out);
    }

    @Test
    void lockRefusesOthersUntilTurnedOff() {
        String out = run("give Steve STONE 5", "kill Steve", "wait 3", "open Alex 0 64 0", "break Alex 0 64 0",
                "hopper 0 64 0", "open Steve 0 64 0");
        // Alex is not the owner, so opening, breaking and a hopper pull are all cancelled.
        assertTrue(out.contains("[Alex] This death chest is locked! Remaining time: 299 seconds.\nopen refused\n"), out);
        assertTrue(out.contains("[Alex] This death chest is locked!\nbreak refused\nhopper refused\n"));
        assertTrue(out.endsWith("Steve sees [5 x STONE]\n"));
        // Only an op may set lock_duration. Setting it to 0 turns the lock off, so the hopper
        // takes one STONE and Alex's break spills the other 4.
        out = run("op Steve", "Steve /dc999 lock_duration 0", "hopper 0 64 0", "break Alex 0 64 0", "block 0 64 0");
        assertTrue(out.endsWith("hopper took 1 x STONE\ndropped 4 x STONE at 0 64 0\nAIR\n"), out);
    }

    @Test
    void lifetimeRemovesBothHalvesAndEntry() throws Exception {
        // With a 1-second lifetime, wait 4 lets the two chests be placed and recorded under the
        // key world_0_64_0.
        run("op Steve", "Steve /dc999 chest_lifetime 1", "give Steve STONE 1800", "kill Steve", "wait 4");
        assertTrue(file("chest.yml").contains("world_0_64_0:"));
        // 20 ticks at the stub's 50 ms each is one second, which is when the chests and the saved
        // entry must be gone.
        String out = run("wait 20", "block 0 64 0", "block 1 64 0");
        assertTrue(out.endsWith("AIR\nAIR\n"), out);
        assertFalse(file("chest.yml").contains("world_0_64_0:"));
    }

    @Test
    void restartRestoresChestAsItStandsAndDeathSpot() throws Exception {
        // Steve leaves 5 STONE at 7 64 3 and Alex leaves 2 DIRT at 9 64 3. Alex breaks his own
        // chest, and with the lock off a hopper leaves Steve's chest at 4 before stop.
        run("give Steve STONE 5", "tp Steve 7 64 3", "kill Steve", "give Alex DIRT 2", "tp Alex 9 64 3", "kill Alex",
                "wait 3", "break Alex 9 64 3", "op Steve", "Steve /dc999 lock_duration 0", "hopper 7 64 3", "stop");
        start();
        String out = run("wait 2", "block 7 64 3", "block 9 64 3", "Steve /dc999 deathcoordinates");
        assertTrue(out.contains("CHEST \"DeathChest\" [4 x STONE]\nAIR\n"), out);
        assertTrue(out.contains("[Steve] X: 7\n[Steve] Y: 64\n[Steve] Z: 3"));
    }

    @Test
    void settingsCheckValuesAndPermission() throws Exception {
        assertTrue(run("Steve /dc999 chest_lifetime 60").contains("You don't have permission to use this command!"));
        // Zero, a non-number, a missing argument and a negative lock each print their own error;
        // only 60 is accepted and written to config.yml.
        String out = run("op Steve", "Steve /dc999 chest_lifetime 0", "Steve /dc999 chest_lifetime soon",
                "Steve /dc999 chest_lifetime", "Steve /dc999 lock_duration -1", "Steve /dc999 chest_lifetime 60");
        assertEquals("[Steve] Lifetime must be greater than 0!\n[Steve] Invalid number format!\n"
                + "[Steve] Usage: /dc999 chest_lifetime <seconds>\n"
                + "[Steve] Duration must be 0 or greater (0 disables lock)!\n"
                + "[Steve] Chest lifetime updated to 60 seconds.\n", out);
        assertTrue(file("config.yml").contains("chest-lifetime: 60"));
    }

    @Test
    void reloadReadsEditedConfig() throws Exception {
        // The config is replaced with only lock-duration 0 before reload, so afterwards others may
        // open a new chest at once.
        Files.writeString(new File(plugins, "DeathChest/config.yml").toPath(), "lock-duration: 0\n");
        String out = run("op Steve", "Steve /dc999 reload", "give Steve STONE 5", "kill Steve", "wait 3", "open Alex 0 64 0");
        assertTrue(out.contains("[Steve] Configuration reloaded!"));
        assertTrue(out.endsWith("Alex sees [5 x STONE]\n"), out);
    }

    @Test
    void deathCoordinatesAndBack() {
        // The second back finds nothing, showing back forgets the death spot after using it.
        String out = run("tp Steve 4 70 -9", "kill Steve", "Steve /dc999 deathcoordinates", "Steve /dc999 back",
                "Steve /dc999 back");
        assertTrue(out.contains("[Steve] World: world\n[Steve] X: 4\n[Steve] Y: 70\n[Steve] Z: -9\n"));
        assertTrue(out.endsWith("Steve stands at 4 70 -9\n[Steve] Teleported to your last death location!\n"
                + "[Steve] No death location found to teleport to!\n"), out);
    }
}
