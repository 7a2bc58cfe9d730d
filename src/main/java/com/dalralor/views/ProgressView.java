/*
 * TextView with the attribute-set constructor, so that it can be declared in layout XML.
 */
package com.dalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The start-up message view. */
public class ProgressView extends TextView {

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
