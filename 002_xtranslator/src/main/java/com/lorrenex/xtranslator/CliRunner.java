package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.config.AppProperties;
import com.lorrenex.xtranslator.config.LicenseService;
import com.lorrenex.xtranslator.config.OptionsConfig;
import com.lorrenex.xtranslator.db.DatabaseManager;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.translation.TranslationEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Headless mode for scripting and automation: {@code app --cli <command>}.
 * <p>
 * Commands: {@code --version}, {@code --license}, {@code --mappings},
 * {@code --translate [inDir] [outDir]}, {@code --watch [inDir] [outDir]},
 * {@code --help}. Directories default to the stored Options settings.
 * <p>
 * {@code --translate} and {@code --watch} are Pro features: without an active
 * Pro license they fail with a message asking the user to activate a Pro license.
 * <p>
 * CLI mode shares the GUI's data directory, so it refuses to run while the GUI
 * is open (single-instance lock + embedded DB). {@code --watch} polls the input
 * directory every {@link #WATCH_POLL_SECONDS} seconds and translates only files
 * it has not yet processed during this watch session, so files with an unchanged
 * name/size/timestamp are never translated twice.
 * <p>
 * Once a command has run, the engine and database threads are stopped and
 * joined with a bounded wait.
 */
@Slf4j
public class CliRunner {

    private static final String CLI_FLAG = "--cli";
    private static final long SHUTDOWN_JOIN_TIMEOUT_SECONDS = 10;
    /** Seconds between input-directory polls while {@code --watch} runs. */
    private static final long WATCH_POLL_SECONDS = 10;

    /** Counted down when the command finishes or the shutdown hook runs; ends the watch loop. */
    private final CountDownLatch alive = new CountDownLatch(1);
    private final TranslationEngine engine = new TranslationEngine();
    /** Fingerprints of the files present when the initial {@code --watch} sweep started. */
    private final Set<String> swept = new HashSet<>();

    private CliRunner() {
        // created via run()
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs one CLI command and returns the exit status (0 success, 1 busy, 2 failure/usage).
     */
    public static int run(String[] args) {
        // The flag may appear anywhere in args. No remaining arguments prints usage and exits 2,
        // while an explicit --help exits 0.
        String[] cliArgs = stripCliFlag(args);
        if (cliArgs.length == 0 || cliArgs[0].equals("--help")) {
            printUsage();
            return cliArgs.length == 0 ? 2 : 0;
        }

        AppServices app;
        try {
            app = AppServices.build();
        } catch (Exception e) {
            log.error("Failed to build services: {}", e.getMessage(), e);
            return 2;
        }

        // The licence check comes before the lock is taken. No engine work has started, so
        // shutdown gets a null engine.
        if (requiresProLicense(cliArgs[0]) && !LicenseService.getInstance().isProLicense()) {
            printProLicenseRequired(cliArgs[0]);
            shutdown(app, null);
            return 2;
        }

        // Status 1 means "busy": another process holds the shared data directory.
        if (!app.getSingleInstanceLock().acquire()) {
            System.out.println("XTranslator is already running; the CLI cannot use the same data directory.");
            shutdown(app, null);
            return 1;
        }

        CliRunner runner = new CliRunner();
        // Runs on Ctrl-C or JVM exit. It stops the engine, releases the latch so the watch loop
        // returns, then tears everything down.
        Thread shutdownHook = new Thread(() -> {
            runner.engine.stopAll();
            runner.alive.countDown();
            shutdown(app, runner.engine);
        }, "cli-shutdown");
        // Registered before any command runs, so an interrupt at any point still tears down.
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        int status;
        try {
            runner.engine.addListener(new ConsoleListener());
            runner.startUnattended(cliArgs);
            status = runner.dispatch(app, cliArgs);
        } catch (Exception e) {
            log.error("CLI command failed: {}", e.getMessage(), e);
            status = 2;
        }

        // The command is done: release the latch and tear down. shutdown() is
        // synchronized because the shutdown hook may run it at the same time.
        runner.alive.countDown();
        runner.waitAlive();
        // After the normal teardown the hook is removed, so a regular exit does not run it again.
        shutdown(app, runner.engine);
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException ignored) {
            // JVM is already shutting down; the hook will finish the teardown
        }
        return status;
    }

    /**
     * For {@code --watch}, runs an initial background sweep over the input
     * directory before the watch loop starts, waiting a bounded time for it.
     */
    private void startUnattended(String[] cliArgs) {
        // Only --watch gets an initial sweep; other commands go straight to dispatch.
        if (cliArgs.length == 0 || !"--watch".equals(cliArgs[0])) {
            return;
        }
        File[] dirs = resolveDirectories(cliArgs);
        if (dirs == null) {
            return;
        }
        File inputDir = dirs[0];
        File outputDir = dirs[1];
        // With no input files there is nothing to sweep, and the 10 s wait is skipped.
        if (TranslationEngine.listInputFiles(inputDir).isEmpty()) {
            return;
        }
        rememberProcessed(inputDir, swept);
        // The sweep runs on its own thread. The join waits at most WATCH_POLL_SECONDS (10 s =
        // 10000 ms). If the sweep is still running after that, it keeps going while the watch loop
        // starts.
        Thread sweep = engine.runAsync(inputDir, outputDir);
        try {
            sweep.join(TimeUnit.SECONDS.toMillis(WATCH_POLL_SECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Parks the command thread until the latch has been counted down. */
    private void waitAlive() {
        try {
            alive.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private int dispatch(AppServices app, String[] cliArgs) {
        switch (cliArgs[0]) {
            case "--version":
                System.out.println(displayName() + " " + appPropertiesVersion());
                return 0;
            case "--license":
                printLicense(app);
                return 0;
            case "--mappings":
                return printMappings();
            case "--translate":
                return translateOnce(cliArgs);
            case "--watch":
                return watch(cliArgs);
            default:
                System.out.println("Unknown command: " + cliArgs[0]);
                printUsage();
                return 2;
        }
    }

    private int translateOnce(String[] cliArgs) {
        File[] dirs = resolveDirectories(cliArgs);
        if (dirs == null) {
            return 2;
        }
        TranslationEngine.RunSummary summary = engine.run(dirs[0], dirs[1]);
        // Any single failed file makes the whole run exit 2, even if the others succeeded.
        return summary.getFailed() == 0 ? 0 : 2;
    }

    private int watch(String[] cliArgs) {
        File[] dirs = resolveDirectories(cliArgs);
        if (dirs == null) {
            return 2;
        }

        System.out.println("Watching " + dirs[0].getAbsolutePath() + " every "
                + WATCH_POLL_SECONDS + "s; press Ctrl-C to stop.");

        // Files the initial sweep took count as processed;
        // poll again only when something appears that has not been processed yet.
        Set<String> seen = new HashSet<>();
        // Marks the files still present that the initial sweep handles as seen, so the loop does
        // not translate them again; files that landed during the sweep stay unseen.
        rememberProcessed(dirs[0], seen);
        seen.retainAll(swept);

        while (alive.getCount() > 0) {
            try {
                // Returns true as soon as the latch is counted down (shutdown hook), otherwise
                // times out after one poll interval.
                if (alive.await(WATCH_POLL_SECONDS, TimeUnit.SECONDS)) {
                    return 0;
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the watch ends with status 0.
                Thread.currentThread().interrupt();
                return 0;
            }
            if (hasUnprocessedInput(dirs[0], seen)) {
                // Only files present now whose fingerprint is unseen are passed in. A known name
                // whose size or timestamp changed counts as new and is translated again.
                Set<String> present = new HashSet<>();
                rememberProcessed(dirs[0], present);
                engine.run(dirs[0], dirs[1], file -> {
                    String fileFingerprint = fingerprint(file);
                    return present.contains(fileFingerprint) && !seen.contains(fileFingerprint);
                });
                // Rebuilds the set from the current directory contents, so deleted files drop out
                // and reappearing ones count as new; files that landed during the run stay unseen.
                rememberProcessed(dirs[0], seen);
                seen.retainAll(present);
            }
        }
        return 0;
    }

    /** True when the input directory holds a file this watch session has not processed at its current name/size/timestamp. */
    private static boolean hasUnprocessedInput(File inputDir, Set<String> seen) {
        for (File file : TranslationEngine.listInputFiles(inputDir)) {
            if (!seen.contains(fingerprint(file))) {
                return true;
            }
        }
        return false;
    }

    /** Records every file currently in the input directory as already processed. */
    private static void rememberProcessed(File inputDir, Set<String> seen) {
        seen.clear();
        for (File file : TranslationEngine.listInputFiles(inputDir)) {
            seen.add(fingerprint(file));
        }
    }

    private static String fingerprint(File file) {
        // Name, length and last-modified millis, e.g. "a.txt:120:5000". Changing either number
        // gives a new fingerprint.
        return file.getName() + ":" + file.length() + ":" + file.lastModified();
    }

    /**
     * Resolves the input/output directories from the CLI args or the stored
     * Options settings, creating the output directory when needed.
     *
     * @return {input, output} directories, or null when resolution fails
     */
    private static File[] resolveDirectories(String[] cliArgs) {
        OptionsConfig options = new OptionsConfig();
        // Arguments are positional: an output directory can only be passed after an input
        // directory. A missing one falls back to the Options setting.
        String inputPath = cliArgs.length > 1 ? cliArgs[1] : options.getInputDirectory();
        String outputPath = cliArgs.length > 2 ? cliArgs[2] : options.getOutputDirectory();
        if (inputPath == null || inputPath.isBlank()) {
            System.out.println("No input directory configured. Pass it as an argument or set it in Options.");
            return null;
        }
        if (outputPath == null || outputPath.isBlank()) {
            System.out.println("No output directory configured. Pass it as an argument or set it in Options.");
            return null;
        }
        File inputDir = new File(inputPath);
        File outputDir = new File(outputPath);
        if (!inputDir.isDirectory()) {
            System.out.println("Input directory does not exist: " + inputDir.getAbsolutePath());
            return null;
        }
        // The output directory is created with any missing parents; the input directory is never
        // created.
        if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
            System.out.println("Cannot create output directory: " + outputDir.getAbsolutePath());
            return null;
        }
        return new File[]{inputDir, outputDir};
    }

    /** Prints engine events and the run summary to the console. */
    private static class ConsoleListener implements TranslationEngine.Listener {

        @Override
        public void onRunStarted(int fileCount) {
            System.out.println("Starting translation of " + fileCount + " file(s).");
        }

        @Override
        public void onFileStarted(int index, int total, File file) {
            System.out.println("[" + index + "/" + total + "] " + file.getName());
        }

        @Override
        public void onFileTranslated(TranslationEngine.TranslationResult result) {
            System.out.println("  ok: " + result.getOutputFile().getName()
                    + " (" + result.getRowCount() + " rows, mapping \"" + result.getMappingName() + "\")");
        }

        @Override
        public void onFileFailed(File file, String reason) {
            System.out.println("  skipped: " + reason);
        }

        @Override
        public void onWarning(File file, String warning) {
            System.out.println("  warning: " + warning);
        }

        @Override
        public void onRunFinished(TranslationEngine.RunSummary summary) {
            System.out.println("Finished: " + summary.getSucceeded() + " succeeded, "
                    + summary.getFailed() + " failed, " + summary.getTotal() + " total.");
            if (summary.isRowLimitHit()) {
                System.out.println("Note: a Basic license caps CSV output at 500 rows per file.");
            }
        }
    }

    /** Prints the license type, and the Pro license details when applicable. */
    private static void printLicense(AppServices app) {
        LicenseService license = LicenseService.getInstance();
        // A Pro licence without LicenseInfo is reported as Basic.
        if (license.isProLicense() && license.getLicenseInfo() != null) {
            LicenseService.LicenseInfo info = license.getLicenseInfo();
            System.out.println("License: Pro");
            System.out.println("Application: " + info.application);
            if (!info.email.isEmpty()) {
                System.out.println("Email: " + info.email);
            }
            System.out.println("Expires: " + info.expiresFormatted);
        } else {
            System.out.println("License: Basic");
        }
    }

    /** Lists the named mappings stored in the shared data directory. */
    private static int printMappings() {
        MappingService mappings = MappingService.getInstance();
        List<MappingEntry> entries = mappings.loadAll();
        System.out.println("Data directory: " + mappings.getMappingsFilePath());
        System.out.println("Mappings: " + entries.size());
        for (MappingEntry entry : entries) {
            System.out.println("  - " + entry.getName());
        }
        return 0;
    }

    /**
     * Stops the engine and database and waits — bounded — for every thread they
     * started, then closes the database. Synchronized because the JVM shutdown
     * hook and the main thread's teardown can race.
     */
    private static synchronized void shutdown(AppServices app, TranslationEngine engine) {
        DatabaseManager db = DatabaseManager.getInstance();
        // The database is stopped before its threads are collected, so the joins below wait for
        // them to finish.
        db.stopAll();
        // Copied so that adding the engine's threads leaves the database's own list untouched.
        List<Thread> threads = new ArrayList<>(db.startedThreads());
        if (engine != null) {
            engine.stopAll();
            threads.addAll(engine.startedThreads());
        }
        // One deadline covers all threads: the total wait is at most 10 s, not 10 s per thread.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(SHUTDOWN_JOIN_TIMEOUT_SECONDS);
        for (Thread thread : threads) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                log.warn("Shutdown join timed out; {} thread(s) still running", threads.size());
                break;
            }
            try {
                // The join keeps the nanoseconds: less than a millisecond left still waits that
                // long, not forever as a join of 0 ms would.
                TimeUnit.NANOSECONDS.timedJoin(thread, remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The lock is released and the database closed only after the joins, so no stopped thread
        // still uses them.
        app.getSingleInstanceLock().release();
        db.close();
    }

    /** True for the CLI commands that perform translations and therefore require a Pro license. */
    private static boolean requiresProLicense(String command) {
        // The only commands that translate files; this list must match the usage text and
        // printProLicenseRequired.
        return "--translate".equals(command) || "--watch".equals(command);
    }

    /** Explains that the given command needs Pro and points at license activation. */
    private static void printProLicenseRequired(String command) {
        System.out.println("The command " + command + " requires a Pro license, but this installation is running in Basic mode.");
        System.out.println("Please purchase a Pro license and activate it in " + displayName() + " under Help > License, then run the CLI again.");
        System.out.println("Run --cli --license to see the currently active license.");
    }

    private static void printUsage() {
        System.out.println("Usage: java -jar xtranslator-lite.jar --cli [command]\n"
                + "Commands:\n"
                + "  --version                        Print the application name and version\n"
                + "  --license                        Print the active license type and details\n"
                + "  --mappings                       List the named mappings in the data directory\n"
                + "  --translate [inDir] [outDir]     Translate every file in the input directory once\n"
                + "  --watch [inDir] [outDir]         Translate continuously until stopped\n"
                + "  --help                           Print this help text\n\n"
                + "Directories default to the Options input/output settings when omitted.\n"
                + "--translate and --watch require an active Pro license.");
    }

    /** Removes the {@code --cli} (or {@code -cli}) flag wherever the launcher passed it. */
    private static String[] stripCliFlag(String[] args) {
        if (args == null) {
            return new String[0];
        }
        List<String> result = new ArrayList<>();
        for (String arg : args) {
            // Both the double- and single-dash spellings are removed, at any position.
            if (!arg.equals(CLI_FLAG) && !"-cli".equals(arg)) {
                result.add(arg);
            }
        }
        return result.toArray(new String[0]);
    }

    private static String displayName() {
        return AppProperties.getInstance().get("app.display.name");
    }

    private static String appPropertiesVersion() {
        return AppProperties.getInstance().get("app.version");
    }
}
