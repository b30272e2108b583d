package vip.newtools.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class color {
        private color() {}

        public static int accent1 = 0x7f050019;
        public static int accent2 = 0x7f05001a;
        public static int bg = 0x7f050023;
        public static int border = 0x7f050024;
        public static int brand = 0x7f050025;
        public static int brandDark = 0x7f050026;
        public static int card = 0x7f050031;
        public static int clipBg = 0x7f050036;
        public static int danger = 0x7f050037;
        public static int field = 0x7f050064;
        public static int ic_launcher_background = 0x7f050069;
        public static int night1 = 0x7f0502f8;
        public static int night2 = 0x7f0502f9;
        public static int night3 = 0x7f0502fa;
        public static int noticeBg = 0x7f0502fb;
        public static int noticeText = 0x7f0502fc;
        public static int ok = 0x7f0502ff;
        public static int tagImageBg = 0x7f050314;
        public static int tagImageText = 0x7f050315;
        public static int tagMusicBg = 0x7f050316;
        public static int tagMusicText = 0x7f050317;
        public static int tagVideoBg = 0x7f050318;
        public static int tagVideoText = 0x7f050319;
        public static int text = 0x7f05031a;
        public static int textMuted = 0x7f05031b;
        public static int white = 0x7f05031e;
        public static int whiteMuted = 0x7f05031f;
    }

    public static final class style {
        private style() {}

        public static int NT_Button_Outline = 0x7f100136;
        public static int NT_Button_Primary = 0x7f100137;
        public static int NT_Input = 0x7f100138;
        public static int Theme_NewTools = 0x7f100277;
    }

    public static final class id {
        private id() {}

        public static int btnDownload = 0x7f080062;
        public static int btnLogout = 0x7f080063;
        public static int btnParse = 0x7f080064;
        public static int btnPaste = 0x7f080065;
        public static int btnSaveAll = 0x7f080066;
        public static int btnSubmit = 0x7f080067;
        public static int cbSelect = 0x7f08006d;
        public static int etEmail = 0x7f0800bb;
        public static int etLink = 0x7f0800bc;
        public static int etNickname = 0x7f0800bd;
        public static int etPassword = 0x7f0800be;
        public static int ivThumb = 0x7f0800f1;
        public static int listResults = 0x7f0800fd;
        public static int progress = 0x7f080171;
        public static int resultCard = 0x7f080178;
        public static int tilNickname = 0x7f0801db;
        public static int tvClipHint = 0x7f0801ef;
        public static int tvError = 0x7f0801f0;
        public static int tvFileName = 0x7f0801f1;
        public static int tvKind = 0x7f0801f2;
        public static int tvLabel = 0x7f0801f3;
        public static int tvMetaAuthor = 0x7f0801f4;
        public static int tvMetaTitle = 0x7f0801f5;
        public static int tvMetaType = 0x7f0801f6;
        public static int tvNotice = 0x7f0801f7;
        public static int tvSelectHint = 0x7f0801f8;
        public static int tvShareHint = 0x7f0801f9;
        public static int tvSubtitle = 0x7f0801fa;
        public static int tvSwitchMode = 0x7f0801fb;
        public static int tvTitle = 0x7f0801fc;
        public static int tvVersion = 0x7f0801fd;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_btn_outline = 0x7f070079;
        public static int bg_btn_primary = 0x7f07007a;
        public static int bg_btn_small = 0x7f07007b;
        public static int bg_card = 0x7f07007c;
        public static int bg_clip_hint = 0x7f07007d;
        public static int bg_header = 0x7f07007e;
        public static int bg_item = 0x7f07007f;
        public static int bg_logo = 0x7f070080;
        public static int bg_notice = 0x7f070081;
        public static int bg_pill_white = 0x7f070082;
        public static int bg_tag_image = 0x7f070083;
        public static int bg_tag_music = 0x7f070084;
        public static int bg_tag_video = 0x7f070085;
        public static int bg_thumb = 0x7f070086;
        public static int ic_download_white = 0x7f07009d;
        public static int ic_launcher_foreground = 0x7f07009f;
    }

    public static final class layout {
        private layout() {}

        public static int activity_login = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int item_download = 0x7f0b0030;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
}
