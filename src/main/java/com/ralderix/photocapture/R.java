package com.ralderix.photocapture;

public final class R {
    // Hide the constructor to prevent initialization
    private R() {}
    public static final class color {
        private color() {}

        public static int cdv_splashscreen_background = 2131034163;
        public static int control_background = 2131034179;
        public static int switch_camera_mode_selector = 2131034726;
        public static int white = 2131034738;
    }
    public static final class dimen {
        private dimen() {}

        public static int _16dp = 2131099648;
        public static int _4dp = 2131099649;
        public static int _8dp = 2131099650;
        public static int fab_margin = 2131099799;
    }
    public static final class drawable {
        private drawable() {}

        public static int bg_circle = 2131165273;
        public static int circle_frame_background = 2131165283;
        public static int circle_frame_background_dark = 2131165284;
        public static int ic_camera_front_white_24dp = 2131165322;
        public static int ic_camera_rear_white_24dp = 2131165323;
        public static int ic_close_black_24dp = 2131165326;
        public static int ic_flash_auto_white_24dp = 2131165327;
        public static int ic_flash_off_white_24dp = 2131165328;
        public static int ic_flash_on_white_24dp = 2131165329;
        public static int ic_image_white_24dp = 2131165330;
        public static int take_photo_button = 2131165396;
    }
    public static final class id {
        private id() {}

        public static int btnCaptureImage = 2131230818;
        public static int cameraKitView = 2131230822;
        public static int front_back_camera_switcher = 2131230924;
        public static int ivFlash = 2131230965;
        public static int ivImageContainer = 2131230966;
        public static int ivImagePicker = 2131230967;
        public static int ivRemoveImage = 2131230968;
        public static int nav_image_delete = 2131231039;
        public static int rvSelectedPictures1 = 2131231089;
        public static int tvDone = 2131231207;
    }
    public static final class layout {
        private layout() {}

        public static int activity_camera_capture = 2131427356;
        public static int item_image = 2131427389;
    }
    public static final class string {
        private string() {}

        public static int done = 2131689540;
        public static int title_activity_camera_capture = 2131689643;
    }
    public static final class style {
        private style() {}

        public static int AppTheme = 2131755016;
        public static int AppTheme_AppBarOverlay = 2131755017;
        public static int AppTheme_NoActionBar = 2131755018;
        public static int AppTheme_PopupOverlay = 2131755020;
    }
    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886082;
    }
}
