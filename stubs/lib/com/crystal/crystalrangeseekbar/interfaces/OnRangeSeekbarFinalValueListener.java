// Stand-in for crystalrangeseekbar's final value listener (com.crystal:crystalrangeseekbar 1.1.3, not
// served): told the selected values when a thumb is let go.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
