/*
 * Holds the English template's settings as JavaFX properties: the trace mode, the number of traced
 * copies, the practice items and an optional article. EnglishPreviewRenderer splits both texts on
 * whitespace. The trace count matters only in NONE mode, where it sets how many grey copies follow
 * the black model.
 */
package com.example.workbookgenerator.view.config;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 英语模板配置
 * 功能：描红模式、描写次数、练习内容与短文内容
 */
public class EnglishConfig {

    public enum TraceMode {
        /**
         * NONE writes a black model followed by traceCount grey copies; FULL fills the row with
         * grey copies and ignores traceCount.
         */
        NONE("示范+描写"), FULL("整行描红");

        private final String label;

        TraceMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final ObjectProperty<TraceMode> traceMode = new SimpleObjectProperty<>(TraceMode.NONE);
    /**
     * Starts at 0, which leaves only the black model in each NONE-mode row; the spinner limits
     * edits to 0 to 10.
     */
    private final IntegerProperty traceCount = new SimpleIntegerProperty();
    private final StringProperty content = new SimpleStringProperty("");
    private final StringProperty articleContent = new SimpleStringProperty("");

    public TraceMode getTraceMode() {
        return traceMode.get();
    }

    public void setTraceMode(TraceMode value) {
        traceMode.set(value);
    }

    public int getTraceCount() {
        return traceCount.get();
    }

    public void setTraceCount(int value) {
        traceCount.set(value);
    }

    public String getContent() {
        return content.get();
    }

    public void setContent(String value) {
        content.set(value);
    }

    public String getArticleContent() {
        return articleContent.get();
    }

    public void setArticleContent(String value) {
        articleContent.set(value);
    }
}
