/*
 * Shows a dialog for editing one environment's addresses. It has five single-line fields, filled
 * from dialogConfig, stacked in a scrolling column. OK builds a new CoreHttpEnvConfig from the
 * field text and passes it to onSave. Cancel closes the dialog without calling onSave. The dialog
 * does not check the values.
 */
package com.selvero.xyxpos.core.network.env

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * A dialog that shows an environment's addresses for editing and hands the edited config to
 * [onSave].
 */
object CoreHttpEnvConfigDialogLauncher {
    fun show(
        activity: Activity,
        appName: String,
        dialogConfig: CoreHttpEnvConfig,
        onSave: (CoreHttpEnvConfig) -> Unit,
    ) {
        // The hint names each field, because the fields have no separate labels.
        fun field(hint: String, value: String, password: Boolean = false) = EditText(activity).apply {
            this.hint = hint
            setText(value)
            setSingleLine()
            // With the password flag, the text is masked as it is typed.
            if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val baseUrl = field("HTTP", dialogConfig.baseUrl)
        val imgUrl = field("IMG", dialogConfig.imgUrl)
        val mqttUrl = field("MQTT", dialogConfig.mqttUrl)
        val mqttUsername = field("MQTT user", dialogConfig.mqttUsername)
        val mqttPassword = field("MQTT password", dialogConfig.mqttPassword, password = true)
        // The fields appear from top to bottom in the same order as the config's properties.
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            listOf(baseUrl, imgUrl, mqttUrl, mqttUsername, mqttPassword).forEach(::addView)
        }
        // The field views are captured here and read only when OK is tapped, so onSave gets the
        // text as it was at that moment.
        AlertDialog.Builder(activity)
            .setTitle(appName)
            .setView(ScrollView(activity).apply { addView(form) })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                onSave(
                    CoreHttpEnvConfig(
                        baseUrl = baseUrl.text.toString().trim(),
                        imgUrl = imgUrl.text.toString().trim(),
                        mqttUrl = mqttUrl.text.toString().trim(),
                        mqttUsername = mqttUsername.text.toString().trim(),
                        mqttPassword = mqttPassword.text.toString(),
                    ),
                )
            }
            .show()
    }
}
