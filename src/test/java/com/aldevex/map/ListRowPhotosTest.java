package com.aldevex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImagePager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * J17: the image pager of a results-list row on an xxhdpi screen, which asks for the 2x photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class ListRowPhotosTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens() throws Exception
    {
        MapScreen.closeAll();
    }

    @Test
    public void rowShowsItsListingsPhotos() throws Exception
    {
        MapScreen screen = MapScreen.open();
        screen.click(R.id.btn_footer_list);
        HomeAnnotation first = ((PropertyRecyclerAdapter) screen.listView().getAdapter()).getAnnotations().get(0);
        WebImagePager pager = screen.listView().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.property_image_pager);

        assertEquals(first.getImageCount(), pager.getImageCount());
        assertTrue("photo downloaded", screen.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ImageView shown = (ImageView) ((ViewGroup) pager).getChildAt(0);
            return shown.getDrawable() != null && shown.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        }));
    }
}
