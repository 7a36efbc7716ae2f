/*
 * Shows and edits notification preferences for three channels (message, group and system), plus
 * auto screen on, text preview, push status and a battery optimization alert. Each channel is
 * named by a type code 0, 1 or 2. That code picks the SessionStore getter and setter, the view ids
 * and the picker request code, and it is passed through setup, the click handlers,
 * onActivityResult and updateNotificationChannel. Every edit changes a stored
 * TBNotificationChannel, then updateNotificationChannel deletes the system channel and creates a
 * new one under a new id. On Android O and later, onStart reads the live system channels back into
 * the switches and the store. onResume refreshes the push status and the doze alert every time the
 * screen returns.
 */
package com.allara.teamwork.ui.setting.notification

import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.common.GoogleApiAvailability
import com.allara.teamwork.notification.fcm.FcmRegistrar
import com.allara.teamwork.ui.BaseFragment
import unnamed.DeviceUtil
import unnamed.GcmManager
import unnamed.R
import unnamed.SessionStore

class NotificationSettingFragment : BaseFragment() {

    /**
     * Request codes let onActivityResult tell the results apart. Codes 0 to 2 each belong to one
     * channel's sound picker, and each must match the code passed to setupNotificationChannelView
     * for that channel.
     */
    private val REQUEST_SELECT_NEW_MESSAGE_SOUND = 0
    private val REQUEST_SELECT_GROUP_MESSAGE_SOUND = 1
    private val REQUEST_SELECT_SYSTEM_MESSAGE_SOUND = 2

    /**
     * Used for the Google Play services error dialog, so its result lands in the last branch of
     * onActivityResult.
     */
    private val REQUEST_RESOLVE_GCM_ERROR = 3

    /**
     * On RESULT_OK from a sound picker, the picked Uri is written into the stored channel, the
     * label is refreshed, and the channel is recreated through updateNotificationChannel with the
     * matching type code. A cancelled pick leaves the stored sound untouched. The extra is null
     * when the user picks the silent entry, which the picker offers because
     * EXTRA_RINGTONE_SHOW_SILENT is set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SELECT_NEW_MESSAGE_SOUND) {
            if (resultCode == Activity.RESULT_OK) {
                // let's save
                val temp = if (data != null) {
                    data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                } else {
                    null
                }

                val messageChannel = SessionStore.getNotificationMessageChannel(activity)
                // A missing Uri is stored as an empty string. setupNotificationChannelView treats
                // null and empty the same way and shows the no-sound label.
                messageChannel.sound = temp?.toString() ?: ""

                // refresh ui
                refreshSoundTitleFromUri(requireView().findViewById(R.id.messageSoundTextView)!!, temp)
                updateNotificationChannel(messageChannel, 0)
            }
        } else if (requestCode == REQUEST_SELECT_GROUP_MESSAGE_SOUND) {
            if (resultCode == Activity.RESULT_OK) {
                val temp = if (data != null) {
                    data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                } else {
                    null
                }

                val groupChannel = SessionStore.getNotificationGroupChannel(activity)
                groupChannel.sound = temp?.toString() ?: ""

                // refresh ui
                refreshSoundTitleFromUri(requireView().findViewById(R.id.groupSoundTextView)!!, temp)
                updateNotificationChannel(groupChannel, 1)
            }
        } else if (requestCode == REQUEST_SELECT_SYSTEM_MESSAGE_SOUND) {
            if (resultCode == Activity.RESULT_OK) {
                val temp = if (data != null) {
                    data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                } else {
                    null
                }

                val systemChannel = SessionStore.getNotificationSystemChannel(activity)
                systemChannel.sound = temp?.toString() ?: ""

                // refresh ui
                refreshSoundTitleFromUri(requireView().findViewById(R.id.systemSoundTextView)!!, temp)
                updateNotificationChannel(systemChannel, 2)
            }
        } else if (requestCode == REQUEST_RESOLVE_GCM_ERROR) {
            // Runs for any result code, because the dialog may have changed the Play services
            // state either way.
            refreshGCMSetting()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Runs on first display and again after returning from the battery optimization screen or the
     * Play services dialog, so both indicators match the current state.
     */
    override fun onResume() {
        super.onResume()

        refreshGCMSetting()
        refreshDozeAlert()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification_setting, container, false)
    }

    /**
     * Each row toggles its switch on a click anywhere in the row. The initial switch state is read
     * from SessionStore after the listener is attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setup channel view
        val messageNotificationChannel = SessionStore.getNotificationMessageChannel(activity)
        // The request code and the type code passed here must agree with the onActivityResult
        // branch that saves this channel's sound.
        setupNotificationChannelView(
            messageNotificationChannel,
            requireView().findViewById(R.id.messagePopupBtn)!!,
            requireView().findViewById(R.id.messagePopupSwitch)!!,
            requireView().findViewById(R.id.messageVibrateBtn)!!,
            requireView().findViewById(R.id.messageVibrateSwitch)!!,
            requireView().findViewById(R.id.messageLEDLightBtn)!!,
            requireView().findViewById(R.id.messageSoundBtn)!!,
            requireView().findViewById(R.id.messageSoundTextView)!!,
            REQUEST_SELECT_NEW_MESSAGE_SOUND,
            0
        )
        val groupNotificationChannel = SessionStore.getNotificationGroupChannel(activity)
        setupNotificationChannelView(
            groupNotificationChannel,
            requireView().findViewById(R.id.groupPopupBtn)!!,
            requireView().findViewById(R.id.groupPopupSwitch)!!,
            requireView().findViewById(R.id.groupVibrateBtn)!!,
            requireView().findViewById(R.id.groupVibrateSwitch)!!,
            requireView().findViewById(R.id.groupLEDLightBtn)!!,
            requireView().findViewById(R.id.groupSoundBtn)!!,
            requireView().findViewById(R.id.groupSoundTextView)!!,
            REQUEST_SELECT_GROUP_MESSAGE_SOUND,
            1
        )
        val systemNotificationChannel = SessionStore.getNotificationSystemChannel(activity)
        setupNotificationChannelView(
            systemNotificationChannel,
            requireView().findViewById(R.id.systemPopupBtn)!!,
            requireView().findViewById(R.id.systemPopupSwitch)!!,
            requireView().findViewById(R.id.systemVibrateBtn)!!,
            requireView().findViewById(R.id.systemVibrateSwitch)!!,
            requireView().findViewById(R.id.systemLEDLightBtn)!!,
            requireView().findViewById(R.id.systemSoundBtn)!!,
            requireView().findViewById(R.id.systemSoundTextView)!!,
            REQUEST_SELECT_SYSTEM_MESSAGE_SOUND,
            2
        )

        // auto screen on
        requireView().findViewById<LinearLayout>(R.id.autoScreenOnBtn)!!.setOnClickListener {
            // The new state is the inverse of the switch, and the switch is set before the store
            // is written, so the UI and the store stay in step.
            val targetStatus = !requireView().findViewById<SwitchCompat>(R.id.autoScreenOnSwitch)!!.isChecked
            requireView().findViewById<SwitchCompat>(R.id.autoScreenOnSwitch)!!.isChecked = targetStatus

            SessionStore.setNotificationSettingAutoScreenOn(activity, targetStatus)
        }
        requireView().findViewById<SwitchCompat>(R.id.autoScreenOnSwitch)!!.isChecked = SessionStore.isNotificationSettingAutoScreenOn(activity)

        // text preview
        requireView().findViewById<LinearLayout>(R.id.textPreviewBtn)!!.setOnClickListener {
            val targetStatus = !requireView().findViewById<SwitchCompat>(R.id.textPreviewSwitch)!!.isChecked
            requireView().findViewById<SwitchCompat>(R.id.textPreviewSwitch)!!.isChecked = targetStatus
            // The description text follows the same targetStatus, so it always matches the switch
            // just set.
            requireView().findViewById<TextView>(R.id.textPreviewDescription)!!.text = if (targetStatus) {
                getString(R.string.setting_text_preview_description_on)
            } else {
                getString(R.string.setting_text_preview_description_off)
            }

            SessionStore.setNotificationSettingTextPreview(activity, targetStatus)
        }
        requireView().findViewById<SwitchCompat>(R.id.textPreviewSwitch)!!.isChecked = SessionStore.isNotificationSettingTextPreview(activity)
        requireView().findViewById<TextView>(R.id.textPreviewDescription)!!.text = if (SessionStore.isNotificationSettingTextPreview(activity)) {
            getString(R.string.setting_text_preview_description_on)
        } else {
            getString(R.string.setting_text_preview_description_off)
        }

        // gcm status
        requireView().findViewById<LinearLayout>(R.id.gcmNotificationButton)!!.setOnClickListener {
            // Enabling push calls FcmRegistrar.register with the current session. Disabling it
            // only stores the setting. The doze alert depends on this setting, so it is rechecked
            // afterwards.
            val targetStatus = !requireView().findViewById<SwitchCompat>(R.id.gcmNotificationSwitch)!!.isChecked
            requireView().findViewById<SwitchCompat>(R.id.gcmNotificationSwitch)!!.isChecked = targetStatus

            SessionStore.setGcmEnableSetting(activity, targetStatus)
            if (targetStatus) {
                FcmRegistrar.register(requireContext(), SessionStore.getCurrentSessionInfo(requireContext()))
            }

            // check doze
            refreshDozeAlert()
        }
        requireView().findViewById<Button>(R.id.gcmNotificationStatusButton)!!.setOnClickListener {
            // getErrorDialog gives null for a status the user cannot resolve, so nothing is shown
            // then. A resolved dialog returns through REQUEST_RESOLVE_GCM_ERROR.
            var apiAvailability = GoogleApiAvailability.getInstance()
            var status = apiAvailability.isGooglePlayServicesAvailable(requireContext().applicationContext)
            var dialog = apiAvailability.getErrorDialog(activity, status, REQUEST_RESOLVE_GCM_ERROR)
            dialog?.show()
        }
        requireView().findViewById<LinearLayout>(R.id.dozeAlertButton)!!.setOnClickListener {
            goToBatteryOptimizationSetting()
        }
    }

    /**
     * Runs after onViewCreated and again each time the screen becomes visible. On O and later it
     * overwrites the stored-value switch states with the live system channel. This picks up any
     * change the user made to a channel in system settings.
     */
    @TargetApi(Build.VERSION_CODES.O)
    override fun onStart() {
        super.onStart()

        // on start, get channel set from system
        if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.O) {
            val notificationManager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // update message channel
            val messageNotificationChannel = SessionStore.getNotificationMessageChannel(activity)
            updateNotificationChannelViewAndData(
                notificationManager,
                messageNotificationChannel,
                requireView().findViewById(R.id.messagePopupSwitch)!!,
                requireView().findViewById(R.id.messageVibrateSwitch)!!,
                requireView().findViewById(R.id.messageSoundTextView)!!,
                0
            )

            // update group channel
            val groupNotificationChannel = SessionStore.getNotificationGroupChannel(activity)
            updateNotificationChannelViewAndData(
                notificationManager,
                groupNotificationChannel,
                requireView().findViewById(R.id.groupPopupSwitch)!!,
                requireView().findViewById(R.id.groupVibrateSwitch)!!,
                requireView().findViewById(R.id.groupSoundTextView)!!,
                1
            )

            // update system channel
            val systemNotificationChannel = SessionStore.getNotificationSystemChannel(activity)
            updateNotificationChannelViewAndData(
                notificationManager,
                systemNotificationChannel,
                requireView().findViewById(R.id.systemPopupSwitch)!!,
                requireView().findViewById(R.id.systemVibrateSwitch)!!,
                requireView().findViewById(R.id.systemSoundTextView)!!,
                2
            )
        }
    }

    /**
     * Copies the live system channel into the switches, the sound label and the stored
     * TBNotificationChannel for one type code. A type outside 0 to 2 updates the views but saves
     * nothing.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun updateNotificationChannelViewAndData(
            notificationManager: NotificationManager,
            tbChannel: TBNotificationChannel,
            popupSwitch: SwitchCompat,
            vibrateSwitch: SwitchCompat,
            soundTextView: TextView,
            channelType: Int) {
        val channel: NotificationChannel = notificationManager.getNotificationChannel(tbChannel.id)

        // fix popup switch
        popupSwitch.isChecked = (channel.importance == NotificationManager.IMPORTANCE_HIGH)

        // fix vibrate
        vibrateSwitch.isChecked = channel.shouldVibrate()

        // fix sound
        refreshSoundTitleFromUri(soundTextView, channel.sound)

        // save ui data to tbChannel

        tbChannel.importance = TBNotificationChannelHelper.getTBImportanceLevel(channel.importance)
        // vibrateMode 0 means vibrate and 1 means no vibration, the same encoding the vibrate
        // switch handler writes.
        tbChannel.vibrateMode = if (channel.shouldVibrate()) {
            0
        } else {
            1
        }
        // A channel with no sound is stored as null. setupNotificationChannelView shows the
        // no-sound label for it, just as it does for an empty string.
        if (channel.sound != null) {
            tbChannel.sound = channel.sound.toString()
        } else {
            tbChannel.sound = null
        }

        // save to database
        when (channelType) {
            0 -> {
                SessionStore.setNotificationMessageChannel(activity, tbChannel)
            }
            1 -> {
                SessionStore.setNotificationGroupChannel(activity, tbChannel)
            }
            2 -> {
                SessionStore.setNotificationSystemChannel(activity, tbChannel)
            }
        }
    }

    /**
     * Returns a fresh copy from the store. Any code other than 1 or 2 falls back to the message
     * channel.
     */
    private fun loadChannel(channelType: Int) = when (channelType) {
        1 -> SessionStore.getNotificationGroupChannel(activity)
        2 -> SessionStore.getNotificationSystemChannel(activity)
        else -> SessionStore.getNotificationMessageChannel(activity)
    }

    /**
     * tbChannel is used only for the initial view state. The click handlers reload the channel by
     * channelType, because updateNotificationChannel writes a new id and version to the store
     * after each edit.
     */
    private fun setupNotificationChannelView(
            tbChannel: TBNotificationChannel,
            popupBtn: LinearLayout,
            popupSwitch: SwitchCompat,
            vibrateBtn: LinearLayout,
            vibrateSwitch: SwitchCompat,
            ledLightBtn: LinearLayout,
            soundBtn: LinearLayout,
            soundTextView: TextView,
            requestCode: Int,
            channelType: Int) {
        // popup
        popupBtn.setOnClickListener {
            val targetStatus = !popupSwitch.isChecked
            popupSwitch.isChecked = targetStatus
            // Starts from the stored copy, so the id and version include changes already saved by
            // onStart, onActivityResult or earlier clicks.
            val current = loadChannel(channelType)
            // 1 means popup on and 0 means off. Turning the switch on stores 1, which the check
            // below reads back as checked.
            current.importance = if (targetStatus) { 1 } else { 0 }

            updateNotificationChannel(current, channelType)
        }
        popupSwitch.isChecked = (tbChannel.importance == 1)

        // vibrate
        vibrateBtn.setOnClickListener {
            val targetStatus = !vibrateSwitch.isChecked
            vibrateSwitch.isChecked = targetStatus
            val current = loadChannel(channelType)
            // Stores 0 for vibrate on and 1 for off, the encoding onStart also writes.
            current.vibrateMode = if (targetStatus) { 0 } else { 1 }

            updateNotificationChannel(current, channelType)
        }
        // Any value other than 1 shows the switch checked. So 0, or any other value, counts as
        // vibrate on.
        vibrateSwitch.isChecked = (tbChannel.vibrateMode != 1)

        // led light
        ledLightBtn.setOnClickListener { }

        // sound
        soundBtn.setOnClickListener {

            // The channel is re-read from SessionStore instead of using the captured tbChannel.
            // Earlier edits on this screen may have saved a newer sound without updating the
            // captured object.
            var channel = when (channelType) {
                0 -> {
                    SessionStore.getNotificationMessageChannel(activity)
                }
                1 -> {
                    SessionStore.getNotificationGroupChannel(activity)
                }
                2 -> {
                    SessionStore.getNotificationSystemChannel(activity)
                }
                else -> {
                    SessionStore.getNotificationMessageChannel(activity)
                }
            }

            // The stored sound preselects the current tone in the picker. The requestCode routes
            // the result back to this channel's branch in onActivityResult.
            goPickMessageSound(getString(R.string.Notification_Tone), channel.sound, requestCode)
        }

        // Both null and empty strings mean no sound. Only a non-empty string is parsed.
        var soundUri: Uri?
        if (tbChannel.sound.isNullOrEmpty()) {
            soundUri = null
        } else {
            soundUri = Uri.parse(tbChannel.sound)
        }
        refreshSoundTitleFromUri(
                soundTextView,
                soundUri
        )
    }

    /**
     * Call this only after tbChannel has been mutated, since the new system channel is built from
     * its current fields. The SessionStore write happens before createChannel, so the stored copy
     * already holds the new id and version.
     */
    private fun updateNotificationChannel(tbChannel: TBNotificationChannel, type: Int) {
        // delete old channel
        TBNotificationChannelHelper.deleteChannel(requireActivity(), tbChannel.id)

        // create new channel
        tbChannel.version = tbChannel.version + 1
        // The version is incremented before the id is built. For example, version 2 becomes 3, and
        // the id becomes baseId, a space, then 3. Each recreated system channel therefore gets an
        // id the deleted one did not use.
        tbChannel.id = tbChannel.baseId + " " + tbChannel.version
        var newChannelTitle = ""
        // The type code picks both the channel title shown in system settings and which stored
        // channel is overwritten.
        when (type) {
            0 -> {
                newChannelTitle = getString(R.string.Notification_Message_Channel)
                SessionStore.setNotificationMessageChannel(activity, tbChannel)
            }
            1 -> {
                newChannelTitle = getString(R.string.Notification_Group_Channel)
                SessionStore.setNotificationGroupChannel(activity, tbChannel)
            }
            2 -> {
                newChannelTitle = getString(R.string.Notification_System_Channel)
                SessionStore.setNotificationSystemChannel(activity, tbChannel)
            }
        }
        TBNotificationChannelHelper.createChannel(
                requireActivity(),
                tbChannel,
                newChannelTitle
        )
    }

    /**
     * Picks the label for a sound Uri. Null shows no sound. A Uri inside this app's
     * android.resource space shows the default label, which matches the default Uri set in
     * goPickMessageSound. Any other Uri shows the title RingtoneManager reports for that ringtone.
     */
    private fun refreshSoundTitleFromUri(titleView: TextView, ringtoneUri: Uri?) {
        if (ringtoneUri == null) {
            // no sound
            titleView.setText(R.string.notification_setting_sound_no_sound)
        } else {
            if (ringtoneUri.toString().startsWith("android.resource://" + requireActivity().packageName)) {
                titleView.text = getString(R.string.Default_Notification_Sound)
            } else {
                titleView.setText(RingtoneManager.getRingtone(activity, ringtoneUri).getTitle(activity))
            }
        }
    }

    /**
     * Builds the system ringtone picker for notification sounds, with silent and default entries.
     * The default entry points at this app's raw new_message resource. The current sound is passed
     * as the preselection only when it is non-empty, because Uri.parse of an empty string would
     * not name a tone.
     */
    private fun goPickMessageSound(soundTitle: String, existingSoundUriPath: String?, requestCode: Int) {
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)

        // The picker title is the formatted string with soundTitle inserted, then a trailing
        // colon.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_setting_sound_picker_title, soundTitle) + ":")

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
        if (!existingSoundUriPath.isNullOrEmpty()) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingSoundUriPath))
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse("android.resource://${requireActivity().packageName}/${R.raw.new_message}"))
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)

        startActivityForResult(intent, requestCode)
    }

    /**
     * Maps the push status to the row's enabled state, a status label and the status button. The
     * button is shown only for Disabled, where the Play services dialog may resolve the problem.
     * Any other status leaves these views as they are.
     */
    private fun refreshGCMSetting() {
        var gcmStatus = GcmManager.getStatus()
        var gcmEnabled = false

        when (gcmStatus) {
            GcmManager.GcmStatus.Enabled -> {
                requireView().findViewById<LinearLayout>(R.id.gcmNotificationButton)!!.isEnabled = true
                requireView().findViewById<TextView>(R.id.gcmNotificationStatus)!!.text = getString(R.string.setting_gcm_notification_status_running)
                requireView().findViewById<Button>(R.id.gcmNotificationStatusButton)!!.visibility = View.GONE
            }
            GcmManager.GcmStatus.Disabled -> {
                requireView().findViewById<LinearLayout>(R.id.gcmNotificationButton)!!.isEnabled = false
                requireView().findViewById<TextView>(R.id.gcmNotificationStatus)!!.text = getString(R.string.setting_gcm_notification_status_disable)
                requireView().findViewById<Button>(R.id.gcmNotificationStatusButton)!!.visibility = View.VISIBLE
            }
            GcmManager.GcmStatus.Unsupport -> {
                requireView().findViewById<LinearLayout>(R.id.gcmNotificationButton)!!.isEnabled = false
                requireView().findViewById<TextView>(R.id.gcmNotificationStatus)!!.text = getString(R.string.setting_gcm_notification_status_unsupport)
                requireView().findViewById<Button>(R.id.gcmNotificationStatusButton)!!.visibility = View.GONE
            }
            else -> { }
        }

        // The switch is checked only when the status is Enabled and the stored setting is on.
        // Otherwise it is shown off, whatever the stored setting holds.
        if (gcmStatus == GcmManager.GcmStatus.Enabled) {
            gcmEnabled = SessionStore.isGcmEnableSetting(requireActivity().applicationContext)
        }

        requireView().findViewById<SwitchCompat>(R.id.gcmNotificationSwitch)!!.isChecked = gcmEnabled
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun refreshDozeAlert() {
        // Doze and battery optimization exemptions exist only from M onward, so below M the alert
        // is left as laid out. gcmEnabled is derived the same way as in refreshGCMSetting.
        if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.M) {
            val gcmStatus = GcmManager.getStatus()
            val gcmEnabled = if (gcmStatus == GcmManager.GcmStatus.Enabled) {
                SessionStore.isGcmEnableSetting(requireActivity().applicationContext)
            } else {
                false
            }

            val powerManager = requireActivity().getSystemService(Context.POWER_SERVICE) as PowerManager
            // true means the app is exempt from battery optimization. For example, with push off
            // and no exemption the alert is shown; if either one is on, it is hidden.
            val dozeOff = powerManager.isIgnoringBatteryOptimizations(requireActivity().packageName)

            // the alert is only shown when push is off and battery optimization is still on
            requireView().findViewById<LinearLayout>(R.id.dozeAlertLayout)!!.visibility = if (!gcmEnabled && !dozeOff) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun goToBatteryOptimizationSetting() {
        if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.M) {
            val intent = Intent()
            // Opens the system list of battery optimization settings, where the user picks the
            // app. Below M nothing happens.
            intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            startActivity(intent)
        }
    }

    companion object {
        /**
         * The arguments bundle is always empty. The title is handed to setActionBarTitle, not
         * stored in the arguments.
         */
        fun newInstance(mActionBarTitle: String): NotificationSettingFragment {
            val args = Bundle()
            val fragment = NotificationSettingFragment()
            fragment.setActionBarTitle(mActionBarTitle)
            fragment.arguments = args
            return fragment
        }
    }

}
