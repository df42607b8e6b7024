package com.syledex;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int flashEnabled = 0x7f03018f;
        public static int forceLegacyCameraEnabled = 0x7f0301ba;
        public static int zoomFactor = 0x7f030423;

        private attr() {
        }
    }

    public static final class raw {
        public static int templates = 0x7f0e0001;

        private raw() {
        }
    }

    public static final class string {
        public static int bkd_btn_close = 0x7f0f001f;
        public static int bkd_camera_permission_rationale_title = 0x7f0f0020;
        public static int bkd_camera_permission_warning = 0x7f0f0021;

        private string() {
        }
    }

    public static final class styleable {
        public static int[] SyledexView = {
                attr.flashEnabled,
                attr.forceLegacyCameraEnabled,
                attr.zoomFactor
        };
        public static int SyledexView_flashEnabled = 0;
        public static int SyledexView_forceLegacyCameraEnabled = 1;
        public static int SyledexView_zoomFactor = 2;

        private styleable() {
        }
    }
}
