/*
 * Gates the application behind a once-per-day authorization. If the state store already shows
 * success today, it returns true with no network call. Otherwise it asks the server whether a code
 * is needed; when one is, it opens a modal window where the user enters a code that is checked
 * remotely. A valid code, or the server saying none is needed, records today's date so later calls
 * the same day return at once. Because showAndWait blocks, the method must run on the JavaFX
 * application thread and returns only after the window closes.
 */
package com.example.workbookgenerator.authcode;

import java.util.concurrent.atomic.AtomicReference;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class AuthCodeDialog {

    private AuthCodeDialog() {
    }

    /**
     * 返回 true 表示已完成授权；false 表示未完成授权
     */
    public static boolean ensureAuthorizedOrShow(Window owner) {
        System.out.println("[AuthCodeDialog] ensureAuthorizedOrShow enter owner=" + (owner == null ? "null" : owner));
        boolean authorizedToday = AuthCodeService.isAuthorizedToday();
        System.out.println("[AuthCodeDialog] isAuthorizedToday=" + authorizedToday);
        if (authorizedToday) {
            return true;
        }

        // The device id is computed only after the daily check fails, so a repeat call on the same
        // day does no hashing and no network work.
        final String deviceId = AuthCodeService.getDeviceId();
        System.out.println("[AuthCodeDialog] deviceId=" + deviceId);

        final String authCodeUrl;
        try {
            // A null result means no code is required. Any exception, such as a network failure or
            // a response whose code is not "1", shows an error alert and returns false, without
            // opening the input window or recording the date.
            authCodeUrl = AuthCodeService.checkNeedAuthCodeUrl(deviceId);
            System.out.println("[AuthCodeDialog] checkNeedAuthCodeUrl result=" + authCodeUrl);
            if (authCodeUrl == null) {
                // 不需要授权码（按当前服务端策略）
                System.out.println("[AuthCodeDialog] server says no need auth code -> markAuthorizedToday and return true");
                AuthCodeService.markAuthorizedToday();
                return true;
            }
        } catch (Exception ex) {
            System.out.println("[AuthCodeDialog] checkNeedAuthCodeUrl exception=" + ex);
            showError(owner, ex.getMessage());
            return false;
        }

        // Locals captured by the button lambda must be effectively final, so the result is passed
        // out through this holder. It stays false if the user closes the window without a valid
        // code.
        AtomicReference<Boolean> ok = new AtomicReference<>(false);

        Stage dialog = new Stage();
        // APPLICATION_MODAL blocks input to every other window of the application until this one
        // closes, not just to the owner.
        dialog.initModality(Modality.APPLICATION_MODAL);
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle("星河AI工具箱・软件授权验证");
        dialog.setResizable(false);

        // 设置弹窗图标（使用 /images 下资源图标）
        try {
            // Any failure while loading the icon is only logged, and the window still opens with
            // the default icon.
            Image icon = new Image(AuthCodeDialog.class.getResourceAsStream("/images/圆角-kq-55-透明.png"));
            dialog.getIcons().setAll(icon);
        } catch (Exception e) {
            System.out.println("[AuthCodeDialog] set window icon failed: " + e);
        }

        Label desc = new Label("您当前安装的工具为星河AI工具箱生态应用，需通过工具箱授权码完成激活，以启用完整功能。");
        desc.setWrapText(true);
        desc.setMaxWidth(Double.MAX_VALUE);

        TextField input = new TextField();
        input.setPromptText("请输入星河AI工具箱授权码");

        Button confirm = new Button("验证并激活");
        confirm.setMaxWidth(Double.MAX_VALUE);

        // The error label starts both invisible and unmanaged, so it takes no layout space. Every
        // error path below sets both flags back to true, so the window grows to show the message.
        Label err = new Label();
        err.setVisible(false);
        err.setManaged(false);

        Text normal = new Text("未获取授权码？");
        Hyperlink link = new Hyperlink("点击此处获取");
        link.setOnAction(e -> {
            // authCodeUrl is never null here. If the browser cannot be opened, the full link is
            // put in the error label so the user can copy it by hand.
            boolean opened = AuthCodeService.openInBrowser(authCodeUrl);
            if (!opened) {
                err.setText("无法自动打开浏览器，请复制链接手动打开：\n" + authCodeUrl);
                err.setVisible(true);
                err.setManaged(true);
            }
        });

        TextFlow bottom = new TextFlow(normal, link);
        bottom.setTextAlignment(TextAlignment.CENTER);

        confirm.setOnAction(e -> {
            // The text is trimmed, so input made only of spaces is caught by the empty check
            // without calling the server.
            String code = input.getText() == null ? "" : input.getText().trim();
            if (code.isEmpty()) {
                err.setText("请输入授权码");
                err.setVisible(true);
                err.setManaged(true);
                return;
            }
            boolean valid;
            try {
                // A thrown exception shows its message inline and keeps the window open, so the
                // user can retry.
                valid = AuthCodeService.verifyAuthCode(deviceId, code);
            } catch (Exception ex) {
                err.setText(ex.getMessage());
                err.setVisible(true);
                err.setManaged(true);
                return;
            }
            if (valid) {
                // The date is recorded before closing, so the true value returned to the caller
                // matches the stored state.
                AuthCodeService.markAuthorizedToday();
                ok.set(true);
                dialog.close();
            } else {
                err.setText("授权码无效");
                err.setVisible(true);
                err.setManaged(true);
            }
        });

        VBox root = new VBox(12);
        root.setPadding(new Insets(18));
        root.setAlignment(Pos.TOP_LEFT);
        // err is added last, so its messages appear under the link row.
        root.getChildren().addAll(desc, input, confirm, bottom, err);

        root.setStyle("-fx-background-color: white;");
        desc.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px;");
        input.setStyle("-fx-pref-height: 36px; -fx-background-radius: 6; -fx-border-radius: 6; -fx-border-color: #E0E0E0;");
        confirm.setStyle("-fx-background-color: #36B37E; -fx-text-fill: white; -fx-font-size: 13px; -fx-background-radius: 6; -fx-border-radius: 6; -fx-pref-height: 38px;");
        normal.setStyle("-fx-fill: #666666;");
        link.setStyle("-fx-text-fill: #36B37E;");
        err.setStyle("-fx-text-fill: #D32F2F;");

        // A height of -1 lets the scene take its height from the root's preferred size, with the
        // width fixed at 420.
        Scene scene = new Scene(root, 420, -1);
        dialog.setScene(scene);
        System.out.println("[AuthCodeDialog] about to show dialog title=" + dialog.getTitle());
        dialog.showAndWait();
        System.out.println("[AuthCodeDialog] dialog closed ok=" + ok.get());
        return ok.get();
    }

    /**
     * A null message becomes empty content. Removing the header leaves only the title and the
     * message. The call blocks until the alert is dismissed.
     */
    private static void showError(Window owner, String msg) {
        Alert a = new Alert(Alert.AlertType.ERROR);
        a.setTitle("提示");
        a.setHeaderText(null);
        a.setContentText(msg == null ? "" : msg);
        if (owner != null) {
            a.initOwner(owner);
        }
        a.showAndWait();
    }
}
