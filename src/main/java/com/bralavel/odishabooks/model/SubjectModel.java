/*
 * A plain id and name pair of strings. EnglishBookFrag fills it from each class's "cId" and
 * "cName", and SubListAdapter shows the name.
 */
package com.bralavel.odishabooks.model;

/**
 * One subject of a class, or one class of a board: its id and its name.
 */
public class SubjectModel {
    private String subID;
    private String subName;

    public String getSubID() {
        return subID;
    }

    public void setSubID(String subID) {
        this.subID = subID;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }
}
