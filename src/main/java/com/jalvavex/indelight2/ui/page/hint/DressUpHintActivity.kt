/*
 * Shows the dress-up hint layout and closes the activity on the first tap of its ripple view.
 */
package com.jalvavex.indelight2.ui.page.hint

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.jalvavex.indelight2.R
import kotlinx.android.synthetic.main.activity_dress_up_hint.*

class DressUpHintActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the listener below, because the synthetic view property is looked up in
        // this layout.
        setContentView(R.layout.activity_dress_up_hint)

        rippleDressUpHint.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {//点击后关闭提示页面
                finish()
            }
        })

    }
}
