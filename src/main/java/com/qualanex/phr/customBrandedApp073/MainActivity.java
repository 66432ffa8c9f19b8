/*
 * Starts the app as a Capacitor bridge activity, adding no behavior of its own.
 */
package com.qualanex.phr.customBrandedApp073;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
