/*
 * Common base class for the app's activities; it adds nothing to AppCompatActivity.
 */
package com.lorvetor.finder.activities

import android.support.v7.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
