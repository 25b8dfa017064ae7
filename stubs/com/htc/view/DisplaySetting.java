package com.htc.view;

import android.view.Surface;

/**
 * Stand-in for the HTC 3D display SDK: the HTC 3D screen is a device these machines lack, so
 * switching its format does nothing and reports success.
 */
public class DisplaySetting {

    public static boolean setStereoscopic3DFormat(Surface surface, int format) {
        return true;
    }
}
