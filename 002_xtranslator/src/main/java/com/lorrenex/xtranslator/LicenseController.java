/*
 * Drives the license dialog. A token arrives in one of three ways: from saved settings, from the
 * clipboard, or from an HTTP GET that looks up the entered email. Each path fills the detail
 * fields from the decoded token, passes the token to the shared LicenseService and shows the
 * result in the status label. Clipboard and server tokens are also written to UserSettings under
 * "jwt.token", and removing the license blanks that key and clears the service. setUserSettings
 * must run after FXML injection because it writes to injected fields; until then saveToken does
 * not persist anything.
 */
package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.config.AppProperties;
import com.lorrenex.xtranslator.config.LicenseNotActivatedException;
import com.lorrenex.xtranslator.config.LicenseService;
import com.lorrenex.xtranslator.config.LicenseService.LicenseInfo;
import com.lorrenex.xtranslator.config.LicenseService.TokenValidationResult;
import com.lorrenex.xtranslator.config.UserSettings;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LicenseController {

    /**
     * Both values are read once, when the class loads. The activation URL is built as base +
     * "/api/keys/" + app name + "/" + encoded email.
     */
    private static final String ACTIVATE_API_BASE_URL = AppProperties.getInstance().get("license.api.base.url");
    private static final String APP_NAME = AppProperties.getInstance().get("app.name");
    /**
     * Serves as both the connect timeout and the per-request timeout. A hung server therefore
     * fails the task after about 30 s, and failed() then re-enables the button.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    // Matches: "token":"<JWT>" with any whitespace allowed around the colon
    private static final Pattern JWT_PATTERN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]+)\"");

    // ── FXML injections — token section ───────────────────────────────────────

    @FXML private TextField emailField;
    /**
     * Besides showing the token, this field is what onClose uses to reach its scene and close the
     * window.
     */
    @FXML private TextArea  jwtTokenField;
    @FXML private Button    activateButton;

    // ── FXML injections — decoded-token detail section ────────────────────────

    @FXML private TextField applicationField;
    @FXML private TextField licenseEmailField;
    @FXML private TextField licenseTypeField;
    @FXML private TextField expiresField;

    // ── FXML injections — status ──────────────────────────────────────────────

    @FXML private Label statusLabel;

    /**
     * Settings object through which the JWT token is stored.
     */
    private UserSettings userSettings;

    // ── Initialisation ────────────────────────────────────────────────────────

    /**
     * Stores the shared settings object and restores any previously saved token.
     *
     * @param userSettings the {@link UserSettings} instance
     */
    public void setUserSettings(UserSettings userSettings) {
        // The reference is kept first so that later tokens can be persisted by saveToken. The
        // stored value is trimmed, so a blank or whitespace-only entry counts as no token and
        // leaves every field untouched.
        this.userSettings = userSettings;
        String stored = userSettings.get("jwt.token", "").trim();
        if (!stored.isEmpty()) {
            jwtTokenField.setText(stored);
            populateDetailFields(stored);
            // The stored token is not re-saved here, but it does go through applyToken each time
            // settings are supplied. The status label therefore shows the service's current
            // verdict, not a remembered one.
            TokenValidationResult result = LicenseService.getInstance().applyToken(stored);
            showStatus(result);
        }
    }

    /**
     * Left empty because the settings object only arrives later through setUserSettings, so no
     * restore can happen at injection time.
     */
    @FXML
    public void initialize() {
        // Saved state is restored in setUserSettings().
    }

    // ── Token paste ───────────────────────────────────────────────────────────

    @FXML
    private void onPasteToken() {
        // Any failure is caught below and shown as a red status message instead of propagating.
        // This includes getData throwing when the clipboard holds no text.
        try {
            String clipboard = (String) Toolkit.getDefaultToolkit()
                    .getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);
            if (clipboard != null && !clipboard.isBlank()) {
                // Strips every whitespace character and every double quote anywhere in the text.
                // For example, a pasted `  "abc.def\n.ghi"  ` becomes abc.def.ghi.
                String token = clipboard.replaceAll("\\s+|\"", "").trim();
                jwtTokenField.setText(token);
                populateDetailFields(token);
                TokenValidationResult result = LicenseService.getInstance().applyToken(token);
                // The token is saved whatever the validation result, so an invalid paste still
                // replaces the stored token.
                saveToken(token);
                showStatus(result);
            }
        } catch (Exception e) {
            log.warn("Failed to paste from clipboard: {}", e.getMessage());
            showStatus("Could not read from clipboard: " + e.getMessage(), true);
        }
    }

    // ── Activate button ───────────────────────────────────────────────────────

    @FXML
    private void onActivate() {
        // The email is read on the FX thread before the task starts; the background thread only
        // uses this final copy.
        final String email = emailField.getText();
        if (email == null || email.isBlank()) {
            showAlert(AlertType.ERROR, "Validation Error", "Please enter your email address.");
            return;
        }

        // The button stays disabled for the whole request and is re-enabled in both succeeded and
        // failed. Repeated clicks therefore cannot start a second request while one is running.
        activateButton.setDisable(true);
        activateButton.setText("Activating…");

        Task<String> task = new Task<String>() {
            @Override
            protected String call() throws Exception {
                // The email is trimmed, then URL-encoded so it fits in a path segment. For
                // example, " a+b@c " becomes a%2Bb%40c.
                String encodedEmail = URLEncoder.encode(email.trim(), StandardCharsets.UTF_8);
                String url = ACTIVATE_API_BASE_URL + "/api/keys/" + APP_NAME + "/" + encodedEmail;

                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(REQUEST_TIMEOUT)
                        .build();

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(REQUEST_TIMEOUT)
                        .GET()
                        .build();

                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                int status = response.statusCode();

                // A 404 is reported as a license not yet activated, using its own exception so the
                // failure dialog shows that text. Any other non-200 status gives a generic HTTP
                // error.
                if (status == 404) {
                    throw new LicenseNotActivatedException(
                            "License is not activated. It takes up to 24 hours after purchase to activate Pro license. Please try again later.");
                }
                if (status != 200) {
                    throw new RuntimeException("Server returned HTTP " + status);
                }

                // The body is not parsed as JSON. find() takes the first "token" string value
                // anywhere in the body, and group 1 is the text between its quotes.
                Matcher matcher = JWT_PATTERN.matcher(response.body());
                if (!matcher.find()) {
                    throw new RuntimeException("JWT token not found in server response.");
                }
                return matcher.group(1);
            }

            @Override
            protected void succeeded() {
                // Runs on the FX application thread, so fields can be set directly. The steps
                // follow the paste path: show, decode, validate, persist, report.
                String token = getValue();
                jwtTokenField.setText(token);
                populateDetailFields(token);
                TokenValidationResult result = LicenseService.getInstance().applyToken(token);
                saveToken(token);
                showStatus(result);
                resetActivateButton();
                // A token the server returned can still fail validation. In that case only the red
                // status appears and there is no success dialog.
                if (result.valid) {
                    showAlert(AlertType.INFORMATION, "Success", "License activated successfully.");
                }
            }

            @Override
            protected void failed() {
                resetActivateButton();
                Throwable ex = getException();
                // The exception message becomes the dialog text, so a 404 shows the activation
                // explanation word for word.
                String msg = ex != null ? ex.getMessage() : "Unknown error occurred.";
                log.error("License activation failed", ex);
                showAlert(AlertType.ERROR, "Activation Failed", msg);
            }
        };

        // A daemon thread, so a request still waiting cannot keep the JVM running after the
        // application exits.
        Thread t = new Thread(task, "license-activate");
        t.setDaemon(true);
        t.start();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Decodes the JWT and populates the detail fields (application, email, license type,
     * expires). If the token cannot be decoded the application field shows
     * "(invalid token)" and the other fields are cleared.
     */
    private void populateDetailFields(String token) {
        // Decoding is separate from validation. An expired or otherwise rejected token can still
        // fill these fields if it decodes.
        Optional<LicenseInfo> opt = LicenseService.getInstance().decodeToken(token);
        if (opt.isPresent()) {
            LicenseInfo info = opt.get();
            applicationField.setText(info.application);
            licenseEmailField.setText(info.email);
            licenseTypeField.setText(info.license);
            expiresField.setText(info.expiresFormatted);
        } else {
            applicationField.setText("(invalid token)");
            licenseEmailField.setText("");
            licenseTypeField.setText("");
            expiresField.setText("");
        }
    }

    /** Shows the {@link TokenValidationResult} in the status label. */
    private void showStatus(TokenValidationResult result) {
        // A valid result always shows the fixed green text and ignores result.message; an invalid
        // one shows the service's message in red.
        if (result.valid) {
            showStatus("Pro license is active.", false);
        } else {
            showStatus(result.message, true);
        }
    }

    private void showStatus(String message, boolean isError) {
        // A null or empty message clears both text and style. An invalid result with no message
        // therefore leaves the label blank rather than red.
        if (message != null && !message.isEmpty()) {
            if (isError) {
                statusLabel.setText(message);
                statusLabel.setStyle("-fx-text-fill: #d32f2f; -fx-font-size: 11px;");
            } else {
                statusLabel.setText(message);
                statusLabel.setStyle("-fx-text-fill: #2e7d32; -fx-font-size: 11px;");
            }
        } else {
            statusLabel.setText("");
            statusLabel.setStyle("");
        }
    }

    /** Delegates to {@link UserSettings} — no direct file I/O here. */
    private void saveToken(String token) {
        // Null until setUserSettings runs. In that state, tokens are applied to LicenseService for
        // this session only and not written.
        if (userSettings != null) {
            userSettings.set("jwt.token", token);
            userSettings.save();
        }
    }

    private void resetActivateButton() {
        activateButton.setDisable(false);
        activateButton.setText("Activate");
    }

    // ── Remove license ────────────────────────────────────────────────────────

    @FXML
    private void onRemoveLicense() {
        javafx.scene.control.Alert confirm =
                new javafx.scene.control.Alert(AlertType.CONFIRMATION);
        confirm.setTitle("Remove License");
        confirm.setHeaderText(null);
        confirm.setContentText("Are you sure you want to remove the license? "
                + "The application will revert to Basic mode.");
        // Only an OK press proceeds. Closing the dialog or cancelling gives an empty or non-OK
        // result, and nothing changes.
        confirm.showAndWait()
                .filter(response -> response == javafx.scene.control.ButtonType.OK)
                .ifPresent(response -> {
                    // The stored token is blanked before the service is cleared. The next
                    // setUserSettings call then finds an empty value and restores nothing.
                    if (userSettings != null) {
                        userSettings.set("jwt.token", "");
                        userSettings.save();
                    }
                    LicenseService.getInstance().clear();
                    jwtTokenField.setText("");
                    emailField.setText("");
                    applicationField.setText("");
                    licenseEmailField.setText("");
                    licenseTypeField.setText("");
                    expiresField.setText("");
                    showStatus("License removed. Running in Basic mode.", false);
                    log.info("License removed by user");
                });
    }

    // ── Close ─────────────────────────────────────────────────────────────────

    @FXML
    private void onClose() {
        // The token field's scene is used only to reach the window that holds this dialog.
        Stage stage = (Stage) jwtTokenField.getScene().getWindow();
        stage.close();
    }

    // ── Alert helper ──────────────────────────────────────────────────────────

    private void showAlert(AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // showAndWait blocks the FX thread until the user dismisses the alert. In the task
        // callbacks, this happens after the button has already been reset.
        alert.showAndWait();
    }
}
