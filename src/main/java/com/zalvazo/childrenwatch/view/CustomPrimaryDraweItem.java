/*
 * Lets the drawer library build the row as usual, then replaces the badge text with a styled copy
 * in which the leading run of digits is 2.25 times larger and bold.
 */
package com.zalvazo.childrenwatch.view;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

/**
 * Drawer row whose badge is a count plus a unit ("3 watches"): the leading number is drawn big
 * and bold, as MainActivity's combineString styles it.
 */
public class CustomPrimaryDraweItem extends PrimaryDrawerItem {

	@Override
	public View convertView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		View view = super.convertView(inflater, convertView, parent);
		TextView badge = (TextView) view.findViewById(com.mikepenz.materialdrawer.R.id.badge);
		// Rows without a badge view or without badge text keep the library's own rendering.
		if (badge != null && getBadge() != null) {
			badge.setText(styleBadge(getBadge()));
		}
		return view;
	}

	static CharSequence styleBadge(String badge) {
		int digits = 0;
		// Counts digits only at the start: "12 watches" gives 2, while "watches" and an empty
		// badge give 0 and stay unstyled.
		while (digits < badge.length() && Character.isDigit(badge.charAt(digits))) {
			digits++;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(badge);
		if (digits > 0) {
			builder.setSpan(new RelativeSizeSpan(2.25f), 0, digits, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			builder.setSpan(new StyleSpan(Typeface.BOLD), 0, digits, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
