package com.app.urbanhello;

import static org.junit.Assert.*;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import com.app.urbanhello.activities.SettingsActivity;
import com.app.urbanhello.activities.SettingsActivity_ViewBinding;
import com.app.urbanhello.utils.MyButton;
import com.app.urbanhello.utils.MyTextView;
import com.willy.ratingbar.ScaleRatingBar;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpHomeAreaInflateTest {
    Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    View inflate(int layout) { return LayoutInflater.from(ctx).inflate(layout, null); }

    <T> T v(View root, int id, Class<T> c) { View x = root.findViewById(id); assertNotNull("id " + ctx.getResources().getResourceEntryName(id), x); return c.cast(x); }

    @Test
    public void layouts() {
        View h = inflate(R.layout.fragment_main_home);
        ConstraintLayout ly = v(h, R.id.ly_remi_image, ConstraintLayout.class);
        assertTrue(ly.getLayoutParams() instanceof ConstraintLayout.LayoutParams);
        v(h, R.id.rv_remi_face, ViewPager.class); v(h, R.id.btnShop, ImageView.class); v(h, R.id.iv_remi_base, ImageView.class);
        v(h, R.id.iv_no_wifi, ImageView.class); v(h, R.id.tv_remi_connected_id, MyTextView.class); v(h, R.id.tv_clock, MyTextView.class);
        v(h, R.id.time_indicator, MyTextView.class); v(h, R.id.sb_home_luminosity, DiscreteSeekBar.class); v(h, R.id.iv_remi_light, ImageView.class);
        assertTrue(inflate(R.layout.recycler_item_remi_face) instanceof LinearLayout);
        v(inflate(R.layout.recycler_item_remi_face), R.id.iv_item_remi_face, ImageView.class);
        View d = inflate(R.layout.dialog_custom);
        v(d, R.id.btn_remind_me_later, MyTextView.class); v(d, R.id.tv_dont_show_again, MyTextView.class); v(d, R.id.btn_submit, Button.class);
        v(d, R.id.materialRatingBar, ScaleRatingBar.class); v(d, R.id.myTextView4, MyTextView.class); v(d, R.id.myTextView5, MyTextView.class);
        View p = inflate(R.layout.item_remi_face_picker); v(p, R.id.ivFace, ImageView.class); v(p, R.id.iv_check_no_face, ImageView.class);
        v(inflate(R.layout.recycler_item_color_picker), R.id.iv_color_picker_item, ImageView.class);
        View a = inflate(R.layout.activity_advanced_settings);
        v(a, R.id.appBar, View.class); v(a, R.id.rootView, View.class); v(a, R.id.ly_enable_track, RelativeLayout.class); v(a, R.id.iv_switch_enable_track, SwitchCompat.class);
        v(a, R.id.btn_reset_all_remi_network, MyButton.class); v(a, R.id.btn_erase_bluetooth, MyButton.class); v(a, R.id.btn_factory_reset, MyButton.class);
        v(a, R.id.btn_remove_remi, MyButton.class); v(a, R.id.ly_main, ConstraintLayout.class);
        View c = inflate(R.layout.activity_calibration);
        v(c, R.id.btn_start_calibration, MyButton.class); v(c, R.id.iv_back, ImageView.class); v(c, R.id.progress_bar, ProgressBar.class);
        View n = inflate(R.layout.activity_network_manager); v(n, R.id.ly_network_manager_top_bar, View.class); v(n, R.id.rv_network, RecyclerView.class);
        View w = inflate(R.layout.activity_wifi_checker); v(w, R.id.iv_remi, View.class); v(w, R.id.tv_rssi_value, TextView.class); v(w, R.id.btn_bad_rssi, View.class);
        View s = inflate(R.layout.activity_settings);
        assertEquals(2131296761, R.id.ly_main);
        v(s, R.id.rootView, View.class);
        SettingsActivity_ViewBinding b = new SettingsActivity_ViewBinding(new SettingsActivity(), s);
        b.unbind();
        System.out.println("HOME AREA LAYOUTS OK");
    }
}
