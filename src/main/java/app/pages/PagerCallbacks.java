package app.pages;

/**
 * What a page of the set-up wizard asks of it: the terms or the privacy text opened, and the
 * check box of the page's step ticked or cleared.
 */
public interface PagerCallbacks {
    void onPrivacyRequested();

    void onFlagChanged(boolean value);

    void onTermsRequested();
}
