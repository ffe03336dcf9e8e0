/*
 * Runs the English-template configuration screen. setTemplateName gets the shared EnglishConfig
 * from TemplateConfigStateStore, empties its text and article content, and builds basic controls,
 * advanced controls, an action bar and a hint with EnglishConfigUiFactory before rendering. Edits
 * in the controls call updatePreview, which replaces the preview with freshly rendered pages.
 * Print and the PNG/PDF exports, wired onto the action bar, each pass an AuthCodeDialog check
 * first. Default settings depend on substrings of the template name.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.authcode.AuthCodeDialog;
import com.example.workbookgenerator.export.ExportPrintService;
import com.example.workbookgenerator.render.EnglishPreviewRenderer;
import com.example.workbookgenerator.view.config.EnglishConfig;
import com.example.workbookgenerator.view.ui.EnglishConfigUiFactory;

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
 * 英语模板配置控制器
 * 功能：负责英语模板的参数配置和预览
 */
@Component
public class EnglishTemplateConfigController {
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

    // 英语模板配置：由 TemplateConfigStateStore 持有
    private EnglishConfig englishConfig;
    /**
     * These collaborators are created per controller in field initializers rather than injected.
     */
    private final EnglishPreviewRenderer previewRenderer = new EnglishPreviewRenderer();
    private final EnglishConfigUiFactory uiFactory = new EnglishConfigUiFactory();
    private final ExportPrintService exportPrintService = new ExportPrintService();

    /**
     * 初始化方法
     * 功能：设置面板初始配置，不初始化任何配置参数（参数由UI控件动态生成）
     */
    @FXML
    public void initialize() {
        // 设置分割面板比例为70%/30%
        mainSplitPane.setDividerPositions(0.7);
        // 不在这里初始化任何配置参数，全部由UI控件动态生成
    }
    
    /**
     * 设置模板名称
     * 功能：根据模板名称初始化配置
     * @param templateName 模板名称
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
        // 获取/创建共享 EnglishConfig，并清空内容
        this.englishConfig = TemplateConfigStateStore.getOrCreateEnglishConfig(() -> createDefaultConfigForTemplate(templateName));
        // Text and article content are emptied every time a template is set, even when the store
        // returns an existing config. Other English settings carry over between visits, but
        // entered text does not.
        englishConfig.setContent("");
        englishConfig.setArticleContent("");
        TemplateConfigStateStore.setEnglishConfig(englishConfig);
        // Controls are built before the first render so their callback is attached when the
        // preview appears.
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
        // Clearing first lets a repeated build replace the controls instead of duplicating them.
        configContent.getChildren().clear();
        actionBarContainer.getChildren().clear();

        // This fallback for a null config is not written back to the store.
        if (englishConfig == null) {
            englishConfig = createDefaultConfigForTemplate(templateName);
        }

        EnglishConfigUiFactory.Built built = uiFactory.build(templateName, englishConfig, this::updatePreview);
        // The order of addAll is the display order, so the basic section sits above the advanced
        // one.
        configContent.getChildren().addAll(built.basic(), built.advanced());
        VBox actionBar = built.actionBar();
        // The hint follows the action bar in the same container, and only the action bar is passed
        // on for wiring.
        actionBarContainer.getChildren().addAll(actionBar, built.hint());
        
        // 找到按钮并设置事件
        wireActionBar(actionBar);
    }
    
    private void wireActionBar(VBox actionBar) {
        if (actionBar.getChildren().isEmpty()) return;

        // The expected shape is an HBox first child, with print at index 0 and export at index 2.
        // Any other shape returns quietly, and the buttons keep no handlers.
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

        // Print re-renders pages from englishConfig instead of reading the preview nodes, and it
        // does nothing when authorization fails.
        printBtn.setOnAction(e -> {
            System.out.println("[AuthGate][EnglishTemplateConfigController] print clicked templateName=" + templateName);
            boolean authed = AuthCodeDialog.ensureAuthorizedOrShow(getStageSafe());
            System.out.println("[AuthGate][EnglishTemplateConfigController] ensureAuthorizedOrShow=" + authed);
            if (!authed) return;
            exportPrintService.printPages(previewRenderer.renderPages(templateName, englishConfig), getStageSafe());
        });

        // Each wiring creates one menu for the PNG and PDF choices, which the export button
        // toggles.
        ContextMenu exportMenu = new ContextMenu();
        MenuItem png = new MenuItem("导出PNG");
        MenuItem pdf = new MenuItem("导出PDF");
        exportMenu.getItems().addAll(png, pdf);

        png.setOnAction(e -> {
            System.out.println("[AuthGate][EnglishTemplateConfigController] exportPng clicked templateName=" + templateName);
            boolean authed = AuthCodeDialog.ensureAuthorizedOrShow(getStageSafe());
            System.out.println("[AuthGate][EnglishTemplateConfigController] ensureAuthorizedOrShow=" + authed);
            if (!authed) return;
            // Export sends the pages currently shown in the preview.
            exportPrintService.exportAsPng(getCurrentPages(), getStageSafe());
        });
        pdf.setOnAction(e -> {
            System.out.println("[AuthGate][EnglishTemplateConfigController] exportPdf clicked templateName=" + templateName);
            boolean authed = AuthCodeDialog.ensureAuthorizedOrShow(getStageSafe());
            System.out.println("[AuthGate][EnglishTemplateConfigController] ensureAuthorizedOrShow=" + authed);
            if (!authed) return;
            exportPrintService.exportAsPdf(getCurrentPages(), getStageSafe());
        });

        exportBtn.setOnAction(e -> {
            if (exportMenu.isShowing()) {
                exportMenu.hide();
            } else {
                // The menu opens above the button, matching the bar's place at the bottom.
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
        // The rendered pages replace all preview children. Only VBox pages are later picked up for
        // export.
        previewContentWrapper.getChildren().setAll(previewRenderer.renderPages(templateName, englishConfig));
    }

    private List<VBox> getCurrentPages() {
        // This copies the VBox children into a new list, so an empty preview yields an empty
        // export list.
        List<VBox> pages = new ArrayList<>();
        for (Node n : previewContentWrapper.getChildren()) {
            if (n instanceof VBox v) pages.add(v);
        }
        return pages;
    }

    private EnglishConfig createDefaultConfigForTemplate(String templateName) {
        EnglishConfig cfg = new EnglishConfig();
        // The template kind comes from substrings of the name, and a null name matches none of
        // them. For example, a name containing 英语字母 selects FULL tracing, and any other name
        // selects NONE.
        boolean isLetterWorkbook = (templateName != null && templateName.contains("英语字母"));
        boolean isWordWorkbook = (templateName != null && templateName.contains("英语单词"));
        boolean isPhoneticWorkbook = (templateName != null && templateName.contains("音标"));
        // 字母描红：默认完整模式
        if (isLetterWorkbook) {
            cfg.setTraceMode(EnglishConfig.TraceMode.FULL);
        } else {
            cfg.setTraceMode(EnglishConfig.TraceMode.NONE);
        }
        // 单词：默认无描写
        // 音标：默认不描写
        if (isWordWorkbook || isPhoneticWorkbook) {
            cfg.setTraceCount(0);
        } else {
            cfg.setTraceCount(0);
        }
        // Content starts empty, which matches what setTemplateName clears.
        cfg.setContent("");
        return cfg;
    }

    private Stage getStageSafe() {
        // Returns null while the view has no scene. The cast assumes the window is a Stage.
        if (previewContentWrapper == null || previewContentWrapper.getScene() == null) return null;
        return (Stage) previewContentWrapper.getScene().getWindow();
    }
}
