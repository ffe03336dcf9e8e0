/*
 * Keeps one blank-template config and one English-template config in static fields for the whole
 * run, so views rebuilt on every template switch pick up the same settings. The defaults supplier
 * runs only when a getter finds its field null. The fields are read and written without
 * synchronization.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.view.config.BlankWorkbookConfig;
import com.example.workbookgenerator.view.config.EnglishConfig;

import java.util.function.Supplier;

/**
 * 模板配置共享存储
 * 功能：在内存中持有本次运行的空白模板配置与英语模板配置，切换模板时保留设置
 */
public final class TemplateConfigStateStore {
    private static BlankWorkbookConfig blankConfig;
    private static EnglishConfig englishConfig;

    private TemplateConfigStateStore() {
    }

    public static BlankWorkbookConfig getOrCreateBlankConfig(Supplier<BlankWorkbookConfig> defaults) {
        if (blankConfig == null) {
            blankConfig = defaults.get();
        }
        return blankConfig;
    }

    /**
     * Replaces the shared config; passing null makes the next getOrCreateBlankConfig call build
     * defaults again.
     */
    public static void setBlankConfig(BlankWorkbookConfig config) {
        blankConfig = config;
    }

    public static EnglishConfig getOrCreateEnglishConfig(Supplier<EnglishConfig> defaults) {
        if (englishConfig == null) {
            englishConfig = defaults.get();
        }
        return englishConfig;
    }

    public static void setEnglishConfig(EnglishConfig config) {
        englishConfig = config;
    }
}
