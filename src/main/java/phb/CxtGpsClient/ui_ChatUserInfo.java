/*
 * Shows a profile screen for a nearby device or user, built only from Intent extras that the two
 * static launchers copy out of a PtUser.NearDevicesItem. onCreate reads those extras into fields,
 * picks a display title, fills the city, type, contact and time rows, and decides which action
 * buttons appear. The click handlers later read the same fields to add a friend, open a chat,
 * query a live location, or fetch car details. Car details are cached in YxdCache under a key
 * built from the name, so a later visit can show them without another request.
 */
package phb.CxtGpsClient;

import GalviZa.YxdActivity;
import GalviZa.YxdAlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.CityManage;
import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdCache;

import phb.common.UserInfoRec;
import phb.data.PtCar;
import phb.data.PtCarManage;
import phb.data.PtChatData;
import phb.data.PtUser;
import phb.data.PtUserManage;

public class ui_ChatUserInfo extends YxdActivity {

    private String name;
    private String nick;
    private String realname;
    private String corp;
    private LinearLayout layCarInfo;
    private LinearLayout layTel;
    private LinearLayout layPhone;
    private LinearLayout layTime;
    private TextView tvTitle;
    private TextView tvCity;
    private TextView tvHint;
    private TextView tvType;
    private TextView tvTel;
    private TextView tvPhone;
    private TextView tvValue;
    private TextView tvTime;
    private TextView tvTimeTitle;
    private Button btnAdd;
    private Button btnMsg;
    private Button btnLocation;
    private Button btnGetCarInfo;
    /**
     * 1 or 2 as set by the launchers, or 0 when the extra is missing; 1 selects the 车信通 label and
     * hides the location and car-info buttons.
     */
    private int utype;
    private int icon;
    private int type;                //用户角色
    private String tel;
    private String phone;
    private int citycode;
    /**
     * Already formatted date text from the "time" extra, not a timestamp; null when the launcher
     * had no positive lasttime.
     */
    private String lasttime;
    private String timeTitle;
    /**
     * Only the value 1 changes behaviour: it puts real name before car number in the title and,
     * for non-utype-1 users, enables the location button.
     */
    private int flags;

    /**
     * Always launches with utype 1 and flags 0, so the location and car-info buttons stay hidden;
     * a null item does nothing.
     */
    public static void showGoodsStation(Context context, PtUser.NearDevicesItem item, String timeTitle) {
        if( item!=null ) {
            Intent intent = new Intent(context, ui_ChatUserInfo.class);
            intent.putExtra("uid", item.deviceNo);
            intent.putExtra("icon", item.icon);
            intent.putExtra("name", item.deviceNo);
            intent.putExtra("nick", item.carNumber);
            intent.putExtra("realname", item.realName);
            intent.putExtra("corp", item.corpName);
            intent.putExtra("tel", item.tel);
            intent.putExtra("phone", item.phone);
            intent.putExtra("praise_High", item.praise_High);
            intent.putExtra("praise_General", item.praise_General);
            intent.putExtra("praise_Poor", item.praise_Poor);
            intent.putExtra("citycode", item.citycode);
            intent.putExtra("type", item.type);
            intent.putExtra("timeTitle", timeTitle);
            intent.putExtra("flags", 0);
            // With no positive timestamp the "time" extra is left out, so onCreate gets null and
            // hides the time row.
            if (item.lasttime > 0) {
                intent.putExtra("time", DateFormat.format("yyyy-MM-dd", item.lasttime));
            }
            intent.putExtra("utype", 1);
            context.startActivity(intent);
        }
    }

    public static void showLbsUser( Context context, PtUser.NearDevicesItem item, String timeTitle )
    {
        // Passing flags 0 keeps the location button hidden and uses the car-number-first title
        // order.
        showLbsUser(context, item, timeTitle, 0);
    }

    public static void showLbsUser( Context context, PtUser.NearDevicesItem item, String timeTitle, int flags )
    {
        if( item!=null ) {
            Intent intent = new Intent(context, ui_ChatUserInfo.class);
            intent.putExtra("icon", item.icon);
            intent.putExtra("name", item.deviceNo);
            intent.putExtra("nick", item.carNumber);
            intent.putExtra("realname", item.realName);
            intent.putExtra("corp", item.corpName);
            intent.putExtra("tel", item.tel);
            intent.putExtra("phone", item.phone);
            intent.putExtra("citycode", item.citycode);
            // Smartphone devices get utype 2, everything else 1; onCreate and the button logic
            // branch on exactly this value.
            if (PtCar.deviceIsSmartPhoneEx(item.deviceNo))
                intent.putExtra("utype", 2);
            else
                intent.putExtra("utype", 1);
            intent.putExtra("type", item.type);
            intent.putExtra("lat", item.lat);
            intent.putExtra("lng", item.lng);
            intent.putExtra("timeTitle", timeTitle);
            intent.putExtra("flags", flags);
            if (item.lasttime > 0) {
                intent.putExtra("time", DateFormat.format("yyyy-MM-dd kk:mm:ss", item.lasttime));
            }
            context.startActivity(intent);
        }
    }

    @Override
    public int getContentView() {
        return R.layout.ui_chatuserinfo;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        initUI();
        Intent intent = getIntent();

        // Missing int extras fall back to 0 and missing strings to null, which the checks below
        // treat as absent.
        flags = intent.getIntExtra("flags", 0);
        citycode = intent.getIntExtra("citycode", 0);
        name = intent.getStringExtra("name");
        nick = intent.getStringExtra("nick");
        realname = intent.getStringExtra("realname");
        corp = intent.getStringExtra("corp");
        utype = intent.getIntExtra("utype", 0);
        type = intent.getIntExtra("type", 0);
        icon = intent.getIntExtra("icon", 0);
        tel = intent.getStringExtra("tel");
        phone = intent.getStringExtra("phone");
        lasttime = intent.getStringExtra("time");
        timeTitle = intent.getStringExtra("timeTitle");

        ImageView imgIcon = findViewById(R.id.image);
        imgIcon.setImageBitmap(PtUser.userIconToResId(this, icon));

        if (citycode > 0) {
            // Both codes are looked up as 88888; if no province name comes back, tvCity keeps its
            // layout text.
            if (citycode == 99999 || citycode == 77777) citycode = 88888;
            String province = CityManage.CityCodeToProvinceName(citycode);
            String city = CityManage.CityCodeToCityName(citycode);
            if (province != null && province.length() > 0) {
                if (city != null && city.length() > 0)
                    tvCity.setText(province + "-" + city);
                else
                    tvCity.setText(province);
            }
        }

        // r stays true only when the title came from a readable name, so the detail block below is
        // filled only then.
        Boolean r = true;
        // Title priority is realname, corp, nick, name when flags is 1 and utype is not 1,
        // otherwise nick, realname, corp, name. Example: nick "A123", realname "Li", utype 2 gives
        // "Li" with flags 1 and "A123" with flags 0.
        if (flags == 1 && utype!=1) {
            if (realname != null && realname.length() > 0)
                tvTitle.setText(realname);
            else if (corp != null && corp.length() > 0)
                tvTitle.setText(corp);
            else if (nick != null && nick.length() > 0)
                tvTitle.setText(nick);
            else {
                tvTitle.setText(name);
                r = false;
            }
        } else {
            if (nick != null && nick.length() > 0)
                tvTitle.setText(nick);
            else if (realname != null && realname.length() > 0)
                tvTitle.setText(realname);
            else if (corp != null && corp.length() > 0)
                tvTitle.setText(corp);
            else {
                tvTitle.setText(name);
                r = false;
            }
        }
        if (r) {
            // The label is user name for utype 1 and terminal number otherwise, then the raw name,
            // then a company line only when corp is set; Html.fromHtml renders the green labels.
            StringBuilder sp = new StringBuilder();
            if (utype == 1) {
                sp.append("<font color='#008000'>用户名称: </font>");
            } else {
                sp.append("<font color='#008000'>终端号码: </font>");
            }
            sp.append(name);

            if (corp != null && corp.length() > 0) {
                sp.append("<br><font color='#008000'>公司名称: </font>").append(corp);
            }

            tvValue.setText(Html.fromHtml(sp.toString()));
        } else {
            tvValue.setText("");
        }

        if (utype == 1) {
            tvHint.setText("车信通");
            tvType.setText(UserInfoRec.getUserTypeStr(type));
        } else {
            tvHint.setText("物流APP平台");
            tvType.setText("司机");
        }

        if (timeTitle != null && timeTitle.length() > 0) {
            tvTimeTitle.setText(timeTitle);
        }

        // Both rows appear when either number exists; a null number leaves its row's layout text,
        // and tapping it reaches callphone, which returns early on empty input.
        if ((tel != null && tel.length() > 0) || (phone != null && phone.length() > 0)) {
            layTel.setVisibility(View.VISIBLE);
            layPhone.setVisibility(View.VISIBLE);
            if (tel != null) tvTel.setText(tel);
            if (phone != null) tvPhone.setText(phone);

            layTel.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callphone(tel);
                }
            });
            layPhone.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callphone(phone);
                }
            });
        } else {
            layTel.setVisibility(View.GONE);
            layPhone.setVisibility(View.GONE);
        }

        if (lasttime != null && lasttime.length() != 0) {
            layTime.setVisibility(View.VISIBLE);
            tvTime.setText(lasttime);
        } else {
            layTime.setVisibility(View.GONE);
        }

        // The window title repeats whichever name the priority chain chose.
        setTitle(tvTitle.getText());

        // Friends already in the list cannot be added again.
        if (PtUser.User.existFriend(name))
            btnAdd.setVisibility(View.GONE);
        else
            btnAdd.setVisibility(View.VISIBLE);

        // On one's own profile the message button follows the add button's visibility; for anyone
        // else it keeps its layout visibility.
        if (PtUser.User.getUserName().equals(name)) {
            btnMsg.setVisibility(btnAdd.getVisibility());
        }

        // Listeners are attached only to visible buttons; add receives the shown title as nick and
        // the city name of the possibly remapped citycode.
        if (btnAdd.getVisibility() == View.VISIBLE) {
            btnAdd.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add( name, tvTitle.getText().toString(), CityManage.CityCodeToCityName(citycode), utype, icon );
                }
            });
        }

        if (btnMsg.getVisibility() == View.VISIBLE) {
            btnMsg.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoMsg( name, tvTitle.getText().toString(), utype, icon );
                }
            });
        }

        // findViewById returns null for ids not in the layout, so these optional views are
        // guarded.
        if( btnLocation!=null ) {
            // Location lookup is offered only when flags is 1 and the user is not utype 1.
            if (flags != 1 || utype == 1) {
                btnLocation.setVisibility(View.GONE);
            } else {
                btnLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showlocation();
                    }
                });
                btnLocation.setVisibility(View.VISIBLE);
            }
        }

        // Car info starts hidden and only viewcarinfo makes it visible.
        if( layCarInfo!=null ) {
            layCarInfo.setVisibility(View.GONE);
        }
        if( btnGetCarInfo!=null ) {
            if( utype!=1 ) {
                btnGetCarInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getCarInfo();
                    }
                });
                // Cached data from an earlier fetch is tried first; the fetch button shows only
                // when the cache is empty or too short to parse.
                if( !viewcarinfo(YxdCache.getString(cardataCacheKey())) ) {
                    btnGetCarInfo.setVisibility(View.VISIBLE);
                } else {
                    btnGetCarInfo.setVisibility(View.GONE);
                }
            } else {
                btnGetCarInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by the cache read in onCreate and the cache write in getCarInfo, so both must use
     * this same key.
     */
    private String cardataCacheKey()
    {
        return "cardata.id=" + name;
    }

    /**
     * Must run before onCreate touches any view field; it is called right after super.onCreate for
     * that reason.
     */
    private void initUI() {
        layCarInfo = findViewById(R.id.layCarInfo);
        layTel = findViewById(R.id.layTel);
        layPhone = findViewById(R.id.layPhone);
        layTime = findViewById(R.id.layTime);
        tvTitle = findViewById(R.id.tvTitle);
        tvCity = findViewById(R.id.tvCity);
        tvHint = findViewById(R.id.tvHint);
        tvType = findViewById(R.id.tvType);
        tvTel = findViewById(R.id.tvTel);
        tvPhone = findViewById(R.id.tvPhone);
        tvValue = findViewById(R.id.tvValue);
        tvTime = findViewById(R.id.tvTime);
        tvTimeTitle = findViewById(R.id.tvTimeTitle);
        btnAdd = findViewById(R.id.btnAdd);
        btnMsg = findViewById(R.id.btnMsg);
        btnLocation = findViewById(R.id.btnLocation);
        btnGetCarInfo = findViewById(R.id.btnGetCarInfo);
    }

    private void showlocation() {
        // An empty name returns before the wait dialog appears, so no hide call is needed.
        if (name == null || name.length() == 0)
            return;
        showWaitDlg("正在获取位置，请稍等...");
        PtUser.User.QueryPhoneUserLocation( name, new INotifyEvent() {
            @Override
            public void exec(Object sender) {
                // The wait dialog is hidden first, whatever the result, so it never stays up after
                // the callback.
                hideWaitDlg();
                // Only an exact PtExecQueryUserLocation is handled; any other sender is ignored
                // without a message.
                if( sender!=null && sender.getClass() == PtUserManage.PtExecQueryUserLocation.class ) {
                    PtUserManage.PtExecQueryUserLocation obj = (PtUserManage.PtExecQueryUserLocation)sender;
                    if( obj.IsOK ) {
                        // The reply is comma-separated with at least four fields: index 1
                        // latitude, 2 longitude, 3 time text; index 0 is not read. Example
                        // "x,30.5,114.3,12:00" opens the map at 30.5, 114.3.
                        String[] s = obj.ResultContent.split(",");
                        if( s.length<4 ) {
                            showHint("服务器返回数据异常.");
                        } else {
                            double lat = MsgCommon.strToDouble(s[1], 0);
                            double lng = MsgCommon.strToDouble(s[2], 0);
                            // strToDouble returns 0 on bad text, so unparsable, zero and negative
                            // coordinates are all rejected here.
                            if ( lat<1 || lng<1 ) {
                                showHint("无效的位置数据!");
                            } else {
                                Intent intent = new Intent(ui_ChatUserInfo.this, ui_Phone_MapLoc.class);
                                intent.putExtra("convertCoord", true);
                                intent.putExtra("latitude", lat);
                                intent.putExtra("longitude", lng);
                                intent.putExtra("timestr", s[3]);
                                intent.putExtra("carkey", obj.devkey);
                                // The car number serves as both map title and driver label.
                                intent.putExtra("title", nick);
                                intent.putExtra("driver", nick);
                                intent.putExtra("phone", phone);
                                startActivity(intent);
                            }
                        }
                    } else {
                        // The server's message is preferred, with a generic failure text as
                        // fallback.
                        if( obj.ErrorMessage!=null && obj.ErrorMessage.length()>0 )
                            showHint( obj.ErrorMessage );
                        else
                            showHint( "获取位置失败." );
                    }
                }
            }
        } );
    }

    private void getCarInfo() {
        // Only names that PtCar.deviceIsSmartPhone accepts are queried; for others the tap does
        // nothing.
        if( !PtCar.deviceIsSmartPhone(name) )       // 如果为手机端，需要获取车辆信息.
            return;
        showWaitDlg("正在加载数据...");
        PtCar.Car.GetCarInfo(name, new INotifyEvent() {
            @Override
            public void exec(Object sender) {
                hideWaitDlg();
                if( sender!=null && sender.getClass()== PtCarManage.PtExecGetCarInfo.class ) {
                    PtCarManage.PtExecGetCarInfo obj = (PtCarManage.PtExecGetCarInfo)sender;
                    if( obj.IsOK ) {
                        // The raw reply is cached before display, so the next visit skips the
                        // button even if this render fails.
                        YxdCache.put( cardataCacheKey(), obj.ResultContent );
                        viewcarinfo(obj.ResultContent);
                    } else {
                        if( obj.ErrorMessage!=null && obj.ErrorMessage.length()>0 )
                            showHint( obj.ErrorMessage );
                        else
                            showHint( "加载数据失败." );
                    }
                }
            }
        });
    }

    /**
     * Returns true only when layCarInfo exists and the data has at least nine CRLF lines; on false
     * the car panel is hidden. A true result also hides the fetch button.
     */
    private boolean viewcarinfo( String data )
    {
        Boolean r = true;
        if( layCarInfo==null ) r = false;

        if( data==null || data.length()==0 ) r = false;

        if( r ) {
            // String.split drops trailing empty strings, so blank lines at the end do not count
            // toward the nine.
            String[] s = data.split("\r\n");
            r = s.length >= 9;
            if( r ) {
                TextView tvCarNumber = layCarInfo.findViewById(R.id.tvCarNumber);
                TextView tvPath = layCarInfo.findViewById(R.id.tvPath);
                TextView tvCarLength = layCarInfo.findViewById(R.id.tvCarLength);
                TextView tvCarTonnage = layCarInfo.findViewById(R.id.tvCarTonnage);
                TextView tvCarType = layCarInfo.findViewById(R.id.tvCarType);

                tvCarNumber.setText(s[1]);
                tvCarType.setText(s[2]);
                if (s[3] != null && s[3].length() > 0) {
                    tvCarLength.setText(s[3] + " 米");
                } else {
                    tvCarLength.setText("");
                }
                if (s[4] != null && s[4].length() > 0) {
                    tvCarTonnage.setText(s[4] + " 吨");
                } else {
                    tvCarTonnage.setText("");
                }
                // The path needs at least eleven lines; with exactly nine or ten, tvPath keeps its
                // previous text.
                if( s.length>10 )
                    tvPath.setText( s[10] );
                layCarInfo.setVisibility(View.VISIBLE);
                if( btnGetCarInfo!=null )
                    btnGetCarInfo.setVisibility(View.GONE);
            }
        }
        if( !r ) {
            layCarInfo.setVisibility(View.GONE);
        }
        return r;
    }

    private void callphone( String phone ) {
        if( phone==null || phone.length()==0 ) return;

        // Each comma-separated result becomes a choice in the dial dialog, and tapping one dials
        // that exact string.
        final String[] list = MsgCommon.pickTelOrPhone(phone + " a").split(",");
        if (list == null || list.length == 0) {
            MsgCommon.DisplayToast(this, "无效的电话或手机号.");
            return;
        }
        YxdAlertDialog dlg = new YxdAlertDialog.Builder(this).setTitle("拨打电话").setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MsgCommon.startDial(ui_ChatUserInfo.this, list[which]);
            }
        }).create();
        dlg.show();
    }

    private void add( String name, String nick, String city, int utype, int icon ) {
        // utype below 1 means the launching extra was missing, so nothing is added.
        if (name == null || name.length() == 0 || utype<1)
            return;
        PtUser.User.addFriend(new PtUser.FriendItem(name, nick, city, utype, icon, null));
        // Closing after adding means the next screen opened shows the updated friend state.
        finish();
    }

    private void gotoMsg( String name, String nick, int utype, int icon ){
        Intent m_Intent = new Intent(this, ui_Chat.class);
        m_Intent.putExtra("username", name);
        m_Intent.putExtra("nickname", nick);
        m_Intent.putExtra("usericon", icon);
        m_Intent.putExtra("idtype", utype);
        // Always opened as an ordinary user chat, with idtype carrying the 1 or 2 device kind.
        m_Intent.putExtra("usertype", PtChatData.UserType.ut_User.ordinal());
        startActivity(m_Intent);
        // This screen is finished so going back from the chat does not return to the profile.
        finish();
    }
}
