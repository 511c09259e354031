package com.lorrenex.xtranslator.translation;

/**
 * Per-edition processing caps.
 *
 * Limits:
 *   - BASIC edition: CSV row limit = 500.
 *   - PRO edition: unlimited rows.
 */
public final class TranslationLimits {

    /** Maximum rows processed per file in a BASIC edition. */
    public static final int BASIC_CSV_ROW_LIMIT = 500;

    /**
     * Holds constants only; the private constructor blocks instantiation.
     */
    private TranslationLimits() {}
}
