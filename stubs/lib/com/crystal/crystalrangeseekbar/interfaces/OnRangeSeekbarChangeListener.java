// Stand-in for crystalrangeseekbar's change listener (com.crystal:crystalrangeseekbar 1.1.3, not served):
// told the selected values on every change.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
