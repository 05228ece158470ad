package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Stand-in for the support library's RecyclerView, as a framework ListView: the Adapter is a
 * BaseAdapter that creates its rows through onCreateViewHolder and fills them through
 * onBindViewHolder, and the rows are the list's children.
 */
public class RecyclerView extends ListView
{
	public static final int NO_POSITION = -1;

	public RecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** The list lays its rows out the same way whatever the hint. */
	public void setHasFixedSize(boolean hasFixedSize)
	{
	}

	public void setLayoutManager(LinearLayoutManager layoutManager)
	{
		layoutManager.setRecyclerView(this);
	}

	public void setAdapter(Adapter adapter)
	{
		super.setAdapter(adapter);
	}

	@Override
	public Adapter getAdapter()
	{
		return (Adapter) super.getAdapter();
	}

	public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter
	{
		public abstract int getItemCount();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		@Override
		public final int getCount()
		{
			return getItemCount();
		}

		@Override
		public long getItemId(int position)
		{
			// The position, where the library's Adapter gives NO_ID unless overridden.
			return position;
		}

		/** A row view keeps its holder as its tag, so a recycled row is bound again. */
		@Override
		@SuppressWarnings("unchecked")
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			VH holder;
			if (convertView != null)
			{
				holder = (VH) convertView.getTag();
			}
			else
			{
				holder = onCreateViewHolder(parent, getItemViewType(position));
				holder.itemView.setTag(holder);
			}
			holder.position = position;
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}

	public abstract static class ViewHolder
	{
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView)
		{
			this.itemView = itemView;
		}

		/** The position the row was last bound to, or NO_POSITION before that. */
		public final int getAdapterPosition()
		{
			return position;
		}
	}
}
