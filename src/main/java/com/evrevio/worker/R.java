package com.evrevio.worker;

public final class R {
    private R() {}

    public static final class drawable {
        public static int evrevio_launcher = 2131034131;
        public static int evrevio_official_logo = 2131034132;

        private drawable() {}
    }

    public static final class raw {
        public static int evrevio_ding_dong = 2131296256;
        public static int evrevio_work_alert = 2131296257;
        public static int evrevio_work_alert_boosted = 2131296258;
        public static int evrevio_work_alert_loud = 2131296259;

        private raw() {}
    }

    public static final class style {
        public static int Theme_Evrevio = 2131427333;

        private style() {}
    }

    public static final class xml {
        public static int job_photo_paths = 2131558400;
        public static int worker_update_paths = 2131558401;

        private xml() {}
    }
}
