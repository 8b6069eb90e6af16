/*
 * Shows a dialog preference with a 10000-step SeekBar that edits a value in the range minValue to
 * maxValue. The value is stored and persisted as a fraction from 0 to 1 and is converted to and
 * from the range by toValue and toFraction. While the user drags, the dialog shows the mapped
 * value as a percentage and sends it to the optional listener; the value is saved only when the
 * dialog is confirmed. If entries are set, the summary is the entry chosen by the stored fraction.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.weatherproof.R;

import e2.StyleableIds;

import slider.SliderChangeListener;

public class SliderPreference extends DialogPreference {

	public SliderChangeListener listener = null;
	public View dialogView = null;
	SeekBar seekBar;
	TextView percentageView;
	protected int progress;
	float minValue = 0f;
	float maxValue = 1f;
	protected float value;
	protected CharSequence[] entries;

	float toValue(float fraction)
	{
		// With min 0.2 and max 1, a fraction of 0.5 gives 0.6.
		return fraction * (maxValue-minValue) + minValue;
	}

	@Override
	public CharSequence getSummary() {
		if (entries != null && entries.length > 0)
		{
			// With 4 entries, 0.5 gives index 2; 1.0 gives 4, which is clamped to the last index,
			// 3.
			int n = Math.min((int)(value*entries.length), entries.length-1);
			return entries[n];
		}
		else
		{
			return super.getSummary();
		}
	}

	public void setMinValue(float minValue)
	{
		this.minValue = minValue;
	}

	public void setEntries(CharSequence[] entries)
	{
		this.entries = entries;
	}

	public SliderPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public SliderPreference(final Context context, final AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs)
	{
		setDialogLayoutResource(R.layout.slider_preference_dialog);
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.SliderPreference);
		try {
			// Any failure reading the entries array is ignored and leaves the entries unchanged.
			setEntries(a.getTextArray(0));
		} catch(Exception ignored) {}
		a.recycle();
	}

	public void setValue(float value) {
		// Takes a value in range and stores its fraction, clamped to 0 to 1; the fraction is
		// persisted even when it has not changed, but listeners are only told when it has.
		value = toFraction(value);
		value = Math.max(0, Math.min(value, 1));

		if (shouldPersist())
			persistFloat(value);
		if (value != this.value) {
			this.value = value;
			notifyChanged();
		}
	}

	float toFraction(float value)
	{
		// With min 0.2 and max 1, a value of 0.6 gives 0.5.
		return (value-minValue)/(maxValue-minValue);
	}


	@Override
	protected View onCreateDialogView() {

		// The fraction is scaled to the SeekBar's 10000 steps, so 0.25 becomes 2500.
		progress = (int)(value * 10000f);
		dialogView = super.onCreateDialogView();

		percentageView = dialogView.findViewById(R.id.percentage);
		seekBar = dialogView.findViewById(R.id.slider_preference_seekbar);
		seekBar.setMax(10000);
		seekBar.setProgress(progress);
		updatePercentageText();
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// The setProgress call above reports fromUser as false, so only real drags
						// update progress and the listener.
						if (fromUser) {
							SliderPreference.this.progress = progress;
							updatePercentageText();
							if (listener != null)
								listener.onValueChanged(seekBar, toValue(SliderPreference.this.progress / 10000f), fromUser, dialogView);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		return dialogView;
	}

	void updatePercentageText()
	{
		float fraction = progress / 10000f;
		// Shows the mapped value rather than the fraction: with min 0.2, halfway shows 60 %.
		float percentage = 100 * toValue(fraction);
		percentageView.setText(String.format("%.0f %%", percentage));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		float fraction = progress / 10000f;
		// On confirm, the change listener can veto the new value; on cancel, the slider listener
		// is told so it can undo live changes.
		if (positiveResult && callChangeListener(toValue(fraction)))
			setValue(toValue(fraction));
		if (!positiveResult && listener != null)
			listener.onCancel();
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getFloat(index, 0f);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Either the persisted fraction or the XML default from onGetDefaultValue, which falls
		// back to 0, goes through setValue.
		setValue(restoreValue ? getPersistedFloat(value) : (Float) defaultValue);
	}

	@Override
	public void setSummary(CharSequence summary)
	{
		super.setSummary(summary);
		// An explicit summary turns off the entry-based summary, which getSummary would otherwise
		// prefer.
		entries = null;
	}

	@Override
	public void setSummary(int summaryResId)
	{
		try
		{
			// Resolving the string first routes through the overload that clears entries; if the
			// lookup fails, the superclass method is used and entries are kept.
			String s = getContext().getResources().getString(summaryResId);
			setSummary(s);
		}
		catch (Exception ignored)
		{
			super.setSummary(summaryResId);
		}
	}
}
