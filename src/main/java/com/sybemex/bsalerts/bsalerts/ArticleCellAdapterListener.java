/*
 * Each alert callback gets the alert and its list position; the last callback gets the checkbox's
 * new state.
 */
package com.sybemex.bsalerts.bsalerts;

/**
 * Actions from the cells of AlertInboxAdapter.
 */
public interface ArticleCellAdapterListener
{
    void selectedShare(Alert alert, int position);

    void selectedPhone(Alert alert, int position);

    void selectedDelete(Alert alert, int position);

    void changedDeleteSevenDays(boolean delete7Days);
}
