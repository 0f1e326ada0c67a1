package com.melbedex.notes.settings

import android.content.Context
import android.preference.SwitchPreference
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.melbedex.notes.R
import com.melbedex.notes.fragment.CancelDialogListener

/**
 * Custom SwitchPreference for switching password protection on or off
 */
class PasswordSwitchPreference : SwitchPreference {

    private val builder = AlertDialog.Builder(context)
    private lateinit var dialogView: View
    private lateinit var passwordEdit: EditText
    private lateinit var dialog: AlertDialog

    /**
     * Constructor method.
     *
     * @param context that created the preference.
     * @param attrs XML attributes.
     * @param defStyle resource style.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initDialog(context, attrs)
    }

    /**
     * Another constructor.
     *
     * @param context that created the preference.
     * @param attrs XML attributes.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initDialog(context, attrs)
    }

    @Suppress("DEPRECATION")
    override fun onBindView(view: View) {
        //remove view from its current parent, if any
        detachFromParent(passwordEdit, dialogView)
        //layout that holds the password field
        val holder = dialogView.findViewById<LinearLayout>(R.id.password_layout)
        //add the password field to the holder
        if (holder != null) {
            if (passwordEdit.parent == null)
                holder.addView(passwordEdit)
        }

        passwordEdit.apply {
            setText("")
            hint = this@PasswordSwitchPreference.context.resources.getString(R.string.pref_header_password)
        }
        super.onBindView(view)
    }

    override fun onClick() {
        dialog.show()
    }

    /**
     * Initializes PasswordSwitchPreference class.
     */
    private fun initDialog(context: Context, attrs: AttributeSet) {
        dialogView = LayoutInflater.from(this.context).inflate(R.layout.password_dialog, null)
        passwordEdit = EditText(context, attrs)
        builder.apply {
            setView(dialogView)
            setTitle(context.resources.getString(R.string.pref_master_key_confirm))
            setNegativeButton(context.resources.getString(R.string.cancel), CancelDialogListener)
            setPositiveButton(context.resources.getString(R.string.ok), PasswordConfirmListener(this@PasswordSwitchPreference, context))
        }
        dialog = builder.create()
    }

    /**
     * Helper method which removes view from its current parent
     * so as to prevent duplicate views
     */
    private fun detachFromParent(view: View, root: View) {
        with(view.parent) {
            if (this !== root && this != null)
                (this as ViewGroup).removeView(view)
        }
    }

    /*
     * Static methods called from the dialog listeners
     */
    companion object {
        /**
         * Provides access to the passwordEdit instance field.
         */
        @JvmStatic
        fun getPasswordEdit(passwordSwitch: PasswordSwitchPreference): EditText {
            return passwordSwitch.passwordEdit
        }

        /**
         * Persists chosen preference.
         */
        @JvmStatic
        fun persistChecked(passwordSwitch: PasswordSwitchPreference, isChecked: Boolean): Boolean {
            return passwordSwitch.persistBoolean(isChecked)
        }
    }
}
