/*
 * Lays out English practice sheets as a list of fixed-height ruled rows, then cuts that list into
 * pages. Each whitespace-separated content item gets one row. Depending on the trace mode, the row
 * holds grey tracing copies that fill its width, or one black model followed by a set number of
 * grey copies. The article is then wrapped by measured width, and each of its lines is followed by
 * an empty row for copying. Row sizes, ruling and page frames come from BlankPreviewRenderer, so
 * both renderers share one geometry.
 */
package com.example.workbookgenerator.render;

import static com.example.workbookgenerator.render.BlankPreviewRenderer.BODY_HEIGHT;
import static com.example.workbookgenerator.render.BlankPreviewRenderer.BODY_WIDTH;
import static com.example.workbookgenerator.render.BlankPreviewRenderer.LINE_GAP;
import static com.example.workbookgenerator.render.BlankPreviewRenderer.LINE_TOP;
import static com.example.workbookgenerator.render.BlankPreviewRenderer.ROW_HEIGHT;

import com.example.workbookgenerator.view.config.BlankWorkbookConfig.EnglishGridStyle;
import com.example.workbookgenerator.view.config.EnglishConfig;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * 英语模板预览渲染
 * 功能：每个内容项一行四线格（整行描红或示范+描写），其后为按行宽换行的短文与抄写行，超出一页自动分页
 */
public class EnglishPreviewRenderer {
    private static final Color LINE_COLOR = Color.web("#E57373");
    private static final Color TRACE_COLOR = Color.web("#BDBDBD");
    /**
     * Every measurement and every written text use this one font, so widths from textWidth match
     * what is drawn.
     */
    private static final Font FONT = Font.font(30);
    private static final double WORD_SPACING = 24;

    public List<VBox> renderPages(String templateName, EnglishConfig config) {
        List<Pane> rows = new ArrayList<>();
        for (String item : words(config.getContent())) {
            Pane row = emptyRow();
            if (config.getTraceMode() == EnglishConfig.TraceMode.FULL) {
                double itemWidth = textWidth(item);
                double x = 0;
                // The do-while writes at least one copy, even if the item alone is wider than the
                // row; further copies are added only while they fit wholly. An item 100 px wide
                // starts copies at 0, 124, 248, 372 and 496, and stops there because 620 + 100
                // exceeds 714.
                do {
                    x = write(row, item, x, TRACE_COLOR);
                } while (x + itemWidth <= BODY_WIDTH);
            } else {
                // The black model comes first, then traceCount grey copies; these are not measured
                // against the row, and the row's clip hides whatever passes its right edge.
                double x = write(row, item, 0, Color.BLACK);
                for (int i = 0; i < config.getTraceCount(); i++) {
                    x = write(row, item, x, TRACE_COLOR);
                }
            }
            rows.add(row);
        }
        // 短文按行宽换行，每行下方空一行用于抄写
        StringBuilder line = new StringBuilder();
        for (String word : words(config.getArticleContent())) {
            // A word that would push the line past 714 px starts a new line; a single word is
            // never split, so an over-long word gets a line of its own.
            if (!line.isEmpty() && textWidth(line + " " + word) > BODY_WIDTH) {
                addArticleLine(rows, line.toString());
                line.setLength(0);
            }
            line.append(line.isEmpty() ? "" : " ").append(word);
        }
        if (!line.isEmpty()) {
            addArticleLine(rows, line.toString());
        }

        // 933 / 64 gives 14 rows per page.
        int rowsPerPage = (int) (BODY_HEIGHT / ROW_HEIGHT);
        List<VBox> pages = new ArrayList<>();
        int next = 0;
        // The do-while emits at least one page, so empty input still yields a page of blank
        // ruling; the last page is padded with empty rows up to 14.
        do {
            VBox body = new VBox();
            for (int i = 0; i < rowsPerPage; i++, next++) {
                body.getChildren().add(next < rows.size() ? rows.get(next) : emptyRow());
            }
            // The header holds only the template name as title, with no fill-in fields.
            VBox page = BlankPreviewRenderer.newPage(templateName);
            page.getChildren().add(body);
            pages.add(page);
        } while (next < rows.size());
        return pages;
    }

    private static List<String> words(String text) {
        // Trimming and splitting on runs of whitespace, newlines included, yields no empty items;
        // null or blank text gives an empty list.
        return text == null || text.isBlank() ? List.of() : List.of(text.trim().split("\\s+"));
    }

    private static void addArticleLine(List<Pane> rows, String text) {
        Pane row = emptyRow();
        write(row, text, 0, Color.BLACK);
        rows.add(row);
        // The empty row after each article line is the one for copying.
        rows.add(emptyRow());
    }

    private static Pane emptyRow() {
        Pane row = new Pane();
        row.setMinSize(BODY_WIDTH, ROW_HEIGHT);
        row.setPrefSize(BODY_WIDTH, ROW_HEIGHT);
        // The clip keeps overlong text from drawing into neighbouring rows or past the page edge.
        row.setClip(new Rectangle(BODY_WIDTH, ROW_HEIGHT));
        // Always four lines in this renderer's own red, independent of the blank template's ruling
        // style and colour.
        BlankPreviewRenderer.addEnglishLines(row, 0, EnglishGridStyle.FOUR_LINES.lineCount(), LINE_COLOR);
        return row;
    }

    /**
     * 在行内 x 处写字，基线为第三条线；返回下一个字的起点
     */
    private static double write(Pane row, String text, double x, Color color) {
        // The baseline is 10 + 2 × 14 = 38 px, the third ruling line.
        Text t = new Text(x, LINE_TOP + 2 * LINE_GAP, text);
        t.setFont(FONT);
        t.setFill(color);
        row.getChildren().add(t);
        // The next start is this start plus the measured width plus 24 px of spacing.
        return x + textWidth(text) + WORD_SPACING;
    }

    private static double textWidth(String text) {
        Text t = new Text(text);
        t.setFont(FONT);
        // The layout bounds of a Text outside any scene give its width from the font alone.
        return t.getLayoutBounds().getWidth();
    }
}
