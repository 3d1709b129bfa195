/*
 * Declares the class only, with no state or behaviour.
 */
package com.dornenex.push.settings;

public class SettingsStore {
}
