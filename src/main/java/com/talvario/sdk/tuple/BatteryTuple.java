/*
 * Carries one reading of battery state in public final fields and compares readings by value; all
 * eleven fields come straight from the constructor unchanged.
 */
package com.talvario.sdk.tuple;

// POJO class representing a battery tuple that contains any data regarding the battery status
public class BatteryTuple extends Tuple {
	private static final String TAG = "BatteryTuple";

	public final int level;
	public final int health;
	public final int scale;
	public final int plugged;
	public final boolean present;
	public final int status;
	public final String technology;
	public final int temperature;
	public final int voltage;
	public final boolean low;
	/**
	 * Unlike the other flags this one can be null, and equals and hashCode treat null as its own
	 * value, distinct from both TRUE and FALSE.
	 */
	public final Boolean powerSave;

	/**
	 * The argument order puts plugged before scale, which differs from the field order, so callers
	 * passing arguments by position must follow this signature.
	 */
	public BatteryTuple(int level, int health, int plugged, int scale,
			boolean present, int status, String technology,
			int temperature, int voltage, boolean low, Boolean powerSave) {
		this.level = level;
		this.health = health;
		this.plugged = plugged;
		this.scale = scale;
		this.present = present;
		this.status = status;
		this.technology = technology;
		this.temperature = temperature;
		this.voltage = voltage;
		this.low = low;
		this.powerSave = powerSave;
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BatteryTuple that = (BatteryTuple) o;

		// Every field except low is compared, so two readings that differ only in low are equal;
		// hashCode also leaves low out, which keeps the two consistent.
		if (level != that.level) return false;
		if (health != that.health) return false;
		if (plugged != that.plugged) return false;
		if (scale != that.scale) return false;
		if (present != that.present) return false;
		if (status != that.status) return false;
		if (temperature != that.temperature) return false;
		if (voltage != that.voltage) return false;
		// technology is compared by content, and null matches only null.
		if (technology != null ? !technology.equals(that.technology) : that.technology != null)
			return false;
		if (powerSave != null? !powerSave.equals(that.powerSave) : that.powerSave != null) {
			return false;
		}
		return true;
	}

	@Override public int hashCode() {
		int result = level;
		result = 31 * result + health;
		result = 31 * result + plugged;
		result = 31 * result + scale;
		result = 31 * result + (present ? 1 : 0);
		result = 31 * result + status;
		result = 31 * result + (technology != null ? technology.hashCode() : 0);
		result = 31 * result + temperature;
		result = 31 * result + voltage;
		result = 31 * result + (powerSave != null ? powerSave.hashCode() : 0);
		return result;
	}

	/**
	 * Prints scale before plugged and leaves out present.
	 */
	@Override public String toString() {
		return "BatteryTuple [level=" + level + ", health=" + health +
			", scale=" + scale +", plugged=" + plugged+
			", status=" + status + ", technology=" + technology +
			", temperature=" + temperature + ", voltage=" + voltage + ", low=" + low + ", power_save=" + powerSave + "]";
	}
}
