/*
 * Runs the last step of setting up a paired Remi: it loads the Remi named by the host activity's
 * object id, fills a form with its name, birth date and gender, and saves the edits back through
 * Parse. onViewCreated plays the intro animations and, 3 seconds later, calls initInfo; the query
 * callback in initInfo sets mRemiPaired, which the submit handler and the date picker then read.
 * Submit saves the Remi first, then adds its objectId to the current user's "remis" list, sets
 * "currentRemi", plays the end animation and saves the user. Six seconds after that user save
 * succeeds, it reports to the SetupCallbackListener taken in onAttach.
 */
package com.app.urbanhello.fragments.setupRemi

import android.animation.Animator
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Toast
import com.app.urbanhello.R
import com.app.urbanhello.activities.ActivityNewSetup
import com.app.urbanhello.events.MessageEvent
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Remi
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.MyButton
import com.app.urbanhello.utils.MyTextView
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class FragmentSetupFinalization: RFragment() {

    /**
     * Passed to the listener once setup completes, so the host can tell which step finished;
     * simpleName is not null for a named class, which is why TAG!! at the call site does not
     * throw.
     */
    val TAG = FragmentSetupFinalization::class.simpleName
    /**
     * Stays null until the query in initInfo returns a Remi, and the submit handler does nothing
     * while it is null; it is cleared again in onDestroyView.
     */
    private var mRemiPaired: Remi? = null
    /**
     * Set only by the date picker. A null value means the stored birth date is left unchanged on
     * submit.
     */
    var date : Date? = null
    /**
     * Assigned in onAttach and cleared in onDetach, so the delayed completion call through
     * mListener?. is skipped once the fragment is detached.
     */
    var mListener: SetupCallbackListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_setup_finalization, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setView runs at once and starts the status icon and description animations while the
        // form is still hidden.
        setView()
        // initInfo is posted 3000 ms later on the current thread's looper, so the form appears
        // only after that delay plus the query time.
        Handler().postDelayed({
            initInfo()
        }, 3000)



        view.findViewById<EditText>(R.id.et_child_birthday)?.setOnClickListener(View.OnClickListener {
            var mDate: DateTime
            if (mRemiPaired != null && mRemiPaired?.birthDate != null){
                mDate = DateTime(if (mRemiPaired != null) mRemiPaired?.birthDate else Date())
            }else{
                mDate = DateTime()
            }
            // The chosen date reaches the Remi only on submit; until then it lives in the date
            // field and is shown in the birthday text box.
            val dialog =
                    CalendarDatePickerDialogFragment().setOnDateSetListener(object: CalendarDatePickerDialogFragment.OnDateSetListener{
                        override fun onDateSet(dialog: CalendarDatePickerDialogFragment?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                            date = HelperMethods.getDate(year, monthOfYear, dayOfMonth)
                            requireView().findViewById<EditText>(R.id.et_child_birthday).setText(HelperMethods.dateNowToString(date)  )

                        }
                    })
                            .setThemeLight()
                            .setFirstDayOfWeek(Calendar.MONDAY)
                            .setPreselectedDate(2001 , 1, 1)
                            .setDateRange(null,null)
                            .setDoneText("Ok")
                            .setCancelText(getString(R.string.action_cancel))
            // The picker is shown only while the fragment is attached, because it needs the
            // activity's supportFragmentManager.
            if (activity != null && isAdded){
                activity?.let { dialog.show(it.supportFragmentManager, "DatePicker") }
            }
        })

        view.findViewById<MyButton>(R.id.btn_submit)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Pressing submit before initInfo has loaded a Remi does nothing.
                if (mRemiPaired != null){
                    // The device time zone id, for example "Europe/Paris", is stored on both the
                    // Remi and the current user. The user part is saved only later, inside the
                    // Remi save callback.
                    mRemiPaired?.timeZone = TimeZone.getDefault().id
                    ParseUser.getCurrentUser().put("timezone", TimeZone.getDefault().id)

                    // An empty name field leaves the Remi's existing name in place.
                    if (requireView().findViewById<EditText>(R.id.et_child_name)?.text.toString().length > 0){
                        if (mRemiPaired != null){
                            mRemiPaired?.name = requireView().findViewById<EditText>(R.id.et_child_name)?.text?.toString()
                        }
                    }

                    if (date != null){
                        if (mRemiPaired != null){
                            mRemiPaired?.birthDate = date
                        }
                    }

                    // The boy button maps to genre 1 and the girl button to 0. If neither is
                    // checked, the stored genre is kept.
                    if (requireView().findViewById<RadioButton>(R.id.rb_boy).isChecked){
                        if (mRemiPaired != null){
                            mRemiPaired?.genre = 1
                        }
                    }else if(requireView().findViewById<RadioButton>(R.id.rb_girl).isChecked){
                        if (mRemiPaired != null){
                            mRemiPaired?.genre = 0
                        }
                    }
                    // Posted before the save result is known, so subscribers get it even when the
                    // save then fails.
                    EventBus.getDefault().post(MessageEvent(4))
                    // The user is updated only inside this callback, so a failed Remi save leaves
                    // the user's "remis" and "currentRemi" untouched.
                    mRemiPaired?.saveInBackground(object : SaveCallback{
                        override fun done(e: ParseException?) {
                            // A failed save is reported and the form stays, so submit can be
                            // pressed again; the user is not linked to the Remi.
                            if (e != null) {
                                Toast.makeText(activity, getString(R.string.error_occured_retry), Toast.LENGTH_SHORT).show()
                                return
                            }
                            // getList returns null when the user has no "remis" field yet.
                            var listRemis: MutableList<String>? = if (mSessionManager.currentUser != null) mSessionManager.currentUser.getList<String>("remis") else null
                            // Set when the Remi's objectId is already in the list, so a second
                            // submit does not add it twice.
                            var isInList = false
                            if (listRemis != null){
                                // iterate over a copy so empty ids can be removed from the list
                                listRemis?.toList()?.forEach {
                                    messageLog.error("listRemisObjId of user remiojcId : " + it)
                                    if (it.equals(mRemiPaired?.objectId)){
                                        isInList = true
                                    }

                                    if (it.equals("")){
                                        listRemis?.remove(it)
                                    }
                                }
                            }
                            // Example: list ["a", ""] with Remi "b": the loop drops "" and finds
                            // no match, so the list becomes ["a", "b"]. With Remi "a" it becomes
                            // ["a"].
                            if (!isInList){
                                // A user with no "remis" field gets a new list that holds only
                                // this Remi.
                                if (listRemis == null) listRemis = ArrayList()
                                if (mRemiPaired?.objectId != null){
                                    listRemis.add(mRemiPaired?.objectId!!)
                                }
                            }
                            if (mRemiPaired != null){
                                // The list is written back even when it already held the Remi, so
                                // removed empty ids are also saved with the user.
                                ParseUser.getCurrentUser().put("remis", listRemis)
                                ParseUser.getCurrentUser().put("currentRemi", mRemiPaired)
                                // Keeps the session's in-memory current Remi in step with the
                                // "currentRemi" field just put on the user.
                                mSessionManager.currentRemiUser = mRemiPaired
                            }
                            // The end animation starts before the user save finishes. If that save
                            // fails, initInfo reloads the Remi and animates the form back in.
                            doEndAnimation()
                            ParseUser.getCurrentUser().saveInBackground(object : SaveCallback{
                                override fun done(e: ParseException?) {
                                    // A failed save is reported and initInfo brings the form back,
                                    // so submit can be pressed again; setup does not move on.
                                    if (e != null) {
                                        Toast.makeText(activity, getString(R.string.error_occured_retry), Toast.LENGTH_SHORT).show()
                                        initInfo()
                                        return
                                    }
                                    // Waits 6000 ms before finishing, and skips both the analytics
                                    // event and the listener call if the fragment has lost its
                                    // activity by then.
                                    Handler().postDelayed({
                                        if (activity != null){
                                            Answers.getInstance().logCustom(
                                                    CustomEvent("Setup REMI")
                                                            .putCustomAttribute("REMI NAME", mRemiPaired?.name)
                                            )
                                            mListener?.OnActionButtonClicked(TAG!!)
                                        }
                                    }, 6000)
                                }
                            })
                        }
                    })
                }
            }
        })
    }

    /**
     * Fades the form's scroll view out over 1000 ms. When that ends, it hides the status icon,
     * sets the status text to the saving message and fades the state layout in over 1000 ms, then
     * pulses the text 10 times. The submit button sliding down and the description sliding up are
     * started at the same moment as the first fade, not after it.
     */
    fun doEndAnimation(){
        if (requireView().findViewById<ScrollView>(R.id.scrollView) != null){
            YoYo.with(Techniques.FadeOut).duration(1000).onEnd(object : YoYo.AnimatorCallback{
                override fun call(animator: Animator?) {
                    // requireView would throw here if the view was destroyed while the fade-out
                    // ran, so the callback stops instead.
                    if (view == null) return
                    requireView().findViewById<ImageView>(R.id.iv_finalization_status)?.visibility = View.INVISIBLE
                    requireView().findViewById<MyTextView>(R.id.tv_finalization_status)?.text = getString(R.string.dialog_saving)
                    if (requireView().findViewById<LinearLayout>(R.id.ly_finalization_state) != null){
                        YoYo.with(Techniques.FadeIn).duration(1000).onEnd(object : YoYo.AnimatorCallback{
                            override fun call(animator: Animator?) {
                                // The pulse runs only on Lollipop or newer, and only while the
                                // view still exists.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view != null){
                                    val tv_finalization_status = requireView().findViewById<MyTextView>(R.id.tv_finalization_status)
                                    if (tv_finalization_status != null){
                                        YoYo.with(Techniques.Pulse).repeat(10).playOn(tv_finalization_status)
                                    }
                                }
                            }
                        }).playOn(requireView().findViewById<LinearLayout>(R.id.ly_finalization_state))
                    }
                }

            }).playOn(requireView().findViewById<ScrollView>(R.id.scrollView))
        }

        if (requireView().findViewById<MyButton>(R.id.btn_submit) != null){
            YoYo.with(Techniques.SlideOutDown).playOn(requireView().findViewById<MyButton>(R.id.btn_submit))
        }

        if (requireView().findViewById<LinearLayout>(R.id.ly_desc) != null){
            YoYo.with(Techniques.SlideOutUp).playOn(requireView().findViewById<LinearLayout>(R.id.ly_desc))
        }
    }

    /**
     * Gives both input fields the Roboto Light font from the app assets. It fades in the
     * description and zooms in the status icon; the status text is made visible and faded in only
     * once the zoom ends.
     */
    private fun setView(){
        requireView().findViewById<EditText>(R.id.et_child_name).typeface = Typeface.createFromAsset(activity?.assets, "fonts/Roboto-Light.ttf")
        requireView().findViewById<EditText>(R.id.et_child_birthday).typeface = Typeface.createFromAsset(activity?.assets, "fonts/Roboto-Light.ttf")

        if (requireView().findViewById<MyTextView>(R.id.tv_desc_finalization) != null){
            YoYo.with(Techniques.FadeIn).playOn(requireView().findViewById(R.id.tv_desc_finalization))
        }
        requireView().findViewById<ImageView>(R.id.iv_finalization_status).visibility = View.VISIBLE
        if (requireView().findViewById<ImageView>(R.id.iv_finalization_status) != null){
            YoYo.with(Techniques.ZoomIn).onEnd(object : YoYo.AnimatorCallback{
                override fun call(animator: Animator?) {
                    // The view is gone when the screen was left (or turned) before the zoom ended.
                    if (view == null) return
                    if (requireView().findViewById<MyTextView>(R.id.tv_finalization_status) != null){
                        requireView().findViewById<MyTextView>(R.id.tv_finalization_status)?.visibility = View.VISIBLE
                        YoYo.with(Techniques.FadeIn).playOn(requireView().findViewById<MyTextView>(R.id.tv_finalization_status))
                    }
                }
            }).playOn(requireView().findViewById<ImageView>(R.id.iv_finalization_status))
        }
    }

    /**
     * The host must be an ActivityNewSetup, because its mRemiObjectId is read through a cast that
     * throws ClassCastException for any other activity. With no activity or no id, nothing is
     * loaded and the form stays hidden.
     */
    private fun initInfo(){
        if (activity != null){
            if ((activity as ActivityNewSetup).mRemiObjectId != null){
                val query = ParseQuery.getQuery(Remi::class.java)
                query.getInBackground((activity as ActivityNewSetup).mRemiObjectId, object : GetCallback<Remi>{
                    override fun done(remi: Remi?, e: ParseException?) {
                        // The screen may have been left while the Remi was loading.
                        if (view == null) return
                        // Assigned even when the query returns null, so a later submit stays a
                        // no-op.
                        mRemiPaired = remi
                        if (mRemiPaired != null){
                            // A genre other than 1 or 0 leaves both radio buttons as the layout
                            // set them.
                            if (mRemiPaired != null && mRemiPaired?.genre == 1){
                                requireView().findViewById<RadioButton>(R.id.rb_boy).isChecked = true
                                requireView().findViewById<RadioButton>(R.id.rb_girl).isChecked = false
                            }else if(mRemiPaired != null && mRemiPaired?.genre == 0){
                                requireView().findViewById<RadioButton>(R.id.rb_girl).isChecked = true
                                requireView().findViewById<RadioButton>(R.id.rb_boy).isChecked = false
                            }

                            if (mRemiPaired?.birthDate != null){
                                requireView().findViewById<EditText>(R.id.et_child_birthday).setText(
                                        HelperMethods.dateNowToString(
                                                if (mRemiPaired != null) mRemiPaired?.birthDate else
                                                    null
                                        )
                                )
                            }

                            // A Remi without a stored name gets "Remi" in the name field, and that
                            // value is saved on submit unless the user changes it.
                            if (mRemiPaired?.name != null){
                                requireView().findViewById<EditText>(R.id.et_child_name).setText(
                                        if (mRemiPaired != null) mRemiPaired?.name else
                                            null
                                )
                            }else{
                                requireView().findViewById<EditText>(R.id.et_child_name)?.setText("Remi")
                            }

                            // Called with the activity before the form is revealed; activity!!
                            // cannot throw here, since view is non-null at this point.
                            MyMaterialAlertDialog.customDismiss(activity!!)
                            if (activity != null){
                                // Makes the description, submit button and scroll view visible,
                                // animates them in and zooms out the state layout. This also
                                // undoes doEndAnimation when initInfo runs again after a failed
                                // user save.
                                activity?.runOnUiThread {
                                    if (requireView().findViewById<MyTextView>(R.id.tv_desc_finalization) != null) {
                                        requireView().findViewById<MyTextView>(R.id.tv_desc_finalization)?.visibility = View.VISIBLE
                                    }
                                    if (requireView().findViewById<MyButton>(R.id.btn_submit) != null) {
                                        requireView().findViewById<MyButton>(R.id.btn_submit)?.visibility = View.VISIBLE
                                    }
                                    if (requireView().findViewById<ScrollView>(R.id.scrollView) != null) {
                                        requireView().findViewById<ScrollView>(R.id.scrollView)?.visibility = View.VISIBLE
                                    }
                                    if (requireView().findViewById<MyTextView>(R.id.tv_desc_finalization) != null){
                                        YoYo.with(Techniques.FadeIn).playOn(requireView().findViewById(R.id.tv_desc_finalization))
                                    }

                                    if (requireView().findViewById<LinearLayout>(R.id.ly_finalization_state) != null){
                                        YoYo.with(Techniques.ZoomOut).playOn(requireView().findViewById(R.id.ly_finalization_state))
                                    }

                                    if (requireView().findViewById<MyButton>(R.id.btn_submit) != null){
                                        YoYo.with(Techniques.SlideInUp).playOn(requireView().findViewById<MyButton>(R.id.btn_submit))
                                    }

                                    if (requireView().findViewById<ScrollView>(R.id.scrollView) != null){
                                        YoYo.with(Techniques.SlideInLeft).playOn(requireView().findViewById<ScrollView>(R.id.scrollView))
                                    }
                                }
                            }
                        }else{
                            // If the query returns neither a Remi nor an error, nothing is logged
                            // and the form stays hidden.
                            if (e != null){
                                messageLog.error("No REMI with ojcId : " + (activity as ActivityNewSetup).mRemiObjectId + " found")
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Clearing the chosen date and the loaded Remi means a recreated view starts empty and waits
     * for initInfo to load the Remi again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        date = null
        mRemiPaired = null
        requireView().findViewById<MyButton>(R.id.btn_submit)?.setOnClickListener(null)
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * The hosting context must implement SetupCallbackListener. Any other host fails at attach
     * time with a ClassCastException whose message names the activity.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            mListener = context as SetupCallbackListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement SetupCallbackListener")
        }

    }
}
