// Replacement for svg-android's SVGParser (the library is not served): parses a raw SVG resource
// with androidsvg and hands back what it renders.
package com.larvalabs.svgandroid;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

public class SVGParser {

    public static SVG getSVGFromResource(Resources resources, int resId) {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resId).renderToPicture());
        } catch (SVGParseException e) {
            // svg-android throws its own SVGParseException here, not IllegalArgumentException.
            throw new IllegalArgumentException("Unreadable SVG resource " + resId, e);
        }
    }
}
