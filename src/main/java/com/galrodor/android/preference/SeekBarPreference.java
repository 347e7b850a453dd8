package com.galrodor.android.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Special preference class providing slider to select an float value.
 * 
 * The value is persisted as float, see {@link #getPersistedFloat(float)}.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private static final String logKey = "SeekBarPreference";

	private static final String androidns = "http://schemas.android.com/apk/res/android";

	private TextView _splashText;
	private TextView _valueText;

	private Context _context;
	private SeekBar _seekBar;
	private String _dialogMessage;
	private String _suffix;

	private float _value;
	private float _min;
	private float _mid;
	private float _max;
	private float _default;

	/**
	 * The bar runs from 0 to 2 * _halfBarSize. The lower half maps _min.._mid and the upper half
	 * maps _mid.._max, so the two halves can have different step sizes. With min 0, mid 10, max
	 * 100 and 10 steps per half, each step is worth 1 below the middle and 9 above it.
	 */
	private int _halfBarSize = 10; 		// Half of the seek bar range. Default is 10

	// Scale determines rounding accuracy when the value is displayed as text.
	// One decimal (e.g. 0.5) would be 10.0. Two decimals (e.g. 0.33) would be 100.0.
	// It has no effect on how the value is persisted in the preferences.
	private float _minScale = 100;		// Scale before middle position. Default is 0.xx
	private float _maxScale = 100;		// Scale after middle position. Default is 0.xx

	/**
	 * @param context The application context, NOTE: activity context is preferred!
	 * @param attrs The attributes of the xml tag that is inflating the dialog
	 */
	public SeekBarPreference(Context context, AttributeSet attrs) {

		super(context, attrs);
	
		_context = context;

		_dialogMessage = attrs.getAttributeValue(androidns, "dialogMessage");
		_suffix = attrs.getAttributeValue(androidns, "text");
		
		_min = attrs.getAttributeFloatValue(null, "min", 0.f);
		_max = attrs.getAttributeFloatValue(null, "max", 100.f);
		// If no middle is given, it is the midpoint (0 and 100 give 50), which makes the bar
		// linear.
		_mid = attrs.getAttributeFloatValue(null, "middle", (_min+_max)/2);

		// The default is read from the android namespace, while min, max and middle use no
		// namespace.
		_default = attrs.getAttributeFloatValue(androidns, "defaultValue", _mid);

		setDefaultValue(new Float(_default));

		Log.v(logKey, "("+getTitle()+"): range="+_min+","+_mid+","+_max+"  default="+_default+"  scale="+_minScale+","+_maxScale);
	}

	@Override
	protected View onCreateDialogView() {

		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(_context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);

		_splashText = new TextView(_context);

		if (_dialogMessage != null) {
			_splashText.setText(_dialogMessage);
		}
		
		layout.addView(_splashText);

		_valueText = new TextView(_context);
		_valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		_valueText.setTextSize(32);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(_valueText, params);

		_seekBar = new SeekBar(_context);
		_seekBar.setOnSeekBarChangeListener(this);
		layout.addView(_seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The value is read again from storage each time the view is built, so the dialog opens at
		// the last persisted value.
		_value = getPersistedFloat(_default);
		
		// Set the max before updateProgress, because setProgress is clamped to the current max.
		_seekBar.setMax(2 * _halfBarSize);

		updateProgress(_value);

		return layout;
	}

	/**
	 * Sets the seek bar position for given value.
	 * Also updates the displayed text.
	 * 
	 * @param value Real float value
	 */
	private void updateProgress(float value) {
		
		int progress = 0;

		// Values outside [_min, _max] pin the bar to its ends.
		if ( value < _min) {
			progress = 0;
			
		} else if ( value > _max ) {
			progress = 2 * _halfBarSize;
			
		} else if ( value <= _mid ) {
            // With min 0, mid 10 and value 5: range 0.5, progress 5.
            float range = (value - _min) / (_mid - _min) ;
			progress = Math.round( _halfBarSize * range );
	
		} else {
			float range = (value - _mid) / (_max - _mid) ;
			// With mid 10, max 100 and value 55: range 0.5, progress 15.
			progress = Math.round( (1 + range) * _halfBarSize );
		}
		
		_seekBar.setProgress(progress);
		updateText(value);
	}

	/**
	 * Sets the complete text value. String depends on already set scale factors
	 * 
	 * @param realValue Real float value
	 */
	private void updateText(float realValue) {
		
		float scaled;
		if (realValue <= _mid){
			// Scale 100 shows 0.337 as 0.34.
			scaled = Math.round( _minScale * realValue ) / _minScale;	
		} else {
			scaled = Math.round( _maxScale * realValue ) / _maxScale;
		}			
		
		String t = String.valueOf( scaled );
		_valueText.setText(_suffix == null ? t : t.concat(_suffix) );
	}
	
	/**
	 * Reverse calculation of progress position to real value
	 * 
	 * @return above progress mapped to value
	 */
	private float calcValue(int progress) {
		
		float value = 0;

		// This is the inverse of updateProgress: progress 15 with mid 10 and max 100 gives 55.
		if (progress <= _halfBarSize) {
			float range = (float) progress / _halfBarSize ;
			value = range * (_mid - _min) + _min;
		} else {
			float range = (float)(progress - _halfBarSize) / _halfBarSize;
			value = range * (_max - _mid) + _mid;
		}
		
		Log.v(logKey, "("+getTitle()+"): calc value: "+progress+" -> "+value);
		
		return value;
	}

	@Override
	protected void onBindDialogView(View v) {
		
		super.onBindDialogView(v);
		updateProgress(_value);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {

		super.onSetInitialValue(restore, defaultValue);
		
		if (restore)
			_value = getPersistedFloat(_default);
		else
			_value = (Float) defaultValue;

		// The initial value is clamped into [_min, _max].
		if (_value < _min) {
			_value = _min;
		} else if (_value > _max) {
			_value = _max;
		}

		Log.v(logKey, "("+getTitle()+"): initial value="+_value);
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		
		float realValue = calcValue(value);
		updateText(realValue);
		
		// Only a change made by the user takes the value mapped back from the bar position; it is
		// persisted when the dialog is closed with the positive button.
		if (fromTouch)
			_value = realValue;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		super.onDialogClosed(positiveResult);
		if (positiveResult)
			persistFloat(_value);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {}
	@Override
	public void onStopTrackingTouch(SeekBar seek) {}
}
