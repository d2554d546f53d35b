package com.obvino.anon2desktop;

import com.obvino.anon2desktop.version.VersionValues;

import java.time.LocalDate;
import java.util.Objects;

/// Interdit l'exécution des versions bêta marquées comme expirées.
///
/// Cette règle s'applique uniquement tant que `VersionValues.BETA` vaut `true`.
/// Les versions de production ne sont jamais bloquées par cette classe.

public final class BetaAccessGate {

    /// Premier jour bloqué : le 30/10/2026 compris.
    private static final LocalDate FIRST_BLOCKED_DATE = LocalDate.of(2026, 10, 30);

    private BetaAccessGate() {
    }

    public static boolean isCurrentRuntimeBlocked() {
        // Uses today's date in the system default time zone. With BETA false, the runtime is never
        // blocked.
        return isBlocked(LocalDate.now(), VersionValues.BETA);
    }

    /// Permet de tester explicitement la règle sans dépendre de l'horloge système.
    public static boolean isBlocked(LocalDate today, boolean beta) {
        // A null date throws NullPointerException even when beta is false.
        Objects.requireNonNull(today, "today cannot be null!");
        // The first blocked date itself is blocked, because isBefore is false on that day.
        return beta && !today.isBefore(FIRST_BLOCKED_DATE);
    }

    /// Message affiché lorsque la version bêta a expiré, assemblé mot par mot.
    public static String message() {
        // The words are joined by single spaces, one apostrophe and two sentence-ending periods.
        return word('C', 'e', 't', 't', 'e') + " " + word('v', 'e', 'r', 's', 'i', 'o', 'n') + " "
                + word('b', 'e', 't', 'a') + " " + word('n') + "'" + word('e', 's', 't') + " "
                + word('p', 'l', 'u', 's') + " " + word('d', 'i', 's', 'p', 'o', 'n', 'i', 'b', 'l', 'e') + ". "
                + word('V', 'e', 'u', 'i', 'l', 'l', 'e', 'z') + " " + word('i', 'n', 's', 't', 'a', 'l', 'l', 'e', 'r')
                + " " + word('u', 'n', 'e') + " " + word('v', 'e', 'r', 's', 'i', 'o', 'n') + " "
                + word('p', 'l', 'u', 's') + " " + word('r', 'e', 'c', 'e', 'n', 't', 'e') + ".";
    }

    private static String word(char... chars) {
        return new String(chars);
    }
}
