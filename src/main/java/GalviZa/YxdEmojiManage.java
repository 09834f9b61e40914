/*
 * Turns bracketed tags such as "[笑脸]" in text into image spans, and groups the available pictures
 * into pages for a picker. The constructor computes the on-screen size from display density, and
 * ParseData loads one PNG per tag from the path that getResPath returns. Loading fills emojiMap
 * for lookup and emojiLists for paging. getExpressionString then scans text with a bracket pattern
 * and replaces each known tag through the recursive dealExpression. One shared instance comes from
 * getInstace, and ChatEmoji maps its combined index back to a tag.
 */
package GalviZa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YxdEmojiManage {
	/**
	 * 单例类
	 */
	private static YxdEmojiManage mFaceUtil = null;
	/**
	 * 系统表情
	 */
	public static final String[] emoji = { "[笑脸]", "[可爱]", "[色]", "[媚眼]",
			"[鬼脸]", "[囧]", "[口罩]", "[亲]", "[飞吻]", "[哭]", "[酷]", "[汗]", "[呆]",
			"[惊讶]", "[睡]", "[生气]", "[冷汗]", "[惊恐]", "[外星人]", "[钱]", };
	/**
	 * These tags get combined indexes after the emoji tags: face[i] has index emoji.length + i,
	 * for example 20 + 3 = 23 for "[:发呆]".
	 */
	public static final String[] face = { "[:微笑]", "[:撇嘴]", "[:色]", "[:发呆]",
			"[:得意]", "[:流泪]", "[:害羞]", "[:闭嘴]", "[:睡]", "[:大哭]", "[:尴尬]",
			"[:发怒]", "[:调皮]", "[:呲牙]", "[:惊讶]", "[:难过]", "[:酷]", "[:冷汗]",
			"[:抓狂]", "[:吐]", "[:偷笑]", "[:可爱]", "[:白眼]", "[:傲慢]", "[:饥饿]",
			"[:困]", "[:惊恐]", "[:流汗]", "[:憨笑]", "[:大兵]", "[:奋斗]", "[:咒骂]",
			"[:疑问]", "[:嘘]", "[:晕]", "[:折磨]", "[:衰]", "[:骷髅]", "[:敲打]",
			"[:再见]", "[:擦汗]", "[:抠鼻]", "[:鼓掌]", "[:糗大了]", "[:坏笑]",
			"[:左哼哼]", "[:右哼哼]", "[:哈欠]", "[:鄙视]", "[:委屈]", "[:快哭了]",
			"[:阴险]", "[:亲亲]", "[:吓]", "[:可怜]", "[:猪头]", "[:抱抱]", "[:爱心]",
			"[:心碎]", "[:示爱]", "[:菜刀]", "[:西瓜]", "[:啤酒]", "[:篮球]", "[:乒乓]",
			"[:咖啡]", "[:饭]", "[:玫瑰]", "[:凋谢]", "[:蛋糕]", "[:闪电]", "[:炸弹]",
			"[:刀]", "[:足球]", "[:瓢虫]", "[:便便]", "[:月亮]", "[:太阳]", "[:礼物]",
			"[:钱钱]", "[:强]", "[:弱]", "[:胜利]", "[:抱拳]", "[:勾引]", "[:拳头]",
			"[:差劲]", "[:爱你]", "[:NO]", "[:OK]", "[:握手]", "[:棒棒糖]", "[:招财猫]",
			"[:双喜]", "[:鞭炮]", "[:灯笼]", "[:麦克风]", "[:钻戒]", "[:熊猫]", "[:爱情]" };

	/**
	 * 上下文
	 */
	protected Context context;
	/**
	 * sina正则表达式
	 */
	private Pattern sinaPatten;
	/**
	 * 表情文字与表情图片的映射
	 */
	private HashMap<String, Bitmap> emojiMap = new HashMap<String, Bitmap>();
	/**
	 * 每页显示的表情数量
	 */
	private int pageSize = 20;
	/**
	 * 存放显示表情每页的集合
	 */
	public List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();
	/**
	 * 每页显示的表情集合
	 */
	private List<ChatEmoji> emojis = null;
	
	// 屏幕密度与表情显示尺寸
	private float density = 1;
	/**
	 * Edge length in pixels for spans; the constructor replaces this default.
	 */
	private int faceWH = 60;

	/**
	 * 构造
	 * 
	 * @param ctx
	 */
	public YxdEmojiManage(Context ctx) {
		this.context = ctx;
		// Matches any text between [ and ] that contains no ]. Unknown tags match too and are
		// skipped later by the map lookup.
		sinaPatten = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);

		density = getDensity(ctx);
		// 42 density-independent units, for example 84 pixels at density 2.0 and 63 at density
		// 1.5.
		faceWH = (int)(density * 42);

		ParseData();
	}

	/**
	 * 获取YxdEmojiManage实例
	 * 
	 * @param ctx
	 */
	public static YxdEmojiManage getInstace(Context ctx) {
		if (mFaceUtil == null) {
			mFaceUtil = new YxdEmojiManage(ctx);
		} else {
			// Later calls keep the loaded pictures and only swap the context.
			mFaceUtil.context = ctx;
		}
		return mFaceUtil;
	}

	private static String onLineResPath = null;
	public static String getResPath()
	{
		// Looked up once and cached for the rest of the process. File names are appended directly
		// to it, so it is used as a directory prefix.
		if (onLineResPath == null)
			onLineResPath = PtDownloadRes.getOnLineResPath(2);
		return onLineResPath;
	}
	
	/**
	 * 加载表情图片,生成相应的Map和List集合
	 */
	public void ParseData() {
		try {
			// Both collections are cleared so that ParseData can run again without duplicates.
			emojiLists.clear();
			emojiMap.clear();
			int emoji_max = emoji.length;
			Bitmap chatface = null;

			emojis = new ArrayList<ChatEmoji>();
			for (int i = 0; i < emoji_max; i++) {
				chatface = emojiIndexToId(i);
				addEmobjData(emoji[i], i, chatface);
			}
			for (int i = 0; i < face.length; i++) {
				chatface = faceIndexToId(i);
				addEmobjData(face[i], emoji_max +i, chatface);
			}
		} catch (Exception e) {
			// Any exception stops loading and leaves the collections partly filled.
			e.printStackTrace();
		}
	}
	
	private Bitmap emojiIndexToId(int idx)
	{
		// Zero-padded to two digits, so index 5 gives "emoji_05.png".
		String sName = String.format("emoji_%1$,02d", idx);
		sName += ".png";
		return BitmapFactory.decodeFile(getResPath() + sName);
	}
	
	private Bitmap faceIndexToId(int idx)
	{
		// Zero-padded to three digits, so index 7 gives "f_007.png".
		String sName = String.format("f_%1$,03d", idx);
		sName += ".png";
		return BitmapFactory.decodeFile(getResPath() + sName);
	}

	private void addEmobjData(String key, int index, Bitmap chatface) {
		// A missing file still puts the key with a null picture, so dealExpression leaves that tag
		// as plain text and no page entry is made.
		emojiMap.put(key, chatface);
		if (chatface != null) {
			ChatEmoji emoji = new ChatEmoji();
			emoji.index = index;
			emoji.id = chatface;
			emojis.add(emoji);
		}

		// After 20 real pictures, a placeholder with index -1 is appended, making each page 21
		// entries, and a fresh page starts.
		if (emojis.size() == pageSize) {
			// 每页末尾添加一个空表情作为占位
			ChatEmoji emoji = new ChatEmoji();
			emoji.index = -1;
			emoji.id = null;
			emojis.add(emoji);
			emojiLists.add(emojis);
			emojis = new ArrayList<ChatEmoji>();
		}
	}

	/**
	 * 对spanableString进行正则判断,如果符合要求,则以表情图片替换
	 * 
	 * @param context
	 * @param spannableString
	 * @param patten
	 * @param start
	 * @throws Exception
	 */
	private void dealExpression(Context context,
			SpannableString spannableString, Pattern patten, int start, int size)
			throws Exception {
		// A size below 1 falls back to faceWH.
		if (size < 1) size = faceWH;
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();

			// Matches before start were handled by an earlier call; this lets a fresh matcher
			// resume after the last replacement.
			if (matcher.start() < start) {
				continue;
			}

			Bitmap theId = emojiMap.get(key);
			if (theId == null) {
				continue;
			}

			// Each match gets its own scaled copy of the picture.
			Bitmap bitmap = Bitmap.createScaledBitmap(theId, size, size, true);
			ImageSpan imageSpan = new ImageSpan(bitmap);

			// Example: in "a[笑脸]b" the tag starts at 1 and has length 4, so the span covers 1 to
			// 5.
			int end = matcher.start() + key.length();
			// 渲染表情与文字
			spannableString.setSpan(imageSpan, matcher.start(), end,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			// Recursion handles the rest of the text from end, and the loop then breaks, so each
			// replaced tag adds one level of call depth.
			if (end < spannableString.length()) {
				// 如果整个字符串还未验证完，则继续。。。
				dealExpression(context, spannableString, patten, end, size);
			}
			break;
		}
	}

	/**
	 * 得到一个SpanableString对象,通过传入的字符串,并进行正则判断
	 * 
	 * @param context
	 * @param str
	 * @return
	 */
	public SpannableString getExpressionString(Context context, String str) {
		SpannableString spannableString = new SpannableString(str);
		try {
			dealExpression(context, spannableString, sinaPatten, 0, faceWH);
		} catch (Exception e) {
			// On failure, the spans set so far are kept and the string is still returned.
			Log.e("dealExpression", e.getMessage());
		}
		return spannableString;
	}

	/**
	 * 得到一个SpanableString对象,通过传入的字符串,并进行正则判断
	 * 
	 * @param context
	 * @param str
	 * @return
	 */
	public SpannableString getExpressionString(Context context, String str, int size) {
		SpannableString spannableString = new SpannableString(str);
		try {
			dealExpression(context, spannableString, sinaPatten, 0, size);
		} catch (Exception e) {
			Log.e("dealExpression", e.getMessage());
		}
		return spannableString;
	}
	
	public static float getDensity(Context context)
	{
		final DisplayMetrics display = context.getResources().getDisplayMetrics();
		// Falls back to density 1 when there are no display metrics.
		float ret = (display != null) ? display.density : 1;
		return ret;
	}
	
	public float getDensity(){
		return density;
	}
	
	/**
	 * 添加一个图片到edittext
	 * @param context 上下文
	 * @param resId 图片
	 * @param pic 名称
	 * @return
	 */
	public SpannableString addFace(Context context, Bitmap resId,String pic) {  
        SpannableString spannableString = null;   
        if (TextUtils.isEmpty(pic)) {   
            return spannableString;   
        }   
        // Always scaled to 35 by 35 pixels regardless of density. An empty pic returns null before
        // resId is touched.
        Bitmap bitmap = Bitmap.createScaledBitmap(resId,35, 35,true);
        ImageSpan span = new ImageSpan(context, bitmap);   
        spannableString = new SpannableString(pic);   
        // The span covers the whole of pic, which becomes the text the picture stands for.
        spannableString.setSpan(span, 0, pic.length(),   
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   
        return spannableString;   
    }   
	
	public static class ChatEmoji {
		/** 表情图片 */
		public Bitmap id;
		/** 索引 */
		public int index;

		/**
		 * Example: index 5 gives emoji[5], index 25 gives face[5], and the placeholder's -1 gives
		 * null.
		 */
		public String getCharacter()
		{
			if (index < 0)
				return null;
			else if (index < emoji.length)
				return emoji[index];
			else
				return face[index - emoji.length];
		}
		
	}
	
	 public int getPageCount(){
	    	return emojiLists==null ? 0:emojiLists.size();
	    }
	    
	    /**
	     * pageIndex must be from 0 to getPageCount() - 1, because ArrayList.get throws otherwise.
	     */
	    public int getPageSize(int pageIndex){
	    	return (emojiLists==null || emojiLists.get(pageIndex)==null)? 0:emojiLists.get(pageIndex).size();
	    }
}
