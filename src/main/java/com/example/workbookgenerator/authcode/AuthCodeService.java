/*
 * Provides static helpers for the authorization flow: two form-encoded POST calls through one
 * shared RestTemplate, device-id derivation, opening a URL in the system browser, and pass-through
 * to AuthCodeStateStore for the daily flag. Both remote calls follow one response rule. The body
 * must be a non-null map whose "code" reads as "1", or an IllegalStateException is thrown with the
 * server's "msg". After that, fields under "data" decide the answer. The dialog passes the same
 * device id to checkNeedAuthCodeUrl and then to verifyAuthCode.
 */
package com.example.workbookgenerator.authcode;

import java.awt.Desktop;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class AuthCodeService {

    /**
     * The base URL is read once, when the class loads, from the environment, so changing the
     * variable later has no effect in a running process.
     */
    private static final String API_BASE_URL = System.getenv().getOrDefault("TOOLBOX_API_BASE_URL", "https://api-web.toolbox.example");
    private static final String SOFT_NUMBER = "10034";

    private static final RestTemplate restTemplate = new RestTemplate();

    private AuthCodeService() {
    }

    public static boolean isAuthorizedToday() {
        return AuthCodeStateStore.isAuthorizedToday();
    }

    public static void markAuthorizedToday() {
        AuthCodeStateStore.markAuthorizedToday();
    }

    public static String getDeviceId() {
        // The id is a deterministic hash of user name, OS name and home directory joined by "|".
        // It stays the same for one account on one machine, and a missing property becomes an
        // empty part. The result is always 64 lowercase hex characters.
        String raw = System.getProperty("user.name", "") + "|" + System.getProperty("os.name", "") + "|" + System.getProperty("user.home", "");
        return sha256Hex(raw);
    }

    public static String checkNeedAuthCodeUrl(String deviceId) {
        String url = API_BASE_URL + "/soft_desktop/check_get_auth_code";
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("device_id", deviceId);
        body.add("soft_number", SOFT_NUMBER);

        // HTTP errors and connection failures from RestTemplate are not caught here; they reach
        // the caller, which shows their message.
        Map<?, ?> result = restTemplate.postForObject(url, new HttpEntity<>(body, formHeaders()), Map.class);
        if (result == null) {
            throw new IllegalStateException("检查是否需要授权码失败：空响应");
        }

        Object code = result.get("code");
        // String.valueOf accepts both a numeric 1 and the string "1". A missing code becomes
        // "null" and is treated as a failure.
        if (!"1".equals(String.valueOf(code))) {
            throw new IllegalStateException("检查是否需要授权码失败：" + result.get("msg"));
        }

        Object dataObj = result.get("data");
        // A missing or non-map "data" is read as no code required, not as an error.
        if (!(dataObj instanceof Map<?, ?> data)) {
            return null;
        }

        Object need = data.get("is_need_auth_code");
        if (!"1".equals(String.valueOf(need))) {
            return null;
        }

        Object base = data.get("auth_code_url");
        if (base == null) {
            return null;
        }

        // The query string is built by plain concatenation, with no URL encoding of the parts.
        return base + "?device_id=" + deviceId + "&software_code=" + SOFT_NUMBER;
    }

    public static boolean verifyAuthCode(String deviceId, String authCode) {
        String url = API_BASE_URL + "/soft_desktop/check_auth_code_valid";
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("device_id", deviceId);
        body.add("soft_number", SOFT_NUMBER);
        body.add("auth_code", authCode);

        Map<?, ?> result = restTemplate.postForObject(url, new HttpEntity<>(body, formHeaders()), Map.class);
        if (result == null) {
            throw new IllegalStateException("验证授权码失败：空响应");
        }

        Object code = result.get("code");
        if (!"1".equals(String.valueOf(code))) {
            throw new IllegalStateException("验证授权码失败：" + result.get("msg"));
        }

        Object dataObj = result.get("data");
        // Here a missing "data" means the code is invalid (false), unlike the earlier call, where
        // it means no code is needed.
        if (!(dataObj instanceof Map<?, ?> data)) {
            return false;
        }

        Object status = data.get("auth_code_status");
        return "1".equals(String.valueOf(status));
    }

    public static boolean openInBrowser(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            // A malformed URL makes URI.create throw, which the catch turns into false.
            URI uri = URI.create(url);
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(uri);
                    return true;
                }
            }

            // When AWT Desktop browsing is unavailable, the command is chosen by a substring of
            // os.name. Anything that is neither Windows nor macOS falls back to xdg-open.
            String os = System.getProperty("os.name", "").toLowerCase();
            Process p;
            if (os.contains("win")) {
                p = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", uri.toString()).start();
            } else if (os.contains("mac")) {
                p = new ProcessBuilder("open", uri.toString()).start();
            } else {
                p = new ProcessBuilder("xdg-open", uri.toString()).start();
            }
            // 进程仍在运行或已正常退出即视为成功
            return p.isAlive() || p.exitValue() == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static HttpHeaders formHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return headers;
    }

    private static String sha256Hex(String raw) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] out = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : out) {
                // Java bytes are signed; "%02x" turns each one into two hex digits, so byte -1
                // becomes "ff" and byte 5 becomes "05".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Wraps any checked failure from MessageDigest, since SHA-256 must exist on every Java
            // platform.
            throw new IllegalStateException("生成 device_id 失败：" + e.getMessage(), e);
        }
    }
}
