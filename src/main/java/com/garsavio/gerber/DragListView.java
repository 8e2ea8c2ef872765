package com.garsavio.gerber;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place or slid sideways off the list. A long press
 * picks a row up; a copy of it follows the finger. Lifting the finger reports the move to the drop
 * listener, or, when the row was slid more than half the width sideways, the removal to the remove
 * listener. The listeners change the data; moveItem and removeItem then keep the checked row in
 * step.
 */
public class DragListView extends ListView implements AdapterView.OnItemLongClickListener {

    public interface DropListener {
        void onMove(int from, int to);
    }

    public interface RemoveListener {
        void onRemove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;

    private final Paint dragPaint = new Paint();
    /** Position of the row being dragged, or -1 when no drag is on. */
    private int dragFrom = -1;
    private int dragTo = -1;
    private Bitmap dragImage;
    private float downX, downY, touchX, touchY, grabOffsetY;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(0xa0);
        setOnItemLongClickListener(this);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    /**
     * Called after the data moved from one position to another: the checked row follows the data.
     */
    public void moveItem(int from, int to) {
        int checked = getCheckedItemPosition();
        if (checked != INVALID_POSITION) {
            if (checked == from) {
                checked = to;
            } else if (from < checked && checked <= to) {
                checked--;
            } else if (to <= checked && checked < from) {
                checked++;
            }
            setItemChecked(checked, true);
        }
        invalidateViews();
    }

    /**
     * Called after the data at a position was removed: the check goes with it, and a checked row
     * below moves up by one.
     */
    public void removeItem(int which) {
        int checked = getCheckedItemPosition();
        if (checked == which) {
            clearChoices();
        } else if (checked != INVALID_POSITION && checked > which) {
            setItemChecked(checked - 1, true);
        }
        invalidateViews();
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        dragImage = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(dragImage));
        grabOffsetY = downY - view.getTop();
        touchX = downX;
        touchY = downY;
        dragFrom = dragTo = position;
        invalidate();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        return dragFrom >= 0 || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom < 0) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchX = ev.getX();
                touchY = ev.getY();
                dragTo = positionAt(touchY);
                // Near the top or bottom edge the list scrolls so that far rows can be reached.
                int edge = getHeight() / 8;
                if (touchY < edge) {
                    smoothScrollBy(-edge / 2, 50);
                } else if (touchY > getHeight() - edge) {
                    smoothScrollBy(edge / 2, 50);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int from = dragFrom, to = positionAt(ev.getY());
                boolean slidOff = Math.abs(ev.getX() - downX) > getWidth() * 0.5f;
                endDrag(ev);
                if (slidOff) {
                    if (removeListener != null) {
                        removeListener.onRemove(from);
                    }
                } else if (to != from && dropListener != null) {
                    dropListener.onMove(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(ev);
                break;
        }
        return true;
    }

    /**
     * The row under y; above the first row gives the first position, below the last the last one.
     */
    private int positionAt(float y) {
        int position = pointToPosition(getWidth() / 2, (int) y);
        if (position == INVALID_POSITION) {
            position = y < 0 || getChildCount() == 0 || y < getChildAt(0).getTop()
                    ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        return Math.max(0, Math.min(position, getCount() - 1));
    }

    private void endDrag(MotionEvent ev) {
        dragFrom = dragTo = -1;
        if (dragImage != null) {
            dragImage.recycle();
            dragImage = null;
        }
        // The list itself still waits for the end of the long press; a cancel resets its state.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragFrom >= 0 && dragImage != null) {
            // A bar marks the slot the row would drop into, and the row copy follows the finger.
            View target = getChildAt(dragTo - getFirstVisiblePosition());
            if (target != null) {
                float y = dragTo > dragFrom ? target.getBottom() : target.getTop();
                canvas.drawRect(0, y - 2, getWidth(), y + 2, dragPaint);
            }
            canvas.drawBitmap(dragImage, touchX - downX, touchY - grabOffsetY, dragPaint);
        }
    }
}
