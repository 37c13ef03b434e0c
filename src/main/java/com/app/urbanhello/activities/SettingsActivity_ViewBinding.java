/*
 * Connects a SettingsActivity to the views of its window and routes their clicks back into it,
 * using the Butter Knife library. The two-argument constructor looks up each required view by its
 * R.id and casts it into a field on the activity. For the clickable views, it also attaches a
 * debouncing click listener that calls onViewClicked(view), btnHelp() or btnMenu() on the
 * activity. The binding keeps its own references to every view that has a listener. unbind() uses
 * them to clear the activity's fields and detach each listener, and it may run only once per
 * binding.
 */
package com.app.urbanhello.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.urbanhello.R;
import com.app.urbanhello.utils.AutoResizeTextView;
import com.app.urbanhello.utils.MyButton;
import com.app.urbanhello.utils.MyTextView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind(); unbind() uses a null value here to detect a second
   * call.
   */
  private SettingsActivity target;

  /**
   * Each of these fields keeps a view that received a click listener, whether or not the activity
   * also has a field for it, so that unbind() can detach the listener later.
   */
  private View lyHelpRemiNotLightOnView;
  private View lyHelpRemiNoFaceDayView;
  private View lyHelpRemiNoFaceNightView;
  private View lyHelpRemiBlockedUpdtView;
  private View btnWifiCheckerView;
  private View btnManageMusicView;
  private View btnResetRemiView;
  private View lyHeaderHelpSettingsView;
  private View lyHeaderAppSettingsView;
  private View lyRemiNameView;
  private View lyRemiGenderView;
  private View lyRemiBirthView;
  private View lyChangePasswordView;
  private View btnMenuLogoutView;
  private View lyRemiBackgroundColorView;
  private View lyRemiTimezoneView;
  private View btnValidateView;
  private View lyRemiEmailView;
  private View linkContactUsView;
  private View lyHelpRemiNotConnectedView;
  private View btnFaqView;
  private View btnTermsView;
  private View btnAdvancedSettingsView;
  private View lyFormatTempView;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // Passes the window's decor view as the root, so every lookup searches the whole window. The
    // content view therefore has to be set before this binding is created, or the first required
    // lookup throws.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    // The target is stored before any lookup. If a view is missing, the constructor throws partway
    // through, and the fields and listeners already assigned stay in place.
    this.target = target;

    // findRequiredViewAsType finds the id under source and casts the view to the given class. It
    // throws an IllegalStateException whose message includes the quoted description if the id is
    // absent or the class does not match.
    target.tvHeaderRemiSettings = Utils.findRequiredViewAsType(source, R.id.tv_header_remi_settings, "field 'tvHeaderRemiSettings'", MyTextView.class);
    target.tvValueRemiBirth = Utils.findRequiredViewAsType(source, R.id.tv_value_remi_birth, "field 'tvValueRemiBirth'", AutoResizeTextView.class);
    target.tvValueHrTime = Utils.findRequiredViewAsType(source, R.id.tv_value_hr_time, "field 'tvValueHrTime'", AutoResizeTextView.class);
    target.ivSwitchHrTime = Utils.findRequiredViewAsType(source, R.id.iv_switch_hr_time, "field 'ivSwitchHrTime'", SwitchCompat.class);
    target.tvValueRemiTimezone = Utils.findRequiredViewAsType(source, R.id.tv_value_remi_timezone, "field 'tvValueRemiTimezone'", AutoResizeTextView.class);
    target.tvValueRemiEmail = Utils.findRequiredViewAsType(source, R.id.tv_value_remi_email, "field 'tvValueRemiEmail'", AutoResizeTextView.class);
    target.tvValueRemiName = Utils.findRequiredViewAsType(source, R.id.tv_value_remi_name, "field 'tvValueRemiName'", AutoResizeTextView.class);
    target.tvValueAppVersion = Utils.findRequiredViewAsType(source, R.id.tv_value_app_version, "field 'tvValueAppVersion'", AutoResizeTextView.class);
    target.lyHeaderRemiSettings = Utils.findRequiredViewAsType(source, R.id.ly_header_remi_settings, "field 'lyHeaderRemiSettings'", RelativeLayout.class);
    target.ivColorAlarmSettings = Utils.findRequiredViewAsType(source, R.id.iv_color_alarm_settings, "field 'ivColorAlarmSettings'", ImageView.class);
    target.lyMain = Utils.findRequiredViewAsType(source, R.id.ly_main, "field 'lyMain'", RelativeLayout.class);
    target.tvValueRemiGender = Utils.findRequiredViewAsType(source, R.id.tv_value_remi_gender, "field 'tvValueRemiGender'", AutoResizeTextView.class);
    target.btnMenu = Utils.findRequiredViewAsType(source, R.id.btn_menu, "field 'btnMenu'", ImageView.class);
    target.sbMinLight = Utils.findRequiredViewAsType(source, R.id.sb_min_light, "field 'sbMinLight'", DiscreteSeekBar.class);

    // A view that needs both a field and a listener is first found as a plain View and kept in
    // this binding. It is then cast separately for the activity's field, so unbind() can still
    // reach it after the activity's field is cleared.
    this.lyHelpRemiNotLightOnView = Utils.findRequiredView(source, R.id.ly_help_remi_not_light_on, "field 'lyHelpRemiNotLightOn' and method 'onViewClicked'");
    target.lyHelpRemiNotLightOn = Utils.castView(this.lyHelpRemiNotLightOnView, R.id.ly_help_remi_not_light_on, "field 'lyHelpRemiNotLightOn'", RelativeLayout.class);
    // Butter Knife's DebouncingOnClickListener shares one enabled flag across all its instances.
    // Once a click is accepted, clicks on any debounced view are ignored until the flag is
    // re-enabled on the next main-thread pass. For example, if the Help row and the Reset button
    // are tapped in the same frame, only the first tap reaches the activity.
    lyHelpRemiNotLightOnView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        // Many views share this handler. The activity receives the clicked view and must tell them
        // apart itself, for example by its id, so each new view routed here needs a matching case
        // there.
        target.onViewClicked(view);
      }
    });
    this.lyHelpRemiNoFaceDayView = Utils.findRequiredView(source, R.id.ly_help_remi_no_face_day, "field 'lyHelpRemiNoFaceDay' and method 'onViewClicked'");
    target.lyHelpRemiNoFaceDay = Utils.castView(this.lyHelpRemiNoFaceDayView, R.id.ly_help_remi_no_face_day, "field 'lyHelpRemiNoFaceDay'", RelativeLayout.class);
    lyHelpRemiNoFaceDayView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.lyHelpRemiNoFaceNightView = Utils.findRequiredView(source, R.id.ly_help_remi_no_face_night, "field 'lyHelpRemiNoFaceNight' and method 'onViewClicked'");
    target.lyHelpRemiNoFaceNight = Utils.castView(this.lyHelpRemiNoFaceNightView, R.id.ly_help_remi_no_face_night, "field 'lyHelpRemiNoFaceNight'", RelativeLayout.class);
    lyHelpRemiNoFaceNightView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.lyHelpRemiBlockedUpdtView = Utils.findRequiredView(source, R.id.ly_help_remi_blocked_updt, "field 'lyHelpRemiBlockedUpdt' and method 'onViewClicked'");
    target.lyHelpRemiBlockedUpdt = Utils.castView(this.lyHelpRemiBlockedUpdtView, R.id.ly_help_remi_blocked_updt, "field 'lyHelpRemiBlockedUpdt'", RelativeLayout.class);
    lyHelpRemiBlockedUpdtView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.btnWifiCheckerView = Utils.findRequiredView(source, R.id.btn_wifi_checker, "field 'btnWifiChecker' and method 'onViewClicked'");
    // Despite the "btn" prefix, this view is cast to RelativeLayout. The layout element with this
    // id must be that type, or the cast throws.
    target.btnWifiChecker = Utils.castView(this.btnWifiCheckerView, R.id.btn_wifi_checker, "field 'btnWifiChecker'", RelativeLayout.class);
    btnWifiCheckerView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.btnManageMusicView = Utils.findRequiredView(source, R.id.btn_manage_music, "field 'btnManageMusic' and method 'onViewClicked'");
    target.btnManageMusic = Utils.castView(this.btnManageMusicView, R.id.btn_manage_music, "field 'btnManageMusic'", RelativeLayout.class);
    btnManageMusicView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.btnResetRemiView = Utils.findRequiredView(source, R.id.btn_reset_remi, "field 'btnResetRemi' and method 'onViewClicked'");
    // This is the only view in this file cast to MyButton; the layout must declare that class
    // under btn_reset_remi.
    target.btnResetRemi = Utils.castView(this.btnResetRemiView, R.id.btn_reset_remi, "field 'btnResetRemi'", MyButton.class);
    btnResetRemiView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    // This view gets a field but no listener. Clicks for this row are handled through
    // ly_format_temp, which is bound at the end of the constructor.
    target.tv_value_format_temp = Utils.findRequiredViewAsType(source, R.id.tv_value_format_temp, "field 'tv_value_format_temp'", AutoResizeTextView.class);
    // From here on, most views are bound only for their click listener. The activity gets no field
    // for them, which is why the description names only a method.
    this.lyHeaderHelpSettingsView = Utils.findRequiredView(source, R.id.ly_header_help_settings, "method 'btnHelp'");
    lyHeaderHelpSettingsView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        // btnHelp() takes no argument, so the clicked view is not passed on.
        target.btnHelp();
      }
    });
    this.lyHeaderAppSettingsView = Utils.findRequiredView(source, R.id.ly_header_app_settings, "method 'btnMenu'");
    lyHeaderAppSettingsView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        // This calls the activity's btnMenu() method. It is separate from the btnMenu ImageView
        // field assigned earlier, which shares the name but is a different member.
        target.btnMenu();
      }
    });
    // Each view from this point onward follows the same two steps: a required lookup, then a
    // listener that forwards to onViewClicked(view). Any layout that drops one of these ids makes
    // the whole binding fail at construction.
    this.lyRemiNameView = Utils.findRequiredView(source, R.id.ly_remi_name, "method 'onViewClicked'");
    lyRemiNameView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.lyRemiGenderView = Utils.findRequiredView(source, R.id.ly_remi_gender, "method 'onViewClicked'");
    lyRemiGenderView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.lyRemiBirthView = Utils.findRequiredView(source, R.id.ly_remi_birth, "method 'onViewClicked'");
    lyRemiBirthView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.lyChangePasswordView = Utils.findRequiredView(source, R.id.ly_change_password, "method 'onViewClicked'");
    lyChangePasswordView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    // The logout view is looked up from the same root as the rest. It must therefore exist in this
    // activity's window, even though its id names a menu.
    this.btnMenuLogoutView = Utils.findRequiredView(source, R.id.btn_menu_logout, "method 'onViewClicked'");
    btnMenuLogoutView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.lyRemiBackgroundColorView = Utils.findRequiredView(source, R.id.ly_remi_background_color, "method 'onViewClicked'");
    lyRemiBackgroundColorView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.lyRemiTimezoneView = Utils.findRequiredView(source, R.id.ly_remi_timezone, "method 'onViewClicked'");
    lyRemiTimezoneView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    // This view is handled like the rows above. What the validate button does depends entirely on
    // the activity's onViewClicked branch for btn_validate.
    this.btnValidateView = Utils.findRequiredView(source, R.id.btn_validate, "method 'onViewClicked'");
    btnValidateView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.lyRemiEmailView = Utils.findRequiredView(source, R.id.ly_remi_email, "method 'onViewClicked'");
    lyRemiEmailView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.linkContactUsView = Utils.findRequiredView(source, R.id.link_contact_us, "method 'onViewClicked'");
    linkContactUsView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    // This view has no activity field, unlike the other ly_help_remi_* rows bound at the top of
    // the constructor, so the activity can reach it only through the view passed to onViewClicked.
    this.lyHelpRemiNotConnectedView = Utils.findRequiredView(source, R.id.ly_help_remi_not_connected, "method 'onViewClicked'");
    lyHelpRemiNotConnectedView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.btnFaqView = Utils.findRequiredView(source, R.id.btn_faq, "method 'onViewClicked'");
    btnFaqView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.btnTermsView = Utils.findRequiredView(source, R.id.btn_terms, "method 'onViewClicked'");
    btnTermsView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    this.btnAdvancedSettingsView = Utils.findRequiredView(source, R.id.btn_advanced_settings, "method 'onViewClicked'");
    btnAdvancedSettingsView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
    // This is the last lookup. When it succeeds, all listeners are attached, and unbind() can
    // safely dereference every stored view field without null checks.
    this.lyFormatTempView = Utils.findRequiredView(source, R.id.ly_format_temp, "method 'onViewClicked'");
    lyFormatTempView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {

        target.onViewClicked(view);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local before the field is cleared, so the rest of the method can
    // still reach the activity after this binding has marked itself unbound.
    SettingsActivity target = this.target;
    // A second call to unbind() fails here with an exception instead of dereferencing views that
    // were already nulled below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity's view fields stops it from holding detached views. Activity code that
    // runs after unbind() will see null in each of these fields.
    target.tvHeaderRemiSettings = null;
    target.tvValueRemiBirth = null;
    target.tvValueHrTime = null;
    target.ivSwitchHrTime = null;
    target.tvValueRemiTimezone = null;
    target.tvValueRemiEmail = null;
    target.tvValueRemiName = null;
    target.tvValueAppVersion = null;
    target.lyHeaderRemiSettings = null;
    target.ivColorAlarmSettings = null;
    target.lyMain = null;
    target.tvValueRemiGender = null;
    target.btnMenu = null;
    target.sbMinLight = null;
    target.lyHelpRemiNotLightOn = null;
    target.lyHelpRemiNoFaceDay = null;
    target.lyHelpRemiNoFaceNight = null;
    target.lyHelpRemiBlockedUpdt = null;
    target.btnWifiChecker = null;
    target.btnManageMusic = null;
    target.btnResetRemi = null;
    // These assignments mirror the fields set in the constructor. A new binding with a field has
    // to be cleared here as well, or the activity keeps that view.
    target.tv_value_format_temp = null;

    // Each anonymous listener captures the activity, so detaching it removes the path from the
    // view back to the activity. The binding's own reference is then dropped as well.
    lyHelpRemiNotLightOnView.setOnClickListener(null);
    lyHelpRemiNotLightOnView = null;
    lyHelpRemiNoFaceDayView.setOnClickListener(null);
    lyHelpRemiNoFaceDayView = null;
    lyHelpRemiNoFaceNightView.setOnClickListener(null);
    lyHelpRemiNoFaceNightView = null;
    lyHelpRemiBlockedUpdtView.setOnClickListener(null);
    lyHelpRemiBlockedUpdtView = null;
    btnWifiCheckerView.setOnClickListener(null);
    btnWifiCheckerView = null;
    btnManageMusicView.setOnClickListener(null);
    btnManageMusicView = null;
    btnResetRemiView.setOnClickListener(null);
    btnResetRemiView = null;
    lyHeaderHelpSettingsView.setOnClickListener(null);
    lyHeaderHelpSettingsView = null;
    lyHeaderAppSettingsView.setOnClickListener(null);
    lyHeaderAppSettingsView = null;
    lyRemiNameView.setOnClickListener(null);
    lyRemiNameView = null;
    lyRemiGenderView.setOnClickListener(null);
    lyRemiGenderView = null;
    lyRemiBirthView.setOnClickListener(null);
    lyRemiBirthView = null;
    lyChangePasswordView.setOnClickListener(null);
    lyChangePasswordView = null;
    btnMenuLogoutView.setOnClickListener(null);
    btnMenuLogoutView = null;
    lyRemiBackgroundColorView.setOnClickListener(null);
    lyRemiBackgroundColorView = null;
    lyRemiTimezoneView.setOnClickListener(null);
    lyRemiTimezoneView = null;
    btnValidateView.setOnClickListener(null);
    btnValidateView = null;
    lyRemiEmailView.setOnClickListener(null);
    lyRemiEmailView = null;
    linkContactUsView.setOnClickListener(null);
    linkContactUsView = null;
    lyHelpRemiNotConnectedView.setOnClickListener(null);
    lyHelpRemiNotConnectedView = null;
    btnFaqView.setOnClickListener(null);
    btnFaqView = null;
    btnTermsView.setOnClickListener(null);
    btnTermsView = null;
    btnAdvancedSettingsView.setOnClickListener(null);
    btnAdvancedSettingsView = null;
    lyFormatTempView.setOnClickListener(null);
    // After the last listener is removed, the binding holds no views and no target, and only the
    // exception path remains for any further unbind() call.
    lyFormatTempView = null;
  }
}
