/*
 * onFx is the single gate to the FX thread, and its first call also starts the toolkit, so the
 * other helpers work only after it has run once. The lookup helpers must themselves be called on
 * the FX thread. find applies CSS first so that skins exist and nodes created by them can be
 * matched.
 */
package com.example.workbookgenerator;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

/**
 * Starts the JavaFX toolkit once per test run, runs test code on the FX thread, and starts the
 * program as its main method does.
 */
public final class FxTestSupport {
    /**
     * Guarded by the class lock, because Platform.startup throws if the toolkit is already
     * running.
     */
    private static boolean started;

    private FxTestSupport() {
    }

    public static <T> T onFx(Callable<T> task) throws Exception {
        synchronized (FxTestSupport.class) {
            if (!started) {
                Platform.startup(() -> { });
                // Without this, closing the last window would shut down the FX runtime, and later
                // tests could not run.
                Platform.setImplicitExit(false);
                started = true;
            }
        }
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        try {
            // Waits up to 120 seconds; a stuck FX task fails the test with a TimeoutException.
            return future.get(120, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwrapping lets assertion errors and exceptions from the task reach JUnit as they
            // were thrown.
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw (Exception) e.getCause();
        }
    }

    /** init on the calling thread, then start on the FX thread, as Application.launch does. */
    public static Stage startApp() throws Exception {
        WorkbookGeneratorApp app = new WorkbookGeneratorApp();
        // An empty task runs only to start the toolkit before init creates the Spring context.
        onFx(() -> null);
        app.init();
        return onFx(() -> {
            Stage stage = new Stage();
            app.start(stage);
            return stage;
        });
    }

    @SuppressWarnings("unchecked")
    public static void chooseTemplate(Stage stage, String name) {
        // Selects by item text; the app's selection listener then loads the view at once, so this
        // must run on the FX thread.
        find(stage.getScene().getRoot(), ".list-view", ListView.class).getFirst().getSelectionModel().select(name);
    }

    public static <T extends Node> List<T> find(Parent root, String selector, Class<T> type) {
        root.applyCss();
        return root.lookupAll(selector).stream().filter(type::isInstance).map(type::cast).toList();
    }
}
