/*
 * Three outcomes of checking a password against a monitored PC, returned by validatePassword.
 */
package com.RalleMex.Android.ScreenWatcher.Entities;

public enum ConnectionStatus
{
    NoConnection,
    InvalidPassword,
    ValidPassword
}
