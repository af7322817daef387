/*
 * Supplies the saved PCs to a list widget and shows each one as a MonitoredPCListItem. It reads
 * them from the repository only once, in the constructor, so PCs saved later don't show up until a
 * new adapter is made.
 */
package com.RalleMex.Android.ScreenWatcher.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.RalleMex.Android.ScreenWatcher.Controls.MonitoredPCListItem;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettings;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettingsRepository;

import java.util.List;

public class MonitoredPCsAdapter extends BaseAdapter
{
    List<MonitoredPcSettings> pcs;

    public MonitoredPCsAdapter(Context context)
    {
        loadMonitoredPCs(context);
    }

    private void loadMonitoredPCs(Context context)
    {
        MonitoredPcSettingsRepository repository = new MonitoredPcSettingsRepository(context);
        pcs = repository.GetAll();
    }

    @Override
    public int getCount()
    {
        return pcs.size();
    }

    @Override
    public Object getItem(int i)
    {
        return pcs.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Returns the database id as the item id, so list ids match the ids GetById takes.
        return pcs.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // The recycled view is cast directly, so every view handed back must be a
        // MonitoredPCListItem; a reused item is rebound with setPc instead of being rebuilt.
        MonitoredPCListItem item = (MonitoredPCListItem)view;
        MonitoredPcSettings pc = pcs.get(i);
        if(item == null)
            item = new MonitoredPCListItem(viewGroup.getContext(), pc);
        else
            item.setPc(pc);

        return item;
    }
}
