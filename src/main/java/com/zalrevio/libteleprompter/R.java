package com.zalrevio.libteleprompter;

public final class R {

    private R() {
        /* cannot be instantiated */
    }

    public static final class id {

        public static final int container=2131296450;
        public static final int btn_play=2131296389;
        public static final int btn_rotate=2131296392;
        public static final int btn_back=2131296377;
        public static final int btn_close=2131296379;
        public static final int btn_fr=2131296384;
        public static final int btn_ff=2131296383;
        public static final int content_view=2131296454;
        public static final int countdown_view=2131296462;
        public static final int player_view=2131296779;


        private id() {
            /* cannot be instantiated */
        }

    }


    public static final class drawable {
        public static final int teleprompter_selector_play_btn=2131231022 ;
        public static final int teleprompter_shape_action_btn_bg=2131231023 ;

        private drawable() {
            /* cannot be instantiated */
        }


    }

    public static final class mipmap {
        public static final int teleprompter_back=2131623965 ;
        public static final int teleprompter_close=2131623966 ;
        public static final int teleprompter_ff=2131623967 ;
        public static final int teleprompter_fr=2131623968 ;
        public static final int teleprompter_pause=2131623969 ;
        public static final int teleprompter_play=2131623970 ;
        public static final int teleprompter_rotate=2131623971 ;

        private mipmap() {
            /* cannot be instantiated */
        }


    }

    public static final class layout {

        public static final int layout_teleprompter=2131492951;
        public static final int layout_teleprompter_player=2131492952;


        private layout() {
            /* cannot be instantiated */
        }

    }

}
