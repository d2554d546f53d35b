/*
 * Holds one extracted text node as an immutable value: a required id, its text and context, and
 * the name and content type of the part it came from.
 */
package com.zalnetor.ws.servlet.api.anon2.office;

import java.util.Objects;

/**
 * One text-bearing XML node extracted from an Office package.
 */
public final class Anon2OfficeTextNode {

    private final String id;
    private final String text;
    private final String context;
    private final String partName;
    private final String contentType;

    /**
     * Every field except id falls back to the empty string on null, so the getters never return
     * null.
     */
    public Anon2OfficeTextNode(String id, String text, String context, String partName, String contentType) {
        this.id = Objects.requireNonNull(id, "id cannot be null!");
        this.text = text == null ? "" : text;
        this.context = context == null ? "" : context;
        this.partName = partName == null ? "" : partName;
        this.contentType = contentType == null ? "" : contentType;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getContext() {
        return context;
    }

    public String getPartName() {
        return partName;
    }

    public String getContentType() {
        return contentType;
    }

}
