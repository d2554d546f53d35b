/*
 * Holds the outcome of one direct PDF line anonymization run as a mutable set of counters, paths
 * and first-occurrence strings. Callers fill it through setters and read it back through getters.
 * Nothing is computed or checked here: each setter stores its argument as given, so any
 * consistency between counts rests with whoever fills the report. Warnings are the only
 * collection; they are deduplicated when added and handed out as copies, and toString prints every
 * field for logging.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields are plain and unsynchronized, so one thread should finish filling a report before another
 * reads it.
 */
public final class Anon2DirectPdfLineAnonymizationReport {

    /**
     * Both paths stay null until set, and toString then prints them as "null".
     */
    private Path outputFile;
    private Path propertiesFile;
    /**
     * Every int counter starts at 0. A report whose setter was never called reads the same as a
     * run that counted zero, and no setter rejects negative values.
     */
    private int pageCount;
    private int formCount;
    private int lineCount;
    private int changedLineCount;
    private int rewrittenStreamCount;
    private int highlightAnnotationCount;
    private int pythonNodeCount;
    private int coverageNodeCount;
    private int pseudonymMappingCount;
    private int mappedPdfStringCount;
    private int remainingOriginalValueCount;
    private int originalFontReplacementLineCount;
    private int fallbackFontReplacementLineCount;
    private int reducedFontSizeReplacementLineCount;
    private int unrewritableMappingCount;
    private int weakRemainingOriginalValueCount;
    /**
     * Defaults to 0.0f, not 1.0f, so a caller that never sets it sees 0.0 here and in toString.
     */
    private float smallestFontSizeScale;
    /**
     * These start as null. Their setters overwrite without checking, so keeping the first
     * occurrence, as the names suggest, is up to the caller.
     */
    private String firstFallbackFontOriginalName;
    private String firstFallbackFontContext;
    private String firstReducedFontSizeContext;
    private String firstUnrewritableMapping;
    private String firstWeakRemainingOriginalValue;
    /**
     * Only addWarning changes this list, and the getter never exposes the list itself, so
     * insertion order and uniqueness hold for its whole life.
     */
    private final List<String> warnings = new ArrayList<>();

    public Path getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(Path outputFile) {
        this.outputFile = outputFile;
    }

    public Path getPropertiesFile() {
        return propertiesFile;
    }

    public void setPropertiesFile(Path propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getFormCount() {
        return formCount;
    }

    public void setFormCount(int formCount) {
        this.formCount = formCount;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public int getChangedLineCount() {
        return changedLineCount;
    }

    public void setChangedLineCount(int changedLineCount) {
        this.changedLineCount = changedLineCount;
    }

    public int getRewrittenStreamCount() {
        return rewrittenStreamCount;
    }

    public void setRewrittenStreamCount(int rewrittenStreamCount) {
        this.rewrittenStreamCount = rewrittenStreamCount;
    }

    public int getHighlightAnnotationCount() {
        return highlightAnnotationCount;
    }

    public void setHighlightAnnotationCount(int highlightAnnotationCount) {
        this.highlightAnnotationCount = highlightAnnotationCount;
    }

    public int getPythonNodeCount() {
        return pythonNodeCount;
    }

    public void setPythonNodeCount(int pythonNodeCount) {
        this.pythonNodeCount = pythonNodeCount;
    }

    public int getCoverageNodeCount() {
        return coverageNodeCount;
    }

    public void setCoverageNodeCount(int coverageNodeCount) {
        this.coverageNodeCount = coverageNodeCount;
    }

    public int getPseudonymMappingCount() {
        return pseudonymMappingCount;
    }

    public void setPseudonymMappingCount(int pseudonymMappingCount) {
        this.pseudonymMappingCount = pseudonymMappingCount;
    }

    public int getMappedPdfStringCount() {
        return mappedPdfStringCount;
    }

    public void setMappedPdfStringCount(int mappedPdfStringCount) {
        this.mappedPdfStringCount = mappedPdfStringCount;
    }

    public int getRemainingOriginalValueCount() {
        return remainingOriginalValueCount;
    }

    public void setRemainingOriginalValueCount(int remainingOriginalValueCount) {
        this.remainingOriginalValueCount = remainingOriginalValueCount;
    }

    public int getOriginalFontReplacementLineCount() {
        return originalFontReplacementLineCount;
    }

    public void setOriginalFontReplacementLineCount(int originalFontReplacementLineCount) {
        this.originalFontReplacementLineCount = originalFontReplacementLineCount;
    }

    public int getFallbackFontReplacementLineCount() {
        return fallbackFontReplacementLineCount;
    }

    public void setFallbackFontReplacementLineCount(int fallbackFontReplacementLineCount) {
        this.fallbackFontReplacementLineCount = fallbackFontReplacementLineCount;
    }

    public int getReducedFontSizeReplacementLineCount() {
        return reducedFontSizeReplacementLineCount;
    }

    public void setReducedFontSizeReplacementLineCount(int reducedFontSizeReplacementLineCount) {
        this.reducedFontSizeReplacementLineCount = reducedFontSizeReplacementLineCount;
    }

    public float getSmallestFontSizeScale() {
        return smallestFontSizeScale;
    }

    public void setSmallestFontSizeScale(float smallestFontSizeScale) {
        this.smallestFontSizeScale = smallestFontSizeScale;
    }

    public int getUnrewritableMappingCount() {
        return unrewritableMappingCount;
    }

    public void setUnrewritableMappingCount(int unrewritableMappingCount) {
        this.unrewritableMappingCount = unrewritableMappingCount;
    }

    public int getWeakRemainingOriginalValueCount() {
        return weakRemainingOriginalValueCount;
    }

    public void setWeakRemainingOriginalValueCount(int weakRemainingOriginalValueCount) {
        this.weakRemainingOriginalValueCount = weakRemainingOriginalValueCount;
    }

    public String getFirstFallbackFontOriginalName() {
        return firstFallbackFontOriginalName;
    }

    public void setFirstFallbackFontOriginalName(String firstFallbackFontOriginalName) {
        this.firstFallbackFontOriginalName = firstFallbackFontOriginalName;
    }

    public String getFirstFallbackFontContext() {
        return firstFallbackFontContext;
    }

    public void setFirstFallbackFontContext(String firstFallbackFontContext) {
        this.firstFallbackFontContext = firstFallbackFontContext;
    }

    public String getFirstReducedFontSizeContext() {
        return firstReducedFontSizeContext;
    }

    public void setFirstReducedFontSizeContext(String firstReducedFontSizeContext) {
        this.firstReducedFontSizeContext = firstReducedFontSizeContext;
    }

    public String getFirstUnrewritableMapping() {
        return firstUnrewritableMapping;
    }

    public void setFirstUnrewritableMapping(String firstUnrewritableMapping) {
        this.firstUnrewritableMapping = firstUnrewritableMapping;
    }

    public String getFirstWeakRemainingOriginalValue() {
        return firstWeakRemainingOriginalValue;
    }

    public void setFirstWeakRemainingOriginalValue(String firstWeakRemainingOriginalValue) {
        this.firstWeakRemainingOriginalValue = firstWeakRemainingOriginalValue;
    }

    /**
     * Returns a fresh ArrayList snapshot. Edits to it do not reach the report, and warnings added
     * later do not appear in a snapshot taken earlier.
     */
    public List<String> getWarnings() {
        return new ArrayList<>(warnings);
    }

    /**
     * Drops null, empty and whitespace-only text (String.isBlank) and exact duplicates, keeping
     * the first insertion order. For example, adding "x", " ", "x" stores one entry. contains
     * scans the list linearly, so each add costs time proportional to the number of warnings
     * already held.
     */
    public void addWarning(String warning) {
        if (warning != null && !warning.isBlank() && !warnings.contains(warning)) {
            warnings.add(warning);
        }
    }

    @Override
    public String toString() {
        // Paths print through Path.toString, null strings as "null", and warnings through
        // List.toString, for example warnings=[a, b]. Every field is listed by hand, so a new
        // field must be added here as well.
        return "Anon2DirectPdfLineAnonymizationReport{"
                + "outputFile=" + outputFile
                + ", propertiesFile=" + propertiesFile
                + ", pageCount=" + pageCount
                + ", formCount=" + formCount
                + ", lineCount=" + lineCount
                + ", changedLineCount=" + changedLineCount
                + ", rewrittenStreamCount=" + rewrittenStreamCount
                + ", highlightAnnotationCount=" + highlightAnnotationCount
                + ", pythonNodeCount=" + pythonNodeCount
                + ", coverageNodeCount=" + coverageNodeCount
                + ", pseudonymMappingCount=" + pseudonymMappingCount
                + ", mappedPdfStringCount=" + mappedPdfStringCount
                + ", remainingOriginalValueCount=" + remainingOriginalValueCount
                + ", originalFontReplacementLineCount=" + originalFontReplacementLineCount
                + ", fallbackFontReplacementLineCount=" + fallbackFontReplacementLineCount
                + ", reducedFontSizeReplacementLineCount=" + reducedFontSizeReplacementLineCount
                + ", unrewritableMappingCount=" + unrewritableMappingCount
                + ", weakRemainingOriginalValueCount=" + weakRemainingOriginalValueCount
                + ", smallestFontSizeScale=" + smallestFontSizeScale
                + ", firstFallbackFontOriginalName=" + firstFallbackFontOriginalName
                + ", firstFallbackFontContext=" + firstFallbackFontContext
                + ", firstReducedFontSizeContext=" + firstReducedFontSizeContext
                + ", firstUnrewritableMapping=" + firstUnrewritableMapping
                + ", firstWeakRemainingOriginalValue=" + firstWeakRemainingOriginalValue
                + ", warnings=" + warnings
                + '}';
    }
}
