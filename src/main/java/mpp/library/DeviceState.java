package mpp.library;

/**
 MPP Devices can have one of these states,
 state is used by MppButton to determine its visual style.
 */
public enum DeviceState {
	/**
	 * MppButton treats unknown like a null state, shows only the progress bar for busy and hides
	 * every control for error; any other value shows the toggle, checked only for on.
	 */
	unknown, busy, off, on, error, standby, pending
}
