/*
 * Shows a non-cancelable agreement dialog whose text, taken from a string resource, has two
 * phrases turned into blue links that open MainActivity2 and MainActivity3. The two buttons set
 * result to 1 or 2 and then dismiss. onDismiss then passes result to the host activity if it
 * implements OnDialogDismissListener. Because result starts at 1, a dismissal before the accept
 * button is pressed reports 1.
 */
package cn.cyrenix

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import android.content.DialogInterface

class CustomDialogFragment : DialogFragment() {
    /**
     * Value handed to the listener on dismissal: 1 for the decline button and by default, 2 for
     * the accept button.
     */
    var result = 1
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back presses and outside touches cannot close the dialog, so it is left through its
        // buttons.
        isCancelable = false
        val view: View = inflater.inflate(R.layout.custom_dialog_layout, container, false)
        val tv = view.findViewById<TextView>(R.id.txt_agreement)
        val text = getText(R.string.txt_argcontent)
        // Eight leading spaces indent the first line. The span offsets below are found by
        // searching this padded string, so they already include those spaces.
        val spanText = SpannableString("        $text")
        // 设置文字颜色为蓝色
        val userAgreement = "用户协议"
        // The resource text must contain this phrase: indexOf gives -1 otherwise, and setSpan then
        // throws.
        val start1 = spanText.indexOf(userAgreement)
        val end1 = start1 + userAgreement.length
        spanText.setSpan(ForegroundColorSpan(Color.BLUE), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // A clickable span over the same range opens MainActivity2. The launch is skipped when
        // activity is null, that is, when the fragment is no longer attached.
        spanText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val userAgreementIntent = Intent(activity, MainActivity2::class.java)
                activity?.startActivity(userAgreementIntent)
            }
        }, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        // 设置文字颜色为蓝色
        val privacyPolicy = "隐私政策"
        val start2 = spanText.indexOf(privacyPolicy)
        val end2 = start2 + privacyPolicy.length
        spanText.setSpan(ForegroundColorSpan(Color.BLUE), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 设置文字点击事件
        spanText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val privacyPolicyIntent = Intent(activity, MainActivity3::class.java)
                activity?.startActivity(privacyPolicyIntent)
            }
        }, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = spanText
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        tv.movementMethod = LinkMovementMethod.getInstance()
        val btn_no = view.findViewById<Button>(R.id.btn_argNo)
        btn_no.setOnClickListener {
            result = 1
            dismiss()
        }

        val btn_yes = view.findViewById<Button>(R.id.btn_argYes)
        btn_yes.setOnClickListener {
            result = 2
            dismiss()
        }

        return view
    }

    /**
     * Runs after either button's dismiss(). The host receives result only if it implements the
     * listener interface; otherwise the choice is dropped.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (activity is OnDialogDismissListener) {
            (activity as OnDialogDismissListener).onDialogDismissed(result)
        }
    }
}
