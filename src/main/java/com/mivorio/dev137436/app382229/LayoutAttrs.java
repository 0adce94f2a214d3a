package com.mivorio.dev137436.app382229;

/** The styleable attributes the ScrimInsets layouts read. */
final class LayoutAttrs {

    private LayoutAttrs() {
    }

    static final class Styleable {
        /** Index 0: insetForeground, the scrim drawn over the window insets. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
