/*
 * ImageView that takes the width its parent offers and sets its height from the drawable's aspect
 * ratio; with no drawable it measures as a plain ImageView.
 */
package lt.ixvelia.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if(d!=null){
            // Fill the given width and keep the drawable's aspect ratio
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Rounded up, and the height spec is ignored: width 721 with a 400×300 drawable gives
            // 540.75, measured as 541.
            int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        }
        else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
	
}
