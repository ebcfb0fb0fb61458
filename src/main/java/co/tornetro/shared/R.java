package co.tornetro.shared;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_qs_loop = 2131230879;
    }

    public static final class string {
        private string() {}
        public static int qs_tile_connecting = 2131820761;
    }
}
