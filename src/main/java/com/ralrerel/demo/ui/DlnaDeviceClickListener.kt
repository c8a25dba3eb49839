/*
 * Builds one click handler from a device row's text view and button, the player service, the
 * activity and its dialog; each tap forwards all of them unchanged, together with the clicked
 * view, to TingReaderIntensiveActivity.handleDeviceClick.
 */
package com.ralrerel.demo.ui

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.ralrerel.demo.player.DemoMediaPlayerService
import com.ralrerel.demo.player.DlnaDevice

class DlnaDeviceClickListener(
    val textView: TextView,
    val device: DlnaDevice,
    val button: Button,
    val service: DemoMediaPlayerService,
    val activity: TingReaderIntensiveActivity,
    val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        TingReaderIntensiveActivity.handleDeviceClick(textView, device, button, service, activity, dialog, view)
    }
}
