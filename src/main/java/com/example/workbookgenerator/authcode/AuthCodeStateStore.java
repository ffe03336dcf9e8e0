/*
 * Keeps the date of the last successful authorization in a small JSON file under the user's home,
 * and reports whether that date is today. Reading is forgiving: a missing, empty or malformed
 * file, or a date that will not parse, all count as not authorized. Writing drops every failure,
 * so an unwritable home just means the check runs again. LocalDate.now() uses the system default
 * time zone, so the authorization lapses at local midnight.
 */
package com.example.workbookgenerator.authcode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

final class AuthCodeStateStore {
    private AuthCodeStateStore() {
    }

    static boolean isAuthorizedToday() {
        LocalDate last = loadLastSuccessDate();
        return last != null && LocalDate.now().equals(last);
    }

    static void markAuthorizedToday() {
        saveLastSuccessDate(LocalDate.now());
    }

    private static Path stateFile() {
        // If user.home is unset, the file goes under the current working directory.
        String home = System.getProperty("user.home", ".");
        return Paths.get(home, ".kunqiong_toolbox", "auth_code_state.json");
    }

    private static LocalDate loadLastSuccessDate() {
        Path p = stateFile();
        if (!Files.exists(p)) {
            return null;
        }
        try {
            String s = Files.readString(p, StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) {
                return null;
            }
            // 极简 JSON 解析
            // 期望格式: {"last_success_date":"yyyy-MM-dd"}
            String key = "\"last_success_date\"";
            // This is a hand-made scan, not a JSON parser. It finds the key, then the first colon
            // after it, then the next two double quotes. The text between them must be an ISO
            // yyyy-MM-dd date.
            int k = s.indexOf(key);
            if (k < 0) {
                return null;
            }
            int colon = s.indexOf(':', k + key.length());
            if (colon < 0) {
                return null;
            }
            int q1 = s.indexOf('"', colon);
            if (q1 < 0) {
                return null;
            }
            int q2 = s.indexOf('"', q1 + 1);
            if (q2 < 0) {
                return null;
            }
            String date = s.substring(q1 + 1, q2);
            // A badly formatted date throws here, and the catch returns null.
            return LocalDate.parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    private static void saveLastSuccessDate(LocalDate date) {
        try {
            Path p = stateFile();
            // createDirectories does nothing if the folder already exists.
            Files.createDirectories(p.getParent());
            String json = "{\"last_success_date\":\"" + date.toString() + "\"}";
            // writeString replaces the whole file, so only the latest date is kept.
            Files.writeString(p, json, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
