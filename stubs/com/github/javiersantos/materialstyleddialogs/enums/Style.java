// Stand-in for the MaterialStyledDialogs library (not served by any registry reached here):
// the header styles that Custom.skinDialog names.
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Style {
    HEADER_WITH_ICON,
    HEADER_WITH_TITLE
}
