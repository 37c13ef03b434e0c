/*
 * Setup step where the user types a version number one digit per field. Each field's text watcher
 * calls textChanged, which rebuilds numberVersion from all three fields and fades the confirm
 * button in once that string is three characters long. On click, exactly "153" leads
 * ActivityNewSetup to the wifi scan, any other three-character value leads to the help screen, and
 * anything shorter shows a toast. The title and content fade in when the view is created.
 */
package com.app.urbanhello.fragments.setupRemi

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.app.urbanhello.R
import com.app.urbanhello.activities.ActivityNewSetup
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.utils.MyButton
import com.app.urbanhello.utils.MyEditText
import com.app.urbanhello.utils.MyTextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

class AskUserVersionFragment : RFragment() {

    /**
     * Joined text of the three fields; it starts empty, so the button stays hidden and a click
     * shows the toast until something is typed.
     */
    private var numberVersion: CharSequence = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The superclass view is discarded; this fragment always returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_ask_user_version, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup any handles to view objects here
        requireView().findViewById<MyEditText>(R.id.etNumber1)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // onTextChanged fires after the field already holds its new text, so
                    // textChanged reads current values; the index 0 to 2 names the field.
                    textChanged(s.toString(),0)
                }

                override fun afterTextChanged(s: Editable?) {
                }

            })
        requireView().findViewById<MyEditText>(R.id.etNumber2)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    textChanged(s.toString(),1)
                }

                override fun afterTextChanged(s: Editable?) {
                }

            })
        requireView().findViewById<MyEditText>(R.id.etNumber3)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    textChanged(s.toString(),2)
                }

                override fun afterTextChanged(s: Editable?) {
                }

            })
        requireView().findViewById<MyButton>(R.id.btnYes)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                messageLog.error("numberVersion : " + numberVersion.toString())

                    // The value is compared as text: fields 1, 5, 3 give "153" and the wifi scan,
                    // 1, 5, 4 give "154" and the help screen, 1, 5 and empty give "15" and the
                    // toast. The safe casts make a click do nothing under any other host activity.
                    if (numberVersion.toString() == "153") {
                        (activity as? ActivityNewSetup)?.loadWifiScanFragment()
                    } else if (numberVersion.length == 3) {
                        (activity as? ActivityNewSetup)?.loadHelpFragment()
                    } else {
                        Toast.makeText(context, getString(R.string.mandatory_field2), Toast.LENGTH_SHORT)
                            .show()
                    }


            }
        })

        // Each view is made visible right after its fade starts, so it does not stay invisible
        // behind the animation.
        YoYo.with(Techniques.FadeIn).playOn(requireView().findViewById<MyTextView>(R.id.tvTitle))
        requireView().findViewById<MyTextView>(R.id.tvTitle)?.setVisibility(View.VISIBLE)
        YoYo.with(Techniques.FadeIn).playOn(requireView().findViewById<MyTextView>(R.id.tvContent))
        requireView().findViewById<MyTextView>(R.id.tvContent)?.setVisibility(View.VISIBLE)

    }

    /**
     * The arguments are not read; the result always comes from re-reading all three fields.
     */
    fun textChanged(c:String,pos:Int){

        if (requireView().findViewById<MyEditText>(R.id.etNumber1)?.text != null ) {
            if ((requireView().findViewById<MyEditText>(R.id.etNumber2)?.text != null)) {
                if ((requireView().findViewById<MyEditText>(R.id.etNumber3)?.text != null)) {

                    var etNumber1 = requireView().findViewById<MyEditText>(R.id.etNumber1)
                    var etNumber2 = requireView().findViewById<MyEditText>(R.id.etNumber2)
                    var etNumber3 = requireView().findViewById<MyEditText>(R.id.etNumber3)

                    // Length counts characters, not fields: "15", "3" and empty also give three
                    // characters and show the button.
                    numberVersion = ""+etNumber1?.text+etNumber2?.text+etNumber3?.text;

                    messageLog.error("textChanged : " + numberVersion.toString())
                }
            }
        }



        // The button is never hidden again when the text gets shorter, which is why the click
        // handler checks the length once more.
        if (numberVersion.length == 3 ) {
            YoYo.with(Techniques.FadeIn).playOn(requireView().findViewById<MyButton>(R.id.btnYes))
            requireView().findViewById<MyButton>(R.id.btnYes)?.setVisibility(View.VISIBLE)
        }
    }

}
