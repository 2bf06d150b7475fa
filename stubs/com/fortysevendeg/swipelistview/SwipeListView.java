// Stand-in for the SwipeListView library, which no package registry serves: a ListView that reports
// row clicks and data changes, and opens a row (shifts it sideways) on a horizontal swipe.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Remembers the row under the finger on ACTION_DOWN; on ACTION_UP, a horizontal move of more than
 * a third of the view width sends the list a cancel so no click fires, closes any other open row,
 * shifts this row half the width toward the swipe and calls onOpened.
 */
public class SwipeListView extends ListView {
    private BaseSwipeListViewListener listener;
    private ListAdapter observedAdapter;
    private DataSetObserver observer;
    private View openedRow;
    private float downX;
    private int downPosition = INVALID_POSITION;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    public void closeOpenedItems() {
        if (openedRow != null) openedRow.setTranslationX(0);
        openedRow = null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) observedAdapter.unregisterDataSetObserver(observer);
        observedAdapter = null;
        super.setAdapter(adapter);
        if (adapter == null) return;
        if (observer == null) {
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (listener != null) listener.onListChanged();
                }

                @Override
                public void onInvalidated() {
                    onChanged();
                }
            };
        }
        adapter.registerDataSetObserver(observer);
        observedAdapter = adapter;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean handled = super.performItemClick(view, position, id);
        if (listener == null) return handled;
        listener.onClickFrontView(position);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downPosition != INVALID_POSITION) {
            float dx = ev.getX() - downX;
            View row = getChildAt(downPosition - getFirstVisiblePosition());
            if (row != null && Math.abs(dx) > getWidth() / 3f) {
                MotionEvent cancel = MotionEvent.obtain(ev); // a swipe is not a click
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                if (openedRow != row) closeOpenedItems();
                row.setTranslationX(dx > 0 ? getWidth() / 2f : -getWidth() / 2f);
                openedRow = row;
                if (listener != null) listener.onOpened(downPosition, dx > 0);
                downPosition = INVALID_POSITION;
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
