/*
 * Backs an expandable list with a list of groups. Each group holds one group object and a child
 * list that is created only when the first child is added. Callers set layout ids and GetViewCall
 * callbacks through chained setters and fill the data with AddGroup and AddChild. When rows are
 * drawn, the adapter inflates a row or reuses convertView and passes the row and its data object
 * to the matching callback for binding.
 */
package TorlaLin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

/**
 * 可折叠列表
 */
@SuppressWarnings("All")
public class GLExpandableListAdapter extends BaseExpandableListAdapter {
    LayoutInflater mInflater;                        //布局填充器
    ArrayList<GroupListData> groupListDatas = null;   //全组数据
    Context Owner = null;
    //Get View 回调
    GetViewCall GroupGetView = null,
            ChildGetView = null;
    //Layout id
    int GroupResID,
            ChildResID;

    //构造函数
    public GLExpandableListAdapter(Context context) {
        super();
        groupListDatas = new ArrayList<GroupListData>();
        Owner = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return groupListDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int ChildCount = 0;
        GroupListData groupListData = groupListDatas.get(groupPosition);
        // A group that has not received any child still has a null list, and it reports zero
        // children.
        if (groupListData.ChildDatas != null) {
            ChildCount = groupListData.ChildDatas.size();
        }
        return ChildCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupListDatas.get(groupPosition).GroupData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupListDatas.get(groupPosition).ChildDatas.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is the group's index, and a child id is its index within its group, so
        // child ids repeat across groups.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // GroupResID stays 0 until setGroupLayout is called, so the layout must be set before
            // the list first draws. The same applies to ChildResID.
            convertView = mInflater.inflate(GroupResID, parent, false);
        }
        Object object = groupListDatas.get(groupPosition).GroupData;
        // Without a callback, the inflated row is returned unbound.
        if (GroupGetView != null) {
            GroupGetView.GetViewCall(convertView, object);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(ChildResID, parent, false);
        }
        // A group with a null child list gives the callback null data instead of throwing.
        Object object = null;
        GroupListData groupListData = groupListDatas.get(groupPosition);
        if (groupListData.ChildDatas != null) {
            object = groupListDatas.get(groupPosition).ChildDatas.get(childPosition);
        }
        if (ChildGetView != null) {
            ChildGetView.GetViewCall(convertView, object);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    //GetView 回调委托
    public interface GetViewCall {
        void GetViewCall(View ItemView, Object data);
    }

    /**
     * An inner, non-static class. Instances here are created only by AddGroup.
     */
    public class GroupListData {
        Object GroupData;
        ArrayList<Object> ChildDatas;
    }

    //设置组视图获取回调
    public GLExpandableListAdapter setGroupGetView(GetViewCall getViewCall) {
        GroupGetView = getViewCall;
        return this;
    }

    //设置子项视图获取回调
    public GLExpandableListAdapter setChildGetView(GetViewCall getViewCall) {
        ChildGetView = getViewCall;
        return this;
    }

    //设置组视图布局
    public GLExpandableListAdapter setGroupLayout(int LayoutID) {
        GroupResID = LayoutID;
        return this;
    }

    //设置子项视图布局
    public GLExpandableListAdapter setChildLayout(int LayoutID) {
        ChildResID = LayoutID;
        return this;
    }

    //添加组
    public void AddGroup(Object object) {
        GroupListData groupListData = new GroupListData();
        groupListData.GroupData = object;
        groupListDatas.add(groupListData);
    }

    //添加子项数据到对应的组
    public void AddChild(Object group, Object child) {
        //按组数据查找组的位置
        int i = -1;
        // Finds the group by equals, where null matches null group data, and takes the first
        // match. If two groups hold equal data, children always go to the one with the lower
        // index.
        for (int index = 0; index < groupListDatas.size(); index++) {
            Object groupData = groupListDatas.get(index).GroupData;
            if (group == null ? groupData == null : group.equals(groupData)) {
                i = index;
                break;
            }
        }
        // When no group matches, i stays -1 and the child is dropped without an error.
        AddChild(i, child);
    }

    //添加子项数据到对应的组
    public void AddChild(int groupindex, Object child) {
        // A negative index is ignored, while an index past the end throws from ArrayList.get.
        if (groupindex >= 0) {
            GroupListData groupListData = groupListDatas.get(groupindex);
            if (groupListData != null) {
                // The child list is created on the first AddChild, which is why the getters check
                // for null.
                if (groupListData.ChildDatas == null) {
                    groupListData.ChildDatas = new ArrayList<Object>();
                }
                groupListData.ChildDatas.add(child);
            }
        }
    }

}
