/*
 * Copies the shipped config.yml into a plugins/Doorman folder, applies text replacements to it,
 * and starts StandInServer so that Doorman is enabled with that config. Console lines go in
 * through type, and the printed output is waited on through the shared ConsoleOutput.
 */
package io.github.fendator.doorman.paper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.paper.StandInServer;

/** Doorman enabled in the server stand-in in a folder of its own, typed at from its console. */
final class ServerHarness implements AutoCloseable {

    final ConsoleOutput output = new ConsoleOutput();
    private final StandInServer server;
    final DoormanPlugin plugin;
    final Path dataFolder;

    /** Starts with the shipped config.yml, each pair of texts replaced in it first. */
    ServerHarness(Path folder, String... replacements) throws Exception {
        dataFolder = folder.resolve("plugins/Doorman");
        Files.createDirectories(dataFolder);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.writeString(dataFolder.resolve("config.yml"), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Edits happen before the server starts, so the plugin reads them when it is enabled;
        // later edits take effect only after a reload.
        config(replacements);
        server = new StandInServer(folder.toFile(), output.stream);
        plugin = (DoormanPlugin) server.load(getClass().getClassLoader());
    }

    /** Replaces each pair of texts in plugins/Doorman/config.yml. */
    void config(String... replacements) throws Exception {
        Path file = dataFolder.resolve("config.yml");
        String text = Files.readString(file);
        // Texts go in pairs of old and new, each replacing every occurrence; an old text not in
        // the file changes nothing, and an odd count throws on the last text.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(file, text);
    }

    /** Types a line at the console; later awaits look only at what comes after it. */
    ServerHarness type(String line) {
        // Marked before the line runs, so the command's own output is not missed.
        output.mark();
        server.dispatch(line);
        return this;
    }

    /** The output from the text on, once it was printed after the last typed line. */
    String await(String text) throws InterruptedException {
        return output.await(text);
    }

    File file(String path) {
        return dataFolder.resolve(path).toFile();
    }

    @Override
    public void close() {
        server.stop();
    }
}
