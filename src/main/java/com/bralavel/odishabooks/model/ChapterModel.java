/*
 * A plain holder for one chapter: id, display name and PDF file name, all strings, set without
 * checks. ChapListAdapter shows the name, hands the id to the View button and the file name to the
 * Download button.
 */
package com.bralavel.odishabooks.model;

/**
 * One chapter of a subject: its id, its name and the file name of its PDF.
 */
public class ChapterModel {
    private String chapId;
    private String chapName;
    private String chapPDF;

    public String getChapId() {
        return chapId;
    }

    public void setChapId(String chapId) {
        this.chapId = chapId;
    }

    public String getChapName() {
        return chapName;
    }

    public void setChapName(String chapName) {
        this.chapName = chapName;
    }

    public String getChapPDF() {
        return chapPDF;
    }

    public void setChapPDF(String chapPDF) {
        this.chapPDF = chapPDF;
    }
}
