/*
 * Application class that loads the payment SDK and the megjb native library before its parent's
 * onCreate runs.
 */
package com.elvilia.gunrider;

import com.torvomex.payment.helper.UnitedPayLoader;
import com.unicom.shield.UnicomApplicationWrapper;

public class CmgameApplication extends UnicomApplicationWrapper {
	@Override
	public void onCreate() {
		UnitedPayLoader.loadSdk(this);
		System.loadLibrary("megjb");
		super.onCreate();
	}
}
