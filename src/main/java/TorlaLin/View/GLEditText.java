/*
 * Appends inline images to an editable text field by attaching an ImageSpan to a tag string.
 */
package TorlaLin.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 本地图片显示
 */

public class GLEditText extends EditText {

    public GLEditText(Context context) {
        super(context);
    }

    public GLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GLEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 添加图片
     *
     * @param ResID Drawable 下的图片资源
     * @param tag   标签文件 如@[aaa]
     */
    public void AddImage(int ResID, String tag) {
        // Decodes the drawable resource into a new Bitmap on every call.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), ResID);
        ImageSpan imageSpan = new ImageSpan(getContext(), bitmap);
        String tagEx = tag;
        SpannableString spannableString = new SpannableString(tagEx);
        // The tag text stays in the field's content under the image, so getText() returns tags
        // such as @[aaa] where images appear. EXCLUSIVE_EXCLUSIVE keeps text typed at either edge
        // out of the span.
        spannableString.setSpan(imageSpan, 0, tagEx.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(spannableString);
    }
}
