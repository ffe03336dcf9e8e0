/*
 * Builds the blank template's parameter panel from the current config. Each control starts from
 * the config's value, and every user change writes back to the config and then calls onChange so
 * the caller can redraw. The same template-name test as the renderer decides whether the panel
 * offers a ruling style or a grid width. The static helpers and the action bar are shared with
 * EnglishConfigUiFactory, and the buttons are created without handlers.
 */
package com.example.workbookgenerator.view.ui;

import com.example.workbookgenerator.view.config.BlankWorkbookConfig;
import com.example.workbookgenerator.view.config.BlankWorkbookConfig.EnglishGridStyle;
import com.example.workbookgenerator.view.config.BlankWorkbookConfig.LineColor;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * 空白模板参数界面工厂
 * 功能：按当前配置生成参数控件与底部操作栏，每次修改写回配置并触发预览刷新
 */
public class BlankConfigUiFactory {

    public record Built(TitledPane configPane, VBox actionBar) {
    }

    /**
     * Same number-plus-cm form that the renderer parses; the config default 1.5cm is one of them,
     * so the combo box starts on a listed item.
     */
    private static final String[] GRID_WIDTHS = {"1.0cm", "1.2cm", "1.5cm", "1.8cm", "2.0cm"};

    public Built build(String templateName, BlankWorkbookConfig config, Runnable onChange) {
        TextField title = new TextField(config.getTitle());
        // Every keystroke writes the title and triggers a redraw.
        onEdit(title.textProperty(), config::setTitle, onChange);

        FlowPane fields = new FlowPane(12, 8,
                checkBox("姓名", config.showNameProperty(), onChange),
                checkBox("日期", config.showDateProperty(), onChange),
                checkBox("得分", config.showScoreProperty(), onChange),
                checkBox("班级", config.showClassProperty(), onChange),
                checkBox("学号", config.showStudentIdProperty(), onChange));

        VBox box = new VBox(8, new Label("标题"), title, new Label("表头字段"), fields,
                new Label("线条颜色"), comboBox(LineColor.values(), config.getLineColor(), config::setLineColor, onChange));
        // Same containment test as BlankPreviewRenderer, so the panel always matches the kind of
        // body drawn.
        if (templateName != null && templateName.contains("英语")) {
            box.getChildren().addAll(new Label("格线样式"),
                    comboBox(EnglishGridStyle.values(), config.getEnglishGridStyle(), config::setEnglishGridStyle, onChange));
        } else {
            box.getChildren().addAll(new Label("网格宽度"), comboBox(GRID_WIDTHS, config.getGridWidth(), config::setGridWidth, onChange));
        }
        TitledPane pane = new TitledPane("模板参数", box);
        pane.setCollapsible(false);
        return new Built(pane, actionBar());
    }

    /**
     * 操作栏：第一个子节点为 [打印, 间隔, 导出] 的 HBox，控制器按下标 0 和 2 绑定按钮
     */
    static VBox actionBar() {
        Button print = new Button("打印");
        Button export = new Button("导出");
        print.setPrefWidth(110);
        export.setPrefWidth(110);
        Region spacer = new Region();
        // The spacer takes all free width, pushing the print button to the left edge and the
        // export button to the right.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return new VBox(new HBox(print, spacer, export));
    }

    /**
     * Listeners fire only on changes after registration, so values set while building do not
     * trigger onChange.
     */
    static <T> void onEdit(ObservableValue<T> control, Consumer<T> write, Runnable onChange) {
        control.addListener((obs, old, value) -> {
            // The config is written before onChange runs, so a redraw reads the new value.
            write.accept(value);
            onChange.run();
        });
    }

    static <T> ComboBox<T> comboBox(T[] items, T value, Consumer<T> write, Runnable onChange) {
        ComboBox<T> combo = new ComboBox<>();
        combo.getItems().setAll(items);
        // The value is set before the listener is attached, so building the panel neither writes
        // the config nor redraws.
        combo.setValue(value);
        onEdit(combo.valueProperty(), write, onChange);
        return combo;
    }

    private static CheckBox checkBox(String text, BooleanProperty shown, Runnable onChange) {
        CheckBox box = new CheckBox(text);
        box.setSelected(shown.get());
        // The check box writes straight into the config's own property through its setter.
        onEdit(box.selectedProperty(), shown::set, onChange);
        return box;
    }
}
