/*
 * A compound view that inflates the login_button layout into itself and switches the visibility of
 * its title, icon and progress bar to show distinct button states. Each constructor routes to
 * init, which inflates the layout, binds the three child views, and then applies the title and
 * icon from XML attributes. The state methods setError, default, startProgress and stopProgress
 * each set all three children at once. The error flag is set only by setError and cleared by
 * startProgress or stopProgress, and isInErrorState reads it.
 */
package com.renrifen.costsplit.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.renrifen.costsplit.R

import timber.log.Timber

class LoginButton : ConstraintLayout
{
    private lateinit var buttonTitle: AppCompatTextView
    private lateinit var buttonIcon: ImageView
    private lateinit var buttonProgressBar: ProgressBar

    // Still true after default(), which leaves the flag unchanged; only startProgress or
    // stopProgress clears it.
    private var isInError = false

    constructor(context: Context) : super(context) { init(null) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(attrs) }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(attrs) }

    private fun init(attrs: AttributeSet?)
    {
        // Attaching to this makes the layout's views children of the button, so this must run
        // before setupViews, whose findViewById calls search those children.
        LayoutInflater.from(context).inflate(R.layout.login_button, this, true)
        setupViews()
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.loginButton, 0, 0)

        // Skipped when there are no XML attributes, as with the single-argument constructor, so
        // the title and icon come from the layout alone.
        attrs?.run {
            val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.loginButton, 0, 0)
            try {
                // The icon resource defaults to 0.
                buttonTitle.text = ta.getString(R.styleable.loginButton_buttonTitle)
                Timber.i("Styleable : 0")
                buttonIcon.setImageResource(ta.getResourceId(R.styleable.loginButton_buttonIcon, 0))

            } finally {
                typedArray.recycle()
            }
        }
    }

    private fun setupViews()
    {
        buttonTitle = findViewById(R.id.txtButtonTitle)
        buttonIcon = findViewById<AppCompatImageView>(R.id.ic_button_icon)
        buttonProgressBar = findViewById(R.id.btnProgressBar)
    }

    fun setError() {
        isInError = true
        // The title is hidden but the icon stays, so the error state shows the icon alone.
        buttonTitle.visibility = View.INVISIBLE
        buttonIcon.visibility = View.VISIBLE
        buttonProgressBar.visibility = View.INVISIBLE
    }

    fun default() {
        buttonTitle.visibility = View.VISIBLE
        buttonIcon.visibility = View.VISIBLE
        buttonProgressBar.visibility = View.INVISIBLE
    }

    fun startProgress()
    {
        isInError = false
        buttonTitle.visibility = View.VISIBLE
        buttonIcon.visibility = View.VISIBLE
        // The title and icon stay visible while the progress bar runs.
        buttonProgressBar.visibility = View.VISIBLE
    }

    fun stopProgress()
    {
        isInError = false
        buttonTitle.visibility = View.VISIBLE
        buttonIcon.visibility = View.VISIBLE
        buttonProgressBar.visibility = View.INVISIBLE
    }

    // Lasts only until the next setError, default, startProgress or stopProgress, each of which
    // makes the icon visible again.
    fun hideIcon() { buttonIcon.visibility = View.INVISIBLE }

    fun changeTitle(title: String) { buttonTitle.text = title }

    fun isInErrorState(): Boolean { return isInError }
}
