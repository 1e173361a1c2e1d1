package se.renvivex.qoe;

public final class R {
    public static final class array {
        public static final int sizeArray=0x7f060000;
        public static final int sizeValues=0x7f060001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int color_name=0x7f070000;
    }
    public static final class drawable {
        public static final int gradient=0x7f020000;
        public static final int gradient90=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int icon_iq_notif=0x7f020003;
        public static final int icon_iq_qoe=0x7f020004;
    }
    public static final class id {
        public static final int button_view=0x7f0a000c;
        public static final int clear=0x7f0a000f;
        public static final int data_view=0x7f0a0001;
        public static final int information=0x7f0a0000;
        public static final int manualTestButton=0x7f0a000e;
        public static final int qoe_active_ping_textview=0x7f0a0008;
        public static final int qoe_address_textview=0x7f0a0003;
        public static final int qoe_cellid_textview=0x7f0a0006;
        public static final int qoe_client_name_textview=0x7f0a0002;
        public static final int qoe_dl_results_textview=0x7f0a0009;
        public static final int qoe_imei_textview=0x7f0a0004;
        public static final int qoe_log_textview=0x7f0a000b;
        public static final int qoe_ping_textview=0x7f0a0007;
        public static final int qoe_rscp_textview=0x7f0a0005;
        public static final int qoe_ul_results_textview=0x7f0a000a;
        public static final int toggleAutotestButton=0x7f0a000d;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int qoe=0x7f030001;
    }
    public static final class menu {
        public static final int qoe=0x7f090000;
    }
    public static final class raw {
        public static final int iqcertkeystore=0x7f040000;
        public static final int sevenhundred=0x7f040001;
        public static final int threehundred=0x7f040002;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int auto_test_title=0x7f050009;
        public static final int continue_=0x7f05000e;
        public static final int hello=0x7f050000;
        public static final int manual_test_button=0x7f050005;
        public static final int no=0x7f05000d;
        public static final int notif_test_is_active=0x7f050010;
        public static final int ping_active_progress_dialog=0x7f050008;
        public static final int ping_idle_progress_dialog=0x7f050007;
        public static final int qoe_client_name=0x7f050002;
        public static final int scan_for_server=0x7f050006;
        public static final int start_autotest_button=0x7f050003;
        public static final int start_new_autotest_choice=0x7f05000f;
        public static final int stop_autotest_button=0x7f050004;
        public static final int stop_test_message=0x7f05000b;
        public static final int stop_test_title=0x7f05000a;
        public static final int yes=0x7f05000c;
    }
    public static final class style {
        public static final int h1=0x7f080004;
        public static final int h2=0x7f080005;
        public static final int p=0x7f080000;
        public static final int p_gray=0x7f080001;
        public static final int p_small=0x7f080002;
        public static final int p_tiny=0x7f080003;
    }
}
