/*
 * Working state for one content stream belonging to a page or a form XObject. It holds a context
 * label, the owning page or form, the resources and a copy of the token list, and it collects
 * lines and text-show operations. Text shows are keyed by their operator index, so a show can be
 * found from that index. hasChangedLines reports whether any collected line says it changed.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

final class Anon2DirectPdfStreamPlan {
    private final String context;
    private final PDPage page;
    private final PDFormXObject form;
    private final PDResources resources;
    private final List<Object> tokens;
    private final List<Anon2DirectPdfLine> lines = new ArrayList<>();
    private final Map<Integer, Anon2DirectPdfTextShow> textShowsByOperatorIndex = new HashMap<>();

    Anon2DirectPdfStreamPlan(String context, PDPage page, PDFormXObject form, PDResources resources, List<Object> tokens) {
        this.context = context;
        this.page = page;
        this.form = form;
        this.resources = resources;
        this.tokens = new ArrayList<>(tokens);
    }

    String getContext() {
        return context;
    }

    PDPage getPage() {
        return page;
    }

    PDFormXObject getForm() {
        return form;
    }

    PDResources getResources() {
        return resources;
    }

    List<Object> getTokens() {
        // The token and line lists are returned as fresh copies on each call, so editing them does
        // not affect the plan; the contained objects are shared.
        return new ArrayList<>(tokens);
    }

    List<Anon2DirectPdfLine> getLines() {
        return new ArrayList<>(lines);
    }

    void addLine(Anon2DirectPdfLine line) {
        lines.add(line);
    }

    void addTextShow(Anon2DirectPdfTextShow textShow) {
        // Shows are keyed by operator index, so adding a second show with the same index replaces
        // the first one.
        textShowsByOperatorIndex.put(textShow.getOperatorIndex(), textShow);
    }

    Anon2DirectPdfTextShow getTextShow(int operatorIndex) {
        // Returns null when no show was added for that index.
        return textShowsByOperatorIndex.get(operatorIndex);
    }

    boolean hasChangedLines() {
        // Returns false for a plan with no lines.
        for (Anon2DirectPdfLine line : lines) {
            if (line.isChanged()) {
                return true;
            }
        }
        return false;
    }
}
