/*
 * Drives the English tracing template through its text areas, trace-mode combo box and copy-count
 * spinner. After each edit it reads the preview back as pages, then rows, then Text nodes. It
 * checks colours and copy counts per mode, article wrapping, paging at 14 rows, and what carries
 * over when switching to another English template. Every step runs on the FX thread after the app
 * has started.
 */
package com.example.workbookgenerator.view;

import static com.example.workbookgenerator.FxTestSupport.find;
import static com.example.workbookgenerator.FxTestSupport.onFx;
import static com.example.workbookgenerator.view.BlankTemplateScreenTest.combo;
import static com.example.workbookgenerator.view.BlankTemplateScreenTest.preview;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.workbookgenerator.FxTestSupport;
import com.example.workbookgenerator.view.config.EnglishConfig.TraceMode;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class EnglishTemplateScreenTest {

    @Test
    void typedContentBecomesRowsAndPages() throws Exception {
        Stage stage = FxTestSupport.startApp();
        onFx(() -> {
            FxTestSupport.chooseTemplate(stage, "英语字母描红");
            Parent root = stage.getScene().getRoot();
            TextArea content = find(root, ".text-area", TextArea.class).getFirst();

            // FULL: each item fills its own row in light grey
            combo(root, TraceMode.FULL);
            content.setText("Aa\nBb");
            // Page 0 is read again after each edit because the preview is rebuilt.
            List<Pane> rows = rows(root, 0);
            assertTrue(texts(rows.get(0)).stream().allMatch(t -> t.getText().equals("Aa") && !t.getFill().equals(Color.BLACK)));
            assertTrue(texts(rows.get(1)).size() > 2);
            // Only two items were entered, so the third row has no text.
            assertTrue(texts(rows.get(2)).isEmpty());

            // NONE: the item in black, then the chosen number of grey copies
            combo(root, TraceMode.FULL).setValue(TraceMode.NONE);
            // Setting the spinner to 2 means two grey copies follow the black item.
            find(root, ".spinner", Spinner.class).getFirst().getValueFactory().setValue(2);
            List<Text> row = texts(rows(root, 0).get(1));
            // Row 1 holds "Bb" once in black plus the two copies, so three texts.
            assertEquals(List.of("Bb", "Bb", "Bb"), row.stream().map(Text::getText).toList());
            assertEquals(Color.BLACK, row.get(0).getFill());
            assertTrue(row.stream().skip(1).noneMatch(t -> t.getFill().equals(Color.BLACK)));

            // the article is wrapped to the row, each line followed by an empty row
            TextArea article = find(root, ".text-area", TextArea.class).get(1);
            // Four repeats are too long for one row. The article starts after the two item rows:
            // row 2 holds a line, row 3 is empty, and row 4 holds the next line.
            article.setText("The quick brown fox jumps over the lazy dog. ".repeat(4));
            rows = rows(root, 0);
            assertTrue(texts(rows.get(2)).size() == 1 && texts(rows.get(3)).isEmpty() && texts(rows.get(4)).size() == 1);

            // 14 rows fit on a page: 16 items give a second page
            article.setText("");
            content.setText("a b c d e f g h i j k l m n o p");
            // There are 16 items and 14 rows per page, so 2 items spill onto a second page.
            assertEquals(2, preview(root).getChildren().size());

            // another English template empties content and article, and keeps the other settings
            FxTestSupport.chooseTemplate(stage, "英语单词描红");
            root = stage.getScene().getRoot();
            assertTrue(find(root, ".text-area", TextArea.class).stream().allMatch(a -> a.getText().isEmpty()));
            // This lookup asserts that the NONE mode survived the template switch.
            combo(root, TraceMode.NONE);
            assertEquals(2, find(root, ".spinner", Spinner.class).getFirst().getValue());
            // With empty content, exactly one page is still rendered.
            assertEquals(1, preview(root).getChildren().size());
            return null;
        });
    }

    private static List<Pane> rows(Parent root, int page) {
        // Child 1 of each page VBox holds the rows; every row must be a Pane or the cast fails.
        VBox body = (VBox) ((VBox) preview(root).getChildren().get(page)).getChildren().get(1);
        return body.getChildren().stream().map(Pane.class::cast).toList();
    }

    private static List<Text> texts(Pane row) {
        // Rows can contain non-Text children, so only Text nodes are counted.
        return row.getChildren().stream().filter(Text.class::isInstance).map(Text.class::cast).toList();
    }
}
