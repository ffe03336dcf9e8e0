/*
 * Holds a blank template's settings as JavaFX properties: the title, which header fields to show,
 * the line colour, the grid width as a centimetre string, and the English ruling style.
 * BlankPreviewRenderer reads them when drawing, and BlankConfigUiFactory writes them from control
 * listeners. The five show flags are exposed as properties so check boxes can write into them
 * directly. Both enums carry a display label, returned by toString, which combo boxes show, and a
 * value the renderer uses.
 */
package com.example.workbookgenerator.view.config;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 空白模板配置
 * 功能：标题、表头字段、线条颜色、网格宽度与英语格线样式
 */
public class BlankWorkbookConfig {

    /**
     * Each colour pairs a display label with the hex string that the renderer passes to Color.web.
     */
    public enum LineColor {
        RED("红色", "#E53935"), GREEN("绿色", "#2E7D32"), BLACK("黑色", "#333333");

        private final String label;
        private final String hex;

        LineColor(String label, String hex) {
            this.label = label;
            this.hex = hex;
        }

        public String hex() {
            return hex;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * lineCount is the number of ruling lines per row; both styles spread their lines over the
     * same 42 px.
     */
    public enum EnglishGridStyle {
        FOUR_LINES("四线格", 4), THREE_LINES("三线格", 3);

        private final String label;
        private final int lineCount;

        EnglishGridStyle(String label, int lineCount) {
            this.label = label;
            this.lineCount = lineCount;
        }

        public int lineCount() {
            return lineCount;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final StringProperty title = new SimpleStringProperty("");
    /**
     * The flags default to false, so no header field shows until it is ticked.
     */
    private final BooleanProperty showName = new SimpleBooleanProperty();
    private final BooleanProperty showDate = new SimpleBooleanProperty();
    private final BooleanProperty showScore = new SimpleBooleanProperty();
    private final BooleanProperty showClass = new SimpleBooleanProperty();
    private final BooleanProperty showStudentId = new SimpleBooleanProperty();
    private final ObjectProperty<LineColor> lineColor = new SimpleObjectProperty<>(LineColor.RED);
    /**
     * Kept as text with its unit, matching the panel's choices; the renderer strips "cm" and
     * parses the number.
     */
    private final StringProperty gridWidth = new SimpleStringProperty("1.5cm");
    /**
     * Read only when the template name contains the English marker; the square grid ignores it.
     */
    private final ObjectProperty<EnglishGridStyle> englishGridStyle = new SimpleObjectProperty<>(EnglishGridStyle.FOUR_LINES);

    public String getTitle() {
        return title.get();
    }

    public void setTitle(String value) {
        title.set(value);
    }

    public BooleanProperty showNameProperty() {
        return showName;
    }

    public BooleanProperty showDateProperty() {
        return showDate;
    }

    public BooleanProperty showScoreProperty() {
        return showScore;
    }

    public BooleanProperty showClassProperty() {
        return showClass;
    }

    public BooleanProperty showStudentIdProperty() {
        return showStudentId;
    }

    public LineColor getLineColor() {
        return lineColor.get();
    }

    public void setLineColor(LineColor value) {
        lineColor.set(value);
    }

    public String getGridWidth() {
        return gridWidth.get();
    }

    public void setGridWidth(String value) {
        gridWidth.set(value);
    }

    public EnglishGridStyle getEnglishGridStyle() {
        return englishGridStyle.get();
    }

    public void setEnglishGridStyle(EnglishGridStyle value) {
        englishGridStyle.set(value);
    }
}
