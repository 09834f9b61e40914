/*
 * Keeps a user's friend list both in memory and in a local SQLite database, and shows it in a list
 * view. The constructor first calls the subclass hook OnInitFriend, then opens the database
 * through DBHelper, then appends the rows joined from userinfo and friends for the given uid to
 * the shared friend list. addFriend, addUserInfo, updateFriendNickName and deleteFriend change the
 * database and that list together, and some of them call setFriendChange or doDataChange so
 * subclasses can react. FirendListViewAdapter reads the same list and picks a row layout from each
 * item's utype. Subclasses supply icon bitmaps, the level text and the per-row dialog.
 */
package GalviZa;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import java.util.ArrayList;
import java.util.List;

public abstract class PtFirendListBase
{
	/**
	 * One user record with profile, contact, location and vehicle fields, plus display helpers;
	 * utype also decides which row layout the adapter inflates.
	 */
	public static class FriendItem
	{
		/**
		 * Stays 0 until the item is read from a userinfo row or addFriend stores the id that
		 * addUserInfo returns.
		 */
		public int id = 0;
		public int icon;
		public String name;
		public String nick;
		public String realName;		//实名
		public String corpName;	//公司
		public String city;
		public int utype;
		public int level;
		public String tel;
		public String phone;
		public int tag = 0;
		public boolean empty = false;
		//geo信息
		public long lasttime;
		public double lng;		//经度
		public double lat;
		public int distance;
		/**
		 * Picks the format by how close lasttime is to now, using MsgCommon's day and year
		 * comparisons: with need_time, the same day gives "今天" plus the time, the same year drops
		 * the year, and anything older shows the full date; without need_time only the date is
		 * shown.
		 */
		public CharSequence getTimeStr(boolean need_time)
		{
			if(need_time)
			{
				if (MsgCommon.cmpTimeDay(lasttime, System.currentTimeMillis()))
				{
					return android.text.format.DateFormat.format("今天 kk:mm",lasttime);
				}
				else if(MsgCommon.cmpTimeYear(lasttime, System.currentTimeMillis()))
				{
					return android.text.format.DateFormat.format("M月d日 kk:mm",lasttime);
				}
				else
				{
					return android.text.format.DateFormat.format("yyyy年M月d日 kk:mm",lasttime);
				}
			}
			else
			{
				if(MsgCommon.cmpTimeYear(lasttime, System.currentTimeMillis()))
				{
					return android.text.format.DateFormat.format("M月d日",lasttime);
				}
				else
				{
					return android.text.format.DateFormat.format("yyyy年M月d日",lasttime);
				}
			}
			
		}
		
		//车辆信息
		public String carNo;
		public String carType;
		/**
		 * Cleans a comma-separated type list: it removes every "其他", collapses doubled commas,
		 * then trims one leading and one trailing comma; for example "A,其他,B" becomes "A,,B" and
		 * then "A,B"; a null carType gives "".
		 */
		public CharSequence getCarTypeStr()
		{
			String cType = "";
			if (carType == null) 
			{
				cType = "";
			}
			else
			{
				cType = carType.replace("其他", "");
				// The second pass is needed because one replace of ",," leaves ",," out of three
				// commas; the two passes together reduce runs of up to four commas to one.
				cType = cType.replace(",,", ",");
				cType = cType.replace(",,", ",");
				
				if(cType.length() > 0)
				{
					if(cType.charAt(0) == ',')
					{
						cType = cType.substring(1);
					}
					// Length is checked again because removing the leading comma can empty the
					// string, as with ",".
					if(cType.length() > 0 && cType.charAt(cType.length()-1) == ',')
					{
						cType = cType.substring(0,cType.length() - 1);
					}
				}
				
			}
			return cType; 
		}
		public double carLength;
		public double carTonnage;
		/**
		 * distance is in metres: below 1000 it shows whole metres, otherwise kilometres with one
		 * decimal, e.g. 1500 gives "1.5公里".
		 */
		public CharSequence getDistanceStr()
		{
			if(distance < 1000)
			{
				return String.format("%d米",distance);
			}
			return String.format("%.1f公里",distance/1000f);
		}
		
		public FriendItem()
		{
		}
		public INotifyEvent click;
		/**
		 * Builds a fixed entry with a click handler; every field it does not take keeps its
		 * default.
		 */
		public FriendItem(String name,String nick,String city,int utype,int icon,INotifyEvent click)
		{
			this.icon = icon;
			this.utype = utype;
			this.name = name;
			this.nick = nick;
			this.city = city;
			this.click = click;
		}
		
		/**
		 * Falls back to realName when nick is empty, so the result can itself be null or empty.
		 */
		public String getNick()
		{
			if (TextUtils.isEmpty(nick) == false) 
			{
				return nick;
				
			}
			return realName;
		}
		
		/**
		 * Same order as getNick, with the account name as the last fallback.
		 */
		public String getTitle()
		{
			if (TextUtils.isEmpty(nick) == false) 
			{
				return nick;
				
			}
			else if(TextUtils.isEmpty(realName) == false)
			{
				return realName;
			}
			return name;
		}

		/**
		 * True only when phone, tel and realName are all empty.
		 */
		public boolean canGetEx() 
		{
			boolean ret = true;
			if(TextUtils.isEmpty(phone) == false)
			{
				ret = false;
			}
			if(TextUtils.isEmpty(tel) == false)
			{
				ret = false;
			}
			if(TextUtils.isEmpty(realName) == false)
			{
				ret = false;
			}
			return ret;
		}
		/**
		 * Works on whole seconds since lasttime: under 180 gives "刚刚", under 3600 gives whole
		 * minutes, and anything else gives whole hours with no cap, e.g. 7500 seconds gives
		 * "2小时前". The local distance hides the field of the same name.
		 */
		public CharSequence getTimeSpace()
		{
			int distance = MsgCommon.getDateSecond(lasttime, System.currentTimeMillis());
			if(distance < 180)
			{
				return "刚刚";
			}
			else if(distance < 3600)	//1小时内
			{
				return String.valueOf(distance / 60) +"分钟前";
			}
			else 
			{
				return String.valueOf(distance / 3600) +"小时前";
			}
		}
		
		
	}
    
	/**
	 * Adapter over the outer friend list; layout and view ids are resolved by name once, in the
	 * constructor.
	 */
	protected class FirendListViewAdapter extends BaseAdapter 
    {
        /**
         * flags records the utype the views were inflated for, so a recycled row is reused only
         * for an item of the same utype.
         */
        private class ViewHolder
        {
            public ImageView imgIcon;
            public TextView title;		//first line
            public TextView value;
            private int flags;
            public TextView time;
            
            public ImageView imgdelete;
        }
        protected LayoutInflater mInflater;
        private int list_firend_hit_item = 0;
        private int list_firend_c_item = 0;
        private int list_firend_item = 0;
        private int r_tvtitle = 0;
        private int r_imgIcon = 0;
        private int r_imgdelete = 0;
        private int r_image = 0;
        private int r_title = 0;
        private int r_value = 0;
        private int r_time = 0;
        public FirendListViewAdapter(Context context) 
        {
            // 根据context上下文加载布局
            this.mInflater = LayoutInflater.from(context);
            
            list_firend_hit_item = MResource.getIdByName(context, "layout", "list_firend_hit_item");	//提示信息
            list_firend_c_item = MResource.getIdByName(context, "layout", "list_firend_c_item");
            list_firend_item = MResource.getIdByName(context, "layout", "list_firend_item");
            
            r_tvtitle = MResource.getIdByName(context, "id", "tvtitle");
            r_imgIcon = MResource.getIdByName(context, "id", "imgIcon");
            r_imgdelete = MResource.getIdByName(context, "id", "imgdelete");
            r_image = MResource.getIdByName(context, "id", "image");
            r_title = MResource.getIdByName(context, "id", "title");
            r_value = MResource.getIdByName(context, "id", "value");
            r_time = MResource.getIdByName(context, "id", "time");
        
        }
 
        @Override
        public int getCount() 
        {
            // How many items are in the data set represented by this Adapter.
            return friend !=null ? friend.size() : 0;
        }
 
        @Override
        public Object getItem(int position)
        {
            // Get the data item associated with the specified position in the data set.
            return friend.get(position);
        }
 
        @Override
        public long getItemId(int position) 
        {
            // Get the row id associated with the specified position in the list.
            return position;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	// The item is read first because its utype chooses both the layout and how the row is
        	// filled.
        	FriendItem currentFriendItem = friend.get(position);
            ViewHolder holder = null;
            // 第一次初始化的时候，或者列表项类型不同时
            if (convertView==null || convertView.getTag()==null
            		|| ((ViewHolder) convertView.getTag()).flags != currentFriendItem.utype)
            {
                // A new holder and view are built when there is no view, no tag, or a view made
                // for another utype; e.g. a utype -1 hint row cannot serve a utype 2 friend row,
                // which needs the value and time views.
                holder = new ViewHolder();
                holder.flags = currentFriendItem.utype;
                // convertView==
                // null表示之前没有添加任何View,convertView.getTag()==null之前创建了View但是没有加载列表项的数据
                switch (currentFriendItem.utype) {
					// Hint row: only the title view exists, so both image fields stay null.
					case -1:
						convertView = mInflater.inflate(list_firend_hit_item, null);
						holder.imgIcon = null;
						holder.imgdelete = null;
						holder.title = (TextView) convertView.findViewById(r_tvtitle);
						break;
					case 0:
						convertView = mInflater.inflate(list_firend_c_item, null);
						holder.imgdelete = null;
						holder.imgIcon = (ImageView) convertView.findViewById(r_imgIcon);
						holder.title = (TextView) convertView.findViewById(r_tvtitle);
						break;

					// Any utype other than -1 and 0 gets the full row with delete button, image,
					// title, value and time.
					default:
						convertView = mInflater.inflate(list_firend_item, null);
		                holder.imgdelete = (ImageView) convertView.findViewById(r_imgdelete);
		                holder.imgIcon = (ImageView) convertView.findViewById(r_image);
		                holder.title = (TextView) convertView.findViewById(r_title);
		                holder.value = (TextView) convertView.findViewById(r_value);
		                holder.time = (TextView) convertView.findViewById(r_time);
						break;
				}
                
                convertView.setTag(holder);
            } 
            else
            {
                // 之前加载过且类型相同，直接复用
                holder = (ViewHolder) convertView.getTag();
            }
            // Uses the same case split as the inflate switch, so each branch touches only views
            // found for that layout.
            switch (currentFriendItem.utype) {
				case -1:
	                holder.title.setText(currentFriendItem.name);
	                if(holder.imgIcon != null)
	                {
	                	// An icon of 0 or less leaves the image as the layout or the recycled view
	                	// already had it.
	                	if(currentFriendItem.icon > 0)
	                	{
	                		holder.imgIcon.setImageResource(currentFriendItem.icon);
	                	}
	                }
					break;
				case 0:
					holder.title.setText(currentFriendItem.name);
	                if(holder.imgIcon != null)
	                {
	                	if(currentFriendItem.icon > 0)
	                	{
	                		holder.imgIcon.setImageResource(currentFriendItem.icon);
	                	}
	                }
					break;
				default:
				{
			        // The title shows nick, then realName, then name; value shows the account name
			        // only when the title shows something else.
			        if(TextUtils.isEmpty(currentFriendItem.nick) == false)
			        {
		                
			        	holder.title.setText(currentFriendItem.nick);
		                
			        	holder.value.setText(currentFriendItem.name);
			        }
			        else if(TextUtils.isEmpty(currentFriendItem.realName) == false)
			        {
		                
		                holder.title.setText(currentFriendItem.realName);
		                
		                holder.value.setText(currentFriendItem.name);
			        }
			        else
			        {
		                holder.title.setText(currentFriendItem.name);
		                
		                holder.value.setText("");
			        }
			        
			        // In this branch utype is never -1 or 0, so this covers other negative values
			        // such as -2; utype 2 appends the subclass's level text.
			        if(currentFriendItem.utype < 0)
			        {
			            holder.time.setText("");
			        }
			        else if(currentFriendItem.utype == 2)
			        {
			        	holder.time.setText("车e通 " + getCetVerStr(currentFriendItem.level));
			        }
			        else
			        {
			            holder.time.setText("货e通 ");
			        }
			        
			        if(holder.imgdelete != null)
			        {
				        // The position is stored in the tag and read at click time, then checked
				        // against the current list size, so a click after the list has shrunk does
				        // nothing.
				        holder.imgdelete.setTag(position);
			            holder.imgdelete.setOnClickListener(new View.OnClickListener() 
			            {
			                public void onClick(View v) 
			                {
			                	Integer pos = (Integer)v.getTag();
			                	if(pos >= 0 && friend != null && pos < friend.size())
			                	{
			                		FriendItem it =  friend.get(pos);
			                		showMoreDownListDlg(it);
			                	}
			                }
			            });
			        }
			        
			        if(holder.imgIcon != null)
			        {
			        	// The subclass turns the item's icon number into a bitmap.
			        	holder.imgIcon.setImageBitmap(userIconToResId(currentFriendItem.icon));
			        }
	
				}
					break;
			}
            
            
            return convertView;
        }
        
    }
	
	/**
	 * Shared by the adapter and every add, update and delete method; filled in the constructor.
	 */
	public List<FriendItem> friend = new ArrayList<FriendItem>();
	
	protected Context context;
	/**
	 * Owner id; each friends row links this uid to a userinfo id.
	 */
	protected int uid = 0;
	//数据库指针
	protected DBHelper helper;
    /**
     * Opened writable in the constructor; closeDB and free close it.
     */
    protected SQLiteDatabase db;
    //数据库版本号
    private final static int DATABASE_VERSION = 4;
    /**
     * SQLiteOpenHelper 包装类，SQLiteOpenHelper 是个抽象类，需要实现有onCreate和onUpgrade方法
     */
    public class DBHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "firends.db";
 
        public DBHelper(Context ctx) {
        	super(ctx ,DATABASE_NAME , null ,DATABASE_VERSION);
 
        }
 
        @Override
        public void onCreate(SQLiteDatabase db) {
        	// userinfo holds the profiles and friends links an owner uid to a userinfo id;
        	// addUserInfo keeps one row per name by looking it up before inserting.
        	db.execSQL("CREATE TABLE IF NOT EXISTS userinfo(id INTEGER PRIMARY KEY AUTOINCREMENT, icon INTEGER, utype INTEGER, level INTEGER, carLen double, carDW double, name VARCHAR(50), nick VARCHAR(50), realname VARCHAR(50), corp VARCHAR(80),carNo VARCHAR(20), carType VARCHAR(50), tel VARCHAR(60), phone VARCHAR(60), city VARCHAR(30), age INTEGER, tag INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS friends(fid INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, userid INTEGER)");
        }
 
        //版本2且缺少level列时删除旧表并重建
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) 
        {
			// Version 1 gains level, carLen, carDW and carType together; if any ALTER throws, the
			// error is swallowed and, since setTransactionSuccessful was not reached, the
			// transaction rolls back.
			if (oldVersion == 1) 
			{
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE userinfo ADD COLUMN level INTEGER");
					db.execSQL("ALTER TABLE userinfo ADD COLUMN carLen double");
					db.execSQL("ALTER TABLE userinfo ADD COLUMN carDW double");
					db.execSQL("ALTER TABLE userinfo ADD COLUMN carType VARCHAR(50)");
					db.setTransactionSuccessful();
				}
				catch (Throwable ex) {
				}
				finally {
					db.endTransaction();
				}
			}
			else if(oldVersion == 2)
			{
				// A version 2 table without level is dropped together with friends and rebuilt
				// empty, so stored friends are lost; one that has level but lacks carType only
				// gets that column.
				if(checkColumnExist(db,"userinfo","level") == false)
				{
					db.beginTransaction();
	                try {
						db.execSQL("DROP TABLE userinfo;");
						db.execSQL("DROP TABLE friends;");
						db.setTransactionSuccessful();
					}
					catch (Throwable ex) {
					}
					finally {
						db.endTransaction();
						// Runs in finally, and the CREATE statements use IF NOT EXISTS, so the
						// tables exist afterwards even if a DROP failed.
						onCreate(db);
					}
				}
				else if(checkColumnExist(db,"userinfo","carType") == false)
				{
					db.execSQL("ALTER TABLE userinfo ADD COLUMN carType VARCHAR(50)");
				}
			}
			else if(oldVersion == 3)
			{
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE userinfo ADD COLUMN carType VARCHAR(50)");
					db.setTransactionSuccessful();
				}
				catch (Throwable ex) {
				}
				finally {
					db.endTransaction();
				}
			}
        }
 
    }
    
    public void closeDB()
    {
    	db.close();
    }

	
	/**
	 * Order matters: OnInitFriend runs before the database is open, so the hook cannot use db, and
	 * query appends to friend, so any items the hook adds come first. As plain Java, a subclass's
	 * own field initialisers have not run yet when the hook is called.
	 */
	public PtFirendListBase(Context context,int uid)
	{
		this.context = context;
		this.uid = uid;
		OnInitFriend();
		
		helper = new DBHelper(context);
        db = helper.getWritableDatabase();
        
		query(friend);
	}
	
	/**
	 * Reads the cursor's current row; the query must select every column read here, and lasttime,
	 * lng and lat are not stored, so they stay 0.
	 */
	private FriendItem getFriendItem(Cursor cursor) 
	{
		FriendItem fi = new FriendItem();
		fi.id = cursor.getInt(cursor.getColumnIndex("id"));
		fi.name = cursor.getString(cursor.getColumnIndex("name"));
		fi.city = cursor.getString(cursor.getColumnIndex("city"));
		fi.icon = cursor.getInt(cursor.getColumnIndex("icon"));
		fi.nick = cursor.getString(cursor.getColumnIndex("nick"));
		fi.utype = cursor.getInt(cursor.getColumnIndex("utype"));
		fi.level = cursor.getInt(cursor.getColumnIndex("level"));
		fi.carLength = cursor.getDouble(cursor.getColumnIndex("carLen"));
		fi.carTonnage = cursor.getDouble(cursor.getColumnIndex("carDW"));
		fi.carNo = cursor.getString(cursor.getColumnIndex("carNo"));
		fi.carType = cursor.getString(cursor.getColumnIndex("carType"));
		fi.realName = cursor.getString(cursor.getColumnIndex("realname"));
		fi.corpName = cursor.getString(cursor.getColumnIndex("corp"));
		fi.tel = cursor.getString(cursor.getColumnIndex("tel"));
		fi.phone = cursor.getString(cursor.getColumnIndex("phone"));
		fi.tag = cursor.getInt(cursor.getColumnIndex("tag"));
		return fi;
	}

	//添加好友		
	public void addFriend(FriendItem it)
	{
		// Requires a non-empty name. Stores the profile, filling only empty fields of an existing
		// row, links it to uid unless a link already exists, and appends it to the list and
		// notifies the subclass only when no item with that name is already in the list.
		if(it == null) return ;
		if(TextUtils.isEmpty(it.name)) return;
		int friendid = addUserInfo(it,true,false);
		if(friendid != 0)
		{
			it.id = friendid;
    		// Both values are ints, so they are concatenated straight into the SQL.
    		Cursor c = db.rawQuery("SELECT fid FROM friends where uid = " + uid + " and userid = " + friendid, null);
            if(c.getCount() == 0) 
            {
              db.execSQL("INSERT INTO friends(uid, userid) VALUES (?, ?)", new Object[] {uid,friendid});
            }
            c.close();
            
            
            if(it != null)
            {
	            
	            // The list lookup ignores case, so a name that differs only in case is not added a
	            // second time.
	            if(existFriend(it.name) == false)
	            {
		            friend.add(it);
		            setFriendChange(true);
		            doDataChange();
	            }
            }
		}
	}
	protected abstract void doDataChange();
	protected abstract void setFriendChange(boolean check);
	public abstract void OnInitFriend(); 
	protected abstract Bitmap userIconToResId(int lv);
	
	protected abstract String getCetVerStr(int lv);
	
	//添加用户信息
	public int addUserInfo(FriendItem it,boolean onleNoValue,boolean refreshFriendList)
	{
		// Inserts or updates the userinfo row with this name and returns its id, or 0. With
		// onleNoValue false every field is overwritten. With it true, icon, nick and city are
		// always written, text fields only where the stored value is empty, numbers only where the
		// stored value is negative, and utype only for -2 or 2 to 9. The SQL "name = ?" compares
		// exactly by default, while the list lookup ignores case.
		if(it == null || TextUtils.isEmpty(it.name)) return 0;
		
		int friendid = 0;
		Cursor cursor = db.rawQuery("SELECT id, utype, level, carNo, carType, carLen, carDW, corp, phone, realname, tel FROM userinfo where name = ?", new String[]{it.name});
        if(cursor.getCount() == 0) 
        {
             db.execSQL("INSERT INTO userinfo(city, icon, name, nick, utype, level, carNo, carType, carLen, carDW, corp, phone, realname, tel) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 
                    new Object[] { it.city,it.icon,it.name,it.nick,it.utype, it.level, it.carNo,it.carType, it.carLength, it.carTonnage, it.corpName, it.phone, it.realName, it.tel});
             cursor.close();
             //再次查询已经添加好的ID 
             Cursor cursor1 = db.rawQuery("SELECT id FROM userinfo where name = ?", new String[]{it.name});
             if(cursor1.getCount() > 0)
             {
            	 cursor1.moveToFirst();
            	 friendid = cursor1.getInt(cursor1.getColumnIndex("id"));
             }
             cursor1.close();
             
        }
        else
        {
        	cursor.moveToFirst();
            friendid = cursor.getInt(cursor.getColumnIndex("id"));
            
            ContentValues values = new ContentValues();
            
            values.put("icon", it.icon);
            values.put("nick", it.nick);
        	values.put("city", it.city);
        	
        	// E.g. with onleNoValue true, a new utype of 1 leaves the stored one unchanged, while
        	// 3 replaces it.
        	if(onleNoValue == false || (it.utype < 10 && (it.utype > 1 || it.utype == -2)))
        	{
        		values.put("utype",it.utype);
        	}
            if(onleNoValue == false || TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("carNo"))))
            {
            	values.put("carNo",it.carNo);
            }
            if(onleNoValue == false || TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("carType"))))
            {
            	values.put("carType",it.carType);
            }
            if(onleNoValue == false || TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("corp"))))
            {
            	values.put("corp",it.corpName);
            }
            if(onleNoValue == false || TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("phone"))))
            {
            	values.put("phone",it.phone);
            }
            if(onleNoValue == false || TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("realname"))))
            {
            	values.put("realname",it.realName);
            }
            if(onleNoValue == false || TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("tel"))))
            {
            	values.put("tel",it.tel);
            }
            if(onleNoValue == false || cursor.getInt(cursor.getColumnIndex("level")) < 0)
            {
            	values.put("level",it.level);
            }
            if(onleNoValue == false || cursor.getInt(cursor.getColumnIndex("carLen")) < 0)
            {
            	values.put("carLen",it.carLength);
            }
            if(onleNoValue == false || cursor.getInt(cursor.getColumnIndex("carDW")) < 0)
            {
            	values.put("carDW",it.carTonnage);
            }
            //关闭游标
            cursor.close();
            // The update matches by name, so every row with this name is changed.
            db.update("userinfo", values, "name = ?", new String[]{it.name}); //更新
            
        }
		if(refreshFriendList == true && friend != null)
		{
			// With refreshFriendList true, every field is copied to the matching list item
			// whatever onleNoValue was, so the list can hold values that were not written to the
			// row.
			int findIndex = indexOfFriendName(it.name);
			if(findIndex > -1)
			{
				FriendItem ft = friend.get(findIndex);
				if(ft != null)
				{
					ft.carNo = it.carNo;
					ft.carType = it.carType;
					ft.city = it.city;
					ft.corpName = it.corpName;
					ft.icon = it.icon;
					ft.nick = it.nick;
					ft.phone = it.phone;
					ft.tel = it.tel;
					ft.realName = it.realName;
					
					ft.utype = it.utype;
					ft.level = it.level;
					ft.carLength = it.carLength;
					ft.carTonnage = it.carTonnage;
					
					setFriendChange(true);
				}
			}
		}
		return friendid;
	}
	//删除好友
	public void deleteFriend(FriendItem item)
	{
		// Removes the item from the list by equals, which FriendItem does not override, so only
		// that same object is removed, and deletes its friends link for this uid. The userinfo row
		// is kept, and neither setFriendChange nor doDataChange is called.
		if(item != null)
		{
			try
			{
				friend.remove(item);
			}
			catch(Exception e)
			{}
	    	db.delete("friends", "userid = ? and uid = ?", new String[]{String.valueOf(item.id),String.valueOf(uid)});
		}
	}
	protected abstract void showMoreDownListDlg(FriendItem it);
	
	
	//查找好友
	public FriendItem getUserInfo(String userName)
	{
		// Checks the list first, ignoring case, then any userinfo row with exactly this name,
		// friend or not; an empty name or no match gives null.
		FriendItem fi = null;
		if(TextUtils.isEmpty(userName) == false)
		{
			for(int i=0;i<friend.size();i++)
			{
				fi = friend.get(i);
				if(fi.name != null && fi.name.equalsIgnoreCase(userName))
				{
					return fi;
				}
			}
			// Reset so that a failed list scan does not return the last item it checked.
			fi = null;
			
			Cursor c = db.rawQuery("SELECT id, name, city, icon, nick, utype, realname, corp, level, carNo, carType, carLen, carDW, tel, phone, tag FROM userinfo where name = ?", new String[]{userName});
			
			if(c.getCount() > 0)
	    	{
				c.moveToFirst();
				fi = getFriendItem(c);
	    	}
			c.close();
			
		}
		return fi;
	}
	
	/**
	 * Gives null for an unknown user, else the nick or the realName.
	 */
	public String getFriendNickName(String name)
	{
		FriendItem fi = getUserInfo(name);
		if(fi == null)
			return null;
		return fi.getNick();
		
	}
	//更新好友昵称和头像
	public void updateFriendNickName(String userName,String newNick,int newIcon)
	{
		// Both arguments must be non-empty. A listed friend is updated in the list and in its row;
		// otherwise the name goes through addUserInfo with onleNoValue true, which inserts a new
		// row or writes icon, nick and this item's null city to the existing one.
		if(TextUtils.isEmpty(userName) == false && TextUtils.isEmpty(newNick) == false)
		{
			int findIndex = indexOfFriendName(userName);	//直接找到更新
			if(findIndex > -1)
			{
				FriendItem fi = friend.get(findIndex);
				if(fi != null)
				{
					fi.nick = newNick;
					fi.icon = newIcon;
					setFriendChange(true);
				}
				ContentValues values = new ContentValues();
	            values.put("icon", newIcon);
	        	values.put("nick", newNick);
	            db.update("userinfo", values, "name = ?", new String[]{userName}); //更新
			}
			else
			{
				FriendItem it = new FriendItem();
				it.name = userName;
				it.nick = newNick;
				it.icon = newIcon;
				addUserInfo(it,true,false);
			}
			
		}
	}
	/**
	 * Returns the first index whose name matches, ignoring case, or -1 for an empty name or no
	 * match.
	 */
	public int indexOfFriendName(String userName)
	{
		if(TextUtils.isEmpty(userName) == false)
		{
			for(int i=0;i<friend.size();i++)
			{
				FriendItem fi = friend.get(i);
				if(fi.name != null && fi.name.equalsIgnoreCase(userName))
				{
					return i;
				}
			}
			
		}
		return -1;
	}
	public boolean existFriend(String userName)
	{
		return indexOfFriendName(userName) > -1;
	}
	
	//查找好友
	protected void query(List<FriendItem> data_list)
	{
		// Before loading, every userinfo row with utype below 1 (e.g. -2, -1 or 0) is set to 1, so
		// loaded friends always get the full row layout. Rows are appended to data_list without
		// clearing it.
		ContentValues values = new ContentValues();
		values.put("utype",1);
		db.update("userinfo", values, "utype < 1", null);
		
		
		Cursor c = db.rawQuery("SELECT id, name, city, icon, nick, utype, level, realname, corp, carNo, carType, carLen, carDW, tel, phone, tag FROM userinfo, friends where userid = id and uid = " + String.valueOf(uid), null);
		while (c.moveToNext()) 
		{
			data_list.add(getFriendItem(c));
        }
        c.close();
    	
	}
	
	/**
	 * Closes the database; db must not be used after this.
	 */
	public void free()
	{
		closeDB();
	}
	
	public void startActivity(Intent it)
	{
		// Starts the activity through the context given to the constructor.
		context.startActivity(it);
	}
	public int size()
	{
		return friend == null ? 0 : friend.size();
	}
	
	/**
	    * 检查数据库中某张表是否存在指定的字段
	    * @param tableName 表名
	    * @param columnName 列名
	    */
	   public boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) 
	   {
	       // "LIMIT 0" returns the column names with no rows; any error, such as a missing table,
	       // gives false. tableName is put straight into the SQL text.
	       boolean result = false ;
	       Cursor cursor = null ;
	        try
	        {
	             cursor = db.rawQuery( "SELECT * FROM " + tableName + " LIMIT 0", null );
	             if ( null != cursor && -1 != cursor.getColumnIndex(columnName) )
	             {
	                  result = true ;
	             }
	        }
	       catch (Exception e) 
	       {
	             e.printStackTrace();
	       }
	        finally
	        {
	             if ( null != cursor && !cursor.isClosed() )
	             {
	                  cursor.close();
	             }
	        }
	        return result ;
	   }
}
