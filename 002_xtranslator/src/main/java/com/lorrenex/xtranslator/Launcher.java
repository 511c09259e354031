package com.lorrenex.xtranslator;

import java.util.Arrays;
import java.util.List;

import javafx.application.Application;

/**
 * Entry point of the program. With {@code --cli} (or {@code -cli}) anywhere in the arguments it runs
 * the command line and exits with its status; otherwise it starts the desktop program. It is a plain
 * class rather than the {@link Application}, so that JavaFX also starts from the class path.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) {
        List<String> arguments = Arrays.asList(args);
        if (arguments.contains("--cli") || arguments.contains("-cli")) {
            System.exit(CliRunner.run(args));
        }
        Application.launch(MainApp.class, args);
    }
}
