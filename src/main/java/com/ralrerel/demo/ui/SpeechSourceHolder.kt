/*
 * A bare RecyclerView holder that keeps only its row view.
 */
package com.ralrerel.demo.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

internal class SpeechSourceHolder(view: View) : RecyclerView.ViewHolder(view)
