/*
 * Rejects an operation unless the account stored with a pair equals the account now signed in; a
 * null on either side always counts as a mismatch and throws IOException.
 */
package com.ixvitor.bible.work;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;

/** Garantit qu’une opération utilise le compte Google associé à la paire. */
public final class PairBinding {
    private PairBinding() {}

    public static void requireSameAccount(String pairAccount, String currentAccount)
            throws IOException {
        if (pairAccount == null || currentAccount == null || !pairAccount.equals(currentAccount))
            throw new IOException(AppText.get(R.string.ui_le_compte_google_a_change_reconnectez_le_compte_associe_av_57239d6));
    }
}
