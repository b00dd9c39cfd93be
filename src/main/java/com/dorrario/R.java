package com.dorrario;

public final class R {

    private R() {}

    public static final class drawable {
        public static int rn_edit_text_material = 0x7f070070;

        public static int src_mini_generated_assets_apopologo = 0x7f070071;

        public static int src_mini_generated_assets_dailyicons_delete = 0x7f070072;

        public static int src_mini_generated_assets_listeningicons_audioimport = 0x7f070073;

        public static int src_mini_generated_assets_listeningicons_camera = 0x7f070074;

        public static int src_mini_generated_assets_listeningicons_close = 0x7f070075;

        public static int src_mini_generated_assets_listeningicons_disagree = 0x7f070076;

        public static int src_mini_generated_assets_listeningicons_images = 0x7f070077;

        public static int src_mini_generated_assets_listeningicons_like = 0x7f070078;

        public static int src_mini_generated_assets_listeningicons_microphone = 0x7f070079;

        public static int src_mini_generated_assets_listeningicons_note = 0x7f07007a;

        public static int src_mini_generated_assets_listeningicons_pause = 0x7f07007b;

        public static int src_mini_generated_assets_listeningicons_play = 0x7f07007c;

        public static int src_mini_generated_assets_listeningicons_playback = 0x7f07007d;

        public static int src_mini_generated_assets_listeningicons_question = 0x7f07007e;

        public static int src_mini_generated_assets_listeningicons_stop = 0x7f07007f;

        public static int src_mini_generated_assets_scanstudent = 0x7f070080;

        private drawable() {}

    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f090004;

        private integer() {}

    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}

    }

    public static final class raw {
        public static int keep = 0x7f0d0000;

        private raw() {}

    }

    public static final class string {
        public static int app_name = 0x7f0e001d;

        public static int react_native_dev_server_ip = 0x7f0e0051;

        private string() {}

    }

    public static final class style {
        public static int AppTheme = 0x7f0f0007;

        private style() {}

    }

    public static final class xml {
        public static int li_file_paths = 0x7f110000;

        private xml() {}

    }

}
