/*
 * A single check with no arguments or result that may throw an IOException.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.io.IOException;

interface Anon2DirectPdfValidationCheck {
    void run() throws IOException;
}
