/*
 * Shows the session's faces in a dialog and reports the one the user taps. Each face in
 * SessionManager's faceList becomes one RemiFacePickerAdapter row, and each row is given the face
 * id read from the arguments. A tap first sends the face index to the OnSubmitListener if one is
 * set. It then posts an AlarmFacePickedEvent with the face's objectId on the default EventBus and
 * dismisses the dialog. The listener and the context are kept only in fields, so they must be set
 * before the dialog is shown.
 */
package com.app.urbanhello.fragments

import android.app.Activity
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import butterknife.BindView
import butterknife.ButterKnife
import com.app.urbanhello.R
import com.app.urbanhello.adapters.RemiFacePickerAdapter
import com.app.urbanhello.events.AlarmFacePickedEvent
import com.app.urbanhello.managers.SessionManager
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import org.greenrobot.eventbus.EventBus

class AlarmFaceDialog : DialogFragment() {


    /**
     * Bound by ButterKnife.bind in onCreateView, so it stays null until the view is inflated.
     */
    @BindView(R.id.iv_check_no_face)
    internal var ivCheckNoFace: ImageView? = null

    private var idFace : String? = null

    /**
     * Set through newInstance or setmActivity. A dialog the system rebuilds after a rotation or a
     * restore has it null, and its face items are built with the dialog's own activity.
     */
    private var mActivity : Context?=null
    /**
     * Called only when it has been set, and only on a tap; closing the dialog any other way calls
     * nothing.
     */
    private var mListener : OnSubmitListener?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance(activity) sets no arguments
        idFace = arguments?.getString("faceId")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dialog_add_alarm_face, container, false)
        ButterKnife.bind(this, view)

        // A tap outside the dialog closes it without calling the listener or posting the event.
        getDialog().setCanceledOnTouchOutside(true)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fastAdapter = FastItemAdapter<RemiFacePickerAdapter>()

        getView().findViewById<RecyclerView>(R.id.rv)?.let {
            it.adapter = fastAdapter
        }
        getView().findViewById<RecyclerView>(R.id.rv)?.let {
            it.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        }
        // A null list adds nothing to the adapter, so the dialog shows no rows.
        val faceList = SessionManager.getInstance().faceList
        faceList?.let {
            for ( face in it){
                fastAdapter.add(RemiFacePickerAdapter(mActivity ?: activity, face, idFace))
            }
        }

        fastAdapter.withOnClickListener { v:View?, adapter: IAdapter<RemiFacePickerAdapter>, item: RemiFacePickerAdapter?, position: Int ->

            mListener?.let {
                if(mListener != null)
                    // Needs the tapped item to hold a face with a non-null index; otherwise the !!
                    // throws before the event is posted.
                    mListener!!.onSubmit(item?.mFace?.index!!)
            }

            EventBus.getDefault().post(AlarmFacePickedEvent(item?.mFace?.objectId))
            this@AlarmFaceDialog.dismiss()
            // Returning true marks the click as handled.
            return@withOnClickListener true
        }
    }

    fun setOnSubmitListener(l : OnSubmitListener){
        mListener = l
    }

    interface OnSubmitListener{
        fun onSubmit(index: Int)
    }

    fun setmActivity(mActivity: Activity) {
        this.mActivity = mActivity
    }

    companion object {

        fun newInstance(faceId: String?, context: Context) : AlarmFaceDialog{
            val instance = AlarmFaceDialog()
            val bundle = Bundle()
            instance.mActivity = context
            // The face id is kept in the arguments, so onCreate can read it again when the dialog
            // is recreated; the context is not kept there.
            bundle.putString("faceId", faceId)
            instance.arguments = bundle
            return instance
        }

        fun newInstance(activity: Activity) : AlarmFaceDialog{
            val instance = AlarmFaceDialog()
            instance.setmActivity(activity)
            return instance
        }

    }
}
