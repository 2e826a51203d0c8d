/*
 * Offers a preference dialog for the shake threshold, built in code around a seek bar ranging 0 to
 * 90. Dragging the bar writes the shared ScreenshotData.SENSITIVITY at once, never below 10, so
 * shake detection sees the new value while the dialog is still open. Closing with the positive
 * button stores the bar position as this preference's integer; any other close resets the shared
 * value from what was stored.
 */
package com.android.john;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ShakeSenseDialog extends DialogPreference implements DialogInterface, SeekBar.OnSeekBarChangeListener{
	
	private TextView mTextView,low,high;
	private SeekBar sensitivityBar;
	private LinearLayout layout=null;
	static int sensitivity=0;
	/**
	 * The bar runs from 0 to Max_Value, while Min_Value is the floor applied to the live
	 * sensitivity.
	 */
	private int Max_Value=90;
	private int Min_Value=10;
	private Context context;
	
	public ShakeSenseDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}
	
	@Override
	public void dismiss() {}

	@Override
	public void cancel() {}

	/**
	 * Rebuilt on every dialog opening, so the views always start from the current stored value.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		super.onPrepareDialogBuilder(builder);
		layout=new LinearLayout(context);//embedded Linearlayout 
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setMinimumWidth(400);
		layout.setPadding(20, 20, 20 , 20);//padding 20 pixels
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout inner = new LinearLayout(context);
		inner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		inner.setOrientation(LinearLayout.HORIZONTAL);
		inner.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		mTextView = new TextView(context);
		mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		low = new TextView(context);
		low.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		low.setText(R.string.low);
		high = new TextView(context);
		high.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		high.setText(R.string.high);
		sensitivityBar = new SeekBar(context);
		sensitivityBar.setOnSeekBarChangeListener(listener);
		sensitivityBar.setMax(Max_Value);
		sensitivityBar.setLayoutParams(new ViewGroup.LayoutParams(140,ViewGroup.LayoutParams.WRAP_CONTENT));
		// Falls back to the current shared sensitivity when this preference has nothing stored
		// yet.
		sensitivityBar.setProgress(getPersistedInt(ScreenshotData.SENSITIVITY));
		
		// High sits left, because a smaller value lowers the shake threshold 100 * SENSITIVITY in
		// the service; progress 30 needs a speed above 3000.
		inner.addView(high);
		inner.addView(sensitivityBar);
		inner.addView(low);
		
		layout.addView(inner);
		layout.addView(mTextView);
		
		builder.setView(layout);
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Only the raw position is stored here; the shared value was already set by the
			// listener while dragging.
			persistInt(sensitivityBar.getProgress());//get bar position 
		
		} else {
			// The bar updates ScreenshotData.SENSITIVITY live while dragging. Cancel, back or the
			// negative button take it back to the saved value, or to 20 when none is saved.
			ScreenshotData.SENSITIVITY = Math.max(getPersistedInt(20), Min_Value);
		}
	}
	
	/**
	 * This field, not the class itself, is the listener attached to the bar. For example, progress
	 * 5 gives 10, and 40 gives 40.
	 */
	SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener(){
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (progress < Min_Value) {
				ScreenshotData.SENSITIVITY = Min_Value;
			} else {
				ScreenshotData.SENSITIVITY =progress;
			}
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};

	/**
	 * These interface methods are left empty; bar changes go to the listener field above.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
