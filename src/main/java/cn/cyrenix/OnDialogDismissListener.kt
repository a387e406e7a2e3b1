/*
 * Callback for the host activity to receive CustomDialogFragment's result code: 1 for declined, 2
 * for accepted.
 */
package cn.cyrenix

interface OnDialogDismissListener {
    fun onDialogDismissed(result:Int)
}
