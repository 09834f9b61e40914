/*
 * Dialog that lets the user pick any number of cities from CityManage's province and city lists.
 * selected is the one shared state: the constructor seeds it, child clicks toggle single cities,
 * province checkboxes add or drop whole provinces, and Reset empties it. Every change calls
 * notifyDataSetChanged, so the checkboxes and per-province counts are redrawn from it. OK passes
 * the dialog itself to the callback, which reads the result through getSelectCityName before the
 * dialog is dismissed.
 */
package ui.common;

import GalviZa.YxdDialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.CityManage;
import gxt.common.INotifyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选城市弹出框: provinces as groups, their cities as children. The chosen cities are kept in the
 * order they were picked and given back joined by commas, e.g. "上海,北京".
 */
public class YxdCityMultipleSelect extends YxdDialog
{
    /**
     * Picking order without duplicates; every change to it is followed by a redraw.
     */
    private final List<String> selected = new ArrayList<String>();
    private final CityAdapter adapter;

    public YxdCityMultipleSelect(Context context, String cityNames, final INotifyEvent confirmCallBack)
    {
        super(context);
        // Names the city table does not know are dropped from the starting selection.
        if (cityNames != null)
            for (String s : cityNames.split(","))
                if (CityManage.CityNameToCityCode(s.trim()) >= 0 && !selected.contains(s.trim()))
                    selected.add(s.trim());

        View lay = getLayoutInflater().inflate(R.layout.msg_citymultipleselect_popview, null);
        // One listener serves both the close icon and Cancel: they dismiss without calling the
        // callback.
        View.OnClickListener close = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        };
        lay.findViewById(R.id.msg_close).setOnClickListener(close);
        lay.findViewById(R.id.msg_btnCancel).setOnClickListener(close);
        lay.findViewById(R.id.msg_btnReset).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reset only empties the choice; the dialog stays open.
                selected.clear();
                adapter.notifyDataSetChanged();
            }
        });
        // An empty choice is confirmed too: it clears the route.
        lay.findViewById(R.id.msg_btnOk).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The callback runs before dismiss and gets this dialog, so it can read
                // getSelectCityName.
                if (confirmCallBack != null)
                    confirmCallBack.exec(YxdCityMultipleSelect.this);
                dismiss();
            }
        });

        ExpandableListView lst = (ExpandableListView) lay.findViewById(R.id.lstView);
        adapter = new CityAdapter();
        lst.setAdapter(adapter);
        lst.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // Toggle: remove returns false when the city was not chosen, and the city is then
                // added at the end of the order.
                String city = adapter.getChild(groupPosition, childPosition);
                if (!selected.remove(city))
                    selected.add(city);
                adapter.notifyDataSetChanged();
                // Returning true marks the click as handled.
                return true;
            }
        });

        addContentView(lay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public String getSelectCityName()
    {
        StringBuilder s = new StringBuilder();
        for (String city : selected)
            s.append(s.length() > 0 ? "," : "").append(city);
        return s.toString();
    }

    private class CityAdapter extends BaseExpandableListAdapter
    {
        /**
         * Built once from provincelist, so group i always holds the cities of provincelist[i].
         */
        private final List<List<String>> citys = new ArrayList<List<String>>();

        CityAdapter()
        {
            for (String province : CityManage.provincelist)
                citys.add(CityManage.CityList(province));
        }

        @Override
        public int getGroupCount()
        {
            return citys.size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return citys.get(groupPosition).size();
        }

        @Override
        public String getGroup(int groupPosition)
        {
            return CityManage.provincelist[groupPosition];
        }

        @Override
        public String getChild(int groupPosition, int childPosition)
        {
            return citys.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Ids are only positions, so a child id is unique within its group only.
            return childPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        /**
         * Counts how many of the province's cities are chosen; used for the "(n)" suffix and for
         * the checkbox.
         */
        private int selectedCount(int groupPosition)
        {
            int n = 0;
            for (String city : citys.get(groupPosition))
                if (selected.contains(city)) n++;
            return n;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.msg_citymultipleselect_group_item, parent, false);
            // E.g. two chosen cities in a province show its name followed by " (2)"; none shows
            // the bare name.
            int n = selectedCount(groupPosition);
            ((TextView) convertView.findViewById(R.id.groupText)).setText(
                    n > 0 ? getGroup(groupPosition) + " (" + n + ")" : getGroup(groupPosition));
            CheckBox chk = (CheckBox) convertView.findViewById(R.id.groupCheckBox);
            // The province box is checked only when every city in it is chosen.
            chk.setChecked(n == getChildrenCount(groupPosition));
            // Checking the province picks all its cities; unchecking drops them all.
            chk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The listener is set anew on each bind because a reused view may belong to
                    // another province. removeAll runs before addAll, so no city is doubled and
                    // the whole province moves to the end of the order.
                    List<String> list = citys.get(groupPosition);
                    selected.removeAll(list);
                    if (((CheckBox) v).isChecked())
                        selected.addAll(list);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.msg_citymultipleselect_child_item, parent, false);
            CheckBox chk = (CheckBox) convertView.findViewById(R.id.childText);
            String city = getChild(groupPosition, childPosition);
            chk.setText(city);
            // The checkbox only shows the state; the toggle itself happens in onChildClick.
            chk.setChecked(selected.contains(city));
            return convertView;
        }
    }
}
