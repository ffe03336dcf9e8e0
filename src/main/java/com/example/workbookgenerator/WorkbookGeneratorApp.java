/*
 * Starts a Spring annotation context over the application package before the window exists. It
 * then builds a window with a template list on the left and the chosen template's configuration
 * view in the center. Each selection loads the same FXML layout and binds it to the blank or the
 * English controller bean, depending on whether the name starts with the blank prefix. The
 * template name is passed to the controller after loading. The context lives from init to stop, so
 * every view load relies on init having run first.
 */
package com.example.workbookgenerator;

import com.example.workbookgenerator.view.BlankTemplateConfigController;
import com.example.workbookgenerator.view.EnglishTemplateConfigController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 程序入口
 * 功能：创建 Spring 容器，左侧为模板列表，中间为所选模板的配置与预览界面
 */
public class WorkbookGeneratorApp extends Application {
    // 以“空白”开头的为空白模板，其余为英语模板
    private static final List<String> TEMPLATES = List.of("空白田字格", "空白英语四线格", "英语字母描红", "英语单词描红", "英语音标描红");

    /**
     * Created in init and closed in stop; start and every template switch read beans from it.
     */
    private AnnotationConfigApplicationContext context;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void init() {
        context = new AnnotationConfigApplicationContext("com.example.workbookgenerator");
    }

    @Override
    public void start(Stage stage) {
        BorderPane root = new BorderPane();
        ListView<String> templateList = new ListView<>(FXCollections.observableArrayList(TEMPLATES));
        templateList.setPrefWidth(160);
        // The listener replaces the whole center node on each selection; the null check skips the
        // moment when the selection is cleared.
        templateList.getSelectionModel().selectedItemProperty().addListener((obs, old, name) -> {
            if (name != null) {
                root.setCenter(loadTemplateView(name));
            }
        });
        root.setLeft(templateList);
        // Selecting only after the listener is registered makes the first template's view appear
        // at once instead of leaving the center empty.
        templateList.getSelectionModel().selectFirst();

        stage.setTitle("字帖生成器");
        stage.setScene(new Scene(root, 1280, 820));
        stage.show();
    }

    private Parent loadTemplateView(String templateName) {
        boolean blank = templateName.startsWith("空白");
        Object controller = blank ? context.getBean(BlankTemplateConfigController.class) : context.getBean(EnglishTemplateConfigController.class);
        FXMLLoader loader = new FXMLLoader(WorkbookGeneratorApp.class.getResource("/fxml/template-config.fxml"));
        // The controller must be set before load, because the loader injects fields and binds
        // handlers during load.
        loader.setController(controller);
        Parent view;
        try {
            view = loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The name is handed over only after load, so any FXML-injected fields are already
        // populated when the controller receives it.
        if (blank) {
            ((BlankTemplateConfigController) controller).setTemplateName(templateName);
        } else {
            ((EnglishTemplateConfigController) controller).setTemplateName(templateName);
        }
        return view;
    }

    @Override
    public void stop() {
        context.close();
    }
}
