package com.melbedex.notes.settings

import android.app.AlertDialog
import android.content.Context
import android.preference.DialogPreference
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.melbedex.notes.R

/**
 * Custom DialogPreference for changing the password.
 */
class PasswordPreference : DialogPreference {
    private lateinit var oldPasswordEdit: EditText
    private lateinit var newPasswordEdit: EditText
    private lateinit var repeatPasswordEdit: EditText
    private var storedPassword: String? = null
    private var newPassword = ""

    /**
     * Constructor method.
     *
     * @param context that created this preference.
     * @param attrs XML attributes.
     * @param defStyle resource style.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initFields(context, attrs)
    }

    /**
     * Another constructor.
     *
     * @param context that created this preference.
     * @param attrs XML attributes.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initFields(context, attrs)
    }

    override fun onBindDialogView(view: View) {
        detachFromParent(oldPasswordEdit, view)
        detachFromParent(newPasswordEdit, view)
        detachFromParent(repeatPasswordEdit, view)
        with(view.findViewById<LinearLayout>(R.id.password_layout)) {
            addView(oldPasswordEdit)
            addView(newPasswordEdit)
            addView(repeatPasswordEdit)
        }
        newPasswordEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                onPasswordEdited(this@PasswordPreference)
            }
        })

        repeatPasswordEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                onPasswordEdited(this@PasswordPreference)
            }
        })

        // A new password from an earlier opening of the dialog is not kept
        newPassword = ""
        oldPasswordEdit.setText("")
        oldPasswordEdit.hint = context.getString(R.string.pref_note_password_old)
        newPasswordEdit.setText("")
        newPasswordEdit.hint = context.getString(R.string.pref_note_password_new)
        repeatPasswordEdit.setText("")
        repeatPasswordEdit.hint = context.getString(R.string.pref_note_password_repeat)

        super.onBindDialogView(view)
    }

    /**
     * Helper method which removes view from Parent
     * so as to prevent duplicate views
     */
    private fun detachFromParent(view: View, root: View) {
        //remove view from its current parent, if any
        with(view.parent) {
            if (this !== root && this != null)
                (this as ViewGroup).removeView(view)
        }
    }

    /**
     * Generates a Toast after dialog is closed.
     */
    override fun onDialogClosed(positiveResult: Boolean) {
        super.onDialogClosed(positiveResult)
        if (!positiveResult)
            return

        if (oldPasswordEdit.text.toString() == storedPassword
            && newPassword != ""
        ) {
            val key = newPassword
            persistString(key)
            storedPassword = key
            Toast.makeText(context, context.resources.getString(R.string.pref_master_key_changed), Toast.LENGTH_LONG)
                .show()
        } else {
            if (newPassword == "")
                Toast.makeText(context, context.resources.getString(R.string.pref_master_key_empty), Toast.LENGTH_LONG)
                    .show()
            else
                Toast.makeText(context, context.resources.getString(R.string.pref_master_key_failed), Toast.LENGTH_LONG)
                    .show()
        }
    }

    /**
     * Initializes PasswordPreference class.
     */
    private fun initFields(context: Context, attrs: AttributeSet) {
        dialogLayoutResource = R.layout.password_dialog
        with(PreferenceManager.getDefaultSharedPreferences(context)) {
            storedPassword = getString(SettingsActivity.passwordPreferenceKey, "0")
        }
        oldPasswordEdit = EditText(context, attrs)
        newPasswordEdit = EditText(context, attrs)
        repeatPasswordEdit = EditText(context, attrs)
    }

    /**
     * Enables the save (OK) button
     * only if the new password passes validation.
     * The logic here is simple. To pass validation, the user
     * must enter new (or change) password matching contents of repeat password box
     */
    private fun updateSaveButton() {
        val newPasswordText = newPasswordEdit.text.toString()
        val repeatPasswordText = repeatPasswordEdit.text.toString()
        var enableOkButton = false
        //when newpassword box equals repeatpassword box
        //we have a new password. it is being set as field variable (newPassword)
        if (newPasswordText == repeatPasswordText && newPasswordText != "") {
            enableOkButton = true
            newPassword = newPasswordText
        }
        val saveButton = (getDialog() as AlertDialog?)?.getButton(AlertDialog.BUTTON_POSITIVE)
        saveButton?.let { it.isEnabled = enableOkButton }
    }

    companion object {
        /**
         * Responds to edits to the password EditTexts
         */
        @JvmStatic
        fun onPasswordEdited(preference: PasswordPreference) {
            preference.updateSaveButton()
        }
    }
}
