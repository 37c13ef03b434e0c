/*
 * Runs one screen that switches between a login form and a sign-up form, checks the typed fields
 * and hands them to Parse. A tap on the main button is routed by currentMode to one of two
 * validators. Each failure path ends in playAuthErrorAnimation, which shows the message on the
 * button and, after a delay, restores the label and clears btnDisable. A successful login or
 * sign-up stores the Parse user in SessionManager, saves a token and opens MainActivity. A
 * separate dialog sends a Parse password-reset request for an address the user types.
 */
package com.app.urbanhello.activities

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.transition.TransitionManager
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.activities.main.MainActivity
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.managers.SessionManager
import com.app.urbanhello.models.User
import com.app.urbanhello.utils.ChangeFont
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.MyButton
import com.app.urbanhello.utils.MyTextView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.LoginEvent
import com.crashlytics.android.answers.SignUpEvent
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.parse.ParseUser

import java.util.Locale

class AuthenticationActivity : RActivity() {

    /**
     * Mode codes that are compared against currentMode; the two values only need to differ.
     */
    internal val LOGIN_MODE: Int = 1
    private val SIGNUP_MODE: Int = 2

    /**
     * Starts in login mode; switchMode flips it, and the two load methods set it together with the
     * field visibility and labels they apply.
     */
    internal var currentMode: Int = LOGIN_MODE
    /**
     * Set after every tap on the main button so that later taps are ignored. Only the delayed
     * restore in playAuthErrorAnimation clears it, so after a successful login it stays set.
     */
    internal var btnDisable: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)

        // Runs after setContentView, because listeners() finds every view by id in the inflated
        // layout.
        listeners()
    }

    /**
     * Toggles the mode; each load method updates currentMode itself, so this only picks which one
     * to call.
     */
    private fun switchMode() {

        if (currentMode == LOGIN_MODE)
            loadSignupMode()
        else loadLoginMode()
    }

    /**
     * Shows the three fields used only for sign-up and relabels the link and the main button so
     * they match sign-up mode.
     */
    private fun loadSignupMode() {

        currentMode = SIGNUP_MODE

        findViewById<EditText>(R.id.et_confirm_password).visibility = View.VISIBLE
        findViewById<EditText>(R.id.et_lastname).visibility = View.VISIBLE
        findViewById<EditText>(R.id.et_firstname).visibility = View.VISIBLE
        findViewById<MyTextView>(R.id.tv_go_to_signup).text = getString(R.string.go_to_login)
        findViewById<MyButton>(R.id.btn_login).text = getString(R.string.inscription)

        TransitionManager.beginDelayedTransition(findViewById<LinearLayout>(R.id.ly_header))
        TransitionManager.beginDelayedTransition(findViewById<FrameLayout>(R.id.ly_go_to_signup))
    }

    /**
     * Reverses loadSignupMode: GONE hides the sign-up fields and removes the space they take up,
     * and the login labels come back.
     */
    private fun loadLoginMode() {

        currentMode = LOGIN_MODE

        findViewById<EditText>(R.id.et_confirm_password).visibility = View.GONE
        findViewById<EditText>(R.id.et_lastname).visibility = View.GONE
        findViewById<EditText>(R.id.et_firstname).visibility = View.GONE
        findViewById<MyTextView>(R.id.tv_go_to_signup).text = getString(R.string.go_to_signup)
        findViewById<MyButton>(R.id.btn_login).text = getString(R.string.login)

        TransitionManager.beginDelayedTransition(findViewById<LinearLayout>(R.id.ly_header))
        TransitionManager.beginDelayedTransition(findViewById<FrameLayout>(R.id.ly_go_to_signup))
    }

    private fun listeners() {

        findViewById<MyTextView>(R.id.tv_go_to_signup)?.setOnClickListener {

            switchMode()
        }

        // Dispatches by mode, then sets btnDisable whether or not validation passed, so a second
        // tap during the loading or error phase does nothing.
        findViewById<MyButton>(R.id.btn_login)?.setOnClickListener {

            if (!btnDisable) {

                if (currentMode == LOGIN_MODE) {
                    validateLoginCredential()
                } else
                    validateRegisterCredential()
            }

            btnDisable = true
        }

        // Pre-fills the reset dialog with the username field, which holds the email address in
        // both modes; an empty field leaves the input blank.
        findViewById<MyTextView>(R.id.btn_password_forgotten)?.setOnClickListener {

            var mEmail = ""

            if (findViewById<EditText>(R.id.et_username).length() > 0)
                mEmail = findViewById<EditText>(R.id.et_username).text.toString()

            MaterialDialog.Builder(this@AuthenticationActivity)
                    .title(getString(R.string.login_forgot_password))
                    .positiveText(getString(R.string.action_submit))
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .negativeText(getString(R.string.action_cancel))
                    .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                    .input(getString(R.string.email), mEmail, false) { _, _ -> }
                    .onPositive { dialog, _ ->

                        if (dialog.inputEditText?.length() as Int > 0) {
                            // requestPasswordReset blocks until Parse answers, so a failure comes
                            // back as a thrown exception and the wrong-email alert is shown. The
                            // confirmation dialog is built only if the call returns normally.
                            try {
                                ParseUser.requestPasswordReset(dialog.inputEditText?.text.toString())
                                MaterialDialog.Builder(this@AuthenticationActivity)
                                        .title(getString(R.string.txt_information))
                                        .content(getString(R.string.email_sent_reset_pwd))
                                        .positiveText(getString(R.string.action_close))
                                        .show()
                            } catch (e: Exception) {
                                MyMaterialAlertDialog.newInstance(this@AuthenticationActivity, getString(R.string.error_occured), getString(R.string.login_wrong_email), null, null, null, true)
                            }
                        }
                    }
                    .show()
        }

        // Gives all five inputs the same light font; the safe call skips any of them that the
        // lookup does not find.
        findViewById<EditText>(R.id.et_username)?.typeface            = ChangeFont.returnNewFont(applicationContext, "Roboto-Light.ttf")
        findViewById<EditText>(R.id.et_password)?.typeface            = ChangeFont.returnNewFont(applicationContext, "Roboto-Light.ttf")
        findViewById<EditText>(R.id.et_firstname)?.typeface           = ChangeFont.returnNewFont(applicationContext, "Roboto-Light.ttf")
        findViewById<EditText>(R.id.et_lastname)?.typeface            = ChangeFont.returnNewFont(applicationContext, "Roboto-Light.ttf")
        findViewById<EditText>(R.id.et_confirm_password)?.typeface    = ChangeFont.returnNewFont(applicationContext, "Roboto-Light.ttf")
    }

    private fun validateLoginCredential() {

        if (findViewById<EditText>(R.id.et_username).text.isNotEmpty() && HelperMethods.isValidEmail(findViewById<EditText>(R.id.et_username).text.toString())) {

            if (findViewById<EditText>(R.id.et_password).text.length >= 6) {

                playLoadingAnimation()

                ParseUser.logInInBackground(findViewById<EditText>(R.id.et_username).text.toString().replace(" ", "").lowercase(Locale.getDefault()), findViewById<EditText>(R.id.et_password).text.toString()) { user, _ ->

                    if (user != null) {

                        // Stores the session user and the token before MainActivity is started.
                        SessionManager.getInstance().currentUser = user
                        HelperMethods.storeToken(this@AuthenticationActivity, user)

                        Answers.getInstance().logLogin(LoginEvent().putMethod("validateCredential").putSuccess(true))
                        startActivity(Intent(this@AuthenticationActivity, MainActivity::class.java))

                    } else playAuthErrorAnimation(getString(R.string.login_failed))
                }

            } else playAuthErrorAnimation(getString(R.string.login_pwd_size))

        } else playAuthErrorAnimation(getString(R.string.login_wrong_email))
    }

    /**
     * Checks run in a fixed order: both names are non-empty, the email is valid, both password
     * fields have at least 6 characters, and the two passwords match. Only then is a User built
     * and sent, and each failure shows its own message and stops.
     */
    private fun validateRegisterCredential() {

        if (findViewById<EditText>(R.id.et_firstname).text.isNullOrEmpty() || findViewById<EditText>(R.id.et_lastname).text.isNullOrEmpty()) {

            playAuthErrorAnimation(getString(R.string.firstname_fields_empty))
            return
        }
        if (findViewById<EditText>(R.id.et_username).text.isNotEmpty() && HelperMethods.isValidEmail(findViewById<EditText>(R.id.et_username).text.toString())) {

            if (findViewById<EditText>(R.id.et_password).text.length >= 6 && findViewById<EditText>(R.id.et_confirm_password).text.length >= 6) {
                if (findViewById<EditText>(R.id.et_confirm_password).text.toString() == findViewById<EditText>(R.id.et_password).text.toString()) {

                    var newUser = User()
                    var mFirstname: String = findViewById<EditText>(R.id.et_firstname).text.toString()
                    var mLastname: String = findViewById<EditText>(R.id.et_lastname).text.toString()

                    // Capitalize the letter following a hyphen in compound names
                    for ((index, letter) in findViewById<EditText>(R.id.et_firstname).text.withIndex()) {

                        if (letter == '-') {

                            // The loop reads the field text while it edits a copy. replaceRange
                            // swaps one character for its uppercase form, so in the usual case the
                            // indices stay aligned: "jean-pierre" becomes "jean-Pierre". The first
                            // letter is not changed, and a hyphen at the end is skipped by this
                            // bounds check.
                            if (index + 1 < findViewById<EditText>(R.id.et_firstname).text.length) {
                                mFirstname = mFirstname.replaceRange(index + 1, index + 2, mFirstname[index + 1].toString().uppercase(Locale.getDefault()))
                            }
                        }
                    }

                    for ((index, letter) in findViewById<EditText>(R.id.et_lastname).text.withIndex()) {

                        if (letter == '-') {

                            if (index + 1 < findViewById<EditText>(R.id.et_lastname).text.length) {
                                mLastname = mLastname.replaceRange(index + 1, index + 2, mLastname[index + 1].toString().uppercase(Locale.getDefault()))
                            }
                        }
                    }

                    // Normalizes the username the same way the login path does, which lets a later
                    // login with any casing match. The email has only its spaces removed and keeps
                    // its case.
                    newUser.username = findViewById<EditText>(R.id.et_username).text.toString().replace(" ", "").lowercase(Locale.getDefault())
                    newUser.firstName = mFirstname
                    newUser.lastName = mLastname
                    newUser.email = findViewById<EditText>(R.id.et_username).text.toString().replace(" ", "")
                    // The password is stored as typed, as the login path sends it.
                    newUser.setPassword(findViewById<EditText>(R.id.et_password).text.toString())

                    playLoadingAnimation()

                    // On failure the generic sign-up message is shown first, then replaced by the
                    // server's message when there is one.
                    newUser.signUpInBackground {
                        e ->

                        if (e != null) {

                            playAuthErrorAnimation(getString(R.string.signup_failed))

                            if (e.message != null)
                                playAuthErrorAnimation(e.message!!)

                        } else {

                            // After sign-up it logs in again with the normalized username and the
                            // typed password, so the session is set up the same way as on the
                            // login path.
                            ParseUser.logInInBackground(newUser.username, findViewById<EditText>(R.id.et_password).text.toString()) { user, _ ->

                                if (user != null) {

                                    HelperMethods.storeToken(this@AuthenticationActivity, user)
                                    SessionManager.getInstance().currentUser = user

                                    startActivity(Intent(this@AuthenticationActivity, MainActivity::class.java))
                                } else playAuthErrorAnimation(getString(R.string.login_failed))
                            }

                            // Logs the sign-up event as soon as sign-up succeeds, whatever the
                            // follow-up login returns.
                            Answers.getInstance().logSignUp(SignUpEvent().putMethod("validateCredentials").putSuccess(true))
                        }
                    }

                } else playAuthErrorAnimation(getString(R.string.login_pwd_not_same))

            } else playAuthErrorAnimation(getString(R.string.password_too_short))

        } else playAuthErrorAnimation(getString(R.string.login_wrong_email))
    }

    /**
     * Swaps the main button for the loading layout; stopLoadingAnimation swaps them back.
     */
    private fun playLoadingAnimation() {

        findViewById<RelativeLayout>(R.id.ly_loading).visibility = View.VISIBLE
        findViewById<MyButton>(R.id.btn_login).visibility = View.GONE
    }

    private fun stopLoadingAnimation() {

        findViewById<RelativeLayout>(R.id.ly_loading).visibility = View.GONE
        findViewById<MyButton>(R.id.btn_login).visibility = View.VISIBLE
    }

    /**
     * Public, so it can be called from outside this class. Tweens the button background from the
     * main color to red over 600 ms, shows the error as the button label and pulses the button.
     * When the pulse ends it waits 3000 ms, tweens the color back over 600 ms, restores the label
     * and re-enables the button.
     */
    fun playAuthErrorAnimation(error: String) {

        // Brings the button back first, because errors from Parse arrive while the loading layout
        // is showing.
        stopLoadingAnimation()

        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(),  ContextCompat.getColor(applicationContext, R.color.main_color), ContextCompat.getColor(applicationContext, R.color.material_color_red_300))
        colorAnimation.duration = 600
        // Paints each interpolated ARGB value on the button, skipping the frame if the lookup
        // returns null.
        colorAnimation.addUpdateListener { animator -> if (findViewById<MyButton>(R.id.btn_login) != null) findViewById<MyButton>(R.id.btn_login).setBackgroundColor(animator.animatedValue as Int) }

        colorAnimation.start()

        findViewById<MyButton>(R.id.btn_login).text = error

        YoYo.with(Techniques.Pulse).onEnd(YoYo.AnimatorCallback {

            // Restore the button color and label after the error has been shown
            Handler().postDelayed({

                val colorAnimationDown = ValueAnimator.ofObject(ArgbEvaluator(), ContextCompat.getColor(applicationContext, R.color.material_color_red_300), ContextCompat.getColor(applicationContext, R.color.main_color))
                colorAnimationDown.duration = 600
                colorAnimationDown.addUpdateListener { animator -> if (findViewById<MyButton>(R.id.btn_login) != null) findViewById<MyButton>(R.id.btn_login).setBackgroundColor(animator.animatedValue as Int) }
                colorAnimationDown.start()

                // Picks the label from currentMode when the delay ends, so switching modes during
                // the 3-second wait gives the new mode's label.
                if (currentMode == LOGIN_MODE)
                    findViewById<MyButton>(R.id.btn_login).text = getString(R.string.login)
                else findViewById<MyButton>(R.id.btn_login).text = getString(R.string.inscription)

                // The only place btnDisable goes back to false, so the main button accepts taps
                // again only after an error sequence has finished.
                btnDisable = false

            }, 3000L)
        }).playOn(findViewById<MyButton>(R.id.btn_login))
    }
}
