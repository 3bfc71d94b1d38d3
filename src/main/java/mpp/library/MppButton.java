package mpp.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import mpp.common.R;

/**
 RelativeLayout for an MPP Device or Scene
 <br />layout contains:
 <ul>
 	<li>&#64;id/toggleButton = SwitchCompat = toggle slider for devices</li>
 	<li>&#64;id/rockerButton = rocker with &#64;id/rockerOffButton and &#64;id/rockerOnButton</li>
 	<li>&#64;id/busy = ProgressBar</li>
 </ul>
 state=DeviceState
 visual style of the button:
 <ul>
 	<li>if DeviceState=null or DeviceState=unknown the rocker is visible, toggle and ProgressBar are GONE</li>
 	<li>if DeviceState=<code>busy</code> only the ProgressBar is VISIBLE</li>
 	<li>if DeviceState=<code>error</code> toggle, rocker and ProgressBar are GONE</li>
 	<li>otherwise the toggle is VISIBLE and checked when DeviceState=<code>on</code></li>
 </ul>
 */
public class MppButton extends RelativeLayout {
	private ChangeListener changeListener = null;
	private DeviceState state = null;
	public MppButton(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
	public interface ChangeListener {
		void onChanged(MppButton button, boolean checked);
	}
	
	public void setOnCheckedChangeListener(final ChangeListener changeListener) {
		this.changeListener = changeListener;
		if (changeListener != null) {
			SwitchCompat toggle = findViewById(R.id.toggleButton);
			// The state is read when the event fires, not when the listener is attached, so a
			// later setState changes what is reported.
			toggle.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->  {
					// without a known state the toggle always reports off
					if (state == null) {
						changeListener.onChanged(MppButton.this, false);
					} else {
						changeListener.onChanged(MppButton.this, isChecked);
					}
				});
			View rockerButton = findViewById(R.id.rockerButton);
			// Rocker buttons report a fixed value regardless of state, since the rocker shows only
			// while the state is null or unknown.
			rockerButton.findViewById(R.id.rockerOffButton).setOnClickListener((view)-> {
				changeListener.onChanged(MppButton.this, false);
			});
			rockerButton.findViewById(R.id.rockerOnButton).setOnClickListener((view)-> {
				changeListener.onChanged(MppButton.this, true);
			});
		}
	}
	
	/**
	 * Detaches the toggle listener before changing checked state so setChecked does not report a
	 * user change, then reattaches the saved listener at the end.
	 */
	public void setState(DeviceState newState) {
		state = newState;
		SwitchCompat toggle = findViewById(R.id.toggleButton);
		View rockerButton = findViewById(R.id.rockerButton);
		ProgressBar progressBar = findViewById(R.id.busy);
		toggle.setOnCheckedChangeListener(null);
		if (state == null || state == DeviceState.unknown) {
			rockerButton.setVisibility(View.VISIBLE);
			toggle.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		} else if (state == DeviceState.busy) {
			toggle.setVisibility(View.GONE);
			rockerButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else if (state == DeviceState.error) {
			toggle.setVisibility(View.GONE);
			rockerButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		} else {
			toggle.setVisibility(View.VISIBLE);
			rockerButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			toggle.setTextOff(DeviceState.off.toString());
			toggle.setTextOn(DeviceState.on.toString());
			toggle.setShowText(true);
			// Runs while the listener is detached, so this update never reaches changeListener.
			toggle.setChecked(state == DeviceState.on);
		}
		// A null listener stays detached because setOnCheckedChangeListener only attaches when it
		// is non-null.
		this.setOnCheckedChangeListener(changeListener);
	}
	
}
