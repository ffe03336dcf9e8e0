/*
 * Builds the English template's controls in two titled panes, reusing the blank factory's change
 * wiring and action bar. Every edit writes into the EnglishConfig and then calls onChange. The
 * prompt for the practice text is picked from the template name.
 */
package com.example.workbookgenerator.view.ui;

import com.example.workbookgenerator.view.config.EnglishConfig;
import com.example.workbookgenerator.view.config.EnglishConfig.TraceMode;

import java.util.function.Consumer;

import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

/**
 * 英语模板参数界面工厂
 * 功能：生成基础设置（内容、描红模式、描写次数）、高级设置（短文）、操作栏与输入提示
 */
public class EnglishConfigUiFactory {

    public record Built(TitledPane basic, TitledPane advanced, VBox actionBar, Label hint) {
    }

    public Built build(String templateName, EnglishConfig config, Runnable onChange) {
        TextArea content = textArea(config.getContent(), contentPrompt(templateName), config::setContent, onChange);
        // Limited to 0 to 10 copies, starting at the stored count; changes are written even in
        // FULL mode, where the renderer ignores them.
        Spinner<Integer> traceCount = new Spinner<>(0, 10, config.getTraceCount());
        BlankConfigUiFactory.onEdit(traceCount.valueProperty(), config::setTraceCount, onChange);
        TitledPane basic = new TitledPane("基础设置", new VBox(8, new Label("练习内容"), content,
                new Label("描红模式"), BlankConfigUiFactory.comboBox(TraceMode.values(), config.getTraceMode(), config::setTraceMode, onChange),
                new Label("描写次数"), traceCount));

        TextArea article = textArea(config.getArticleContent(), "输入英语短文，按行宽换行，每行下留一行抄写", config::setArticleContent, onChange);
        TitledPane advanced = new TitledPane("高级设置", new VBox(8, new Label("短文内容"), article));

        Label hint = new Label("提示：练习内容用空格或换行分隔，每一项占一行");
        hint.setWrapText(true);
        return new Built(basic, advanced, BlankConfigUiFactory.actionBar(), hint);
    }

    private static String contentPrompt(String templateName) {
        // Checked in order, so a name with both markers gets the letter prompt; any other name,
        // null included, gets the word prompt.
        if (templateName != null && templateName.contains("字母")) {
            return "输入字母，如：A a B b";
        }
        if (templateName != null && templateName.contains("音标")) {
            return "输入音标，如：/iː/ /ɪ/ /e/";
        }
        return "输入单词，如：apple banana";
    }

    private static TextArea textArea(String value, String prompt, Consumer<String> write, Runnable onChange) {
        TextArea area = new TextArea(value);
        area.setPromptText(prompt);
        area.setWrapText(true);
        area.setPrefRowCount(4);
        // Text changes are written on every keystroke, so the preview redraws as the user types.
        BlankConfigUiFactory.onEdit(area.textProperty(), write, onChange);
        return area;
    }
}
