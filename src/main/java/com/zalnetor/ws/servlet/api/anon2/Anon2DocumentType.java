/*
 * Classifies a file by its last extension. fromPath lowercases the text after the final dot and
 * matches it against each constant's extension, returning UNKNOWN when nothing matches.
 */
package com.zalnetor.ws.servlet.api.anon2;

import java.nio.file.Path;
import java.util.Locale;

public enum Anon2DocumentType {
    PDF("pdf"),
    DOCX("docx"),
    XLSX("xlsx"),
    PPTX("pptx"),
    DOC("doc"),
    XLS("xls"),
    PPT("ppt"),
    /**
     * Its empty extension never matches, because fromPath rejects names ending in a dot or lacking
     * one before comparing.
     */
    UNKNOWN("");

    private final String extension;

    Anon2DocumentType(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * True for every constant except PDF and UNKNOWN.
     */
    public boolean isOffice() {
        return this == DOCX
                || this == XLSX
                || this == PPTX
                || this == DOC
                || this == XLS
                || this == PPT;
    }

    /**
     * Only the segment after the last dot counts: "Report.Final.DOCX" gives DOCX, "x.tar.gz" gives
     * UNKNOWN via "gz", and "notes." gives UNKNOWN.
     */
    public static Anon2DocumentType fromPath(Path path) {
        if (path == null || path.getFileName() == null) {
            return UNKNOWN;
        }
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return UNKNOWN;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (Anon2DocumentType type : values()) {
            if (type.extension.equals(extension)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
