/*
 * Shows and edits the settings of the session's current Remi and of the signed-in Parse user, and
 * opens help, network, music, setup and advanced screens. onCreate binds the views, takes the Remi
 * from the session manager and the user from ParseUser, and fills every label through showValues.
 * It then attaches listeners to the hour switch and the light slider. Each device edit changes
 * mRemi and goes through saveRemi, which starts a background save and redraws the labels at once,
 * so the screen shows local values before the save returns. A result from the advanced screen that
 * carries data is passed back to this activity's caller, and the activity closes.
 */
package com.app.urbanhello.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.urbanhello.BuildConfig;
import com.app.urbanhello.R;
import com.app.urbanhello.activities.wifiChecker.WifiCheckerActivity;
import com.app.urbanhello.adapters.ColorPickerItem;
import com.app.urbanhello.models.Remi;
import com.app.urbanhello.models.User;
import com.app.urbanhello.services.BabyphoneManagerService;
import com.app.urbanhello.services.BackgroundBabyphoneService;
import com.app.urbanhello.utils.AutoResizeTextView;
import com.app.urbanhello.utils.HelperMethods;
import com.app.urbanhello.utils.MyButton;
import com.app.urbanhello.utils.MyTextView;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.parse.ParseUser;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Settings of the current device and of the account, opened by MainActivity for request 124.
 * Device edits are saved at once; an "action" returned by AdvancedSettingsActivity is handed back
 * to MainActivity.
 */
public class SettingsActivity extends RActivity {

    /**
     * Request code for AdvancedSettingsActivity; onActivityResult reacts only to results that
     * carry it.
     */
    private static final int ADVANCED_SETTINGS = 126;

    @BindView(R.id.tv_header_remi_settings)
    MyTextView tvHeaderRemiSettings;
    @BindView(R.id.tv_value_remi_birth)
    AutoResizeTextView tvValueRemiBirth;
    @BindView(R.id.tv_value_hr_time)
    AutoResizeTextView tvValueHrTime;
    @BindView(R.id.iv_switch_hr_time)
    SwitchCompat ivSwitchHrTime;
    @BindView(R.id.tv_value_remi_timezone)
    AutoResizeTextView tvValueRemiTimezone;
    @BindView(R.id.tv_value_remi_email)
    AutoResizeTextView tvValueRemiEmail;
    @BindView(R.id.tv_value_remi_name)
    AutoResizeTextView tvValueRemiName;
    @BindView(R.id.tv_value_app_version)
    AutoResizeTextView tvValueAppVersion;
    @BindView(R.id.ly_header_remi_settings)
    RelativeLayout lyHeaderRemiSettings;
    @BindView(R.id.iv_color_alarm_settings)
    ImageView ivColorAlarmSettings;
    @BindView(R.id.ly_main)
    RelativeLayout lyMain;
    @BindView(R.id.tv_value_remi_gender)
    AutoResizeTextView tvValueRemiGender;
    @BindView(R.id.btn_menu)
    ImageView btnMenu;
    @BindView(R.id.sb_min_light)
    DiscreteSeekBar sbMinLight;
    /**
     * The four help rows are shown and hidden together by btnHelp, and their taps go to
     * onViewClicked.
     */
    @BindView(R.id.ly_help_remi_not_light_on)
    RelativeLayout lyHelpRemiNotLightOn;
    @BindView(R.id.ly_help_remi_no_face_day)
    RelativeLayout lyHelpRemiNoFaceDay;
    @BindView(R.id.ly_help_remi_no_face_night)
    RelativeLayout lyHelpRemiNoFaceNight;
    @BindView(R.id.ly_help_remi_blocked_updt)
    RelativeLayout lyHelpRemiBlockedUpdt;
    /**
     * The wifi checker, music and reset rows are shown and hidden together by btnMenu.
     */
    @BindView(R.id.btn_wifi_checker)
    RelativeLayout btnWifiChecker;
    @BindView(R.id.btn_manage_music)
    RelativeLayout btnManageMusic;
    @BindView(R.id.btn_reset_remi)
    MyButton btnResetRemi;
    /**
     * Shows the user's temperature unit, not the device's; tapping ly_format_temp toggles it.
     */
    @BindView(R.id.tv_value_format_temp)
    AutoResizeTextView tv_value_format_temp;

    /**
     * Set in onCreate and released in onDestroy; the bound views must not be touched after that.
     */
    private Unbinder mUnbinder;
    /**
     * Taken from the session manager once in onCreate; every device edit on this screen changes
     * this object and saves from it.
     */
    private Remi mRemi;
    /**
     * The signed-in Parse user, cast to the app's User subclass; it holds the e-mail and the
     * temperature unit.
     */
    private User mUser;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Binding must come before any use of the @BindView fields.
        mUnbinder = ButterKnife.bind(this);
        mRemi = mSessionManager.getCurrentRemiUser();
        mUser = (User) ParseUser.getCurrentUser();

        // showValues never sets this label, so it is written only once.
        tvValueAppVersion.setText(BuildConfig.VERSION_NAME);
        // Fills the labels before the switch and slider listeners exist.
        showValues();

        // Set before the listeners, so showing the stored values saves nothing.
        ivSwitchHrTime.setChecked(mRemi.getHourFormat24());
        ivSwitchHrTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mRemi.setHourFormat24(isChecked);
            saveRemi();
        });
        // The slider position comes from the raw minLight field. Only releasing the thumb saves,
        // so a drag does not send one save per step.
        sbMinLight.setProgress(mRemi.getInt("minLight"));
        sbMinLight.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // Only the final position is stored; onProgressChanged is empty, so values passed
                // during the drag are neither stored nor shown.
                mRemi.put("minLight", seekBar.getProgress());
                saveRemi();
            }
        });
    }

    /**
     * Redraws every label from mRemi and mUser and the session's colour. It runs after each edit,
     * so the screen mirrors the in-memory objects rather than the server.
     */
    private void showValues() {
        setColor();
        // The header and the alarm icon both take the session's background colour, not mRemi's
        // backgroundColor field.
        lyHeaderRemiSettings.setBackgroundColor(mSessionManager.getBackgroundColor());
        ivColorAlarmSettings.setColorFilter(mSessionManager.getBackgroundColor());
        tvHeaderRemiSettings.setText(mRemi.getName());
        tvValueRemiName.setText(mRemi.getName());
        // genres: index 0 girl, 1 boy, as the device stores them
        tvValueRemiGender.setText(getResources().getStringArray(R.array.genres)[mRemi.getGenre()]);
        tvValueRemiBirth.setText(HelperMethods.dateNowToString(mRemi.getBirthDate()));
        tvValueRemiTimezone.setText(mRemi.getTimeZone());
        // The switch and this label both follow getHourFormat24: true shows the 24h string.
        tvValueHrTime.setText(mRemi.getHourFormat24() ? R.string.format_24h : R.string.format_12h);
        tvValueRemiEmail.setText(mUser.getEmail());
        // getTempFormat true shows Fahrenheit, false shows Celsius.
        tv_value_format_temp.setText(mUser.getTempFormat() ? "°F" : "°C");
    }

    /**
     * Starts a save with no callback and redraws at once; the labels do not wait for the save's
     * outcome.
     */
    private void saveRemi() {
        mRemi.saveInBackground();
        showValues();
    }

    /**
     * A dialog with a title and body from string resources and a single close button.
     */
    private void showText(int title, int content) {
        new MaterialDialog.Builder(this).title(title).content(content).positiveText(R.string.action_close).show();
    }

    /**
     * The intent's data is the URI read from a string resource; ACTION_VIEW opens it, and
     * ACTION_SENDTO treats it as the recipient.
     */
    private void openLink(String action, int link) {
        startActivity(new Intent(action, Uri.parse(getString(link))));
    }

    /**
     * Toggles the four help rows as one, keyed on the first row: if it is visible, all become
     * GONE, otherwise all become VISIBLE.
     */
    @OnClick(R.id.ly_header_help_settings)
    void btnHelp() {
        int visibility = lyHelpRemiNotLightOn.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        lyHelpRemiNotLightOn.setVisibility(visibility);
        lyHelpRemiNoFaceDay.setVisibility(visibility);
        lyHelpRemiNoFaceNight.setVisibility(visibility);
        lyHelpRemiBlockedUpdt.setVisibility(visibility);
    }

    /**
     * The same toggle for the app rows, keyed on the wifi checker row. The arrow turns 180 degrees
     * while the rows are shown, and the method shares its name with the btnMenu field.
     */
    @OnClick(R.id.ly_header_app_settings)
    void btnMenu() {
        int visibility = btnWifiChecker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        btnWifiChecker.setVisibility(visibility);
        btnManageMusic.setVisibility(visibility);
        btnResetRemi.setVisibility(visibility);
        btnMenu.setRotation(visibility == View.VISIBLE ? 180 : 0);
    }

    /**
     * Handles taps on every listed row. An id must be in this list to reach the method and must
     * have a case below to do anything.
     */
    @OnClick({R.id.ly_help_remi_not_light_on, R.id.ly_help_remi_no_face_day, R.id.ly_help_remi_no_face_night,
            R.id.ly_help_remi_blocked_updt, R.id.btn_wifi_checker, R.id.btn_manage_music, R.id.btn_reset_remi,
            R.id.ly_remi_name, R.id.ly_remi_gender, R.id.ly_remi_birth, R.id.ly_change_password, R.id.btn_menu_logout,
            R.id.ly_remi_background_color, R.id.ly_remi_timezone, R.id.btn_validate, R.id.ly_remi_email,
            R.id.link_contact_us, R.id.ly_help_remi_not_connected, R.id.btn_faq, R.id.btn_terms,
            R.id.btn_advanced_settings, R.id.ly_format_temp})
    void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ly_help_remi_not_light_on:
                startActivity(new Intent(this, CalibrationActivity.class));
                break;
            case R.id.ly_help_remi_no_face_day:
                showText(R.string.help_no_face_day, R.string.help_no_face_day_content);
                break;
            case R.id.ly_help_remi_no_face_night:
                showText(R.string.help_no_face_night, R.string.help_no_face_night_content);
                break;
            case R.id.ly_help_remi_blocked_updt:
                showText(R.string.help_blocked_update, R.string.help_blocked_update_content);
                break;
            case R.id.ly_help_remi_not_connected:
                startActivity(new Intent(this, NetworkManagerActivity.class));
                break;
            case R.id.btn_wifi_checker:
                startActivity(new Intent(this, WifiCheckerActivity.class));
                break;
            case R.id.btn_manage_music:
                startActivity(new Intent(this, RemiStoreMusicManagerActivity.class));
                break;
            case R.id.btn_reset_remi:
                // Starts the new-setup flow and leaves this screen on the back stack.
                startActivity(new Intent(this, ActivityNewSetup.class));
                break;
            case R.id.btn_advanced_settings:
                // Started for a result so that onActivityResult can relay what the advanced screen
                // returns.
                startActivityForResult(new Intent(this, AdvancedSettingsActivity.class), ADVANCED_SETTINGS);
                break;
            case R.id.ly_remi_name:
                // The input is prefilled with the current name. The false argument disallows empty
                // input, so the callback never gets an empty name.
                new MaterialDialog.Builder(this).title(R.string.remi_name)
                        .input(getString(R.string.remi_name), mRemi.getName(), false, (dialog, input) -> {
                            mRemi.setName(input.toString());
                            saveRemi();
                        }).show();
                break;
            case R.id.ly_remi_gender:
                // The tapped list position is stored as the genre, so the array order must match
                // the index that showValues reads.
                new MaterialDialog.Builder(this).title(R.string.remi_gender).items(R.array.genres)
                        .itemsCallback((dialog, itemView, position, text) -> {
                            mRemi.setGenre(position);
                            saveRemi();
                        }).show();
                break;
            case R.id.ly_remi_birth:
                // Preselects the stored birth date, or today when none is set.
                Calendar birth = Calendar.getInstance();
                if (mRemi.getBirthDate() != null) birth.setTime(mRemi.getBirthDate());
                new CalendarDatePickerDialogFragment().setOnDateSetListener((dialog, year, monthOfYear, dayOfMonth) -> {
                    mRemi.setBirthDate(HelperMethods.getDate(year, monthOfYear, dayOfMonth));
                    saveRemi();
                })
                        .setThemeLight()
                        .setFirstDayOfWeek(Calendar.MONDAY)
                        .setPreselectedDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH))
                        .setDoneText("Ok")
                        .setCancelText(getString(R.string.action_cancel))
                        .show(getSupportFragmentManager(), "DatePicker");
                break;
            case R.id.ly_remi_timezone:
                // Lists every time zone ID the JVM knows; the chosen ID text itself, e.g.
                // "Europe/Paris", is stored.
                new MaterialDialog.Builder(this).title(R.string.remi_timezone).items(TimeZone.getAvailableIDs())
                        .itemsCallback((dialog, itemView, position, text) -> {
                            mRemi.setTimeZone(text.toString());
                            saveRemi();
                        }).show();
                break;
            case R.id.ly_remi_background_color:
                // Each entry must be a colour string that Color.parseColor accepts, such as
                // "#RRGGBB", because the click handler parses it.
                final String[] colors = getResources().getStringArray(R.array.remi_colors);
                FastItemAdapter<ColorPickerItem> colorAdapter = new FastItemAdapter<>();
                // One cell per colour; the dialog lays the cells out four per row.
                for (String color : colors) colorAdapter.add(new ColorPickerItem(this, color));
                final MaterialDialog colorDialog = new MaterialDialog.Builder(this).title(R.string.remi_color)
                        .adapter(colorAdapter, new GridLayoutManager(this, 4)).show();
                // Attached after show() because the handler needs colorDialog to dismiss it.
                colorAdapter.withOnClickListener((v, adapter, item, position) -> {
                    item.setSelectedColor(v, item.getIvItemColor(), null);
                    int color = Color.parseColor(colors[position]);
                    // Stored as three 0..255 channels: "#FF8000" becomes [255, 128, 0].
                    mRemi.setBackgroundColor(Arrays.asList(Color.red(color), Color.green(color), Color.blue(color)));
                    saveRemi();
                    colorDialog.dismiss();
                    // Returning true consumes the click.
                    return true;
                });
                break;
            case R.id.ly_format_temp:
                // Flips the unit, saves the user without waiting and redraws; the device object is
                // not saved here.
                mUser.setTempFormat(!mUser.getTempFormat());
                mUser.saveInBackground();
                showValues();
                break;
            case R.id.ly_remi_email:
                new MaterialDialog.Builder(this).title(R.string.email)
                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .input(getString(R.string.email), mUser.getEmail(), false, (dialog, input) -> {
                            String email = input.toString().replace(" ", "");
                            // An invalid address shows an error and changes nothing.
                            if (!HelperMethods.isValidEmail(email)) {
                                showText(R.string.error_occured, R.string.login_wrong_email);
                                return;
                            }
                            // The e-mail is also the login name, lower-cased as at sign-up.
                            mUser.setUsername(email.toLowerCase());
                            // The e-mail keeps the casing the user typed; only the username is
                            // lower-cased.
                            mUser.setEmail(email);
                            mUser.saveInBackground();
                            showValues();
                        }).show();
                break;
            case R.id.ly_change_password:
                // Sends the reset mail to the address on the user object. The dialog shows success
                // if the callback gets no exception, otherwise a retry message.
                ParseUser.requestPasswordResetInBackground(mUser.getEmail(), e -> showText(R.string.txt_information,
                        e == null ? R.string.email_sent_reset_pwd : R.string.error_occured_retry));
                break;
            case R.id.btn_menu_logout:
                // Logout runs in this order: end the Parse session, drop the stored token, stop
                // both baby-monitor services, clear the session manager, then start over at
                // authentication.
                ParseUser.logOut();
                HelperMethods.removeToken(this);
                stopService(new Intent(getApplicationContext(), BabyphoneManagerService.class));
                stopService(new Intent(getApplicationContext(), BackgroundBabyphoneService.class));
                mSessionManager.resetSession();
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
                // cannot return to signed-in screens.
                startActivity(new Intent(this, AuthenticationActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                break;
            case R.id.btn_faq:
                openLink(Intent.ACTION_VIEW, R.string.link_faq);
                break;
            case R.id.btn_terms:
                openLink(Intent.ACTION_VIEW, R.string.link_terms);
                break;
            case R.id.link_contact_us:
                openLink(Intent.ACTION_SENDTO, R.string.link_contact_us);
                break;
            case R.id.btn_validate:
                // Saves both objects once more, then reports RESULT_OK to the caller with no data.
                mRemi.saveInBackground();
                mUser.saveInBackground();
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // "remove" makes MainActivity fetch the devices again
        if (requestCode == ADVANCED_SETTINGS && data != null) {
            // A result with data is forwarded as RESULT_OK, whatever its own result code, and
            // closes this screen; a result without data leaves this screen open.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the ButterKnife bindings before the base class tears down.
        mUnbinder.unbind();
        super.onDestroy();
    }
}
