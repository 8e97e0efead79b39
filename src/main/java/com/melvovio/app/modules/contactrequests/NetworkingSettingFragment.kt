/*
 * Shows two networking switches and turns their changes into NetworkSyncViewModel calls. Toggling
 * the discoverable switch starts a sync behind a progress dialog. The interest switch appears only
 * when the view model reports unsynced data, and it sets auto sync directly. The view model is
 * fetched in onCreate, because onViewCreated reads its state to preset the switches. Sync results
 * arrive as strings through the view model's LiveData and go to handleUpdateResult, which
 * dismisses the dialog and, on failure strings, flips the discoverable switch back.
 */
package com.melvovio.app.modules.contactrequests

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.networking.view.viewmodel.NetworkSyncViewModel
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.hide
import com.melvovio.app.utils.localization.str
import com.melvovio.app.utils.show
import com.melvovio.mkeventsmysg.R
import kotlinx.android.synthetic.main.layout_networking_setting_fragment.view.*

class NetworkingSettingFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    // Replaced by each showProgressDialog call and left uninitialized until the first discoverable
    // toggle, which is why onDestroyView checks isInitialized.
    private lateinit var dialog: ProgressDialog
    private lateinit var viewModel: NetworkSyncViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment and created before the view exists, since onViewCreated reads
        // isOnline, hasUnsynced and isSyncing from it.
        viewModel = ViewModelProviders.of(this).get(NetworkSyncViewModel::class.java)

        Analytics.trackScreen(this, Analytics.createEvent("19", "list", null))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_networking_setting_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with viewLifecycleOwner ties delivery to the view's lifetime, and each emitted
        // value goes to handleUpdateResult.
        viewModel.getResult()
            .observe(viewLifecycleOwner, Observer { handleUpdateResult(it) })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewUtils.applyTheme(view as ViewGroup)

        val isDiscoverable = viewModel.isOnline()

        // The switch is preset before its listener is attached, so restoring the state neither
        // starts a sync nor shows a dialog.
        view.switchDiscoverable.isChecked = isDiscoverable
        view.switchDiscoverable.setOnCheckedChangeListener(this)
        view.switchDiscoverable.contentDescription =
            str("networking_label_discoverable")

        val hasUnsynced = viewModel.hasUnsynced()

        if (hasUnsynced) {
            view.viewInterestSetting.show()

            val isSyncing = viewModel.isSyncing()

            // Preset before the listener for the same reason, so setAutoSync is not called just by
            // opening the screen.
            view.switchShowInterest.isChecked = isSyncing
            view.switchShowInterest.setOnCheckedChangeListener(this)
            view.switchShowInterest.contentDescription =
                str("networking_label_display_interests")
        } else {
            // A hidden interest switch never gets a listener, so it cannot reach setAutoSync.
            view.viewInterestSetting.hide()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

        // One listener serves both switches and dispatches by view id; any other id is ignored.
        when (buttonView.id) {
            R.id.switchDiscoverable -> {
                setDiscoverableEnabled(isChecked)
            }
            R.id.switchShowInterest -> {
                setShowInterestEnabled(isChecked)
            }
        }
    }

    override fun onDestroyView() {

        if (::dialog.isInitialized) dismissProgressDialog()
        super.onDestroyView()
    }

    // Each toggle creates and shows a new dialog, replacing the previous reference. A result from
    // the view model, or the view going away, dismisses it.
    private fun setDiscoverableEnabled(isEnabled: Boolean) {

        showProgressDialog()

        // The outcome of this sync arrives later through getResult rather than as a return value.
        viewModel.startSync(isEnabled)
    }

    private fun setShowInterestEnabled(isEnabled: Boolean) {

        // No dialog or result handling here, so this view model call is the whole action.
        viewModel.setAutoSync(isEnabled)
    }

    private fun handleUpdateResult(result: String?) {

        // Results are observed with the view's lifecycle, so they find the view; without one
        // nothing is touched.
        val currentView = view ?: return

        // Only these three strings are acted on, and any other value, null included, changes
        // nothing. For example, if the switch is turned on and ERROR_UPDATE_DISCOVERABLE_UNKNOWN
        // arrives, a toast is shown, the switch goes back to off and the dialog closes.
        when (result) {
            "ERROR_UPDATE_DISCOVERABLE_SUCCESS" -> {

                dismissProgressDialog()
            }
            "ERROR_UPDATE_DISCOVERABLE_INTERNET_UNAVAILABLE" -> {

                showToast(currentView.context, "general_alert_message_please_check_your_connection")

                // Revert the switch without re-triggering the listener
                currentView.switchDiscoverable.setOnCheckedChangeListener(null)
                // Inverting the current state undoes the user's toggle, so a switch the user set
                // to true becomes false again.
                currentView.switchDiscoverable.isChecked =
                    !currentView.switchDiscoverable.isChecked
                currentView.switchDiscoverable.setOnCheckedChangeListener(this)

                dismissProgressDialog()
            }
            "ERROR_UPDATE_DISCOVERABLE_UNKNOWN" -> {

                showToast(currentView.context, "general_alert_message_something_wrong")

                // Revert the switch without re-triggering the listener
                currentView.switchDiscoverable.setOnCheckedChangeListener(null)
                currentView.switchDiscoverable.isChecked =
                    !currentView.switchDiscoverable.isChecked
                currentView.switchDiscoverable.setOnCheckedChangeListener(this)

                dismissProgressDialog()
            }
        }
    }

    private fun showToast(ctx: Context, message: String) {

        // The message is a localization key that str resolves before display.
        Toast.makeText(
            ctx,
            str(message),
            Toast.LENGTH_SHORT
        )
            .show()
    }

    private fun showProgressDialog() {

        // Built on the fragment's current context each time, so the field always holds the latest
        // dialog.
        dialog = ProgressDialog(context)

        dialog.setMessage(str("general_alert_message_loading"))

        // The dialog cannot be dismissed by the user, so it blocks further toggles until one of
        // the handled results arrives or the view goes away.
        dialog.setCancelable(false)

        dialog.show()
    }

    private fun dismissProgressDialog() {

        // Relies on dialog having been assigned by showProgressDialog.
        dialog.dismiss()
    }
}
