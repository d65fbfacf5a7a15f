/*
 * Each constant fixes the order of its effects when it is constructed.
 */
package com.tordera.magicvideomaker.data;

import com.tordera.magicvideomaker.mask.Magic_Video_Maker_FinalMaskBitmap.EFFECT;

import java.util.Arrays;
import java.util.List;

// A theme's name names its frames' folder; its effects are used in turn, one a pair.
public enum Magic_Video_Maker_THEMES {
    Shine(EFFECT.Circle_In, EFFECT.Horizontal_Rect, EFFECT.Vertical_Rect),
    Flow(EFFECT.Vertical_Rect, EFFECT.Circle_In);

    private final List<EFFECT> effects;

    Magic_Video_Maker_THEMES(EFFECT... effects) {
        // Arrays.asList gives a fixed-size list backed by the varargs array, so callers of
        // getTheme can read or replace effects but not add or remove any.
        this.effects = Arrays.asList(effects);
    }

    public List<EFFECT> getTheme() {
        return effects;
    }
}
