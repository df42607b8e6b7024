package com.syledex.enums;

/**
 * Each constant carries a lowercase string key, read back through getTemplateName().
 */
public enum SyledexConfigTemplate {
    ALL("all"),
    PDF_OPTIMIZED("pdf_optimized"),
    QR("qr"),
    RETAIL_1D("retail_1d"),
    INDUSTRIAL_1D("industrial_1d"),
    ALL_2D("all_2d"),
    DPM("dpm"),
    VIN("vin"),
    DOTCODE("dotcode"),
    ALL_1D("all_1d");

    private final String templateName;

    SyledexConfigTemplate(String value) {
        this.templateName = value;
    }

    public String getTemplateName() {
        return templateName;
    }
}
