package it.velnerex.printanywhere.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image header that shows the (blurred) image it is given. */
public class ScrollableImageView extends ImageView {
    public ScrollableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setoriginalImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }
}
