package com.bridara.crx;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class LeadsSelectionActivity extends ListActivity 
{
	/**
	 * The clicked row's index in this array is returned and used by MonitorActivity. Each row's
	 * label must stay unique.
	 */
	static final LeadConfig.LeadScheme[] LEAD_SCHEMES = 
		{LeadConfig.LeadScheme._EINTH, LeadConfig.LeadScheme._GOLD, LeadConfig.LeadScheme._EIGO, 
		LeadConfig.LeadScheme._THOR, LeadConfig.LeadScheme._THOR1, LeadConfig.LeadScheme._THOR2, 
		LeadConfig.LeadScheme._ALL12, LeadConfig.LeadScheme._CABR, LeadConfig.LeadScheme._CABR_TH};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

		List<String> lst = new ArrayList<String>();
		
		for(LeadConfig.LeadScheme item : LEAD_SCHEMES)
		{
			// The label is looked up by the enum's ordinal, not by this array's index.
			lst.add(LeadConfig.leadName(item.ordinal()));
		}
            
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_1, lst);
        setListAdapter(adapter);

        ListView listView = getListView();
        listView.setTextFilterEnabled(true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        super.onListItemClick(l, v, position, id);

        Intent intent = new Intent();
        Bundle extras = new Bundle();

        // The index in LEAD_SCHEMES is returned, not the scheme itself. The row's label finds it,
        // as position counts the rows left by the keyboard filter.
        int leads = 0;
        while (!LeadConfig.leadName(LEAD_SCHEMES[leads].ordinal()).equals(l.getItemAtPosition(position)))
            leads++;
        extras.putInt("leads", leads);
        intent.putExtras(extras);
        this.setResult(RESULT_OK, intent);
        finish();
    }
}
