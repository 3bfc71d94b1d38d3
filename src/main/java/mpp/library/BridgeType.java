/*
 * Lists the kinds of device that can be bridged, each carrying a suffix text that toChoice joins
 * to the constant's name to make a user-facing label.
 */
package mpp.library;

/**
 Enum for Bridgeable Device Types
 each entry's description is appended to its name by toChoice()
 */
@SuppressWarnings("unused")
public enum BridgeType {
	Motion(" - on indicates motion"),
	Contact(" - on indicates open"),
	Inverted(" - on indicates closed"),
	Outlet(" - wall or power cord"),
	Switch(" - wall or other switch"),
	Smoke(" - Sensor"),
	Carbon(" - Monoxide sensor"),
	Status(" - Indicator"),
	ContactZone(" Security - door/window zone"),
	MotionZone(" Security - motion"),
	Partition(" Security - partition"),
	/**
	 * An empty description makes toChoice return only the name, for example "ColorBulb".
	 */
	ColorTemperatureBulb(""),
	ColorBulb(""),
	TemperatureBulb(""),
	DimmingBulb(" - by percent"),
	Dimmer(" - by percent"),
	Control(" - analog controller"),
	CelsiusCoolingThermostat(" - controller"),
	FahrenheitCoolingThermostat(" - controller"),
	CelsiusHeatingThermostat(" - controller"),
	FahrenheitHeatingThermostat(" - controller"),
	Bulb(" - non-dimming bulb"),
	Analog(""),
	Humidity(" - relative humidity"),
	Celsius(" - temperature sensor"),
	Fahrenheit(" - temperature sensor"),
	WemoInsight(" - power meter"),
	WemoMaker(" - sensor + switch"),
	Lock(" - lock/unlock controller"),
	Door(" - open/close device"),
	Event(" - start/activate (trigger) event by name"),
	None(" - not bridgeable");
	
	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private String description;
	
	BridgeType(String description) {
		this.description = description;
	}
	
	public String toChoice() {
		// The enum does not override toString, so this is the constant's name; each suffix brings
		// its own leading space, giving "Motion - on indicates motion" or "ContactZone Security -
		// door/window zone".
		return this.toString() + description;
	}
}
