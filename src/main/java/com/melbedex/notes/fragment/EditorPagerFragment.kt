/*
 * Shows one note's title and body in two editable fields and copies every edit into a
 * ChangeNoteViewModel shared across the hosting activity. Initial values come from the argument
 * bundle in onCreate, are written into the views in onCreateView, and text watchers are only
 * attached later in onActivityCreated. Each edit is stored raw in title or text and pushed to the
 * view model as plain text through toPlainText.
 */
package com.melbedex.notes.fragment

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.melbedex.notes.R
import com.melbedex.notes.data.ChangeNoteViewModel
import com.melbedex.notes.getEditorViewModel

class EditorPagerFragment : Fragment() {

    var title: String? = null
    var text: String? = null
    private var titleView: EditText? = null
    private var textView: EditText? = null

    private lateinit var noteModel: ChangeNoteViewModel
    val viewModel by lazy { getEditorViewModel(requireActivity()) }

    /**
     * Example: "a<b" plus a line break plus "c" is encoded to "a&lt;b<br>c", which fromHtml turns
     * back into the same three characters and line break, so the stored value matches what was
     * typed.
     */
    private fun toPlainText(s: String?): String {
        // The typed text is encoded, so fromHtml gives back its angle brackets and ampersands, and
        // fromHtml reads a line break as a space, so typed line breaks go in as <br>.
        val plainText = s?.replace("&nbsp;".toRegex(), " ")?.let { TextUtils.htmlEncode(it) }?.replace("\n", "<br>")

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(plainText, Html.FROM_HTML_MODE_LEGACY).toString()
        else
            Html.fromHtml(plainText).toString()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The model is scoped to the activity, so other code in the same activity reads the title
        // and content set here.
        noteModel = ViewModelProviders.of(requireActivity()).get(ChangeNoteViewModel::class.java)

        titleView?.setOnClickListener(EditorTitleClickListener(this))

        // Attached after onCreateView's setText, so loading the initial title does not push it
        // into the model; only user edits do.
        titleView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                this@EditorPagerFragment.title = editable.toString()

                noteModel.titleData.value = toPlainText(title)
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })

        textView?.setOnClickListener(EditorTextClickListener(this))

        textView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                this@EditorPagerFragment.text = editable.toString()

                noteModel.contentData.value = toPlainText(text)
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = arguments?.getString(ARG_ITEM_TITLE)
        text = arguments?.getString(ARG_ITEM_TEXT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_note_details, container, false)

        titleView = rootView.findViewById(R.id.title_text)
        textView = rootView.findViewById(R.id.the_notes_text)

        // The placeholder title string is cleared so the field opens empty rather than holding the
        // placeholder as real text.
        if (!TextUtils.isEmpty(title))
            if (title == getString(R.string.editor_insert_title_empty))
                title = ""

        titleView!!.setText(title)
        if (!TextUtils.isEmpty(text)) {
            // Encoding first keeps literal angle brackets and ampersands visible after fromHtml,
            // and the br tags preserve line breaks that fromHtml would otherwise collapse.
            text = TextUtils.htmlEncode(text!!).replace("\n", "<br>")
            text = text!!.replace("&nbsp;".toRegex(), " ")
            textView!!.setText(Html.fromHtml(text))
        }

        return rootView
    }

    /**
     * Updates the bundle and fields only; the EditText views are not refreshed until onCreateView
     * runs again. With no arguments set, only the fields change.
     */
    fun setTitleAndText(title: String?, text: String?) {
        arguments?.putString(ARG_ITEM_TITLE, title)
        arguments?.putString(ARG_ITEM_TEXT, text)
        this.title = title
        this.text = text
    }

    companion object {

        /**
         * Values go in the argument bundle so they are restored when the system recreates the
         * fragment.
         */
        fun newInstance(title: String?, text: String?): EditorPagerFragment {
            val fragment = EditorPagerFragment()
            val args = Bundle()
            args.putString(ARG_ITEM_TITLE, title)
            args.putString(ARG_ITEM_TEXT, text)
            fragment.arguments = args

            return fragment
        }

        const val ARG_ITEM_TITLE = "title"
        const val ARG_ITEM_TEXT = "text"
    }
}
