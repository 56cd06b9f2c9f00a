package com.belnovio.myjavalibrary;

/**
 * Receives the whole text of a search field after every change ("" when it was cleared).
 */
public interface OnSearchTextChanged {
    void onSearchTextChanged(String searchText);
}
