/*
 * Tests the authorization gate by calling AuthCodeDialog.ensureAuthorizedOrShow through
 * whileDialogShows and asserting the flag it returns. whileDialogShows works by queuing an FX task
 * that finds the showing application-modal window and drives it. One test starts
 * stubs/AuthCodeServerStub.java as a child JVM on the port taken from TOOLBOX_API_BASE_URL and
 * waits until it accepts connections. The other test starts no server, so the dialog can only show
 * a connection error. The whole class shares one temporary user.home.
 */
package com.example.workbookgenerator.authcode;

import static com.example.workbookgenerator.FxTestSupport.find;
import static com.example.workbookgenerator.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The surefire configuration points TOOLBOX_API_BASE_URL at a local port. */
class AuthCodeDialogTest {
    /**
     * URI.getPort gives -1 when the variable's URL has no explicit port, so the surefire value
     * must name one.
     */
    private static final int PORT = URI.create(System.getenv("TOOLBOX_API_BASE_URL")).getPort();

    @TempDir
    static Path home;

    @BeforeAll
    static void useTemporaryHome() {
        // This runs once before any test, so paths built from user.home during both tests resolve
        // inside the temporary directory.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void standInServerRefusesEveryCode() throws Exception {
        // This uses the running JDK's java launcher in single-file source mode, and inheritIO puts
        // the stub's output in the test log.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/AuthCodeServerStub.java", String.valueOf(PORT)).inheritIO().start();
        try {
            // The dialog contacts the server as soon as it opens, so the port must accept
            // connections first.
            awaitPort();
            List<String> errors = new ArrayList<>();
            boolean authorized = whileDialogShows(dialog -> {
                // The first press happens with the text field still empty and gives the "enter a
                // code" message; the second sends a code that the stub always rejects.
                Button confirm = find(dialog.getScene().getRoot(), ".button", Button.class).getFirst();
                Label error = find(dialog.getScene().getRoot(), ".label", Label.class).getLast();
                confirm.fire();
                errors.add(error.getText());
                find(dialog.getScene().getRoot(), ".text-field", TextField.class).getFirst().setText("ANY-CODE");
                confirm.fire();
                errors.add(error.getText());
                // Closing the dialog is what lets ensureAuthorizedOrShow return, so the assertions
                // below can run.
                dialog.close();
            });
            assertFalse(authorized);
            assertEquals(List.of("请输入授权码", "授权码无效"), errors);
        } finally {
            // waitFor makes sure the child process has ended before the port is reused.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void unreachableServerShowsTheErrorAndRefuses() throws Exception {
        List<String> shown = new ArrayList<>();
        boolean authorized = whileDialogShows(alert -> {
            // The alert's root is a DialogPane, and firing its OK button dismisses the alert.
            DialogPane pane = (DialogPane) alert.getScene().getRoot();
            shown.add(pane.getContentText());
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        assertFalse(authorized);
        // The error text must name the endpoint that failed; the second argument prints the full
        // text when the check fails.
        assertTrue(shown.getFirst().contains("/soft_desktop/check_get_auth_code"), shown.getFirst());
    }

    /** Calls ensureAuthorizedOrShow on the FX thread and hands the modal window it opens to user. */
    private static boolean whileDialogShows(Consumer<Stage> user) throws Exception {
        // The runLater task is queued before the blocking call. It only runs once the modal
        // window's nested event loop is pumping, so the window is already showing when it searches
        // for it.
        return onFx(() -> {
            Platform.runLater(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && s.getModality() == Modality.APPLICATION_MODAL && s.isShowing())
                    .map(Stage.class::cast).findFirst().ifPresent(user));
            return AuthCodeDialog.ensureAuthorizedOrShow(null);
        });
    }

    private static void awaitPort() throws InterruptedException {
        // 300 tries at 100 ms each gives the stub at most about 30 seconds to start.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start on port " + PORT);
    }
}
