/*
 * Tracks one page load: begin starts loading, and ready or fail ends it. offlineAttempt records a
 * failure but remembers whether a document was already shown, so that restoreRetained can bring it
 * back.
 */
package com.fennenor.ebook;

/** Tracks the loading phase of a page. */
final class PageState {
    private boolean document;
    private boolean failed;
    private boolean retained;
    private boolean loading;

    void begin() { document = false; failed = false; retained = false; loading = true; }
    boolean ready() {
        // Once fail or offlineAttempt has run, ready is refused until the next begin clears the
        // failure.
        if (failed) return false;
        document = true; retained = false; loading = false;
        return true;
    }
    void fail() { failed = true; document = false; retained = false; loading = false; }
    /**
     * Nothing is retained unless a document was showing when this ran.
     */
    void offlineAttempt() { retained = document; failed = true; loading = false; }
    boolean restoreRetained() {
        if (!retained) return false;
        failed = false; retained = false; document = true; loading = false;
        return true;
    }
    /** True only when a document is shown and nothing is loading. */
    boolean keepOnDisconnect() { return document && !loading; }
    boolean isFailed() { return failed; }
    boolean isLoading() { return loading; }
    boolean hasDocument() { return document; }
}
