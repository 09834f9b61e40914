/*
 * Shows a dialog for picking a province, a city and, when enabled, a county. Three CheckBoxes act
 * as tabs: checking one unchecks the others and fills a shared grid with provinces, the cities of
 * the chosen province, or the counties of the chosen city, all taken from CityManage. Tapping a
 * grid cell writes that name into the checked box and clears the lower levels. OK needs a city; it
 * then passes this dialog to confirmCallBack, which reads the choice back through getCityName,
 * getCityCode and getCity. setCity presets the boxes from a dash-separated string or a single
 * name.
 */
package ui.common;

import GalviZa.YxdDialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.CityManage;
import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import java.util.ArrayList;

/**
 * 选择城市弹出框
 *
 */
public class YxdSelectCity extends YxdDialog
{
    /**
     * The inflated content view; init also looks up the grid and CheckBoxes in it.
     */
    private View laybubble;
    private PopViewHolder view;
    /**
     * Given this dialog when OK is pressed with a city chosen.
     */
    private INotifyEvent confirmCallBack;
    /**
     * When null, setCity hides the function button; when set, it is called with this dialog before
     * dismiss.
     */
    private INotifyEvent funcCallBack;

    /**
     * setCity is not called here, so the boxes start empty and the function button keeps the
     * visibility its layout gives it until setCity runs.
     */
    public YxdSelectCity(Context context)
    {
        super(context);
        init(context,true);
    }

    /// <summary>
    /// 选择城市
    /// </summary>
    /// <param name="context">上下文(Activity)</param>
    /// <param name="canSelCounty">是否选择到县级</param>
    /// <param name="confirmCallBack">ok后事件</param>
    public YxdSelectCity(Context context,String cityName,Boolean canSelCounty,INotifyEvent confirmCallBack)
    {
        super(context);
        // init must run first because it creates the views that setCity fills, and the callbacks
        // must be set before setCity, which reads funcCallBack to show or hide the function
        // button.
        init(context,canSelCounty);
        this.confirmCallBack = confirmCallBack;
        this.funcCallBack    = null;
        setCity(cityName);
    }
    
    /// <summary>
    /// 选择到县级
    /// </summary>
    /// <param name="context">上下文(Activity)</param>
    /// <param name="confirmCallBack">ok后事件</param>
    public YxdSelectCity(Context context,String cityName,INotifyEvent confirmCallBack)
    {
        super(context);
        init(context,true);
        this.confirmCallBack = confirmCallBack;
        this.funcCallBack    = null;
        setCity(cityName);
    }

    /// <summary>
    /// 构造函数（自定义消息Dialog）
    /// </summary>
    /// <param name="context">上下文(Activity)</param>
    /// <param name="canSelCounty">是否选择到县级</param>
    /// <param name="confirmCallBack">ok后事件</param>
    /// <param name="funcCallBack">func后事件</param>
    public YxdSelectCity(Context context,String cityName,String funcName,Boolean canSelCounty,
                         INotifyEvent confirmCallBack,INotifyEvent funcCallBack)
    {
        super(context);
        init(context,canSelCounty);
        this.confirmCallBack   = confirmCallBack ;
        this.funcCallBack      = funcCallBack;
        // The function button's label comes from funcName; it only shows when funcCallBack is not
        // null.
        this.view.btnFunction.setText(funcName);
        setCity(cityName);
    }

    /// <summary>
    /// 选择到县级
    /// </summary>
    /// <param name="context">上下文(Activity)</param>
    /// <param name="confirmCallBack">ok后事件</param>
    /// <param name="funcCallBack">func后事件</param>
    public YxdSelectCity(Context context,String cityName,String funcName,
                         INotifyEvent confirmCallBack,INotifyEvent funcCallBack)
    {
        super(context);
        init(context,true);
        this.confirmCallBack   = confirmCallBack;
        this.funcCallBack      = funcCallBack;
        this.view.btnFunction.setText(funcName);
        setCity(cityName);
    }

    /// <summary>
    /// 获取城市描述，如广东省-广州市
    /// </summary>
    /// <returns></returns>
    public String getCityName()
    {
        // Empty levels are left out along with their dash, so a province-only choice returns just
        // the province name.
        StringBuilder s = new StringBuilder(view.chkbtn_province.getText());

        if (view.chkbtn_city.getText().length() > 0)
        {
            s.append("-").append(view.chkbtn_city.getText());
        }

        if (view.chkbtn_county.getText().length() > 0)
        {
            s.append("-").append(view.chkbtn_county.getText());
        }
        return s.toString();
    }

    /// <summary>
    /// 获取城市代码
    /// </summary>
    /// <returns></returns>
    public int getCityCode()
    {
        // Prefers the county, then the city, and returns 0 when neither is chosen. The lookup
        // result is returned as is; setCity treats a negative result as an unknown name.
        return (view.chkbtn_county.getText().length() > 0)?
                CityManage.CityNameToCityCode(view.chkbtn_county.getText().toString()):
               ((view.chkbtn_city.getText().length() > 0)?
                CityManage.CityNameToCityCode(view.chkbtn_city.getText().toString()) :0);
    }

    /// <summary>
    /// 获取当前选择市县级名称
    /// </summary>
    /// <returns></returns>
    public String getCity()
    {
        // Returns the county text when there is one, otherwise the city text, which is empty when
        // nothing has been chosen.
        return ((view.chkbtn_county.getText().length() > 0) ?
                 view.chkbtn_county.getText().toString() :
               ((view.chkbtn_city.getText().length() > 0) ?
                 view.chkbtn_city.getText().toString():
                 view.chkbtn_city.getText().toString()));
    }

    /// <summary>
    /// 设置选择城市
    /// </summary>
    /// <param name="value"></param>
    public void setCity(String value)
    {
        // Clearing first means a value that fails validation leaves all three boxes empty instead
        // of keeping the old choice.
        clear();

        if (null == funcCallBack)
        {
            view.btnFunction.setVisibility(View.GONE);
        }
        else
        {
            view.btnFunction.setVisibility(View.VISIBLE);
        }

        if (value != null)
        {
            // Example: a one-part value is taken as a city or county name, and the province is
            // derived from its code. A value of "Province-City-County" is checked level by level,
            // and the first level that fails stops the parse while keeping the levels above it. An
            // empty string splits into one part and is skipped by the length check.
            String[] s = value.split("-");

            //适用市、县级
            if (s.length == 1)
            {
                if (value.length() > 0)
                {
                    int i = CityManage.CityNameToCityCode(value);
                    if (i >= 0)
                    {
                        view.chkbtn_city.setText(value);
                        view.chkbtn_province.setText(CityManage.CityCodeToProvinceName(i));
                    }
                }
            }
            else
            {
                if (CityManage.StrToProvinceIndex(s[0]) >= 0)
                {
                    view.chkbtn_province.setText(s[0]);

                    if (s.length >= 2)
                    {
                        if (CityManage.CityNameToCityCode(s[1])  >= 0)
                        {
                            view.chkbtn_city.setText(s[1]);

                            if (s.length >= 3)
                            {
                                if (CityManage.StrToCountyIndex(s[2]) >= 0)
                                {
                                    view.chkbtn_county.setText(s[2]);
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    public void clear()
    {
        // After this, every box text has length zero, which getCityName, getCity, getCityCode and
        // the OK check all read as "not chosen".
        view.chkbtn_province.setText(null);
        view.chkbtn_city.setText(null);
        view.chkbtn_county.setText(null);
    }

    /**
     * Only enables or disables the county box; whether it is shown was fixed by init.
     */
    public void setCanSelCounty(boolean v)
    {
        if ((view!=null)&&(view.chkbtn_county!=null))
        {
            view.chkbtn_county.setEnabled(v);
        }
    }

    /**
     * Builds the dialog body. The buttons come from initPopView, then the grid is wired, then the
     * CheckBoxes are looked up and wired. The grid listener reads view's CheckBox fields only when
     * a cell is tapped, so it can be attached before they are assigned.
     */
    private void init(final Context context, Boolean canSelCounty)
    {
        this.laybubble = super.getLayoutInflater().inflate(R.layout.msg_selectcity_popview, null);
        this.view      = initPopView(laybubble);

        this.view.msgClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Close and cancel dismiss without calling any callback.
                dismiss();
            }
        });
        this.view.btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        this.view.btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A city is required, but the county is optional even when the county box is
                // shown.
                if (view.chkbtn_city.getText().length() == 0)
                {
                    MsgCommon.DisplayToast(context, "请选择城市");
                }
                else
                {
                    if (confirmCallBack != null)
                        confirmCallBack.exec(YxdSelectCity.this);
                    dismiss();
                }
            }
        });

        this.view.btnFunction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The function button dismisses the dialog whether or not a callback is set.
                if (funcCallBack != null)
                    funcCallBack.exec(YxdSelectCity.this);
                dismiss();
            }
        });

        view.layGridView = (LinearLayout) laybubble.findViewById(R.id.layGridView);
        view.gridView    = (GridView)     laybubble.findViewById(R.id.grid_view);
        view.gridadapter = new YxdSelectCity.YxdGridViewAdapter(context);
        view.gridView.setAdapter(view.gridadapter);
        view.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // Picking a province clears city and county and checks the city box, whose
                // listener then loads that province's cities into the grid. The final branch runs
                // for the county box, because the grid is hidden whenever no box is checked.
                if (view.chkbtn_province.isChecked())      //省
                {
                    view.chkbtn_province.setText(view.gridadapter.getdata(arg2));
                    view.chkbtn_city.setText(null);
                    view.chkbtn_county.setText(null);
                    view.chkbtn_city.setChecked(true);
                }
                else if (view.chkbtn_city.isChecked())     //市
                {
                    view.chkbtn_city.setText(view.gridadapter.getdata(arg2));
                    view.chkbtn_county.setText(null);
                }
                else           //县
                {
                    view.chkbtn_county.setText(view.gridadapter.getdata(arg2));
                }
            }
        });

        // The grid stays hidden until a box is checked.
        view.layGridView.setVisibility(View.GONE);
        // Column count depends on the window, so this runs after the grid view has been looked up.
        changeGridViewColumns();  //按屏幕宽度设置列数

        view.chkbtn_province = (CheckBox)laybubble.findViewById(R.id.chkbtn_province);
        view.chkbtn_city     = (CheckBox)laybubble.findViewById(R.id.chkbtn_city);
        view.chkbtn_county   = (CheckBox)laybubble.findViewById(R.id.chkbtn_county);

        if (canSelCounty)
            view.chkbtn_county.setVisibility(View.VISIBLE);
        else
            view.chkbtn_county.setVisibility(View.GONE);

        view.chkbtn_province.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               // The other boxes are unchecked before the grid is shown, because their listeners
               // hide the grid when unchecked; the reverse order would leave it hidden.
               if (isChecked == false) view.layGridView.setVisibility(View.GONE);
               else
               {
                   view.chkbtn_city.setChecked(false);
                   view.chkbtn_county.setChecked(false);

                   // The adapter prefers data over datalist, so the unused source must be set to
                   // null.
                   view.gridadapter.datalist = null;
                   view.gridadapter.data     = CityManage.provincelist;
                   view.layGridView.setVisibility(View.VISIBLE);
                   view.gridadapter.notifyDataSetChanged();
               }
            }
        });


        view.chkbtn_city.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked == false) view.layGridView.setVisibility(View.GONE);
                else
                {
                    // With no province chosen, a toast is shown and the box is unchecked again,
                    // which fires this listener with false and hides the grid.
                    String province = view.chkbtn_province.getText().toString();

                    if ((province == null) || (province.length() == 0))
                    {
                        MsgCommon.DisplayToast(context,"请选择省份");
                        view.chkbtn_city.setChecked(false);
                    }
                    else
                    {
                        view.chkbtn_province.setChecked(false);
                        view.chkbtn_county.setChecked(false);

                        view.gridadapter.data     = null;
                        // Loads the cities of the province text currently shown in the province
                        // box.
                        view.gridadapter.datalist = CityManage.CityList(province);
                        view.layGridView.setVisibility(View.VISIBLE);
                        view.gridadapter.notifyDataSetChanged();
                    }
                }
            }
        });

        view.chkbtn_county.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked == false) view.layGridView.setVisibility(View.GONE);
                else
                {
                    // As with the city box, a county list needs a chosen city; otherwise the box
                    // reverts and the grid hides.
                    String city = view.chkbtn_city.getText().toString();

                    if ((city == null) || (city.length() == 0))
                    {
                        MsgCommon.DisplayToast(context,"请选择城市");
                        view.chkbtn_county.setChecked(false);
                    }
                    else
                    {
                        view.chkbtn_province.setChecked(false);
                        view.chkbtn_city.setChecked(false);

                        view.gridadapter.data     = null;
                        // Loads the counties of the city text currently shown in the city box.
                        view.gridadapter.datalist = CityManage.CountysList(city);
                        view.layGridView.setVisibility(View.VISIBLE);
                        view.gridadapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // The content view wraps its contents in both directions.
        this.addContentView(laybubble, new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    //设置Grid列数
    private void changeGridViewColumns()
    {
       // One column per 160 pixels of window width, rounded down; for example, a width of 1080
       // gives 6 columns.
       int w = MsgCommon.getScreenWidth(getWindow())/160;
       view.gridView.setNumColumns(w);
    }

    /**
     * Fills only the close image and the three buttons; init assigns the grid and CheckBox fields
     * later.
     */
    private PopViewHolder initPopView(View lay)
    {
        PopViewHolder view = new PopViewHolder();
        view.msgClose    = (ImageView)lay.findViewById(R.id.msg_close);
        view.btnOk       = (Button)   lay.findViewById(R.id.msg_btnOk);
        view.btnCancel   = (Button)   lay.findViewById(R.id.msg_btnCancel);
        view.btnFunction = (Button)   lay.findViewById(R.id.msg_btnFunction);
        return view;
    }

    /**
     * Holds the dialog's child views so the listeners in init can reach them through the view
     * field.
     */
    private final static class PopViewHolder
    {
        public Button          btnOk;
        public Button          btnCancel;
        public Button          btnFunction;
        public CheckBox        chkbtn_province;
        public CheckBox        chkbtn_city;
        public CheckBox        chkbtn_county;
        public YxdGridViewAdapter gridadapter;
        public GridView        gridView;
        public LinearLayout    layGridView;
        public ImageView       msgClose;
    }

    /// <summary>
    /// gridview数据适配类
    /// </summary>
    public static class YxdGridViewAdapter extends BaseAdapter
    {
        /**
         * data holds the province array and datalist holds a city or county list; whenever data is
         * not null it takes priority in getCount, getdata and getView.
         */
        public String[]   data = null;
        public ArrayList<String> datalist = null;
        public Context context = null;
        private LayoutInflater inflater = null;

        public YxdGridViewAdapter(Context context)
        {
           this.context    = context;
           this.inflater   = LayoutInflater.from(context);
        }

       @Override
       public int getCount()
       {
           // Uses data's length when set, else datalist's size, else 0, which leaves the grid
           // empty.
           return (data == null) ? ((datalist == null) ? 0 : datalist.size()) : data.length;
       }

       @Override
       public Object getItem(int position)
       {
           // Returns the position rather than the name; callers read the name through getdata.
           return position;
       }

       @Override
       public long getItemId(int position)
       {
           return position;
       }

       /**
        * Reads the name at position from whichever source is active, and returns null when neither
        * source is set.
        */
       public String getdata(int position)
       {
           String s = null;

           if (data == null)
           {
              if (datalist != null)
              {
                  s = datalist.get(position);
              }
           }
           else if ((data != null)&&(data.length >= position))
           {
              s = data[position];
           }

           return s;
       }

       @Override
       public View getView(int position, View convertView, ViewGroup parent)
       {
           Holder holder = null;

           // Recycled cells already have a Holder as their tag, so only new cells are inflated.
           if (convertView == null)
           {
               convertView = inflater.inflate(R.layout.msg_selectcity_gridview_item ,null);
               holder      = new Holder();
               holder.tv   = (TextView)convertView.findViewById(R.id.gridview_text);
               convertView.setTag(holder);
           }
           else
           {
               holder = (Holder)convertView.getTag();
           }

           //填充
           if (data == null)
           {
              if (datalist != null)
              {
                  holder.tv.setText(datalist.get(position));
              }
              else
              {
                  holder.tv.setText(null);
              }
           }
           else
           {
              // Cells are filled from the same source that getCount counted, so positions stay
              // within range.
              holder.tv.setText(data[position]);
           }
           return convertView;
       }

        /**
         * Caches the text view of one grid cell.
         */
        public static class Holder
        {
            public TextView tv = null;
        }
    }//end
}
