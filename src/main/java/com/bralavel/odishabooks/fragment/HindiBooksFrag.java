package com.bralavel.odishabooks.fragment;

/**
 * A language page of ListClassActivity; it lists the classes of its "bid" as EnglishBookFrag does.
 */
public class HindiBooksFrag extends EnglishBookFrag {
}
