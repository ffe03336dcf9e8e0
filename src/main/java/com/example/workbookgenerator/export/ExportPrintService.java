/*
 * Sends preview pages, each a VBox, to a printer, or writes them as PNG images or as an A4 PDF.
 * Printing goes through the print dialog and scales each page to the printable area. Both export
 * paths first refuse an empty page list, ask for a save target, and then render each page through
 * a snapshot. A page that was never shown is first placed in a throwaway scene and laid out,
 * because styling and snapshots need a scene. All feedback is a modal Alert, so these methods run
 * on the FX thread.
 */
package com.example.workbookgenerator.export;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.embed.swing.SwingFXUtils;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * 打印与导出服务
 * 功能：将预览页面打印到默认打印机，或导出为 PNG 图片 / PDF 文件
 */
public class ExportPrintService {

    public void printPages(List<VBox> pages, Window owner) {
        PrinterJob job = PrinterJob.createPrinterJob();
        // createPrinterJob returns null when no printer is available, so the user is told and
        // nothing else happens.
        if (job == null) {
            alert(Alert.AlertType.ERROR, "未找到可用的打印机", owner);
            return;
        }
        // A cancelled dialog returns false; the job is cancelled so it is not left open.
        if (!job.showPrintDialog(owner)) {
            job.cancelJob();
            return;
        }
        if (!print(job, pages)) {
            alert(Alert.AlertType.ERROR, "打印失败：" + job.getJobStatus(), owner);
        }
    }

    /**
     * 逐页缩放到可打印区域后打印并结束任务；返回任务是否成功结束
     */
    public boolean print(PrinterJob job, List<VBox> pages) {
        PageLayout layout = job.getJobSettings().getPageLayout();
        for (VBox page : pages) {
            layOut(page);
            // A single factor for both axes keeps the aspect ratio. For a 794 x 1123 page and a
            // printable area of 540 x 720, the factors are about 0.68 and 0.64, so 0.64 is used
            // and the page fits both ways.
            double scale = Math.min(layout.getPrintableWidth() / page.getWidth(), layout.getPrintableHeight() / page.getHeight());
            Scale fit = new Scale(scale, scale);
            page.getTransforms().add(fit);
            boolean printed = job.printPage(layout, page);
            // The transform is removed right after printing so the same node is not left scaled on
            // screen or for later snapshots.
            page.getTransforms().remove(fit);
            // One failed page cancels the whole job and skips the remaining pages.
            if (!printed) {
                job.cancelJob();
                return false;
            }
        }
        // The result is that of endJob, so it is true only when every page printed and the job
        // ended.
        return job.endJob();
    }

    public void exportAsPng(List<VBox> pages, Window owner) {
        File file = chooseTarget(pages, owner, "PNG 图片", "*.png");
        if (file != null) {
            // RuntimeExceptions are caught as well, so a failed snapshot or image conversion ends
            // in an error alert rather than an uncaught exception.
            try {
                List<File> files = writePng(pages, file);
                alert(Alert.AlertType.INFORMATION, "已导出 " + files.size() + " 张图片：\n" + files, owner);
            } catch (IOException | RuntimeException ex) {
                alert(Alert.AlertType.ERROR, "导出PNG失败：" + ex.getMessage(), owner);
            }
        }
    }

    public void exportAsPdf(List<VBox> pages, Window owner) {
        File file = chooseTarget(pages, owner, "PDF 文件", "*.pdf");
        if (file != null) {
            try {
                writePdf(pages, file);
                alert(Alert.AlertType.INFORMATION, "已导出PDF：\n" + file, owner);
            } catch (IOException | RuntimeException ex) {
                alert(Alert.AlertType.ERROR, "导出PDF失败：" + ex.getMessage(), owner);
            }
        }
    }

    /**
     * 每页一张 PNG：单页使用所选文件名，多页为 name_1.png、name_2.png ……
     */
    public List<File> writePng(List<VBox> pages, File file) throws IOException {
        List<File> files = new ArrayList<>();
        // Strips a trailing .png in any case, so a chosen name Sheet.PNG gives the base Sheet and
        // the pages Sheet_1.png, Sheet_2.png; a name without the ending is used whole.
        String base = file.getName().replaceFirst("(?i)\\.png$", "");
        for (int i = 0; i < pages.size(); i++) {
            // getAbsoluteFile comes first because a bare relative file name has no parent
            // directory; with one page the chosen file is written as is.
            File out = pages.size() == 1 ? file : new File(file.getAbsoluteFile().getParentFile(), base + "_" + (i + 1) + ".png");
            // Passing null makes fromFXImage allocate a new BufferedImage, which ImageIO then
            // writes as PNG.
            ImageIO.write(SwingFXUtils.fromFXImage(snapshot(pages.get(i)), null), "png", out);
            files.add(out);
        }
        return files;
    }

    /**
     * 每页一个 A4 PDF 页面，内容为该页截图
     */
    public void writePdf(List<VBox> pages, File file) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (VBox page : pages) {
                // Every PDF page is A4 and the snapshot is stretched over it with no margin. The
                // 794 x 1123 preview has about the same 0.707 ratio as A4, so the image is barely
                // distorted.
                PDPage pdfPage = new PDPage(PDRectangle.A4);
                document.addPage(pdfPage);
                // LosslessFactory keeps the snapshot pixel-exact; the image object belongs to this
                // document, so it is created inside the outer try.
                PDImageXObject image = LosslessFactory.createFromImage(document, SwingFXUtils.fromFXImage(snapshot(page), null));
                // The inner try closes the content stream before the document is saved.
                try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                    content.drawImage(image, 0, 0, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
                }
            }
            // Saving happens only after every page succeeded, so a failure midway leaves no file
            // written by this call.
            document.save(file);
        }
    }

    private static WritableImage snapshot(VBox page) {
        layOut(page);
        // A null destination lets snapshot allocate an image the size of the page's bounds.
        return page.snapshot(new SnapshotParameters(), null);
    }

    /**
     * 新生成的页面尚未加入场景，需先完成样式与布局
     */
    private static void layOut(VBox page) {
        // Only pages without a scene are wrapped, since putting a displayed page into a new Group
        // would detach it from the preview. A Group root also leaves the page at its own size
        // instead of resizing it to the scene.
        if (page.getScene() == null) {
            new Scene(new Group(page));
        }
        page.applyCss();
        // autosize gives the page its preferred 794 x 1123, which print then reads through
        // getWidth and getHeight.
        page.autosize();
        page.layout();
    }

    private static File chooseTarget(List<VBox> pages, Window owner, String description, String extension) {
        // An empty list is reported before any dialog opens, and null tells the caller to stop.
        if (pages.isEmpty()) {
            alert(Alert.AlertType.INFORMATION, "没有可导出的页面", owner);
            return null;
        }
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, extension));
        // Returns null when the dialog is cancelled, which callers treat as doing nothing.
        return chooser.showSaveDialog(owner);
    }

    private static void alert(Alert.AlertType type, String message, Window owner) {
        Alert alert = new Alert(type, message);
        // Removing the default header leaves only the message in the dialog.
        alert.setHeaderText(null);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.showAndWait();
    }
}
