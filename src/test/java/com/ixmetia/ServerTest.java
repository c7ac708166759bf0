package com.ixmetia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server in a temporary folder and loads the plug-in through its plugin.yml. */
abstract class ServerTest {
    static final String PREFIX = "reads: §8[§bIxmeTia§8] §r";

    @TempDir
    File root;
    final List<String> out = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        new Server(root, out::add).load(getClass().getClassLoader());
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        out.clear();
        for (String line : lines) {
            Bukkit.getServer().console(line);
        }
        return String.join("\n", out);
    }

    Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    Path config() {
        return root.toPath().resolve("plugins/IxmeTia/config.yml");
    }

    /** Edits config.yml and reloads it; returns what the reload printed. */
    String config(String from, String to) throws IOException {
        Files.writeString(config(), Files.readString(config()).replace(from, to));
        return run("ixmetia reload");
    }

    /** Sets the password, starts maintenance and lets Alice join and be locked. */
    void lockAlice() {
        run("ixmetia password secret", "ixmetia maintenance", "join Alice", "wait 5");
    }

    /** Locks Alice, then gets her banned with three wrong passwords; returns what those printed. */
    String banAlice() {
        lockAlice();
        return run("say Alice /pass a", "say Alice /pass b", "say Alice /pass c");
    }
}
