/*
 * Binds the entries vector to list rows. Callers replace entries and call notifyDataSetChanged.
 * getView inflates each row once, caches its views in a ViewHolder tag, and fills in the name,
 * number, duration, relative date and call-type icon for the position.
 */
package com.zalmerel.dialer.calllog;

import android.content.Context;
import android.provider.CallLog.Calls;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerel.dialer.R;

import java.util.Vector;

public final class CallLogAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    
    /**
     * Set directly by callers; null counts as an empty list.
     */
    public Vector<CallEntry> entries;
    
    public CallLogAdapter(Context context) 
    {
    	inflater = LayoutInflater.from(context);
    	entries = null;
    }
    
	@Override
	public final int getCount()
	{
		if (entries != null)
			return entries.size();
		return 0;
	}

	/**
	 * Rows are read straight from entries, so getItem returns null and getItemId returns 0.
	 */
	@Override
	public final Object getItem(int position)
	{
		return null;
	}

	@Override
	public final long getItemId(int position)
	{
		return 0;
	}

	@Override
	public final View getView(int position, View listView, ViewGroup parent)
	{
		ViewHolder holder = new ViewHolder();
		
		if (entries == null)
		    return null;
		
		// Reuses the recycled row's ViewHolder. The four text views are cleared next because a
		// recycled row still holds the previous entry's text.
		if (listView == null)
		{
			listView = inflater.inflate(R.layout.call_list, null);
			holder.nameView = (TextView) listView.findViewById(R.id.line1);
			holder.durationView = (TextView) listView.findViewById(R.id.duration);
			holder.numberView = (TextView) listView.findViewById(R.id.number);
			holder.dateView = (TextView) listView.findViewById(R.id.date);
			holder.iconView = (ImageView) listView.findViewById(R.id.call_type_icon);
			
			listView.setTag(holder);
		}
		else
		    holder = (ViewHolder) listView.getTag();
		
		holder.nameView.setText("");
		holder.durationView.setText("");
		holder.numberView.setText("");
		holder.dateView.setText("");
		
		long date = entries.elementAt(position).date;
		long duration = entries.elementAt(position).duration;
		int type = entries.elementAt(position).type;
		String name = entries.elementAt(position).name;
		String number = entries.elementAt(position).number;

		// An empty name makes the number the row title.
		if (!name.equals(""))
			holder.nameView.setText(name);
		else
			holder.nameView.setText(number);
		
		// duration is in milliseconds. Example: 3725000 ms is 3725 s, which is 1 hour, 2 minutes
		// and 5 seconds, shown as "01:02:05".
		long dr_seconds = duration/1000;
	    long dr_hours = dr_seconds / (60*60);
	    dr_seconds -= dr_hours*(60*60);
	    long dr_minutes = dr_seconds / (60);
	    dr_seconds -= dr_minutes*(60);
	    
		holder.durationView.setText(String.format("%02d:%02d:%02d", dr_hours, dr_minutes, dr_seconds));
		// Shows the time relative to now, abbreviated, at minute resolution.
		holder.dateView.setText(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
		
		// Types other than these three set no icon, so a reused row keeps its earlier icon.
		switch (type)
		{
			case Calls.INCOMING_TYPE:
				holder.iconView.setImageResource(android.R.drawable.sym_call_incoming);
				break;
			case Calls.OUTGOING_TYPE:
				holder.iconView.setImageResource(android.R.drawable.sym_call_outgoing);
				
				break;
			case Calls.MISSED_TYPE:
				holder.iconView.setImageResource(android.R.drawable.sym_call_missed);
				break;
		}
		
		// The number line is filled only when it differs from the title, so a row titled by its
		// number shows it once.
		if (!number.equals(name))
		    holder.numberView.setText(number);
		
		
		return listView;
	}
	
   public static final class ViewHolder
    {
        TextView nameView;
        TextView durationView;
        TextView numberView;
        TextView dateView;
        
        ImageView iconView;
    }

}
