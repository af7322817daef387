/*
 * Refresh intervals a user can pick for a PC, each holding its period in seconds; Manually holds
 * 0.
 */
package com.RalleMex.Android.ScreenWatcher.Entities;

public enum RefreshRate
{
    Manually(0),
    Every5Seconds(5),
    Every15Seconds(15),
    Every30Seconds(30),
    EveryMinute(60),
    Every5Minutes(300),
    Every15Minutes(900);

    private int numberOfSeconds;

    RefreshRate(int numberOfSeconds)
    {
        this.numberOfSeconds = numberOfSeconds;
    }

    public int getNumberOfSeconds()
    { return numberOfSeconds; }
}
