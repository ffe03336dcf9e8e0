/*
 * Starts the whole app and edits the blank template's generated controls on the FX thread,
 * checking the preview after each edit. It reads labels and Line shapes from the
 * #previewContentWrapper subtree. It then switches to the English blank sheet to check which
 * settings carry over. The helpers preview and combo are shared with EnglishTemplateScreenTest.
 */
package com.example.workbookgenerator.view;

import static com.example.workbookgenerator.FxTestSupport.find;
import static com.example.workbookgenerator.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.workbookgenerator.FxTestSupport;
import com.example.workbookgenerator.view.config.BlankWorkbookConfig.EnglishGridStyle;
import com.example.workbookgenerator.view.config.BlankWorkbookConfig.LineColor;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class BlankTemplateScreenTest {

    @Test
    void previewFollowsEditsInTheGeneratedControls() throws Exception {
        Stage stage = FxTestSupport.startApp();
        onFx(() -> {
            Parent root = stage.getScene().getRoot();
            // These are the defaults: the title, then the name, date and score fields in that
            // order.
            assertEquals(List.of("空白田字格", "姓名：__________", "日期：__________", "得分：__________"), previewLabels(root));

            find(root, ".check-box", CheckBox.class).stream().filter(c -> c.getText().equals("班级")).findFirst().orElseThrow().setSelected(true);
            // combo finds a box by its current value, so each box must be looked up before it is
            // changed.
            combo(root, "1.5cm").setValue("2.0cm");
            combo(root, LineColor.RED).setValue(LineColor.GREEN);
            assertTrue(previewLabels(root).contains("班级：__________"));
            List<Line> lines = previewLines(root);
            assertTrue(lines.stream().allMatch(l -> l.getStroke().equals(Color.web(LineColor.GREEN.hex()))));
            // Solid vertical lines are cell borders and dashed ones are inner guides. After
            // sorting, the gap between the first two borders is one cell width: 2.0 × 37.8 = 75.6.
            List<Double> columns = lines.stream().filter(l -> l.getStartX() == l.getEndX() && l.getStrokeDashArray().isEmpty())
                    .map(Line::getStartX).sorted().toList();
            assertEquals(2.0 * 37.8, columns.get(1) - columns.get(0), 1e-6);

            // the English blank sheet keeps the shared settings and offers the line style instead
            FxTestSupport.chooseTemplate(stage, "空白英语四线格");
            root = stage.getScene().getRoot();
            assertTrue(previewLabels(root).contains("班级：__________"));
            int fourLines = previewLines(root).size();
            combo(root, EnglishGridStyle.FOUR_LINES).setValue(EnglishGridStyle.THREE_LINES);
            // Each four-line group loses one line. For example, 40 lines become 40 / 4 × 3 = 30,
            // so the line count must be a multiple of four.
            assertEquals(fourLines / 4 * 3, previewLines(root).size());
            return null;
        });
    }

    /**
     * This is the preview container; in the English test each of its children is one page.
     */
    static VBox preview(Parent root) {
        return find(root, "#previewContentWrapper", VBox.class).getFirst();
    }

    private static List<String> previewLabels(Parent root) {
        return find(preview(root), ".label", Label.class).stream().map(Label::getText).toList();
    }

    private static List<Line> previewLines(Parent root) {
        // The selector "Line" matches by node type, not by style class.
        return find(preview(root), "Line", Line.class);
    }

    @SuppressWarnings("unchecked")
    static <T> ComboBox<T> combo(Parent root, T value) {
        // The cast is unchecked because ComboBox.class is raw. orElseThrow makes the lookup double
        // as a check that some box currently holds that value.
        return find(root, ".combo-box", ComboBox.class).stream().filter(c -> value.equals(c.getValue())).findFirst().orElseThrow();
    }
}
