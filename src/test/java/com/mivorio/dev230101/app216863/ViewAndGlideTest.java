/*
 * Checks two parts of app setup under Robolectric. One test builds Glide and checks that it picks
 * up the app's module from the manifest and decodes as ARGB_8888. The other checks that
 * DetachingRecyclerView drops its adapter once it is removed from a window, through both of its
 * constructors.
 */
package com.mivorio.dev230101.app216863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewAndGlideTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesAsArgb8888() throws Exception {
        // Glide.get builds the singleton on first use and applies the modules listed in the
        // manifest.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format is kept in a private field, so it is read by reflection.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenRemovedFromTheWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        // One view from each constructor, the second with a layout width attribute, so both set-up
        // paths are checked.
        RecyclerView[] views = {
                new DetachingRecyclerView(activity),
                new DetachingRecyclerView(activity, Robolectric.buildAttributeSet()
                        .addAttribute(android.R.attr.layout_width, "match_parent")
                        .build())};
        for (RecyclerView view : views) {
            RecyclerView.Adapter<?> adapter = new Adapter();
            view.setAdapter(adapter);
            // Adding the view to the activity's content attaches it to the window.
            content.addView(view);
            assertSame(adapter, view.getAdapter());
            content.removeView(view);
            // Removal detaches the view from the window, which must clear its adapter.
            assertNull(view.getAdapter());
        }
    }

    /**
     * A minimal one-item adapter, so the view has something to hold.
     */
    static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass around a plain
            // FrameLayout.
            return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }
}
