/*
 * Shows the app's call log in three tabs and lets the user clear parts of it. selectTab recolors
 * the tab headers and starts a LoadTask. The task opens a CallLogDb on the UI thread, trims and
 * queries the table in the background, then swaps the result into the shared adapter and closes
 * the database. Options-menu items 2 to 5 start a ClearTask, which deletes one category and then
 * reselects the All tab so the list reloads. Tapping a row hands its name and number to the Main
 * activity.
 */
package com.zalmerel.dialer.dialpad;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerel.dialer.Main;
import com.zalmerel.dialer.R;
import com.zalmerel.dialer.calllog.CallEntry;
import com.zalmerel.dialer.calllog.CallLogAdapter;
import com.zalmerel.dialer.calllog.CallLogDb;

import java.util.Vector;

// Tab indexes: 0 = all calls, 1 = dialed calls, 2 = missed calls.
public class CallLogFragment extends Fragment implements View.OnClickListener
{

    /**
     * Created in onActivityCreated. LoadTask results go only to this adapter and are dropped while
     * it is null.
     */
    private CallLogAdapter adapter = null;
    private ListView logList;
   
    private LinearLayout allLayout;
    private LinearLayout dialedLayout;
    private LinearLayout missedLayout;
    
    private TextView allTitle;
    private TextView dialedTitle;
    private TextView missedTitle;
    
    private View allState;
    private View dialedState;
    private View missedState;

    /**
     * Index of the highlighted tab; onClick uses it to avoid reloading the tab already shown.
     */
    private int selectedTab = 0;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.calllog_fragment, container, false);
    }
    
    /**
     * One-shot loader. onPreExecute shows the dialog and opens the database on the UI thread,
     * doInBackground trims and queries, and onPostExecute updates the adapter and closes the
     * database. Each load needs a new instance.
     */
    public final class LoadTask extends AsyncTask<Integer, Integer, Object>
    {
    	private Context context;
    	private ProgressDialog progressDialog;
    	private CallLogDb database;

        public LoadTask(Context context) 
        {
         	this.context = context;

        	// Not cancelable, so the list stays blocked until onPostExecute dismisses the dialog.
        	progressDialog = new ProgressDialog(this.context);
        	progressDialog.setMessage("Loading...");
        	progressDialog.setCancelable(false);
        }

        protected final Object doInBackground(Integer... args) 
        {
        	// args[0] is the tab index. The trim below runs on every load: in SQLite, LIMIT -1
        	// means no limit, so with OFFSET 500 the subquery selects every row after the 500
        	// newest by date.
        	int type = args[0];
        	
        	// Keep only the newest 500 entries
        	if (database.database != null)
        	    database.database.delete("calllog", "_id IN (SELECT _id FROM calllog ORDER BY date DESC LIMIT -1 OFFSET 500)", null); 
        	
        	// Each query returns null when the database did not open, and an unknown index also
        	// yields null.
        	switch (type)
        	{
        	    case 0:
        	        return database.getLastCalls();
        	    case 1:
        	        return database.getDialedCalls();
        	    case 2:
        	        return database.getMissedCalls(); 
        	    default:
        	        break;
        	}
        	
			return null;
        }

        protected final void onPostExecute(Object result) 
        {
            // The result is the Vector returned by doInBackground, or null.
            Vector<CallEntry> entries = (Vector<CallEntry>)result;

            progressDialog.cancel();
            
            // A null result leaves the previous rows on screen.
            if (entries != null)
            {
            	if (adapter != null)
            	{
            		adapter.entries = entries;
            		adapter.notifyDataSetChanged();
            	}
            }
            
            // Closed here, after the background work, so the connection opened in onPreExecute
            // lasts for the whole task.
            database.close();
        }
        
        @Override
        public final void onPreExecute()
        {
        	super.onPreExecute();
        	
        	progressDialog.show();

        	database = new CallLogDb(context);
        	
        	// A failed open is only logged. database.database then stays null, the trim is skipped
        	// and the query returns null.
        	try
            {
                database.open();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Follows the same open and close pattern as LoadTask, but shows no progress dialog.
     */
    public final class ClearTask extends AsyncTask<Integer, Integer, Object>
    {       
    	private Context context;
        private CallLogDb database;

        public ClearTask(Context context) 
        {
        	this.context = context;
        }

        // The mode is the id of the selected menu item
        protected final Object doInBackground(Integer... args) 
        {
            int mode = args[0];
            
            switch(mode)
            {
                // Mode 2 deletes every row.
                case 2:
                    database.clearAll();
                    break;
                case 3:
                    // Mode 3 deletes outgoing calls with duration above zero, the same rows the
                    // Dialed tab lists. The ORDER BY inside the subquery does not change which
                    // rows match.
                    if (database.database != null)
                        database.database.delete("calllog", "_id IN (SELECT _id FROM calllog WHERE type == " 
                            + Calls.OUTGOING_TYPE + " AND duration > 0 ORDER BY date DESC )", null);
                    break;
                case 5:
                    if (database.database != null)
                        database.database.delete("calllog", "_id IN (SELECT _id FROM calllog WHERE type == " 
                            + Calls.MISSED_TYPE + " ORDER BY date DESC )", null);
                    break;
                // Mode 4 deletes incoming calls, which have no tab of their own but appear under
                // All. Any other mode deletes nothing.
                case 4:
                    if (database.database != null)
                        database.database.delete("calllog", "_id IN (SELECT _id FROM calllog WHERE type == " 
                            + Calls.INCOMING_TYPE + " ORDER BY date DESC )", null);
                    break;
            }
            
            return null; 
        }

        @Override
        protected final void onPostExecute(Object result) 
        {
            database.close();
            
            // Reselecting All starts a fresh LoadTask, so the list reflects the deletion even when
            // All was already shown.
            selectTab(0);
        }
        
        @Override
        public final void onPreExecute()
        {
        	super.onPreExecute();
        	
        	database = new CallLogDb(context);
        	
        	try
            {
                database.open();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        
    }
    
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
    	super.onCreateOptionsMenu(menu, inflater);
    	
        // Item ids 2 to 5 are the mode values ClearTask switches on.
        menu.add(0, 2, 0, "Clear All");
        menu.add(0, 3, 0, "Clear Dialed");
        menu.add(0, 4, 0, "Clear Received");
        menu.add(0, 5, 0, "Clear Missed");
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) 
    {
        // Each handled id starts a new ClearTask with the same value. Other ids return false so
        // other handlers can take them.
        switch (item.getItemId()) 
        {
        case 2:
        	new ClearTask(getActivity()).execute(2);
          return true;
        case 3:
           new ClearTask(getActivity()).execute(3);
          return true;
        case 4:
            new ClearTask(getActivity()).execute(4);
          return true;
        case 5:
            new ClearTask(getActivity()).execute(5);
          return true;
        }
        
        return false;
    }
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) 
    {
    	 super.onActivityCreated(savedInstanceState);
    	 
    	  // Keeps this fragment instance, and its fields, across configuration changes.
    	  setRetainInstance(true);

    	  
    	  // Without this, onCreateOptionsMenu is not called for this fragment.
    	  setHasOptionsMenu(true);
    	  
        logList = (ListView)getView().findViewById(R.id.log_list);
        
        logList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Reads the row's displayed text, not entries. Example: an entry with no name and
                // number 555 shows 555 in both views, so name equals number and is cleared before
                // submitContact.
                TextView numberView = (TextView) view.findViewById(R.id.number);
                TextView nameView = (TextView) view.findViewById(R.id.line1);
                
                String number = numberView.getText().toString().trim();
                String name = nameView.getText().toString().trim();
                
                if (name.equals(number))
                    name = "";
                
                Main act = (Main)getActivity();
                act.submitContact(name, number, 1);
            }
        });
                
        // The adapter must exist before selectTab(0) below, because that call's LoadTask fills it.
        adapter = new CallLogAdapter(getActivity());
        logList.setAdapter(adapter);
        
        allLayout = (LinearLayout)getView().findViewById(R.id.allLog);
        dialedLayout = (LinearLayout)getView().findViewById(R.id.dialedLog);
        missedLayout = (LinearLayout)getView().findViewById(R.id.missedLog);
        
        allTitle = (TextView)getView().findViewById(R.id.callLogTitleAll);
        dialedTitle = (TextView)getView().findViewById(R.id.callLogTitleDialed);
        missedTitle = (TextView)getView().findViewById(R.id.callLogTitleMissed);
        
        allState = getView().findViewById(R.id.callLogStateAll);
        dialedState = getView().findViewById(R.id.callLogStateDialed);
        missedState = getView().findViewById(R.id.callLogStateMissed);
        
        
        allLayout.setOnClickListener(this);
        dialedLayout.setOnClickListener(this);
        missedLayout.setOnClickListener(this);
        
        selectTab(0);
        
    }
    
    /**
     * Colors all three headers. The chosen tab gets callog_selected for both its title and state
     * bar and starts a LoadTask for its index; the other two get the unselected colors. An index
     * outside 0 to 2 dims all three and loads nothing.
     */
    public final void selectTab(int tabId)
    {
        selectedTab = tabId;
        
        for (int i=0;i<3;++i)
        {
            int stateColor;
            int textColor;
            
            if (tabId == i)
            {
                stateColor = getResources().getColor(R.color.callog_selected);
                
                if (i == 0)
                {
                    allTitle.setTextColor(stateColor); 
                    allState.setBackgroundColor(stateColor);
                    
                    
                    new LoadTask(getActivity()).execute(Integer.valueOf(0));
                }
                else if (i == 1)
                {
                    dialedTitle.setTextColor(stateColor); 
                    dialedState.setBackgroundColor(stateColor);
                        
                    new LoadTask(getActivity()).execute(Integer.valueOf(1));
                   
                }
                else if (i == 2)
                {
                    missedTitle.setTextColor(stateColor); 
                    missedState.setBackgroundColor(stateColor);
                        
                    new LoadTask(getActivity()).execute(Integer.valueOf(2));
                }
            }
            else
            {
                stateColor = getResources().getColor(R.color.callog_unselected);
                textColor = getResources().getColor(R.color.callog_unselected_text);
                
                if (i == 0)
                {
                    allTitle.setTextColor(textColor); 
                    allState.setBackgroundColor(stateColor);
                }
                else if (i == 1)
                {
                    dialedTitle.setTextColor(textColor);
                    dialedState.setBackgroundColor(stateColor);
                }
                else if (i == 2)
                {
                    missedTitle.setTextColor(textColor);
                    missedState.setBackgroundColor(stateColor);
                }
            }
        }
    }
    
    @Override
    public void onClick(View v) 
    {
        
        switch(v.getId())
        {
            case R.id.allLog:
                // Tapping the tab already selected does nothing, so the list is not reloaded.
                // ClearTask calls selectTab directly and so bypasses this check.
                if (selectedTab != 0)
                {
                    selectTab(0);
                }
                break;
            case R.id.dialedLog:
                if (selectedTab != 1)
                {
                    selectTab(1);
                }
                break;
            case R.id.missedLog:
                if (selectedTab != 2)
                {
                    selectTab(2);
                }
                break;
        }
    }
    
}
