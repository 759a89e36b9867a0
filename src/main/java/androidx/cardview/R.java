package androidx.cardview;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {
        }

        public static final int cardBackgroundColor = 2130903152;
        public static final int cardCornerRadius = 2130903153;
        public static final int cardElevation = 2130903154;

        public static final int cardMaxElevation = 2130903156;
        public static final int cardPreventCornerOverlap = 2130903157;
        public static final int cardUseCompatPadding = 2130903158;
        public static final int cardViewStyle = 2130903159;

        public static final int contentPadding = 2130903248;
        public static final int contentPaddingBottom = 2130903249;
        public static final int contentPaddingLeft = 2130903250;
        public static final int contentPaddingRight = 2130903251;
        public static final int contentPaddingTop = 2130903252;
    }
    public static final class color {
        private color() {
        }

        public static final int cardview_dark_background = 2131034156;
        public static final int cardview_light_background = 2131034157;
        public static final int cardview_shadow_end_color = 2131034158;
        public static final int cardview_shadow_start_color = 2131034159;
    }
    public static final class dimen {
        private dimen() {
        }

        public static final int cardview_compat_inset_shadow = 2131100392;

        public static final int cardview_default_elevation = 2131100393;
        public static final int cardview_default_radius = 2131100394;
    }
    public static final class style {
        private style() {
        }

        /**
         * CardView基类样式 Base_CardView
         */
        public static final int Base_CardView = 2131755029;
        /**
         * CardView样式 CardView
         */
        public static final int CardView = 2131755233;
        public static final int CardView_Dark = 2131755234;
        public static final int CardView_Light = 2131755235;
    }
    public static final class styleable {
        private styleable() {
        }

        /**
         *          <p>Includes the following attributes:</p>
         *
         *          <table>
         *          <colgroup align="left" />
         *          <colgroup align="left" />
         *          <tr><th>Attribute</th><th>Description</th></tr>
         *          <tr><td><code>{@link #CardView_android_minWidth android:minWidth}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_android_minHeight android:minHeight}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_cardBackgroundColor androidx.cardview:cardBackgroundColor}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_cardCornerRadius androidx.cardview:cardCornerRadius}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_cardElevation androidx.cardview:cardElevation}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_cardMaxElevation androidx.cardview:cardMaxElevation}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_cardPreventCornerOverlap androidx.cardview:cardPreventCornerOverlap}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_cardUseCompatPadding androidx.cardview:cardUseCompatPadding}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_contentPadding androidx.cardview:contentPadding}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_contentPaddingBottom androidx.cardview:contentPaddingBottom}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_contentPaddingLeft androidx.cardview:contentPaddingLeft}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_contentPaddingRight androidx.cardview:contentPaddingRight}</code></td><td></td></tr>
         *          <tr><td><code>{@link #CardView_contentPaddingTop androidx.cardview:contentPaddingTop}</code></td><td></td></tr>
         *          </table>
         *          @see #CardView_android_minWidth
         *          @see #CardView_android_minHeight
         *          @see #CardView_cardBackgroundColor
         *          @see #CardView_cardCornerRadius
         *          @see #CardView_cardElevation
         *          @see #CardView_cardMaxElevation
         *          @see #CardView_cardPreventCornerOverlap
         *          @see #CardView_cardUseCompatPadding
         *          @see #CardView_contentPadding
         *          @see #CardView_contentPaddingBottom
         *          @see #CardView_contentPaddingLeft
         *          @see #CardView_contentPaddingRight
         *          @see #CardView_contentPaddingTop
         */
        public static final int[] CardView = {
                0x0101013f, 0x01010140, androidx.cardview.R.attr.cardBackgroundColor, androidx.cardview.R.attr.cardCornerRadius, androidx.cardview.R.attr.cardElevation, androidx.cardview.R.attr.cardMaxElevation, androidx.cardview.R.attr.cardPreventCornerOverlap, androidx.cardview.R.attr.cardUseCompatPadding, androidx.cardview.R.attr.contentPadding, androidx.cardview.R.attr.contentPaddingBottom, androidx.cardview.R.attr.contentPaddingLeft, androidx.cardview.R.attr.contentPaddingRight, androidx.cardview.R.attr.contentPaddingTop

        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name android:minWidth
         */
        public static final int CardView_android_minWidth = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name android:minHeight
         */
        public static final int CardView_android_minHeight = 1;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardBackgroundColor}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name androidx.cardview:cardBackgroundColor
         */
        public static final int CardView_cardBackgroundColor = 2;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardCornerRadius}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name androidx.cardview:cardCornerRadius
         */
        public static final int CardView_cardCornerRadius = 3;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardElevation}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name androidx.cardview:cardElevation
         */
        public static final int CardView_cardElevation = 4;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardMaxElevation}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name androidx.cardview:cardMaxElevation
         */
        public static final int CardView_cardMaxElevation = 5;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardPreventCornerOverlap}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name androidx.cardview:cardPreventCornerOverlap
         */
        public static final int CardView_cardPreventCornerOverlap = 6;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardUseCompatPadding}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name androidx.cardview:cardUseCompatPadding
         */
        public static final int CardView_cardUseCompatPadding = 7;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPadding}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name androidx.cardview:contentPadding
         */
        public static final int CardView_contentPadding = 8;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingBottom}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name androidx.cardview:contentPaddingBottom
         */
        public static final int CardView_contentPaddingBottom = 9;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingLeft}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name androidx.cardview:contentPaddingLeft
         */
        public static final int CardView_contentPaddingLeft = 10;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingRight}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name androidx.cardview:contentPaddingRight
         */
        public static final int CardView_contentPaddingRight = 11;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingTop}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name androidx.cardview:contentPaddingTop
         */
        public static final int CardView_contentPaddingTop = 12;
    }
}
