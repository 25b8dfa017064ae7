/*
 * Declares an API for stereoscopic display on a SurfaceHolder: a packing type, a left/right order
 * and a view mode as int constants, plus convergence disparity, brightness compensation and a
 * Real3DInfo getter and setter. Every constructor and method shown here throws a RuntimeException,
 * so calling any of them from this code fails at runtime.
 */
package com.lge.real3d;

import android.view.SurfaceHolder;

public final class Real3D {
    /**
     * Order constants are multiples of 16 and the type constants below stay under 8, so an order
     * value and a type value never share a bit.
     */
    public static final int REAL3D_ORDER_L_ONLY = 32;
    public static final int REAL3D_ORDER_LR = 0;
    public static final int REAL3D_ORDER_RL = 16;
    public static final int REAL3D_ORDER_R_ONLY = 48;
    public static final int REAL3D_TYPE_CHECKERBOARD = 6;
    public static final int REAL3D_TYPE_COLUMN_INTERLACED = 3;
    public static final int REAL3D_TYPE_FRAME_SEQUENCE = 7;
    public static final int REAL3D_TYPE_NONE = 0;
    public static final int REAL3D_TYPE_PIXEL_INTERLACED = 5;
    public static final int REAL3D_TYPE_ROW_INTERLACED = 4;
    public static final int REAL3D_TYPE_SS = 1;
    public static final int REAL3D_TYPE_TB = 2;
    public static final int REAL3D_VIEWMODE_INTERLEAVING = 0;
    public static final int REAL3D_VIEWMODE_LEFTONLY = 2;
    public static final int REAL3D_VIEWMODE_SIDEBYSIDE = 1;

    public Real3D(SurfaceHolder surfaceHolder) {
        throw new RuntimeException("Stub!");
    }

    public boolean setReal3DInfo(Real3DInfo info) {
        throw new RuntimeException("Stub!");
    }

    public Real3DInfo getReal3DInfo() {
        throw new RuntimeException("Stub!");
    }

    public void setConvergenceDisparity(float value) {
        throw new RuntimeException("Stub!");
    }

    public float getConvergenceDisparity() {
        throw new RuntimeException("Stub!");
    }

    public void setViewMode(int viewMode) {
        throw new RuntimeException("Stub!");
    }

    public int getViewMode() {
        throw new RuntimeException("Stub!");
    }

    public void compensateBrightness(float luxValue) {
        throw new RuntimeException("Stub!");
    }
}
