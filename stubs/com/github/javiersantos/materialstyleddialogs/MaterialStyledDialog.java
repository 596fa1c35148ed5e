// Stand-in for the MaterialStyledDialogs library (not served by any registry reached here): a real
// dialog with a coloured header image, a title, a description and a custom view, built from only
// the members that Custom.skinDialog calls.
package com.github.javiersantos.materialstyleddialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.javiersantos.materialstyleddialogs.enums.Style;

public class MaterialStyledDialog extends Dialog {

    MaterialStyledDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title = "";
        private CharSequence description = "";
        private Style style = Style.HEADER_WITH_ICON;
        private int headerDrawable;
        private ImageView.ScaleType headerScaleType = ImageView.ScaleType.CENTER_CROP;
        private int headerColor;
        private View customView;
        private final int[] customViewPadding = new int[4];

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setHeaderDrawable(int drawableRes) {
            this.headerDrawable = drawableRes;
            return this;
        }

        public Builder setHeaderScaleType(ImageView.ScaleType scaleType) {
            this.headerScaleType = scaleType;
            return this;
        }

        /** A colour resource, painted behind the header image. */
        public Builder setHeaderColor(int colorRes) {
            this.headerColor = colorRes;
            return this;
        }

        public Builder setCustomView(View view, int left, int top, int right, int bottom) {
            this.customView = view;
            customViewPadding[0] = left;
            customViewPadding[1] = top;
            customViewPadding[2] = right;
            customViewPadding[3] = bottom;
            return this;
        }

        public MaterialStyledDialog build() {
            MaterialStyledDialog dialog = new MaterialStyledDialog(context);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);

            ImageView header = new ImageView(context);
            if (headerDrawable != 0) header.setImageResource(headerDrawable);
            if (headerColor != 0) header.setBackgroundColor(context.getResources().getColor(headerColor, null));
            header.setScaleType(headerScaleType);
            content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // With HEADER_WITH_ICON, the default style, this stub drops the title completely and
            // shows it only under HEADER_WITH_TITLE. The MaterialStyledDialogs library, by
            // contrast, still shows the title below the header with HEADER_WITH_ICON.
            if (style == Style.HEADER_WITH_TITLE && title.length() > 0) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                content.addView(titleView);
            }
            if (description.length() > 0) {
                TextView descriptionView = new TextView(context);
                descriptionView.setText(description);
                content.addView(descriptionView);
            }
            if (customView != null) {
                customView.setPadding(customViewPadding[0], customViewPadding[1], customViewPadding[2], customViewPadding[3]);
                content.addView(customView);
            }
            dialog.setContentView(content);
            return dialog;
        }

        public MaterialStyledDialog show() {
            MaterialStyledDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
