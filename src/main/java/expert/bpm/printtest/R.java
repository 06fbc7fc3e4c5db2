package expert.bpm.printtest;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131165328;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnSelectPrinter = 2131230818;
        public static int btnStart = 2131230819;
        public static int btnStop = 2131230820;
        public static int btnTestPrint = 2131230821;
        public static int logScroll = 2131230965;
        public static int tvLog = 2131231202;
        public static int tvPrinterStatus = 2131231203;
        public static int tvServiceStatus = 2131231204;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int btn_select_printer = 2131623972;
        public static int btn_start = 2131623973;
        public static int btn_stop = 2131623974;
        public static int btn_test_print = 2131623975;
        public static int log_title = 2131623995;
        public static int status_printer_unknown = 2131624108;
        public static int status_service_stopped = 2131624109;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PrintAgent = 2131690100;

        private style() {
        }
    }
}
