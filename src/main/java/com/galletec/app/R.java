package com.galletec.app;

public final class R {
    
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        
        public static int ghostface_logo = 0x7f040000;
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
    }
    
    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
    
    public static final class xml {
        private xml() {}
        
        public static int file_paths = 0x7f0c0000;
    }
}
