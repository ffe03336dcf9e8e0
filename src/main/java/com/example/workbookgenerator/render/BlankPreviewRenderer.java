/*
 * Builds a single A4-sized preview page for the blank templates. The header holds the title and a
 * row of fill-in fields chosen in the config. The body is covered either with English ruling rows
 * or with a square grid whose dashed center lines split each cell in four. Sizes are in pixels;
 * the static constants, newPage and addEnglishLines are shared with EnglishPreviewRenderer, so
 * changing them changes both templates. Any template name containing the English marker gets
 * ruling rows.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.view.config.BlankWorkbookConfig;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * 空白模板预览渲染
 * 功能：生成 A4 页面（794 x 1123 px），表头为标题与所选字段，正文为田字格或英语格线
 */
public class BlankPreviewRenderer {
    static final double PAGE_WIDTH = 794;
    static final double PAGE_HEIGHT = 1123;
    static final double MARGIN = 40;
    static final double HEADER_HEIGHT = 110;
    /**
     * 714 px: 794 minus two 40 px margins.
     */
    static final double BODY_WIDTH = PAGE_WIDTH - 2 * MARGIN;
    /**
     * 933 px: 1123 minus two 40 px margins and the 110 px header; rows and grid cells are fitted
     * into this height.
     */
    static final double BODY_HEIGHT = PAGE_HEIGHT - 2 * MARGIN - HEADER_HEIGHT;
    // 英语格线：首线距行顶、相邻两线间距与每行占用高度
    static final double LINE_TOP = 10;
    static final double LINE_GAP = 14;
    /**
     * With LINE_TOP 10 and three gaps of 14, a row's lines span 10 to 52 px, leaving 12 px before
     * the next row.
     */
    static final double ROW_HEIGHT = 64;
    /**
     * Pixels per centimetre at 96 dpi (96 / 2.54 ≈ 37.8); it turns the configured grid width into
     * pixels.
     */
    private static final double PX_PER_CM = 37.8;

    public List<VBox> renderPages(String templateName, BlankWorkbookConfig config) {
        HBox fields = new HBox(28);
        fields.setAlignment(Pos.CENTER);
        // Fields are added in this fixed order, whatever order the check boxes have in the
        // configuration panel.
        addField(fields, config.showNameProperty().get(), "姓名");
        addField(fields, config.showClassProperty().get(), "班级");
        addField(fields, config.showStudentIdProperty().get(), "学号");
        addField(fields, config.showDateProperty().get(), "日期");
        addField(fields, config.showScoreProperty().get(), "得分");
        VBox page = newPage(config.getTitle(), fields);

        // The enum's hex string becomes the one paint used for every line, solid and dashed.
        Color color = Color.web(config.getLineColor().hex());
        Pane body = new Pane();
        // Fixing min and preferred size keeps the full body height even where the lines alone
        // would make the pane smaller.
        body.setMinSize(BODY_WIDTH, BODY_HEIGHT);
        body.setPrefSize(BODY_WIDTH, BODY_HEIGHT);
        if (templateName != null && templateName.contains("英语")) {
            int lineCount = config.getEnglishGridStyle().lineCount();
            // Rows are added only while a whole row fits. With 933 px, 14 rows of 64 px end at
            // 896; a fifteenth would end at 960, so 37 px stay empty.
            for (double y = 0; y + ROW_HEIGHT <= BODY_HEIGHT; y += ROW_HEIGHT) {
                addEnglishLines(body, y, lineCount, color);
            }
        } else {
            // Parses values such as "1.5cm" by dropping the unit, which are the forms the
            // configuration panel offers; 1.5 cm gives about 56.7 px per cell.
            double cell = Double.parseDouble(config.getGridWidth().replace("cm", "").trim()) * PX_PER_CM;
            addTianGrid(body, cell, color);
        }
        page.getChildren().add(body);
        // Always exactly one page; blank templates do not paginate.
        return List.of(page);
    }

    /**
     * 新建 A4 白色页面，表头为标题及其下方的附加内容
     */
    static VBox newPage(String title, Node... headerExtras) {
        Label titleLabel = new Label(title);
        titleLabel.setFont(Font.font(null, FontWeight.BOLD, 26));
        VBox header = new VBox(16, titleLabel);
        header.getChildren().addAll(headerExtras);
        header.setAlignment(Pos.TOP_CENTER);
        // Equal min and max heights fix the header at 110 px, so the body always starts at the
        // same offset.
        header.setMinHeight(HEADER_HEIGHT);
        header.setMaxHeight(HEADER_HEIGHT);

        VBox page = new VBox(header);
        page.setPadding(new Insets(MARGIN));
        page.setMinSize(PAGE_WIDTH, PAGE_HEIGHT);
        page.setPrefSize(PAGE_WIDTH, PAGE_HEIGHT);
        page.setMaxSize(PAGE_WIDTH, PAGE_HEIGHT);
        // Gives the page a white fill both in the preview and in snapshots.
        page.setStyle("-fx-background-color: white;");
        return page;
    }

    /**
     * 在 top 处画一行英语格线：四线格为等距四线，三线格为等距三线，跨度相同
     */
    static void addEnglishLines(Pane pane, double top, int lineCount, Color color) {
        double span = 3 * LINE_GAP;
        for (int i = 0; i < lineCount; i++) {
            // Spreads the lines evenly over 42 px: four lines sit 14 px apart at 10, 24, 38 and
            // 52, and three lines sit 21 px apart at 10, 31 and 52.
            double y = top + LINE_TOP + i * span / (lineCount - 1);
            pane.getChildren().add(line(0, y, BODY_WIDTH, y, color, false));
        }
    }

    private static void addTianGrid(Pane body, double cell, Color color) {
        // Only whole cells count: at 56.7 px, 714 / 56.7 gives 12 columns and 933 / 56.7 gives 16
        // rows.
        int cols = (int) (BODY_WIDTH / cell);
        int rows = (int) (BODY_HEIGHT / cell);
        // The leftover width is split evenly to centre the grid (16.8 px on each side in that
        // example); vertically the grid starts at the top and leftover height stays at the bottom.
        double left = (BODY_WIDTH - cols * cell) / 2;
        double right = left + cols * cell;
        double bottom = rows * cell;
        // cols + 1 vertical lines and rows + 1 horizontal lines also draw the outer border.
        for (int c = 0; c <= cols; c++) {
            double x = left + c * cell;
            body.getChildren().add(line(x, 0, x, bottom, color, false));
        }
        for (int r = 0; r <= rows; r++) {
            body.getChildren().add(line(left, r * cell, right, r * cell, color, false));
        }
        // 田字格中线为虚线
        for (int c = 0; c < cols; c++) {
            double x = left + (c + 0.5) * cell;
            body.getChildren().add(line(x, 0, x, bottom, color, true));
        }
        for (int r = 0; r < rows; r++) {
            double y = (r + 0.5) * cell;
            body.getChildren().add(line(left, y, right, y, color, true));
        }
    }

    private static void addField(HBox fields, boolean shown, String name) {
        if (shown) {
            // The label is the field name followed by an underline to write on.
            Label field = new Label(name + "：__________");
            field.setFont(Font.font(15));
            fields.getChildren().add(field);
        }
    }

    private static Line line(double x1, double y1, double x2, double y2, Color color, boolean dashed) {
        Line line = new Line(x1, y1, x2, y2);
        line.setStroke(color);
        if (dashed) {
            // Dash pattern of 4 px on and 4 px off.
            line.getStrokeDashArray().addAll(4.0, 4.0);
        }
        return line;
    }
}
