package com.bralavel.odishabooks.model;

/**
 * The View and Download buttons of a chapter row. posit is the row's position in the list.
 */
public interface ItemClickListener {
    void onClickViewPDF(String chapId, int posit);

    void onClickDownPDF(String chapPDF, int posit);
}
