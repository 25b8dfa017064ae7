package fr.valbenor.stereoscope;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are dragged by their thumbnail: released over another row the dragged row
 * moves there (DropListener), released past three quarters of the width it is removed
 * (RemoveListener). Any other touch is the list's own.
 */
public class DragNDropListView extends ListView {
	private DropListener mDropListener = null;
	private RemoveListener mRemoveListener = null;
	private DragListener mDragListener = null;
	private int mFrom = INVALID_POSITION;
	private View mDragView = null;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition(x, y);
			View row = getChildAt(position - getFirstVisiblePosition());
			if (position != INVALID_POSITION && row != null && onThumbnail(row, x, y)) {
				mFrom = position;
				mDragView = row;
				if (mDragListener != null)
					mDragListener.onStartDrag(row);
				return true;
			}
		}
		if (mDragView == null)
			return super.onTouchEvent(ev);

		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (mDragListener != null)
					mDragListener.onDrag(x, y, this);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (x > getWidth() * 3 / 4) {
					if (mRemoveListener != null)
						mRemoveListener.onRemove(mFrom);
				} else {
					int to = pointToPosition(x, y);
					// Below the last row, the row goes to the end.
					if (to == INVALID_POSITION)
						to = getCount() - 1;
					if (mDropListener != null)
						mDropListener.onDrop(mFrom, to);
				}
				if (mDragListener != null)
					mDragListener.onStopDrag(mDragView);
				mDragView = null;
				mFrom = INVALID_POSITION;
				break;
		}
		return true;
	}

	/** Whether the list point x,y lies on the row's thumbnail. */
	private boolean onThumbnail(View row, int x, int y) {
		View img = row.findViewById(R.id.img);
		if (img == null)
			return false;
		Rect r = new Rect();
		img.getHitRect(r);
		r.offset(row.getLeft(), row.getTop());
		return r.contains(x, y);
	}
}
