/*
 * Wraps a GridView with a private BaseAdapter so callers can add cells as text, an icon and
 * attached data without writing an adapter. The constructor attaches the adapter right away. The
 * AddItem overloads resolve drawable resources through the context and append a GridItemData, and
 * notifyDataSetChanged passes the change on so the grid redraws. Every cell is a platform text row
 * with the icon above the text and a fixed height.
 */
package TorlaLin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 类名：GridView Adapter
 * 功能：快速封装
 */
public class GLGridViewAdapter {
    //每一项的高度
    int GridItemHeigth = 30;
    Context Owner = null;
    GridViewAdapter gridViewAdapter;

    public GLGridViewAdapter(Context context, GridView gridView, int ItemHeight) {
        Owner = context;
        // ItemHeight is used as the cell's layout height in raw pixels and replaces the default of
        // 30.
        GridItemHeigth = ItemHeight;
        gridViewAdapter = new GridViewAdapter(context);
        gridView.setAdapter(gridViewAdapter);
    }

    //添加子项
    public void AddItem(String item, Drawable icon, Object data) {
        GridItemData menuItemData = new GridItemData();
        menuItemData.itemName = item;
        menuItemData.icon = icon;
        menuItemData.data = data;
        gridViewAdapter.Add(menuItemData);
    }

    public void notifyDataSetChanged() {
        gridViewAdapter.notifyDataSetChanged();
    }

    //简单多载
    public void AddItem(String item, int resID, Object data) {
        Resources res = Owner.getResources();
        // An unknown resource id makes getDrawable throw Resources.NotFoundException.
        Drawable drawable = res.getDrawable(resID);
        AddItem(item,drawable,data);
    }
    //简单多载
    public void AddItem(String item, int resID) {
        Resources res = Owner.getResources();
        Drawable drawable = res.getDrawable(resID);
        AddItem(item,drawable,null);
    }
    //简单多载
    public void AddItem(String item) {
        AddItem(item,null,null);
    }
    //简单多载
    public void AddItem(int resID) {
        Resources res = Owner.getResources();
        Drawable drawable = res.getDrawable(resID);
        // Creates a cell with only an icon: itemName and data stay null.
        AddItem(null,drawable,null);
    }

    //获取item
    public GridItemData getItem(int ItemIndex){
        // Returns the stored GridItemData object itself, so callers can read the data they
        // attached. An index out of range throws.
        return (GridItemData) gridViewAdapter.getItem(ItemIndex);
    }

    private class GridViewAdapter extends BaseAdapter {
        LayoutInflater inflater;
        ArrayList<GridItemData> Menus;

        //构造函数
        public GridViewAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            Menus = new ArrayList<GridItemData>();
        }

        @Override
        public int getCount() {
            return Menus.size();
        }

        @Override
        public Object getItem(int position) {
            return Menus.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // The row is inflated with a null parent, so the layout's own params are
                // discarded. The AbsListView params set below supply the width and height instead.
                view = inflater.inflate(android.R.layout.simple_expandable_list_item_1, null);
            }
            TextView TV = (TextView) view.findViewById(android.R.id.text1);
            String str = Menus.get(position).itemName;
            Drawable drawable = Menus.get(position).icon;
            if (str!=null){
                TV.setText(str);
            }
            //居中对齐
            TV.setPadding(5,5,5,5);
            TV.setGravity(Gravity.CENTER);
            TV.setBackgroundResource(android.R.color.holo_blue_dark);
            if (drawable!=null) {
                // setCompoundDrawables needs bounds, which are set to the drawable's minimum size.
                // Placing it in the top slot puts the icon above the text.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                TV.setCompoundDrawables(null, drawable, null, null);
            }
            //设置高度
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GridItemHeigth);
            view.setLayoutParams(lp);
            return view;
        }

        public void Add(GridItemData item) {
            Menus.add(item);
        }
    }

    //数据项
    public class GridItemData {
        /**
         * The grid never displays data. It only lets callers attach their own object and read it
         * back through getItem.
         */
        public String itemName;
        public Drawable icon;
        public Object data;
    }
}
