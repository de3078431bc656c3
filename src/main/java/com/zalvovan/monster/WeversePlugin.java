/*
 * Logs one verbose line when the class is first initialized.
 */
package com.zalvovan.monster;

import android.util.Log;

public class WeversePlugin {
    static {
        Log.v("WeversePlugin", "AddWeversePlugin");
    }
}
