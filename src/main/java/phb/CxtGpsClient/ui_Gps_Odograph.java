/*
 * Runs a mileage report screen for one vehicle. The user picks a car, a query mode (by day or by
 * month) and a date range in a collapsible tools panel, then submits. `submit` validates the input
 * and disables the submit buttons, and `submitExec` starts `PtCar.Car.MileageReport` with the
 * adapter's own record list. On success, the callback copies the returned query mode into the
 * adapter and redraws the list, which shows a car header row followed by one row per record. The
 * date fields `sYear`..`eDay` are shared by the date pickers, the preset buttons and `getTimeStr`,
 * so every date path ends by calling `updateDisplay` to keep the labels in step.
 */
package phb.CxtGpsClient;

import GalviZa.Common;
import GalviZa.YxdAlertDialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import phb.data.PtCar;
import phb.data.PtCarBase.OdographRec;
import phb.data.PtCarManage.PtExecGpsMileageReport;

/**
 * Activity showing a per-day or per-month mileage list for a chosen vehicle, with a slide-down
 * panel for the query settings.
 */
public class ui_Gps_Odograph extends Activity
{
	protected BaseAdapter adapter;
	protected ListView lstView;
	protected Button btnOK;
	protected Button btnOK2;
	protected Button btnOK3;
	private LinearLayout laySelCar;
	private LinearLayout laySelMode;
	private LinearLayout laySelStartDate;
	private LinearLayout laySelEndDate;
	private TextView tvName;
	private TextView tvCar;
	private TextView tvMode;
	private TextView tvStartDate;
	private TextView tvEndDate; 
	/**
	 * Query settings panel; its visibility decides whether Back collapses it or leaves the screen.
	 */
	protected LinearLayout layTools = null;
	
	/**
	 * Id of the selected car, seeded from the "carid" intent extra; `submit` rejects it when
	 * `PtCar.Car.indexOfId` returns a negative index.
	 */
	private int carid = 0;
	/**
	 * Nonzero when the "flags" extra is set; it switches the screen to the two fixed-mode submit
	 * buttons instead of the mode selector.
	 */
	private int flags = 0; 
	/**
	 * Index picked in the mode dialog: 0 for the by-day query, 1 for the by-month query; it is
	 * passed to `submit` as its mode.
	 */
	private int qmode = 0;
	
	@Override
	public void onBackPressed() {
		// While the panel is open, Back only slides it closed; a second Back then finishes the
		// activity.
		if(layTools.getVisibility() == View.VISIBLE)
		{
			showTools();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_gps_odograph);
		
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Must run before the listeners below are attached, since it assigns the view fields they
		// dereference.
		initUI();
		
		Button btnDown = (Button)findViewById(R.id.btnDown);
		btnDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTools();
			}
		});
	
		laySelCar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String[] cars = PtCar.Car.getNames();
				if(cars != null) {
					new YxdAlertDialog.Builder(ui_Gps_Odograph.this)
					.setTitle("请选择车辆")
					.setItems(cars, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tvCar.setText(cars[which]);
							// The dialog items come from `getNames`, so `which` is assumed to
							// index the same car in `getItem`.
							carid = PtCar.Car.getItem(which).id;
						}
					}).show();
				}
			}
		});
		
		laySelMode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String[] modes = new String[]{  "按日查询", "按月查询" }; 
				new YxdAlertDialog.Builder(ui_Gps_Odograph.this)
				.setTitle("请选择查询方式")
				.setItems(modes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						tvMode.setText(modes[which]);
						qmode = which;
					}
				}).show();	
			}
		});
		
		laySelStartDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens on the current start date; the picker reports a zero-based month, which is
				// stored unchanged and shifted only for display.
				DatePickerDialog dlg=new DatePickerDialog(ui_Gps_Odograph.this, 
						new OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								sYear = year;
								sMonth = monthOfYear;
								sDay = dayOfMonth;
								updateDisplay(tvStartDate);
							}
						}, sYear, sMonth, sDay);			
				dlg.show();				
			}
		});
		
		laySelEndDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatePickerDialog dlg=new DatePickerDialog(ui_Gps_Odograph.this, 
						new OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								eYear = year;
								eMonth = monthOfYear;
								eDay = dayOfMonth;
								updateDisplay(tvEndDate);
							}
						}, eYear, eMonth, eDay);			
				dlg.show();				
			}
		});
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The single button uses the mode chosen in the dialog, while the two buttons
				// below each force mode 0 or 1.
				submit(qmode);
			}
		});

		btnOK2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				submit(0);
			}
		});
		
		btnOK3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit(1);
			}
		});	
		
		initAdapter();
		lstView.setAdapter(adapter);
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {    
            	  listItemClick(parent, view, position, id);
              }  
		});
		
		Intent intent = getIntent();
		carid = intent.getIntExtra("carid", 0);
		flags = intent.getIntExtra("flags", 0);
		// An unknown id leaves the car label as laid out, and `submit` will then ask the user to
		// pick a car.
		int i = PtCar.Car.indexOfId(carid);
		if(i >= 0) {
			tvCar.setText(PtCar.Car.getItem(i).carNumber);
		}
		if(flags != 0) {
			laySelMode.setVisibility(View.GONE);

			btnOK.setVisibility(View.GONE);
			btnOK2.setVisibility(View.VISIBLE);
			btnOK3.setVisibility(View.VISIBLE);
		}
		else {
			laySelMode.setVisibility(View.VISIBLE);
		
			btnOK.setVisibility(View.VISIBLE);
			btnOK2.setVisibility(View.GONE);
			btnOK3.setVisibility(View.GONE);
		}
		
		tvName.setText(getViewTitle());
		// The date fields stay zero until this call sets both start and end to yesterday.
		setDateTime(-1);
	} 
	
	/**
	 * Both `listItemClick` and `submitExec` cast `adapter` to `ListViewAdapter`, so whatever this
	 * creates must be that type.
	 */
	protected void initAdapter()
	{
		adapter =new ListViewAdapter(this);
	}
	
	private void initUI() {
		tvName = (TextView)findViewById(R.id.tvName);
		layTools = (LinearLayout)findViewById(R.id.layTools);
		lstView = (ListView)findViewById(R.id.lstView);
		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK2 = (Button)findViewById(R.id.btnOK2);
		btnOK3 = (Button)findViewById(R.id.btnOK3);
		laySelCar = (LinearLayout)findViewById(R.id.laySelCar);
		laySelMode = (LinearLayout)findViewById(R.id.laySelMode);
		laySelStartDate = (LinearLayout)findViewById(R.id.laySelStartDate);
		laySelEndDate = (LinearLayout)findViewById(R.id.laySelEndDate);
		tvCar = (TextView)findViewById(R.id.tvCar);
		tvMode = (TextView)findViewById(R.id.tvMode);
		tvStartDate = (TextView)findViewById(R.id.tvStartDate);
		tvEndDate = (TextView)findViewById(R.id.tvEndDate);
		
		LinearLayout layOdograph = (LinearLayout)findViewById(R.id.layOdograph);
		ViewGroup.LayoutParams lp = layOdograph.getLayoutParams();
		// Panel width is 80% of the screen, applied only above 280 and capped at 600; for example,
		// width 1080 gives 864, clamped to 600, while width 320 gives 256 and keeps the layout
		// width.
		float newW = MsgCommon.getScreenWidth(getWindow()) * 0.80f;
		if(newW > 280) {
			if(newW > 600) newW = 600;
			lp.width = (int)newW; 
			layOdograph.setLayoutParams(lp); 
		}		
		
		Button button6 = (Button)findViewById(R.id.button6);
		button6.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Sets both dates to the day before yesterday.
				setDateTime(-2);
			}
		});
		Button button7 = (Button)findViewById(R.id.button7);
		button7.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				setDateTime(-1);
			}
		});
		Button button8 = (Button)findViewById(R.id.button8);
		button8.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Current month to date: the end is today and the start is day 1 of the same
				// month.
				Calendar c = Calendar.getInstance();				
				c.setTime(new Date());		
				eYear = c.get(Calendar.YEAR);
				eMonth = c.get(Calendar.MONTH);
				eDay = c.get(Calendar.DAY_OF_MONTH);
				sYear = eYear;
				sMonth = eMonth;
				sDay = 1;	
				updateDisplay(tvStartDate);
				updateDisplay(tvEndDate);
			}
		});
		
		Button button9 = (Button)findViewById(R.id.button9);
		button9.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Date nowdate = new Date();				
				Calendar c = Calendar.getInstance();				
				c.setTime(nowdate);
				
				// Steps back one month (Calendar clamps the day, so a 31st becomes the last day of
				// a shorter month), then moves to that month's last day. The range then runs from
				// the 1st to the end of the previous month.
				c.add(Calendar.MONTH, -1); 
				c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));	
				
				eYear = c.get(Calendar.YEAR);
				eMonth = c.get(Calendar.MONTH);
				eDay = c.get(Calendar.DAY_OF_MONTH);
				sYear = eYear;
				sMonth = eMonth;
				sDay = 1;	 
				updateDisplay(tvStartDate);
				updateDisplay(tvEndDate);
			}
		});
	}
	
	public String getViewTitle() {
		return "里程报告";
	}

    /**
     * Adapter showing one header row plus one row per record; row n (n at least 1) shows
     * `mData.get(n - 1)`.
     */
    private static class ListViewAdapter extends BaseAdapter {
    	public ArrayList<OdographRec> mData =  new ArrayList<OdographRec>();
    	/**
    	 * Mode the last successful query reported: 0 formats rows by day with times, and any other
    	 * value formats them by month.
    	 */
    	public int queryMode = 0;
    	 
        private LayoutInflater mInflater; 

        public ListViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { 
            // Adds one for the header row, so 3 records give 4 rows; an empty list gives 0, so no
            // header appears either.
            return (mData == null || mData.size()==0)? 0 : mData.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 is the header and yields null; other positions map back by one, matching
            // `getView`.
            return mData == null || position <= 0 ? null : mData.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) { 
            ViewHolder holder = null;
            // Recycled rows carry their `ViewHolder` as tag, so the lookups by id are done only
            // when a row is first inflated.
            if (convertView != null) {
            	holder = (ViewHolder) convertView.getTag();
            }
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.lst_odograph_item, null);
                holder.layView =(RelativeLayout)convertView.findViewById(R.id.layView);
                holder.index = (TextView) convertView.findViewById(R.id.image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.data = (TextView) convertView.findViewById(R.id.value);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag(); 
            }
            try {
            	OdographRec rec = null;
				if (mData != null && mData.size() > 0) {
					// The header row takes its car details from the first record, so that record
					// also appears again as row 1.
					if (position == 0) {
						rec = mData.get(0); 
					} else {
						rec = mData.get(position - 1); 
					}
				}
				if (rec == null) {
					holder.layView.setVisibility(View.GONE);
				}
				else {
					if (holder.layView.getVisibility() != View.VISIBLE) {
						holder.layView.setVisibility(View.VISIBLE);
					}
					String s = "";
					if (position == 0) {
						if (rec.car != null) {
							holder.title.setText(rec.car.carNumber);
							// On this path the text is set here and then set again by the shared
							// block below, which hides the line when no driver data was added.
							holder.data.setVisibility(View.VISIBLE); 
							if (rec.car.driver != null && rec.car.driver.length() > 0) {
								s += "司机姓名: " + rec.car.driver + "  ";
							}
							if (rec.car.driverTel != null && rec.car.driverTel.length() > 0) {
								s += "司机电话: " + rec.car.driverTel + "  ";
							}
							holder.data.setText(s.trim());
						}
						else {
							// Without a car object, only the terminal key is available; a null or
							// empty key leaves `s` empty and hides the detail line.
							holder.title.setText(rec.carkey);
							if (rec.carkey != null && rec.carkey.length() > 0) {
								s = "终端号码: " + rec.carkey;
							}
						}
						if (s.length() > 0) {
							holder.data.setVisibility(View.VISIBLE);
							holder.data.setText(s.trim());
						} 
						else {
							holder.data.setVisibility(View.GONE); 
						}
						holder.data.setText(s.trim());
						holder.data.setTextColor(Color.GRAY);
						holder.index.setVisibility(View.GONE);
						holder.title.setTextColor(Color.RED);
						holder.time.setText("");
					} 
					else {
						holder.index.setVisibility(View.VISIBLE);
						holder.data.setVisibility(View.VISIBLE);
						// Shows the one-based row number, which equals the record index plus one.
						holder.index.setText(String.valueOf(position) + ".");

						// By-day rows show the date and the first–last time span; when `lastTime`
						// is missing or non-positive, only the start time is shown.
						if (queryMode == 0) {
							if (rec.firstTime != null && rec.firstTime.getTime() > 0) {
								holder.title.setText(DateFormat.format("yyyy.MM.dd", rec.firstTime));
								if (rec.lastTime != null && rec.lastTime.getTime() > 0)
									holder.time.setText(DateFormat.format("kk:mm:ss", rec.firstTime) + "-" + DateFormat.format("kk:mm:ss", rec.lastTime));
								else
									holder.time.setText(DateFormat.format("kk:mm:ss", rec.firstTime));
							}
							else {
								holder.title.setText("");
							}
						} 
						else {
							if (rec.firstTime != null && rec.firstTime.getTime() > 0) {
								holder.title.setText(DateFormat.format("yyyy年MM月", rec.firstTime));
							}
							// Monthly rows show no time, and their title is left as is when
							// `firstTime` is missing.
							holder.time.setText(null);
						}						
						s = "里程: " + String.format("<font color='#669999'>%.2f</font> km", rec.mileage) + "  ";
						if (rec.car != null && rec.car.oilwear > 0){
							// Fuel is mileage/100 times oilwear/100; for example, 250 km with
							// oilwear 800 gives 2.5 × 8 = 20.00. It is shown only when oilwear is
							// positive.
							s += "油耗:  " + String.format("<font color='#669999'>%.2f</font>  ", 
									 rec.mileage / 100 * ((double)rec.car.oilwear / 100));
						}
						s += "总里程: " + String.format("<font color='#669999'>%.2f</font> km", rec.sumMileage);
						// Rows with no distance are greyed out so that active days stand out.
						if (rec.mileage > 0) {
							holder.title.setTextColor(Color.BLACK);
							holder.data.setTextColor(Color.DKGRAY);
						}
						else {
							holder.title.setTextColor(Color.GRAY);
							holder.data.setTextColor(Color.GRAY);
						} 
						holder.data.setText(Html.fromHtml(s));
					}
				}
            }
            catch (Exception e) {
            	// Any formatting failure puts the exception message in the title rather than
            	// breaking the list.
            	holder.title.setText(e.getMessage());			
            } 
            return convertView;
        }

        /**
         * Caches the child views of one inflated row; it is stored as the row's tag.
         */
        protected static final class ViewHolder {    
        	public RelativeLayout layView;
            public TextView index;
            public TextView time;
            public TextView title;
            public TextView data;          
        }
    }  

    public void listItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Position 0 is the header and does nothing; other rows map to record `position - 1`, as
    	// in the adapter.
    	if(position >= 1) {
    		OdographRec rec = ((ListViewAdapter)adapter).mData.get(position - 1); 
        	if(rec != null) {
        		// Records without a positive start coordinate do nothing.
        		if(rec.firstLat <= 0 || rec.firstLng <= 0)
        		{
        			return;
        		} 
        		String first = rec.getFirstCity();
        		String last = rec.getLastCity();
        		// Waits until city names are available: the start city always, and the end city
        		// only when end coordinates exist. Until then it shows a toast and returns.
        		if(first == null || (rec.lastLat > 0 && rec.lastLng > 0 && last == null)) {
        			MsgCommon.DisplayToast(this, "正在获取城市信息");
        			return;
        		}
        		String title ;
        		String msg;
        		if(rec.car != null) {        			
        			title = rec.car.carNumber;
        			// Each optional field is appended through `getFiledStr`, so empty values add
        			// no line; the reference fuel value is stored ×100, so 800 shows as 8.0.
        			msg = "所属车组: " + rec.car.getGroupName() + 
        					getFiledStr("终端号码",rec.car.carKey) +  
        					getFiledStr("车辆类型",rec.car.getCarTypeStr()) +
        					getFiledStr("司机姓名",rec.car.driver) + 
        					getFiledStr("司机电话",rec.car.driverTel) + 
        					getFiledStr("参考油耗",String.valueOf(rec.car.oilwear / 100.0));
        			
        			msg += "\n\n" +"开始地址: " + "\n" + first + "\n"; 
        		}
        		else {
        			title = rec.carkey;
        			msg = "开始地址: " + "\n" + first + "\n"; 
        		}

        		if(last != null) {
        			msg += "\n"+"结束地址: " + "\n" + last; 
        		} 
        		new YxdAlertDialog.Builder(this)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton("确定",null).show();
        	}
    	}		
	}
    
    /**
     * Returns "" for a null or empty value; otherwise it returns a newline followed by "title:
     * value".
     */
    private String getFiledStr(CharSequence title, CharSequence value) {
    	if(value == null || value.length() == 0) return ""; 
    	return "\n" + title + ": " +value;
    }
    
    /**
     * Toggles the tools panel with a 300 ms vertical slide. The slide moves by -(bottom + top)
     * pixels, upward when hiding and down into place when showing.
     */
    public void showTools() {	
		TranslateAnimation animation = null;
		final int finalVisibility;
		if (layTools.getVisibility() == View.VISIBLE) {
			finalVisibility = View.GONE;
			animation = new TranslateAnimation(0, 0, 0, -layTools.getBottom() - layTools.getTop());
		} else {
			finalVisibility = View.VISIBLE;
			animation = new TranslateAnimation(0, 0, -layTools.getBottom() - layTools.getTop(), 0);
		}
		// Without fill-after, the view snaps back when the animation ends, so the real visibility
		// is applied in `onAnimationEnd` instead.
		animation.setFillAfter(false);
		animation.setDuration(300);
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				layTools.setVisibility(finalVisibility);
				// Clears the finished animation from the panel after the new visibility has been
				// applied.
				layTools.clearAnimation();
			}
		});
		layTools.startAnimation(animation);
	}
    
    /**
     * Sets start and end to the same single day, `offsetDay` days from now (-1 gives yesterday);
     * the offset is added as milliseconds.
     */
    public void setDateTime(int offsetDay) { 
		Date d = new Date();
		d.setTime(d.getTime() + offsetDay * 1000 * 60 * 60 * 24);
		
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		
		eYear = c.get(Calendar.YEAR);
		eMonth = c.get(Calendar.MONTH);
		eDay = c.get(Calendar.DAY_OF_MONTH);
		
		sYear = eYear;
		sMonth = eMonth;
		sDay = eDay;
		
		updateDisplay(tvStartDate);
		updateDisplay(tvEndDate);
	}
    
	public void updateDisplay(TextView v) {
		// Identity check: only the start label reads the start fields, and any other view gets the
		// end date.
		if(v == tvStartDate) {
			v.setText(getTimeStr(true));
		}
		else {
			v.setText(getTimeStr(false));
		}
	}
    
	/**
	 * Formats yyyy-MM-dd from the stored fields, adding 1 to the zero-based month and zero-padding
	 * month and day; for example, month 2 and day 5 give "-03-05".
	 */
	public String getTimeStr(boolean isStart) { 
		if(isStart){
			return new StringBuilder().append(sYear).append("-")
									.append((sMonth +1 ) < 10 ? ("0" + (sMonth + 1)) : (sMonth + 1))
									.append("-").append((sDay < 10) ? ("0" + sDay) : sDay)
									.toString();
		}
		else {
			return new StringBuilder().append(eYear).append("-")
			.append((eMonth +1 ) < 10 ? ("0" + (eMonth + 1)) : (eMonth + 1))
			.append("-").append((eDay < 10) ? ("0" + eDay) : eDay)
			.toString();
		}		
	}
	
	/**
	 * Zero-based months, as Calendar and DatePicker report them; written by the pickers, the
	 * preset buttons and `setDateTime`.
	 */
	private int sYear, sMonth, sDay;
	private int eYear, eMonth, eDay;
	
	public Date getStartTime() {
		// The start covers the whole first day from midnight, and `getEndTime` runs to 23:59:59 of
		// the last day, so a single-day range spans that full day.
		return MsgCommon.StrToDate(getTimeStr(true) + " 00:00:00", "yyyy-MM-dd kk:mm:ss");
	}
	
	public Date getEndTime() {
		return MsgCommon.StrToDate(getTimeStr(false) + " 23:59:59", "yyyy-MM-dd kk:mm:ss");
	}
	
	/**
	 * Re-enables all submit buttons when the wait dialog closes, undoing the disabling in
	 * `submit`.
	 */
	private OnDismissListener dlgDismiss = new OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			btnOK.setEnabled(true);
			btnOK2.setEnabled(true);
			btnOK3.setEnabled(true);
		}
	};
	
	/**
	 * Here `flags` is the query mode (0 by day, 1 by month) and hides the field of the same name.
	 */
	private void submit(int flags) {
		int i = PtCar.Car.indexOfId(carid);
		if(i < 0) {
			MsgCommon.DisplayToast(this, "请选择车辆");
			return;
		}
			
		Date start = getStartTime();
		Date end = getEndTime();
		// Rejects a range whose start is after its end; equal dates are allowed.
		if(start.getTime() > end.getTime()) {
			MsgCommon.DisplayToast(this, "开始时间不能大于结束时间");
			return;
		}
		// Limits the span to what `MsgCommon.getDateDays` counts as 99 days.
		if(MsgCommon.getDateDays(start, end) > 99) {
			YxdAlertDialog.MsgBox(this, "提示", "开始时间不合法！最多允许查询100天以内的数据。");
			return;
		} 

		// Disabled to block repeat submits while a query runs; `dlgDismiss` enables them again.
		btnOK.setEnabled(false);
		btnOK2.setEnabled(false);
		btnOK3.setEnabled(false);
		
		submitExec(i, flags, start, end);
	}
	
	public void submitExec(final int index, int flags, Date start, Date end) {
		Common.showWaitDlg(this, "正在查询...", dlgDismiss); 
		// The adapter's own list is passed in; on success the list view is only invalidated, not
		// given new data.
		PtCar.Car.MileageReport(PtCar.Car.getItem(index).carKey
				, flags, start, end, ((ListViewAdapter)adapter).mData, new INotifyEvent() {
					public void exec(Object sender) {
						// The wait dialog is hidden first, which through `dlgDismiss` re-enables
						// the buttons on both success and failure.
						Common.hideWaitDlg();

						PtExecGpsMileageReport obj = (PtExecGpsMileageReport)sender;

						if (obj.IsOK) {
							((ListViewAdapter)adapter).queryMode = obj.queryMode;
							// Rows are redrawn with the mode the report returned, not the mode
							// that was requested.
							lstView.invalidateViews();
							MsgCommon.DisplayToast(ui_Gps_Odograph.this, "查询完成");
							// Collapses the panel after a successful query so the results are
							// visible.
							if (layTools.getVisibility() == View.VISIBLE)
							{
								showTools();
							}
						}
						else {
							// A server message is shown in a dialog; with no message, a generic
							// failure toast is shown instead.
							if (obj.ErrorMessage != null && obj.ErrorMessage.length() != 0)
								YxdAlertDialog.MsgBox(ui_Gps_Odograph.this, "提示", obj.ErrorMessage);
							else
								MsgCommon.DisplayToast(ui_Gps_Odograph.this, "查询失败");
						}
					}
			}
		);
	}
}
