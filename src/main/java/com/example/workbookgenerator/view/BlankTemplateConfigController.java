/*
 * Runs the blank-workbook configuration screen. setTemplateName loads the shared
 * BlankWorkbookConfig from TemplateConfigStateStore, builds the controls and action bar with
 * BlankConfigUiFactory, and renders the first preview. Each edit in those controls calls
 * updatePreview, which swaps in freshly rendered pages. Print and export are wired onto the action
 * bar after each build, and each one first passes an AuthCodeDialog check. setTemplateName is the
 * call that builds the screen, while initializeData only re-renders it.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.authcode.AuthCodeDialog;
import com.example.workbookgenerator.export.ExportPrintService;
import com.example.workbookgenerator.render.BlankPreviewRenderer;
import com.example.workbookgenerator.view.config.BlankWorkbookConfig;
import com.example.workbookgenerator.view.ui.BlankConfigUiFactory;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.springframework.stereotype.Component;

/**
 * 空白模板配置控制器
 * 功能：负责空白模板的参数配置和预览
 */
@Component
public class BlankTemplateConfigController {
    // 主体分割面板
    @FXML
    private SplitPane mainSplitPane;

    // 左侧预览区域容器
    @FXML
    private AnchorPane previewAnchorPane;

    // 预览滚动面板
    @FXML
    private ScrollPane previewScrollPane;

    // 预览内容包装器
    @FXML
    private VBox previewContentWrapper;

    // 右侧配置区域容器
    @FXML
    private AnchorPane configAnchorPane;

    // 配置滚动面板
    @FXML
    private ScrollPane configScrollPane;

    // 动态生成的配置内容容器
    @FXML
    private VBox configContent;

    // 底部操作栏容器（ActionBar）
    @FXML
    private VBox actionBarContainer;

    // 当前模板名称
    private String templateName;

    // 空白模板配置：由 TemplateConfigStateStore 持有
    private BlankWorkbookConfig config;

    /**
     * Each controller creates its own renderer, UI factory and export service in these
     * initializers; they are not shared with other controllers.
     */
    private final BlankPreviewRenderer previewRenderer = new BlankPreviewRenderer();
    private final BlankConfigUiFactory uiFactory = new BlankConfigUiFactory();
    private final ExportPrintService exportPrintService = new ExportPrintService();

    /**
     * 初始化方法
     * 功能：设置面板初始配置，不初始化任何配置参数（参数由UI控件动态生成）
     */
    @FXML
    public void initialize() {
        // 设置分割面板比例为70%/30%（图纸预览大，配置参数少）
        if (mainSplitPane != null) {
            // 0.7 puts the divider at 70% of the split. The null check skips this when the FXML
            // provides no mainSplitPane.
            mainSplitPane.setDividerPositions(0.7);
        }
        // 不在这里初始化任何配置参数，全部由UI控件动态生成
    }

    /**
     * 设置模板名称
     * 功能：根据模板名称初始化配置
     * @param templateName 模板名称
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
        // The lambda gives the store a way to build template defaults, and this controller then
        // edits the returned config in place.
        this.config = TemplateConfigStateStore.getOrCreateBlankConfig(() -> createDefaultConfigForTemplate(templateName));
        // 写回共享存储，确保共享
        TemplateConfigStateStore.setBlankConfig(config);
        // Controls are built before the first render so their change callback is already attached
        // when the preview appears.
        buildUi();
        updatePreview();
    }
    
    /**
     * 初始化数据
     * 功能：用于初始化或更新预览
     */
    public void initializeData() {
        updatePreview();
    }

    private void buildUi() {
        // Clearing both containers first lets buildUi run again without stacking duplicate
        // controls or action bars.
        configContent.getChildren().clear();
        actionBarContainer.getChildren().clear();

        // This fallback covers a config that is still null. It is not written back to the store.
        if (config == null) {
            config = createDefaultConfigForTemplate(templateName);
        }

        // this::updatePreview is the callback the generated controls invoke, so each edit
        // re-renders the preview.
        BlankConfigUiFactory.Built built = uiFactory.build(templateName, config, this::updatePreview);
        configContent.getChildren().add(built.configPane());
        VBox actionBar = built.actionBar();
        actionBarContainer.getChildren().add(actionBar);
        
        // 找到按钮并设置事件
        wireActionBar(actionBar);
    }
    
    private void wireActionBar(VBox actionBar) {
        if (actionBar.getChildren().isEmpty()) return;

        // The expected shape is an HBox as the first child, with the print button at index 0 and
        // the export button at index 2; index 1 is left alone. Any other shape returns quietly,
        // and the buttons then have no handlers.
        if (!(actionBar.getChildren().getFirst() instanceof HBox row)) {
            return;
        }
        if (row.getChildren().size() < 3) {
            return;
        }

        Node printNode = row.getChildren().get(0);
        Node exportNode = row.getChildren().get(2);

        if (!(printNode instanceof Button printBtn) || !(exportNode instanceof Button exportBtn)) {
            return;
        }

        // Print renders a fresh page set from the current config instead of reusing the preview
        // nodes. The auth check runs first, so a refused authorization prints nothing.
        printBtn.setOnAction(e -> {
            System.out.println("[AuthGate][BlankTemplateConfigController] print clicked templateName=" + templateName);
            boolean authed = AuthCodeDialog.ensureAuthorizedOrShow(getStageSafe());
            System.out.println("[AuthGate][BlankTemplateConfigController] ensureAuthorizedOrShow=" + authed);
            if (!authed) return;
            exportPrintService.printPages(previewRenderer.renderPages(templateName, config), getStageSafe());
        });

        // Each wiring creates one menu holding the PNG and PDF choices, and the export button only
        // toggles it.
        ContextMenu exportMenu = new ContextMenu();
        MenuItem png = new MenuItem("导出PNG");
        MenuItem pdf = new MenuItem("导出PDF");
        exportMenu.getItems().addAll(png, pdf);

        png.setOnAction(e -> {
            System.out.println("[AuthGate][BlankTemplateConfigController] exportPng clicked templateName=" + templateName);
            boolean authed = AuthCodeDialog.ensureAuthorizedOrShow(getStageSafe());
            System.out.println("[AuthGate][BlankTemplateConfigController] ensureAuthorizedOrShow=" + authed);
            if (!authed) return;
            // Unlike print, export uses the nodes already shown in the preview, gathered by
            // getCurrentPages.
            exportPrintService.exportAsPng(getCurrentPages(), getStageSafe());
        });
        pdf.setOnAction(e -> {
            System.out.println("[AuthGate][BlankTemplateConfigController] exportPdf clicked templateName=" + templateName);
            boolean authed = AuthCodeDialog.ensureAuthorizedOrShow(getStageSafe());
            System.out.println("[AuthGate][BlankTemplateConfigController] ensureAuthorizedOrShow=" + authed);
            if (!authed) return;
            exportPrintService.exportAsPdf(getCurrentPages(), getStageSafe());
        });

        exportBtn.setOnAction(e -> {
            if (exportMenu.isShowing()) {
                exportMenu.hide();
            } else {
                // Side.TOP opens the menu above the button, with no offset, because the action bar
                // sits at the bottom.
                exportMenu.show(exportBtn, Side.TOP, 0, 0);
            }
        });
    }
    
    /**
     * 更新预览
     * 功能：根据当前配置渲染预览
     */
    private void updatePreview() {
        previewContentWrapper.getChildren().clear();
        // This replaces every preview child with the rendered pages. getCurrentPages keeps only
        // VBox children, so a page must be a VBox to be exported.
        previewContentWrapper.getChildren().setAll(previewRenderer.renderPages(templateName, config));
    }

    private List<VBox> getCurrentPages() {
        // Building a new list hands the exporter a snapshot. Non-VBox children are skipped, and an
        // empty preview gives an empty list.
        List<VBox> pages = new ArrayList<>();
        for (Node n : previewContentWrapper.getChildren()) {
            if (n instanceof VBox v) pages.add(v);
        }
        return pages;
    }

    private BlankWorkbookConfig createDefaultConfigForTemplate(String templateName) {
        BlankWorkbookConfig cfg = new BlankWorkbookConfig();
        // A null template name gives an empty title instead of null.
        cfg.setTitle(templateName == null ? "" : templateName);
        // 这里保留“合理默认值”
        cfg.showNameProperty().set(true);
        cfg.showDateProperty().set(true);
        cfg.showScoreProperty().set(true);
        // 缺省：班级/学号隐藏
        cfg.showClassProperty().set(false);
        cfg.showStudentIdProperty().set(false);
        cfg.setLineColor(BlankWorkbookConfig.LineColor.RED);
        // 默认网格宽度 1.5cm
        cfg.setGridWidth("1.5cm");
        cfg.setEnglishGridStyle(BlankWorkbookConfig.EnglishGridStyle.FOUR_LINES);
        return cfg;
    }

    private Stage getStageSafe() {
        // Returns null before the view is attached to a scene, and callers pass that null straight
        // to the dialog and the export service. The cast assumes the window is a Stage.
        if (previewContentWrapper == null || previewContentWrapper.getScene() == null) return null;
        return (Stage) previewContentWrapper.getScene().getWindow();
    }
}
