/*
 * Single-method callback that receives a keyboard visibility flag as a boolean.
 */
package com.zenmera.translation;

public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
