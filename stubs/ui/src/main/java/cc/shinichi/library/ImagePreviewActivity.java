// Stand-in for BigImageViewPager's preview screen: shows the ImagePreview image at its index.
package cc.shinichi.library;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImagePreviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        ImagePreview preview = ImagePreview.getInstance();
        Glide.with(this).load(preview.imageInfoList.get(preview.index).getOriginUrl()).into(imageView);
    }
}
