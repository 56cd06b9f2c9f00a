package com.belnovio.myjavalibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R
{
	private R()
	{
		/*empty*/
	}

    public static final class drawable
    {
    	private drawable()
		{
			/*empty*/
		}

        public static final int ic_dummy=0x7f070057;
        
        public static final int folder_icon;
        public static final int folder_icon_light;

        public static final int dir_up;
        public static final int dir_search_alpha_zero;
        public static final int stop_search;

        public static final int search = 0x7f070065;
        public static final int rounded_corner_view = 0x7f070064;
        
	    static
	    {
		    folder_icon = 0x7f070053;
		    folder_icon_light = 0x7f070054;

		    dir_up = 0x7f07004f;
		    dir_search_alpha_zero = 0x7f07004e;
		    stop_search = 0x7f07006a;
	    }
    }

    public static final class layout
    {
    	private layout()
		{
			/*empty*/
		}

        public static final int popup;

        public static final int filebrowser_layout;
        public static final int filebrowser_text_only_two_lines;

        static
		{
			popup = 0x7f0a0036;
			filebrowser_layout = 0x7f0a0029;
			filebrowser_text_only_two_lines = 0x7f0a002a;
		}
    }

    public static final class id
    {
    	private id()
		{
			/*empty*/
		}

    	public static final int lytpopup=0x7f080061;
        public static final int tvmessagedialogtitle;

        public static final int FileBrowserTextView02;
        
        public static final int currentDirectoryTextView;
        public static final int fileListView;
        public static final int upDirectoryButton;
		public static final int searchDirectoryButton;

	    static
	    {
		    tvmessagedialogtitle = 0x7f0800d7;
		    FileBrowserTextView02 = 0x7f080002;
		    currentDirectoryTextView = 0x7f080040;
		    fileListView = 0x7f080053;
		    upDirectoryButton = 0x7f0800d9;
		    searchDirectoryButton = 0x7f080091;
	    }
    }

    public static final class string
    {
    	private string()
		{
			/*empty*/
		}

    	public static final int button_up_name=0x7f0c0016;

        public static final int app_name=0x7f0c0013;
    	public static final int select_dir_button_name = 0x7f0c0030;
    }

    public static  final class style
    {
    	private style()
		{
			/*empty*/
		}

        public static final int AppBaseTheme=0x7f0d0004;

    	public static final int AppTheme=0x7f0d0005;
    }
}
