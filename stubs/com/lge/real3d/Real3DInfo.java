package com.lge.real3d;

/**
 * Stand-in for the LG Real3D SDK's 3D format description: the LG 3D screen is a device these
 * machines lack. It only holds the values it is given.
 */
public class Real3DInfo {
    public boolean landscape;
    public int type;
    public int order;

    public Real3DInfo(boolean landscape, int type, int order) {
        this.landscape = landscape;
        this.type = type;
        this.order = order;
    }
}
