/*
 * Renders English tracing pages on the FX thread and passes them to ExportPrintService. The tests
 * then check the output from outside: the PNG files and their pixel sizes, the PDF page count read
 * back with PDFBox, and the status of a print job. Printing needs a default printer on the
 * machine.
 */
package com.example.workbookgenerator.export;

import static com.example.workbookgenerator.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.workbookgenerator.render.BlankPreviewRenderer;
import com.example.workbookgenerator.render.EnglishPreviewRenderer;
import com.example.workbookgenerator.view.config.BlankWorkbookConfig;
import com.example.workbookgenerator.view.config.EnglishConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.print.PrinterJob;
import javafx.scene.layout.VBox;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export and print start behind the authorization check, at the code that writes and prints. */
class ExportPrintServiceTest {
    /**
     * All tests share one service instance; each test gets a fresh temporary dir.
     */
    private final ExportPrintService service = new ExportPrintService();

    @TempDir
    Path dir;

    /**
     * Sixteen one-letter items exceed one page's rows, so the renderer returns two pages.
     */
    private static List<VBox> twoEnglishPages() throws Exception {
        EnglishConfig config = new EnglishConfig();
        config.setContent("a b c d e f g h i j k l m n o p");
        return onFx(() -> new EnglishPreviewRenderer().renderPages("英语单词描红", config));
    }

    @Test
    void pngExportWritesOnePageSizedImagePerPage() throws Exception {
        List<VBox> pages = twoEnglishPages();
        List<File> files = onFx(() -> service.writePng(pages, dir.resolve("sheet.png").toFile()));
        // With several pages, the page number is inserted before the extension: sheet.png becomes
        // sheet_1.png and sheet_2.png.
        assertEquals(List.of("sheet_1.png", "sheet_2.png"), files.stream().map(File::getName).toList());
        for (File file : files) {
            BufferedImage image = ImageIO.read(file);
            // Every page image has the same fixed pixel size, whatever its content.
            assertEquals(794, image.getWidth());
            assertEquals(1123, image.getHeight());
        }
        File single = dir.resolve("one.png").toFile();
        // A single page keeps the given file name with no number added.
        assertEquals(List.of(single), onFx(() -> service.writePng(pages.subList(0, 1), single)));
    }

    @Test
    void pdfExportWritesOnePdfPagePerPage() throws Exception {
        List<VBox> pages = twoEnglishPages();
        File file = dir.resolve("sheet.pdf").toFile();
        // onFx expects a value, so the void writePdf call is wrapped and returns null.
        onFx(() -> {
            service.writePdf(pages, file);
            return null;
        });
        try (PDDocument document = Loader.loadPDF(file)) {
            assertEquals(2, document.getNumberOfPages());
        }
    }

    @Test
    void renderedPagesPrintOnTheDefaultPrinter() throws Exception {
        BlankWorkbookConfig config = new BlankWorkbookConfig();
        config.setTitle("空白田字格");
        PrinterJob job = onFx(PrinterJob::createPrinterJob);
        // createPrinterJob returns null when no default printer exists, so the test fails with a
        // setup hint instead of a NullPointerException.
        assertNotNull(job, "no default printer: run stubs/start-cups-pdf.sh");
        assertTrue(onFx(() -> service.print(job, new BlankPreviewRenderer().renderPages("空白田字格", config))));
        // DONE shows that print ended the job itself, not just spooled it.
        assertEquals(PrinterJob.JobStatus.DONE, job.getJobStatus());
    }
}
