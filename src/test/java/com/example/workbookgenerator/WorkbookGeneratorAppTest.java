/*
 * Starts the program the way its main method does. For one blank and one English template, it
 * selects the template in the list and checks that the preview holds at least one page of A4 size,
 * 794 x 1123 px.
 */
package com.example.workbookgenerator;

import static com.example.workbookgenerator.FxTestSupport.chooseTemplate;
import static com.example.workbookgenerator.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class WorkbookGeneratorAppTest {

    @Test
    void choosingTemplatesInTheListShowsTheirPreviewPages() throws Exception {
        Stage stage = FxTestSupport.startApp();
        for (String template : List.of("空白英语四线格", "英语单词描红")) {
            // Selection and lookup run in one FX task, so the preview is read after the listener
            // has rebuilt the center.
            List<Node> pages = onFx(() -> {
                chooseTemplate(stage, template);
                return FxTestSupport.find(stage.getScene().getRoot(), "#previewContentWrapper", VBox.class).getFirst().getChildren();
            });
            assertFalse(pages.isEmpty(), template);
            VBox page = (VBox) pages.getFirst();
            // The preferred size comes from newPage, so these checks hold without the page being
            // laid out.
            assertEquals(794, page.getPrefWidth());
            assertEquals(1123, page.getPrefHeight());
        }
    }
}
