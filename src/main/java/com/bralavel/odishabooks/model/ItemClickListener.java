/*
 * ChapListAdapter calls onClickViewPDF with a chapter's id and onClickDownPDF with its PDF file
 * name.
 */
package com.bralavel.odishabooks.model;

/**
 * The View and Download buttons of a chapter row. Each call gets the row's position in the list.
 */
public interface ItemClickListener {
    void onClickViewPDF(String chapId, int position);

    void onClickDownPDF(String chapPDF, int position);
}
