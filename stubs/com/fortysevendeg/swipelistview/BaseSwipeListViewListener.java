// Stand-in for the listener of the SwipeListView library, which no package registry serves.
// Only the callbacks this project overrides; every one does nothing by default.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {
    public void onClickFrontView(int position) {
    }

    public void onListChanged() {
    }

    public void onOpened(int position, boolean toRight) {
    }
}
