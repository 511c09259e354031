/*
 * Runs each command-line job through CliRunner.run with System.out captured, then checks the exit
 * code and the printed text. The expected codes are 0 for help, version, license and mappings, 2
 * for a missing or unknown command and for Pro-only jobs, and 1 while another instance holds the
 * lock. Tests that need saved state write settings.properties or xtranslator_mappings.yaml into
 * the shared data folder and delete them in a finally block, so one test's files never reach
 * another.
 */
package com.lorrenex.xtranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrenex.xtranslator.config.UserDirectory;
import com.lorrenex.xtranslator.db.DatabaseManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The command line jobs, run through {@link CliRunner#run} as the launcher runs them. The data folder
 * lies under target/ (surefire points user.home there).
 */
class CliRunnerTest {

    private static Path dataDir;
    /**
     * Text printed by the latest cli call; each call replaces it, so it must be read before the
     * next call.
     */
    private String output;

    @BeforeAll
    static void useTemporaryDataFolder() {
        dataDir = UserDirectory.getAppDataDirectory("xtranslator-lite");
        // Guards the writes and deletes below: if the folder resolved anywhere else, they would
        // touch a real user's settings and mappings.
        assertTrue(dataDir.startsWith(Path.of("target").toAbsolutePath()), "data folder outside target/: " + dataDir);
    }

    /**
     * Swaps System.out for a UTF-8 buffer with autoflush on; the finally block restores the
     * console and stores the text even when run throws, so output still holds what was printed for
     * the failure message.
     */
    private int cli(String... args) {
        PrintStream console = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            return CliRunner.run(args);
        } finally {
            System.setOut(console);
            output = buffer.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    void helpNoCommandAndUnknownCommand() {
        assertEquals(0, cli("--cli", "--help"));
        assertTrue(output.startsWith("Usage:"), output);
        assertEquals(2, cli("--cli"));
        assertTrue(output.startsWith("Usage:"), output);
        // An unknown command prints its own line first, then the same usage text as a missing
        // command.
        assertEquals(2, cli("--frobnicate", "--cli"));
        assertTrue(output.startsWith("Unknown command: --frobnicate"), output);
        assertTrue(output.contains("Usage:"), output);
    }

    @Test
    void versionPrintsDisplayNameAndVersion() {
        assertEquals(0, cli("--cli", "--version"));
        // Expects exactly three numeric parts after the name, e.g. "XTranslator Lite 1.2.3"; trim
        // drops the trailing line break.
        assertTrue(output.trim().matches("XTranslator Lite \\d+\\.\\d+\\.\\d+"), output);
    }

    @Test
    void licenseIsBasicWithoutTokenAndWithAnInvalidSavedToken() throws IOException {
        Path settings = dataDir.resolve("settings.properties");
        // No settings file means no token at all; the second run then covers a token that is
        // present but malformed, and both must report Basic.
        Files.deleteIfExists(settings);
        assertEquals(0, cli("--cli", "--license"));
        assertEquals("License: Basic", output.trim());

        Files.writeString(settings, "jwt.token=not.a-valid.token\n");
        try {
            assertEquals(0, cli("--cli", "--license"));
            assertEquals("License: Basic", output.trim());
        } finally {
            Files.delete(settings);
        }
    }

    @Test
    void mappingsListsTheSavedMappings() throws IOException {
        Path file = dataDir.resolve("xtranslator_mappings.yaml");
        // Two mappings and an empty rule list; the job must print the count and each name on its
        // own line, indented by two spaces.
        Files.writeString(file, "mappings:\n"
                + "  - name: Orders 850\n    tsRelease: '4010'\n    tsNum: '850'\n    viewMode: true\n"
                + "  - name: Invoices 810\n    tsRelease: '4010'\n    tsNum: '810'\n    viewMode: false\n"
                + "rules: []\n");
        try {
            assertEquals(0, cli("--cli", "--mappings"));
            assertTrue(output.contains("Mappings: 2"), output);
            assertTrue(output.contains("  - Orders 850\n") && output.contains("  - Invoices 810\n"), output);
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void translateAndWatchAreRefusedWithoutPro(@org.junit.jupiter.api.io.TempDir Path dir) {
        Path out = dir.resolve("out");
        assertEquals(2, cli("--cli", "--translate", dir.toString(), out.toString()));
        assertTrue(output.startsWith("The command --translate requires a Pro license"), output);
        assertEquals(2, cli("--cli", "--watch", dir.toString(), out.toString()));
        assertTrue(output.startsWith("The command --watch requires a Pro license"), output);
        // The refusal comes before any work, so the output folder is never created.
        assertTrue(Files.notExists(out));
    }

    @Test
    void secondInstanceIsRefusedWhileTheLockIsHeld() {
        // Holds the lock file a running instance would hold, so the run inside returns 1; after
        // release the same command returns 0, showing the lock is checked on each run.
        SingleInstanceLock running = new SingleInstanceLock(dataDir.resolve("xtranslator-lite.lock"));
        assertTrue(running.acquire());
        try {
            assertEquals(1, cli("--cli", "--version"));
            assertTrue(output.contains("already running"), output);
        } finally {
            running.release();
        }
        assertEquals(0, cli("--cli", "--version"));
    }

    @Test
    void shutdownEndsWhenLessThanAMillisecondOfItsWaitIsLeft() {
        CountDownLatch release = trackThreadsOutlastingTheShutdown();
        try {
            // Must finish within 20 s even though the second worker never ends on its own, so the
            // shutdown has to give up once less than a millisecond of its wait is left.
            assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> cli("--cli", "--version")));
        } finally {
            // Released in finally so the second worker exits even when the timeout fires.
            release.countDown();
        }
    }

    /**
     * Two workers the shutdown waits for, started from its interrupt: the first ends half a millisecond
     * before the 10 s wait is up, the second holds out until the returned latch is released.
     */
    static CountDownLatch trackThreadsOutlastingTheShutdown() {
        CountDownLatch release = new CountDownLatch(1);
        Runnable first = () -> {
            try {
                release.await();
            } catch (InterruptedException shutdown) {
                // 10 s is 10,000,000,000 ns; minus 500,000 ns ends this worker 0.5 ms before the
                // shutdown's 10 s wait runs out.
                long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10) - 500_000;
                // parkNanos may return early, so the loop parks again for whatever time is left
                // until end has passed.
                while (System.nanoTime() < end) {
                    LockSupport.parkNanos(end - System.nanoTime());
                }
            }
        };
        Runnable second = () -> {
            // Each interrupt is swallowed and the wait starts again, so only counting down the
            // latch ends this worker.
            while (release.getCount() > 0) {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                    // holds out
                }
            }
        };
        for (Runnable worker : new Runnable[]{first, second}) {
            Thread thread = new Thread(worker);
            // Daemon threads cannot keep the JVM alive if the latch is never released.
            thread.setDaemon(true);
            thread.start();
            DatabaseManager.getInstance().trackThread(thread);
        }
        return release;
    }
}
