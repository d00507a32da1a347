/*
 * Captures everything written to stream and lets tests wait, by polling the captured bytes, for a
 * text to appear after a mark.
 */
package io.github.fendator.doorman.paper;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** What a stand-in prints, awaited from the last mark on. */
final class ConsoleOutput {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final PrintStream stream = new PrintStream(bytes, true, StandardCharsets.UTF_8);
    private int mark;

    String text() {
        synchronized (bytes) {
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** Later awaits look only at what is printed from now on. */
    void mark() {
        mark = text().length();
    }

    /** The output from the text on, once it was printed after the mark. */
    String await(String expected) throws InterruptedException {
        // 200 tries 50 ms apart give each await about 10 seconds.
        for (int i = 0; i < 200; i++) {
            String all = text();
            int at = all.indexOf(expected, Math.min(mark, all.length()));
            if (at >= 0) {
                // Returns everything from the match to the end, so callers can check what follows
                // it.
                return all.substring(at);
            }
            Thread.sleep(50);
        }
        // fail throws; the return only satisfies the compiler.
        return fail("not printed: " + expected + "\n" + text());
    }
}
