package app.mercadoria;

public final class R {
    private R() {}
    public static final class color {
        public static int black=0x7f050021;
        public static int ic_launcher_background=0x7f050041;
        public static int purple_200=0x7f050058;
        public static int purple_500=0x7f050059;
        public static int purple_700=0x7f05005a;
        public static int teal_200=0x7f050067;
        public static int teal_700=0x7f050068;
        public static int white=0x7f05006d;
        private color() {}
    }
    public static final class drawable {
        public static int logo=0x7f070072;
        private drawable() {}
    }
    public static final class id {
        public static int button2=0x7f080045;
        public static int button3=0x7f080046;
        public static int button4=0x7f080047;
        public static int buttonClose=0x7f080048;
        public static int editTextTextMultiLine=0x7f08005b;
        public static int error_message=0x7f08005f;
        public static int field1=0x7f080062;
        public static int field2=0x7f080063;
        public static int field3=0x7f080064;
        public static int field4=0x7f080065;
        public static int imageView=0x7f080078;
        public static int list_view=0x7f080082;
        public static int login_button=0x7f080083;
        public static int password=0x7f080090;
        public static int save_button=0x7f080099;
        public static int textView4=0x7f0800c8;
        public static int textView5=0x7f0800c9;
        public static int textView6=0x7f0800ca;
        public static int textView7=0x7f0800cb;
        public static int textView8=0x7f0800cc;
        public static int textView9=0x7f0800cd;
        public static int username=0x7f0800d8;
        public static int versionTextView=0x7f0800d9;
        public static int viewFinder=0x7f0800da;
        private id() {}
    }
    public static final class layout {
        public static int activity_form=0x7f0b001c;
        public static int activity_login=0x7f0b001d;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_foreground=0x7f0c0001;
        public static int ic_launcher_round=0x7f0c0002;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name=0x7f0d001c;
        private string() {}
    }
    public static final class style {
        public static int Theme_MercadoriaApp=0x7f0e010d;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules=0x7f100000;
        public static int data_extraction_rules=0x7f100001;
        private xml() {}
    }
}
