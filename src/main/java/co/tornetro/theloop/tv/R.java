package co.tornetro.theloop.tv;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int splash_background = 2131100417;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int assets_bg_main = 2131230839;
        public static int assets_connect_connected = 2131230840;
        public static int assets_connect_disabled = 2131230841;
        public static int assets_connect_error = 2131230842;
        public static int assets_ic_settings = 2131230843;
        public static int launch_screen = 2131230883;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230943;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230944;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230945;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230946;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230947;
        public static int rn_edit_text_material = 2131230965;
        public static int tv_banner = 2131230970;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 2131361858;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_banner_background = 2131623936;
        public static int ic_banner_foreground = 2131623937;
        public static int ic_launcher = 2131623938;
        public static int ic_launcher_background = 2131623939;
        public static int ic_launcher_foreground = 2131623940;
        public static int ic_launcher_round = 2131623941;
    }

    public static final class raw {
        private raw() {
        }

        public static int keep = 2131755008;
    }

    public static final class string {
        private string() {
        }

        public static int CRYPTO_KEY = 2131820544;
        public static int IOS_VPN_APP_GROUP_IDENTIFIER = 2131820545;
        public static int IOS_VPN_EXTENSION_BUNDLE_ID = 2131820546;
        public static int IOS_VPN_LOCAL_SERVER_ADDRESS = 2131820547;
        public static int app_name = 2131820577;
        public static int react_native_dev_server_ip = 2131820763;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131886093;
        public static int SplashTheme = 2131886493;
    }
}
