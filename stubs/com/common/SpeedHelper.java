package com.common;

import android.content.Context;

/** Stands for an outside speed helper library; CheckAllActivity only constructs it. */
public class SpeedHelper {
    public SpeedHelper(Context context) {
    }
}
