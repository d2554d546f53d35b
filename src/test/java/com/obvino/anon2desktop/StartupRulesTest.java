/*
 * Checks two startup conditions: the BetaAccessGate cutoff rule for dates on each side of the
 * cutoff, with and without beta, and that WinWordInstallChecker reports the key as absent on the
 * test machine.
 */
package com.obvino.anon2desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.ws.servlet.api.anon2.windows.WinWordInstallChecker;

import java.io.IOException;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class StartupRulesTest {

    @Test
    void betaIsBlockedFromTheThirtiethOfOctoberOnlyWhileBeta() {
        // The day before the cutoff passes, while the cutoff day and a later day are blocked. That
        // same later day passes when beta is false, so the date alone never blocks a release
        // build.
        assertFalse(BetaAccessGate.isBlocked(LocalDate.of(2026, 10, 29), true));
        assertTrue(BetaAccessGate.isBlocked(LocalDate.of(2026, 10, 30), true));
        assertTrue(BetaAccessGate.isBlocked(LocalDate.of(2027, 1, 1), true));
        assertFalse(BetaAccessGate.isBlocked(LocalDate.of(2027, 1, 1), false));
        // This build is a beta, and today is past the expiry.
        assertTrue(BetaAccessGate.isCurrentRuntimeBlocked());
    }

    @Test
    void wordCheckFindsNoWordOnThisMachine() throws IOException {
        // The tests run with the reg stand-in on the PATH; it knows no Word key, so the start
        // would refuse to go on.
        assertFalse(WinWordInstallChecker.checkInstalled());
    }
}
