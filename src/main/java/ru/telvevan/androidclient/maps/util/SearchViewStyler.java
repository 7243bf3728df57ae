/*
 * Restyles an AppCompat SearchView so it stays expanded, with white text and clear icon, a hint
 * colored from white_40, and a custom search icon.
 */
package ru.telvevan.androidclient.maps.util;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import ru.telvevan.praktik.R;

public class SearchViewStyler {

  public static void styleSearchView(SearchView searchView, Context context) {
    searchView.setIconifiedByDefault(false);
    EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
    searchText.setTextColor(Color.WHITE);
    searchText.setHintTextColor(ContextCompat.getColor(context, R.color.white_40));

    ImageView clearIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
    clearIcon.setColorFilter(ContextCompat.getColor(context, R.color.white));

    ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
    searchIcon.setImageResource(R.drawable.ic_menu_search);

    try {
      // Reflection sets TextView's private cursor resource to 0, which makes TextView draw the
      // cursor in the text color; if the field is absent, the exception is printed and the other
      // styling still stands.
      final Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
      cursorDrawableRes.setAccessible(true);
      cursorDrawableRes.set(searchText, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
