package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's LinearLayoutManager, scrolling the ListView of the
 * RecyclerView stand-in it is set on.
 */
public class LinearLayoutManager
{
	private RecyclerView recyclerView;

	public LinearLayoutManager(Context context)
	{
	}

	void setRecyclerView(RecyclerView recyclerView)
	{
		this.recyclerView = recyclerView;
	}

	/** Shows the row at position first; a position outside the list is ignored. */
	public void scrollToPosition(int position)
	{
		if (recyclerView != null)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null && position >= 0 && position < adapter.getItemCount())
			{
				recyclerView.setSelection(position);
			}
		}
	}

	/** The position of the first row shown whole, or NO_POSITION when there is none. */
	public int findFirstCompletelyVisibleItemPosition()
	{
		if (recyclerView != null)
		{
			int top = recyclerView.getPaddingTop();
			int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
			for (int i = 0; i < recyclerView.getChildCount(); i++)
			{
				View child = recyclerView.getChildAt(i);
				if (child.getTop() >= top && child.getBottom() <= bottom)
				{
					return recyclerView.getFirstVisiblePosition() + i;
				}
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
