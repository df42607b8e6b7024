package com.ralderix.vinscanner;

public final class R {
    private R() {

    }

    public static final class drawable {
        public static int baseline_close_black_24dp = 2131165272;
        public static int cancel = 2131165282;
        public static int flashlight = 2131165311;
        public static int ic_baseline_qr_code_scanner_24 = 2131165314;
        public static int ic_baseline_text_snippet_24 = 2131165315;
        public static int ic_close_active = 2131165325;
        public static int review_accept_button = 2131165390;
        public static int review_rescan_button = 2131165391;
        public static int rounded_rectangle = 2131165392;
        public static int scanner_barcode = 2131165393;
        public static int scanner_ocr = 2131165394;
        public static int torch = 2131165401;
        public static int torch_active = 2131165402;
        public static int torch_inactive = 2131165403;

        private drawable() {

        }
    }

    public static final class id {
        public static int syledexView = 2131230805;
        public static int confirmationView = 2131230848;
        public static int graphic_overlay = 2131230933;
        public static int idBtnAccept = 2131230946;
        public static int idBtnRescan = 2131230947;
        public static int idTextTitle = 2131230948;
        public static int idTextVin = 2131230949;
        public static int ivCancel = 2131230964;
        public static int ivTorch = 2131230969;
        public static int preview_view = 2131231073;

        private id() {

        }
    }

    public static final class layout {
        public static int activity_review_detected_vin = 2131427358;
        public static int activity_vision_camerax_live_preview = 2131427359;
        public static int vin_scanner = 2131427466;

        private layout() {

        }
    }

    public static final class raw {
        public static int beep = 2131623936;

        private raw() { }
    }

    public static final class style {
        public static int AppTheme = 2131755016;
        public static int AppTheme_AppBarOverlay = 2131755017;
        public static int AppTheme_NoActionBar = 2131755018;
        public static int AppTheme_PopupOverlay = 2131755020;
        public static int BottomSheetDialog = 2131755289;
        public static int bottomSheetStyleWrapper = 2131756077;

        private style() {

        }
    }
}
