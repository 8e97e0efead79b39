package com.melvovio.app.modules.contactrequests

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.networking.helper.ContactRequestCallbacks
import com.melvovio.app.modules.networking.view.viewmodel.ContactRequestViewModel
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.LocalizationUtils
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.gone
import com.melvovio.app.utils.invisible
import com.melvovio.app.utils.visible
import com.melvovio.app.views.AlertDialogs
import com.melvovio.app.views.BaseDialog
import com.melvovio.app.views.LoopdFlowLayout
import com.melvovio.app.views.LoopdImageView
import com.melvovio.app.views.LoopdSwipeAdapterView
import com.melvovio.app.views.LoopdTextView
import com.melvovio.mkeventsmysg.R

import kotlinx.android.synthetic.main.layout_contact_request.view.*

class ContactRequestsFragment : BaseFragment(), ContactRequestCallbacks {
    private var adapter: ContactAdapter? = null
    private lateinit var viewModel: ContactRequestViewModel

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.detach()
        adapter = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.viewModel = ViewModelProviders.of(this).get(ContactRequestViewModel::class.java)
        Analytics.trackView(this, Analytics.buildEvent("19", "list", null))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.viewModel.attach(this, this)
        observeContactRequests()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_contact_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewUtils.applyStyle(view as ViewGroup)
        this.viewModel.loadContactRequests()
    }

    private fun showContactRequests(visitors: ArrayList<DataRow>?) {
        val view = view ?: return
        if (visitors != null) {
            if (visitors.size > 0) {
                view.viewYouAreSet.gone()
                view.contactRequestsView.visible()
                if (this.adapter == null) {
                    this.adapter = ContactAdapter()
                    view.contactRequestsView.setAdapter(this.adapter)
                    view.contactRequestsView.setFlingListener(object : LoopdSwipeAdapterView.OnFlingListener {
                        override fun onLeftCardExit(dataObject: Any) {
                            viewModel.declineRequest(dataObject as DataRow)
                            restoreSelectedCardAccessibility()
                            setRefreshResult()
                        }

                        override fun onRightCardExit(dataObject: Any) {
                            viewModel.acceptRequest(dataObject as DataRow)
                            restoreSelectedCardAccessibility()
                            setRefreshResult()
                        }

                        override fun onAdapterAboutToEmpty() {
                            adapter?.removeContact(0)
                            showYouAreSetIfEmpty()
                            restoreSelectedCardAccessibility()
                        }

                        override fun onScroll(scrollProgressPercent: Float) {}
                        override fun onCardRemoved(position: Int) {}
                    })
                }
                this.adapter?.replaceContacts(visitors)
                view.contactRequestsView.post {
                    view.contactRequestsView.selectedView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                }
            } else {
                view.viewYouAreSet.visible()
                view.contactRequestsView.gone()
            }
        }
    }

    private fun showYouAreSetIfEmpty() {
        if ((adapter?.count?: 0) > 0) {
            return
        }
        showYouAreSet()
    }

    private fun showYouAreSet() {
        val view = view ?: return
        view.contactRequestsView.gone()
        view.viewYouAreSet.visible()
    }

    private fun restoreSelectedCardAccessibility() {
        val view = view ?: return
        view.contactRequestsView.post {
            view.contactRequestsView.selectedView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
    }

    private fun handleSwipeAt(position: Int) {
        val view = view ?: return
        if (adapter != null) {
            if (adapter!!.count > 0 && adapter!!.count >= position) {
                if (adapter!!.count <= position + 1) {
                    showYouAreSet()
                } else {
                    view.contactRequestsView.topCardListener.skip()
                }
            } else {
                showYouAreSet()
            }
            val returnIntent = Intent().apply {
                putExtra("KEY_RESULT", "RESULT_REFRESH")
            }
            setResult(Activity.RESULT_OK, returnIntent)
        }
    }

    override fun declineContact(contact: DataRow) {
        val view = view ?: return
        if (this.adapter != null) {
            if (contact.hasValue(KEY_POSITION)) {
                val position = contact.getValue(KEY_POSITION)?.toInt() ?: return
                if (this.adapter!!.count > 0 && this.adapter!!.count >= position) {
                    view.contactRequestsView.topCardListener.selectLeft()
                } else {
                    showYouAreSet()
                }
            }
        }
    }

    override fun acceptContact(contact: DataRow) {
        val view = view ?: return
        if (this.adapter != null) {
            if (contact.hasValue(KEY_POSITION)) {
                val position = contact.getValue(KEY_POSITION)?.toInt() ?: return
                if (this.adapter!!.count > 0 && this.adapter!!.count >= position) {
                    view.contactRequestsView.topCardListener.selectRight()
                } else {
                    showYouAreSet()
                }
            }
        }
    }

    private fun declineContactAt(i: Int, dataRow: DataRow) {
        dataRow.values[KEY_POSITION] = i.toString()
        declineContact(dataRow)
    }

    private fun acceptContactAt(i: Int, dataRow: DataRow) {
        dataRow.values[KEY_POSITION] = i.toString()
        acceptContact(dataRow)
    }

    override fun showMessage(msgLocalization: String, closeOnOk: Boolean) {
        val view = view ?: return
        val dialogButtonListener = object : BaseDialog.DialogButtonListener {
            override fun onClick(v: View, dialog: BaseDialog) {
                dialog.dismiss()
                if (closeOnOk) {
                    resetLayout()
                }
            }
        }
        AlertDialogs.showAlert(view.context, false, "", LocalizationUtils.Strings.localize(msgLocalization), LocalizationUtils.Strings.localize("general_alert_button_ok"), dialogButtonListener)
    }

    override fun showToast(msgLocalization: String) {
        view ?: return
        Toast.makeText(context, LocalizationUtils.Strings.localize(msgLocalization), Toast.LENGTH_SHORT).show()
    }

    private fun observeContactRequests() {
        this.viewModel.getContactRequests().observe(viewLifecycleOwner, Observer { requests: ArrayList<DataRow>? ->
            showContactRequests(requests)
        })
    }

    private fun resetLayout() {
        Navigator.close(this)
    }

    private fun setRefreshResult() {
        val returnIntent = Intent().apply {
            putExtra("KEY_RESULT", "RESULT_REFRESH")
        }
        setResult(Activity.RESULT_OK, returnIntent)
    }

    inner class ContactAdapter : BaseAdapter(), View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.ivConnect -> {
                    val position = view.tag as Int
                    acceptContactAt(position, contactRequests[position])
                }
                R.id.ivDecline -> {
                    val position = view.tag as Int
                    declineContactAt(position, contactRequests[position])
                }
                R.id.tvSkip -> handleSwipeAt(view.tag as Int)
                else -> {}
            }
        }

        private val contactRequests: ArrayList<DataRow> = ArrayList()
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private val backgroundColor = LocalizationUtils.Strings.parseColor(getString(R.string.appearance_button_background_color))
        private val placeholderInterests = arrayListOf("Test", "Test", "Test", "Test", "Test", "Test", "Test", "Test")

        init {
            AlertDialogs.createBackground(0, backgroundColor, 50, 0, 0)
        }

        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels


        override fun getCount(): Int {
            return contactRequests.size
        }

        override fun getItem(position: Int): Any {
            return contactRequests[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflate: View = this.inflater.inflate(R.layout.layout_contact_request_item, parent, false)
            val dataRow: DataRow = contactRequests[position]
            inflate.findViewById<LoopdTextView>(R.id.tvName).text = StringUtils.join(" ", dataRow.getValue("firstname", ""), dataRow.getValue("name", ""))
            if (dataRow.hasValue("function") || dataRow.hasValue("company")) {
                inflate.findViewById<LoopdTextView>(R.id.tvProfile).visible()
                inflate.findViewById<LoopdTextView>(R.id.tvProfile).text = StringUtils.join(" at ", dataRow.getValue("function", ""), dataRow.getValue("company", ""))
            } else {
                inflate.findViewById<LoopdTextView>(R.id.tvProfile).invisible()
            }
            inflate.findViewById<LinearLayout>(R.id.viewImage).setBackgroundColor(this.backgroundColor)
            if (dataRow.hasValue("imageurl")) {
                inflate.findViewById<ImageView>(R.id.ivDefaultProfile).gone()
                inflate.findViewById<ImageView>(R.id.ivProfileImage).visible()
                inflate.post {
                    val ivProfileImage: ImageView = inflate.findViewById(R.id.ivProfileImage)
                    var w = ivProfileImage.measuredWidth
                    var h = ivProfileImage.measuredHeight
                    if (w == 0 || h == 0) {
                        ivProfileImage.measure(
                            View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST)
                        )
                        w = ivProfileImage.measuredWidth
                        h = ivProfileImage.measuredHeight
                    }
                    ImageLoader.load(ivProfileImage, dataRow.getValue("imageurl"), h, w, R.drawable.ic_no_profile_picture)
                    ivProfileImage.contentDescription = LocalizationUtils.Strings.localize("general_label_image")
                }
            } else {
                inflate.findViewById<ImageView>(R.id.ivProfileImage).gone()
                inflate.findViewById<ImageView>(R.id.ivDefaultProfile).visible()
            }
            if (dataRow.hasValue("interests")) {
                val interests = dataRow.getValue("interests")
                val interestList = interests?.split(",")
                if (interestList != null && interestList.isNotEmpty()) {
                    inflate.findViewById<LoopdFlowLayout>(R.id.flInterests).visible()
                    addInterestChips(inflate.findViewById(R.id.flInterests), interestList)
                } else {
                    inflate.findViewById<LoopdFlowLayout>(R.id.flInterests).invisible()
                    addInterestChips(inflate.findViewById(R.id.flInterests), placeholderInterests)
                }
            } else {
                inflate.findViewById<LoopdFlowLayout>(R.id.flInterests).invisible()
                addInterestChips(inflate.findViewById(R.id.flInterests), placeholderInterests)
            }
            val ivConnect: LoopdImageView = inflate.findViewById(R.id.ivConnect)
            ivConnect.tag = position
            val ivDecline: LoopdImageView = inflate.findViewById(R.id.ivDecline)
            ivDecline.tag = position
            val tvSkip: LoopdTextView = inflate.findViewById(R.id.tvSkip)
            tvSkip.tag = position
            ivConnect.setOnClickListener(this)
            ivDecline.setOnClickListener(this)
            tvSkip.setOnClickListener(this)
            (inflate as ViewGroup).let { ViewUtils.applyStyle(it) }
            ivConnect.contentDescription = LocalizationUtils.Strings.localize("networking_action_accept")
            ivDecline.contentDescription = LocalizationUtils.Strings.localize("networking_action_decline")

            // At the end of getView(), hide children from a11y
            (inflate as ViewGroup).importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

            return inflate
        }

        fun replaceContacts(contacts: ArrayList<DataRow>) {
            contactRequests.clear()
            contactRequests.addAll(contacts)
            notifyDataSetChanged()
        }

        fun removeContact(position: Int) {
            contactRequests.removeAt(position)
            notifyDataSetChanged()
        }

        private fun addInterestChips(interestLayout: LoopdFlowLayout, interests: List<String>) {
            interestLayout.removeAllViews()
            val interestLabel = LocalizationUtils.Strings.localize("general_label_interest")
            interests.forEach { interest ->
                val ctx = interestLayout.context
                val chip = createInterestChip(ctx, interest, interestLabel)
                interestLayout.addView(chip)
            }
        }

        private fun createInterestChip(context: Context, interest: String, interestLabel: String): TextView {
            val chip = LoopdTextView(context).apply {
                setBackgroundResource(R.drawable.background_interests)
                val bg = background
                if (bg is GradientDrawable) {
                    bg.setColor(backgroundColor)
                }
                setTextColor(Color.WHITE)
                setPadding(
                        ViewUtils.dpToPx(8),
                        ViewUtils.dpToPx(4),
                        ViewUtils.dpToPx(8),
                        ViewUtils.dpToPx(4)
                )
                text = interest
                gravity = Gravity.CENTER_VERTICAL
                setLines(1)
                contentDescription = "$interestLabel $interest"
            }
            return chip
        }
    }

    companion object {
        // Extra stored on a contact row to remember its card position
        private const val KEY_POSITION = "KEY_POSITION"
    }
}
