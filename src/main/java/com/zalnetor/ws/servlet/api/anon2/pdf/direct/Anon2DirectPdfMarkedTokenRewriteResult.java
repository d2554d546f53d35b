/*
 * Carries a rewritten content-stream token list, the count of tagged regions whose text was
 * replaced, and whether anything changed; the token list is copied on construction.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.util.ArrayList;
import java.util.List;

final class Anon2DirectPdfMarkedTokenRewriteResult {

    final List<Object> tokens;
    final int rewrittenTokenCount;
    final boolean changed;

    Anon2DirectPdfMarkedTokenRewriteResult(List<Object> tokens, int rewrittenTokenCount, boolean changed) {
        this.tokens = new ArrayList<Object>(tokens);
        this.rewrittenTokenCount = rewrittenTokenCount;
        this.changed = changed;
    }
}
