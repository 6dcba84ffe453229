/*
 * Stand-in for the camera SDK's AKXU, the extension-unit controls of an open camera (the maker's
 * USB camera SDK cannot be had here). Nothing of it is called.
 */
package com.melrizo.camera;

public class AKXU {
}
