/*
 * Builds one ViewPager page per entry in pickPhoto.imageUrls, each page holding a single image
 * loaded with Glide. For each position, instantiateItem picks a bundled theme image, its blurred
 * twin, or the remote URL with the blurred twin as placeholder. It then adds the page to the
 * container and returns it as its own key. destroyItem removes that same view, and getItemPosition
 * makes every page be rebuilt when the adapter is notified.
 */
package com.jalvavex.indelight2.ui.page.looks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.data.model.ThemePhoto
import com.jalvavex.indelight2.entities.PickPhoto
import kotlinx.android.synthetic.main.adapter_looks_details_item.view.*

class LooksDetailsPagerAdapter(val pickPhoto: PickPhoto) : PagerAdapter() {

  // Looked up by page position, so imageUrls entry N pairs with the theme at index N.
  private val themes = arrayOf(
      ThemePhoto(R.mipmap.theme_1, 1),
      ThemePhoto(R.mipmap.theme_2, 2),
      ThemePhoto(R.mipmap.theme_3, 3),
      ThemePhoto(R.mipmap.theme_4, 4),
      ThemePhoto(R.mipmap.theme_5, 5),
      ThemePhoto(R.mipmap.theme_6, 6),
      ThemePhoto(R.mipmap.theme_7, 7),
      ThemePhoto(R.mipmap.theme_8, 8),
      ThemePhoto(R.mipmap.theme_9, 9),
      ThemePhoto(R.mipmap.theme_10, 10),
      ThemePhoto(R.mipmap.theme_11, 11),
      ThemePhoto(R.mipmap.theme_12, 12))

  // Parallel to themes at the same indexes, used while a photo is pending and as the loading
  // placeholder.
  private val blurredThemes = arrayOf(
      ThemePhoto(R.mipmap.blurred_theme_1, 1),
      ThemePhoto(R.mipmap.blurred_theme_2, 2),
      ThemePhoto(R.mipmap.blurred_theme_3, 3),
      ThemePhoto(R.mipmap.blurred_theme_4, 4),
      ThemePhoto(R.mipmap.blurred_theme_5, 5),
      ThemePhoto(R.mipmap.blurred_theme_6, 6),
      ThemePhoto(R.mipmap.blurred_theme_7, 7),
      ThemePhoto(R.mipmap.blurred_theme_8, 8),
      ThemePhoto(R.mipmap.blurred_theme_9, 9),
      ThemePhoto(R.mipmap.blurred_theme_10, 10),
      ThemePhoto(R.mipmap.blurred_theme_11, 11),
      ThemePhoto(R.mipmap.blurred_theme_12, 12))

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    val view = LayoutInflater.from(container.context)
        .inflate(R.layout.adapter_looks_details_item, container, false)

    // An empty entry shows the plain bundled theme, the "_under_processing" marker shows its
    // blurred version, and anything else is loaded as a URL.
    if (pickPhoto.imageUrls[position] == "") {
      Glide.with(view).load(themes[position].image)
          .into(view.imageLooksDetailsListItem)
    } else if (pickPhoto.imageUrls[position] == "_under_processing") {
      Glide.with(view).load(blurredThemes[position].image)
          .into(view.imageLooksDetailsListItem)
    } else {
      Glide
          .with(view)
          .load(pickPhoto.imageUrls[position])
          .placeholder(blurredThemes[position].image)
          .into(view.imageLooksDetailsListItem)
    }
    // The layout is inflated with attachToRoot false, so the page must be added here, and the
    // returned view is the key isViewFromObject compares against.
    container.addView(view)
    return view
  }

  override fun isViewFromObject(view: View, obj: Any): Boolean {
    return view == obj
  }

  override fun getCount(): Int {
    return pickPhoto.imageUrls.size
  }

  override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    container.removeView(obj as View)
  }

  // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and re-create all
  // pages, so changed URLs are reloaded.
  override fun getItemPosition(obj: Any): Int {
    return PagerAdapter.POSITION_NONE
  }
}
