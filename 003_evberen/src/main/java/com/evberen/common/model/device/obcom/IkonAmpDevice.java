/*
 * Obcom device with power settings: a standby time, a sleep time, two power-on flags and a breaker
 * current. Each setter saves the old value, stores the new one and notifies under its PROP_ key.
 * The constructor passes the type straight to ObcomDevice.
 */
package com.evberen.common.model.device.obcom;

public class IkonAmpDevice extends ObcomDevice
{
	public static final String PROP_STANDBY_TIME = "standbyTime";
	public static final String PROP_SLEEP_TIME = "sleepTime";
	public static final String PROP_POWER_ON_FROM_STANDBY = "powerOnFromStandby";
	public static final String PROP_POWER_ON_FROM_SLEEP = "powerOnFromSleep";
	public static final String PROP_BREAKER_CURRENT = "breakerCurrent";

	/**
	 * These fields default to 0.0 and false until a setter runs, so the first notification reports
	 * those defaults as the old values.
	 */
	private double standbyTime;
	private double sleepTime;
	private boolean powerOnFromStandby;
	private boolean powerOnFromSleep;
	private double breakerCurrent;

	public IkonAmpDevice(long id, ObcomDeviceType type)
	{
		super(id, type);
	}

	public double getStandbyTime()
	{
		return standbyTime;
	}

	public void setStandbyTime(double standbyTime)
	{
		double oldStandbyTime = this.standbyTime;
		this.standbyTime = standbyTime;
		notifySet(PROP_STANDBY_TIME, oldStandbyTime, standbyTime);
	}

	public double getSleepTime()
	{
		return sleepTime;
	}

	public void setSleepTime(double sleepTime)
	{
		double oldSleepTime = this.sleepTime;
		this.sleepTime = sleepTime;
		notifySet(PROP_SLEEP_TIME, oldSleepTime, sleepTime);
	}

	public boolean isPowerOnFromStandby()
	{
		return powerOnFromStandby;
	}

	public void setPowerOnFromStandby(boolean powerOnFromStandby)
	{
		boolean oldPowerOnFromStandby = this.powerOnFromStandby;
		this.powerOnFromStandby = powerOnFromStandby;
		notifySet(PROP_POWER_ON_FROM_STANDBY, oldPowerOnFromStandby, powerOnFromStandby);
	}

	public boolean isPowerOnFromSleep()
	{
		return powerOnFromSleep;
	}

	public void setPowerOnFromSleep(boolean powerOnFromSleep)
	{
		boolean oldPowerOnFromSleep = this.powerOnFromSleep;
		this.powerOnFromSleep = powerOnFromSleep;
		notifySet(PROP_POWER_ON_FROM_SLEEP, oldPowerOnFromSleep, powerOnFromSleep);
	}

	public double getBreakerCurrent()
	{
		return breakerCurrent;
	}

	public void setBreakerCurrent(double breakerCurrent)
	{
		// There is no range check: any double, including a negative value or NaN, is stored and
		// reported.
		double oldBreakerCurrent = this.breakerCurrent;
		this.breakerCurrent = breakerCurrent;
		notifySet(PROP_BREAKER_CURRENT, oldBreakerCurrent, breakerCurrent);
	}
}
