/*
 * Lets the user walk the device's folders and pick one file, which is returned to the caller as a
 * file Uri with RESULT_OK. The intent can supply a start folder, a space-separated list of allowed
 * extensions and whether unreadable entries are shown. Folder mode and search mode share the
 * single list m_itemList and the one ListView. mbIsSearching decides which adapter the view uses
 * and which one notifyAdapter tells about changes. A search first collects the files below the
 * current folder through CollectAllFilesInDirectory; its callback delivers that list, which is
 * then filtered by name and cached until the folder changes.
 */
package com.belnovio.myjavalibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class FileBrowserActivity extends Activity implements OnCollectAllFilesInDirectory{
    public static final String INTENT_ACTION_SELECT_FILE   = "com.belnovio.myjavalibrary.androidfilebrowser.SELECT_FILE_ACTION";
    public static final String kStartDirectoryKey = "com.belnovio.myjavalibrary.androidfilebrowser.startDirectoryPath";
    /**
     * The value is one string of extensions separated by single spaces, such as "mp3 wav". It is
     * split into m_extensionsArray and compared without case and without the dot.
     */
    public static final String kFileFilterExtensionsKey = "com.belnovio.myjavalibrary.androidfilebrowser.filefilterExtensions";
    /**
     * When false, folder listings leave out entries the app cannot read.
     */
    public static final String kShowHiddenFilesAndDirsKey = "com.belnovio.myjavalibrary.androidfilebrowser.showHiddenFilesAndDirs";

    private static final int m_listViewBackgroundColorAsInt = Color.DKGRAY;

    /**
     * Path components of the shown folder, starting with the empty string before the first slash.
     * A component is appended on entering a folder and removed on going up, and the displayed path
     * is rebuilt from this list.
     */
    ArrayList<String> m_pathDirsList = new ArrayList<>();
    /**
     * Backing list for both adapters. It is cleared and refilled in place and never replaced, so
     * each adapter always sees the current contents.
     */
    private List<Item> m_itemList = new ArrayList<>();

    ArrayAdapter<Item> m_adapter;
    SearchFileAdapter m_searchFileAdapter;

    ListView m_listView;

    private File m_rootDirectory = null;
    private boolean m_showHiddenFilesAndDirs = false;
    /**
     * Set by loadFileList when nothing could be listed; while true, taps on unreadable folders or
     * on files do nothing.
     */
    private boolean m_directoryShownIsEmpty = false;
    private String m_filterFileExtension = null;
    String[] m_extensionsArray = null;
    private Button m_upDirectoryButton;

    /**
     * Holds the first visible row of each parent folder. A row is pushed on entering a subfolder
     * and popped on going up.
     */
    private Stack<Integer> m_scrollPositionStack = new Stack<Integer>();

    private AlertDialog mAlert = null;
    boolean	mbIsSearching = false;
    String	mLastSearchString = "";
    List<File> mSearchFileList = null;
    /**
     * True when the cached search list no longer belongs to the current folder; the next search
     * then collects files afresh instead of filtering the cache.
     */
    boolean mbUpdateSearchFileList = true;
    CollectAllFilesInDirectory mCollectAllFilesInDirectory = null;
    private static final String logtag = "myjavalibrary";

    /**
     * Order matters here: the start folder must be set before it is split into path parts, and
     * both adapters must exist before loadFileList runs, because it notifies one of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser_layout);

        m_upDirectoryButton = findViewById(R.id.upDirectoryButton);

        m_upDirectoryButton.requestFocus();
        Intent intent = getIntent();

        m_showHiddenFilesAndDirs = intent.getBooleanExtra(kShowHiddenFilesAndDirsKey, false);
        m_filterFileExtension = intent.getStringExtra(kFileFilterExtensionsKey);

        if (m_filterFileExtension != null) {
            m_extensionsArray = m_filterFileExtension.split(" ");
        }
        setInitialDirectory();
        parseDirectoryPath();

        createFileListAdapter();
        createSearchListAdapter();
        loadFileList();
        initializeButtons();
        initializeFileListView();
        privateSetOnFocusChangeListener();
        updateCurrentDirectoryAndTextView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets the cancel flag on a collector started by startSearch, if there is one.
        if( mCollectAllFilesInDirectory != null )
            mCollectAllFilesInDirectory.SetCancelFlag();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the search dialog so it isn't left showing after the activity is stopped.
        if( mAlert!=null && mAlert.isShowing() )
            mAlert.dismiss();
    }

    /**
     * Search-text dialog: OK passes the entered text to startSearch, and Cancel leaves search
     * mode.
     */
    private class MySearchDialog extends MyGetTextDialog {
        private FileBrowserActivity mActivity = null;
        private static final String logtag = "ASD_app";

        MySearchDialog(FileBrowserActivity activity, String initialText) {
            super(activity, initialText);
            mActivity = activity;
        }

        @Override
        public void tappedCancel() {
            mActivity.cancelSearch();
        }

        @Override
        public void tappedOK() {
            mActivity.startSearch(mFinalText);
        }
    }

    /**
     * Keeps the collector's result as the search cache, then applies the current search string to
     * it.
     */
    @Override
    public void onAllFilesCollected(List<File> fileList) {
        mSearchFileList = fileList;
        // A search canceled meanwhile keeps the folder listing; a newer search is shown afresh.
        if( !mbIsSearching )
            return;
        m_itemList.clear();
        collectFilesInSearchList();
        notifyAdapter();
    }

    /**
     * The collector stopped without a complete list, so the cache is marked stale for the next
     * search and the folder listing comes back.
     */
    @Override
    public void onAllFilesCollectedWasCanceled() {
        mbUpdateSearchFileList = true;
        cancelSearch();
    }

    /**
     * Switches the UI to search mode before any text is entered: the list view gets the two-line
     * adapter and the top-left button becomes Cancel Search. The search itself starts only when
     * the dialog's OK calls startSearch.
     */
    private void displaySearchDialog() {
        mAlert = new MySearchDialog(this, mLastSearchString).getDialogHandle();
        mAlert.setTitle("Search");
        mbIsSearching = true;
        setListAdapter();
        setLeftTopButtonImageAndText();
    }

    /**
     * One list row. It holds a file or folder, or a null file for the placeholder row, whose text
     * depends on whether the row was made during a search.
     */
    private class Item {
        private File file;
        private boolean bIsSearching = false;

        private Item(File file, boolean bIsSearching) {
            this.file = file;
            this.bIsSearching = bIsSearching;
        }

        /**
         * The placeholder row counts as not a file, so the comparator would group it with the
         * folders.
         */
        private boolean getIsFile() {
            if (file == null)
                return false;
            else
                return this.file.isFile();
        }

        public File getFile() {
            return file;
        }

        public String getFilename() {
            if (file == null) {
                String emptyName = "Folder is empty";
                if (bIsSearching)
                    emptyName = "No matches";
                return emptyName;
            } else
                return this.file.getName();
        }

        @Override
        public String toString() {
            return getFilename();
        }
    }

    /**
     * Leaves search mode in a fixed order. The flag is cleared first, so that setListAdapter
     * attaches the folder adapter and the notify inside loadFileList reaches that adapter.
     */
    private void cancelSearch() {
        Log.d(logtag, "cancelSearch()");
        mbIsSearching = false;
        setListAdapter();
        loadFileList();
        setLeftTopButtonImageAndText();
    }

    private void initializeButtons() {
        m_upDirectoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While searching, this button cancels the search. Otherwise it goes one folder
                // up, reloads the list and scrolls back to where the parent folder was left.
                if( mbIsSearching ) {
                    cancelSearch();
                }
                else {
                    loadDirectoryUp();
                    loadFileList();

                    if (!m_scrollPositionStack.isEmpty()) {
                        // restore the scroll position of the parent folder
                        m_listView.setSelection(m_scrollPositionStack.pop());
                    }
                }

                // Runs in both branches so that the button's enabled state follows the current
                // mode and folder.
                updateCurrentDirectoryAndTextView();
            }
        });

        Button searchButton = findViewById(R.id.searchDirectoryButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySearchDialog();
            }
        });
    }

    private void createFileListAdapter() {
        m_adapter = new ArrayAdapter<Item>(this,
                android.R.layout.select_dialog_item, android.R.id.text1,
                m_itemList) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // creates view
                View view = super.getView(position, convertView, parent);
                TextView textView = view
                        .findViewById(android.R.id.text1);

                // row height follows the text size
                textView.setTextAppearance(view.getContext(),
                        android.R.style.TextAppearance_Medium);

                float textSize = textView.getTextSize();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // For example, 18 px text gives rows 45 px high.
                params.height = (int) (textSize * 2.5);
                view.setLayoutParams(params);

                textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                textView.setSingleLine();
                // folders get an icon, dimmed when they can't be read
                int  resIdForDrawable = 0;

                // Plain files and the placeholder row get no icon; resource id 0 also clears any
                // icon left on a recycled view.
                final File file = m_itemList.get(position).getFile();

                if (file != null) {
                    if (file.isFile() == false) {
                        if( file.canRead() )
                            resIdForDrawable = R.drawable.folder_icon;
                        else
                            resIdForDrawable = R.drawable.folder_icon_light;
                    }
                }

                textView.setCompoundDrawablesWithIntrinsicBounds(resIdForDrawable, 0, 0, 0);
                // 3 dp converted to pixels and rounded: a density of 2.0 gives 6.5, which the cast
                // turns into 6.
                int dp3 = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp3);

                textView.setTextColor(Color.WHITE);

                return view;
            }
        };

    }

    private void createSearchListAdapter() {
        // Uses the two-line row layout over the same m_itemList as the folder adapter.
        m_searchFileAdapter = new SearchFileAdapter(this,
                new int[] { R.layout.filebrowser_text_only_two_lines} ,
                new int[] { R.id.FileBrowserTextView02},
                m_itemList);
    }

    private void initializeFileListView() {
        m_listView = findViewById(R.id.fileListView);
        m_listView.setBackgroundColor(m_listViewBackgroundColorAsInt);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int which, long id) {

                // Taps on the placeholder row do nothing.
                File file = m_itemList.get(which).getFile();
                if( file==null )
                    return;
                final String filename = m_itemList.get(which).getFilename();

                if (file.isFile() == false) {
                    if( file.canRead() ) {
                        // The scroll position is saved before the list is replaced, so the up
                        // button can return to it.
                        m_scrollPositionStack.push(m_listView.getFirstVisiblePosition());
                        m_pathDirsList.add(filename);
                        m_rootDirectory = file;
                        // The search cache covered the old folder, so the next search must collect
                        // files again.
                        mbUpdateSearchFileList = true;
                        loadFileList();
                        updateCurrentDirectoryAndTextView();
                        m_listView.setSelectionAfterHeaderView();
                    }
                    else {
                        if (m_directoryShownIsEmpty == false) {
                            showToast("This folder isn't accessible.");
                        }
                    }
                } else {
                    if (m_directoryShownIsEmpty == false) {
                        returnFileFinishActivity(file.getAbsolutePath());
                    }
                }
            }
        });
    }

    /**
     * Cuts the last component off both m_pathDirsList and the File path. For /storage/emulated/0
     * with last part "0", the text up to the last "0" is /storage/emulated/, which File turns into
     * /storage/emulated. It must not run at the root, where the path list is empty or holds only
     * "". The up button is disabled there.
     */
    private void loadDirectoryUp() {
        // present directory removed from list
        String presentDirName = m_pathDirsList.remove(m_pathDirsList.size() - 1);
        // path modified to exclude present directory
        m_rootDirectory = new File(m_rootDirectory.toString().substring(0,
                m_rootDirectory.toString().lastIndexOf(presentDirName)));
        m_itemList.clear();
        mbUpdateSearchFileList = true;
    }

    /**
     * Rebuilds m_itemList from the current folder if it exists and is readable. The result is the
     * filtered names, sorted folders first, or the placeholder row when none pass the filter.
     */
    private void loadFileList() {
        try {

            m_itemList.clear();

            // Checks whether path exists
            if (m_rootDirectory.exists() && m_rootDirectory.canRead()) {
                FilenameFilter filter = new FilenameFilter() {

                    // For example, with the filter "mp3 wav", song.MP3 passes, while notes.txt,
                    // README and a name ending in a dot do not. Folders only face the readability
                    // check.
                    public boolean accept(File dir, String filename) {

                        File sel = new File(dir, filename);
                        boolean showReadableFile = true;
                        if (m_showHiddenFilesAndDirs == false)
                            showReadableFile = sel.canRead();

                        // files must have one of the requested extensions
                        if (sel.isFile() && m_filterFileExtension != null) {
                            String name = sel.getName();
                            int dotIndex = name.lastIndexOf('.');
                            if (dotIndex != -1 && dotIndex < name.length() - 1) {
                                String fileExtension = name.substring(dotIndex + 1);
                                for (int i = 0; i < m_extensionsArray.length; i++) {
                                    if (showReadableFile
                                            && fileExtension
                                            .equalsIgnoreCase(m_extensionsArray[i])) {
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }

                        return showReadableFile;
                    }
                };

                // If list() returns null, the loop below throws and the catch leaves the list
                // empty and marks the folder as empty.
                String[] fList = m_rootDirectory.list(filter);
                m_directoryShownIsEmpty = false;
                for (int i = 0; i < fList.length; i++) {
                    // Convert into file path
                    File sel = new File(m_rootDirectory, fList[i]);

                    // The index i is always the next free slot, because the list was cleared
                    // above.
                    m_itemList.add(i, new Item(sel, mbIsSearching));
                }
                if (m_itemList.size() == 0) {
                    m_directoryShownIsEmpty = true;
                    m_itemList.add(0, new Item(null, mbIsSearching)); // Adds Empty message to empty directory
                } else { // For sorting the list
                    Collections.sort(m_itemList, new ItemFileNameComparator());
                }
            } else {
                // The old entries were already cleared, so an unreadable folder shows an empty
                // list without the placeholder row.
                Log.e(logtag, "path does not exist or cannot be read");
            }
        } catch (Exception e) {
            e.printStackTrace();
            m_directoryShownIsEmpty = true;
        }

        notifyAdapter();

    }

    /**
     * Only the adapter currently attached to the list view is told about the change.
     */
    private void notifyAdapter() {
        if (mbIsSearching) {
            m_searchFileAdapter.notifyDataSetChanged();
        }
        else {
            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Splits the absolute path on "/": /storage/emulated/0 gives "", storage, emulated, 0, and "/"
     * alone gives no parts at all.
     */
    private void parseDirectoryPath() {
        m_pathDirsList.clear();
        String pathString = m_rootDirectory.getAbsolutePath();
        String[] parts = pathString.split("/");
        int i = 0;
        while (i < parts.length) {
            m_pathDirsList.add(parts[i]);
            i++;
        }
    }

    /**
     * When the list gains focus, its first visible row is announced to accessibility services.
     */
    private void privateSetOnFocusChangeListener() {
        final ListView listView = m_listView;
        listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    View firstVisible = listView.getChildAt(0);
                    if (firstVisible != null) {
                        firstVisible.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }
        });

    }

    /**
     * Hands the chosen file back as a file Uri with RESULT_OK and closes the browser.
     */
    private void returnFileFinishActivity(String filePath) {
        Intent retIntent = new Intent();
        retIntent.setData(Uri.fromFile(new File(filePath)));
        setResult(RESULT_OK, retIntent);
        finish();
    }

    /**
     * Uses the start folder from the intent when it names an existing directory. Otherwise it uses
     * external storage if that is a readable directory, and the filesystem root if not.
     */
    private void setInitialDirectory() {

        Intent incomingIntent = getIntent();
        final String path = incomingIntent.getStringExtra(kStartDirectoryKey);

        // Verify path is a valid directory then assign m_rootDirectory to it
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if( file.isDirectory() )
                m_rootDirectory = file;
        }
        if( m_rootDirectory == null ) {
            if( Environment.getExternalStorageDirectory().isDirectory() &&
                Environment.getExternalStorageDirectory().canRead()) {
                m_rootDirectory = Environment.getExternalStorageDirectory();
            }
            else {
                m_rootDirectory = new File("/");
            }
        }
    }

    private void setLeftTopButtonImageAndText() {
        if( mbIsSearching ) {
            m_upDirectoryButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.stop_search, 0, R.drawable.dir_search_alpha_zero, 0);
            m_upDirectoryButton.setText("Cancel Search");
        }
        else {
            m_upDirectoryButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.dir_up, 0, R.drawable.dir_search_alpha_zero, 0);
            m_upDirectoryButton.setText("Parent Folder");
        }
    }

    /**
     * The choice here must match notifyAdapter, which also goes by mbIsSearching.
     */
    private void setListAdapter() {
        if (mbIsSearching) {
            m_listView.setAdapter(m_searchFileAdapter);
        }
        else {
            m_listView.setAdapter(m_adapter);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty text keeps search mode on, with an empty list and a hint. Otherwise a stale cache
     * starts a new collector, and the list stays empty until onAllFilesCollected fills it. A
     * current cache is filtered at once.
     */
    private void startSearch(String searchText) {
        mLastSearchString = searchText;
        m_itemList.clear();

        if( searchText.isEmpty() ) {
            showToast("Please type a search string!");
        }
        else {
            if( mSearchFileList == null )
                mSearchFileList = new ArrayList<File>();
            if( mbUpdateSearchFileList ) {
                mbUpdateSearchFileList = false;
                mSearchFileList.clear();
                // This activity is passed in as the listener for the collector's callbacks.
                mCollectAllFilesInDirectory = new CollectAllFilesInDirectory(this,
                        m_rootDirectory, m_extensionsArray, this);
            }
            else {
                collectFilesInSearchList();
            }
        }
        notifyAdapter();
    }

    /**
     * Rebuilds the shown path from m_pathDirsList: "", storage, emulated gives /storage/emulated/,
     * and an empty list or a lone "" gives /.
     */
    private void updateCurrentDirectoryAndTextView() {
        StringBuilder pathBuilder = new StringBuilder();
        for (int i = 0; i < m_pathDirsList.size(); i++) {
            pathBuilder.append(m_pathDirsList.get(i));
            pathBuilder.append("/");
        }
        String currentPath = pathBuilder.toString();
        if (m_pathDirsList.size() == 0)
            currentPath = "/";

        // there is no parent folder above the root, but cancelling a search is always possible
        boolean bIsRoot = currentPath.length() == 1 && currentPath.compareTo("/") == 0;
        boolean bDisableUpButton = false;
        if( !mbIsSearching )
            bDisableUpButton = bIsRoot;
        m_upDirectoryButton.setEnabled(!bDisableUpButton);

        TextView currentDirectoryTextView = findViewById(R.id.currentDirectoryTextView);
        currentDirectoryTextView.setText(currentPath);
        // Overwrites the start-directory extra of this activity's intent with the shown path, so
        // setInitialDirectory would start there if it read this intent again.
        getIntent().putExtra(kStartDirectoryKey, currentPath);
    }

    /**
     * The search text is used as a regular expression. "beat" matches The Beatles regardless of
     * case, and "a.c" matches abc. An invalid pattern such as "(" throws for each file, so every
     * file is skipped and only the "No matches" row remains.
     */
    private void collectFilesInSearchList() {
        for (File file : mSearchFileList) {
            String nameNoExtension = MyStringUtils.deleteFileExtension(file.getName());
            // match not case sensitive
            String nameRegEx = "(?i).*" + mLastSearchString;
            nameRegEx += ".*";
            try {
                if (nameNoExtension.matches(nameRegEx)) {
                    m_itemList.add(new Item(file, mbIsSearching));
                }
            } catch( Exception e) {
                Log.d(logtag, "FileBrowserActivity collectFilesInSearchList() nameNoExt.matches(regexStr) exception");
            }
        }
        if (m_itemList.size() == 0) {
            m_itemList.add(0, new Item(null, mbIsSearching)); // Adds Empty message to empty directory
        } else { // For sorting the list
            Collections.sort(m_itemList, new ItemFileNameComparator());
        }
    }

    /**
     * For example, folder zeta sorts before file alpha, and apple sorts before Banana regardless
     * of case.
     */
    private class ItemFileNameComparator implements Comparator<Item> {
        public int compare(Item lhs, Item rhs) {
            // folders always before files
            if (!lhs.getIsFile() && rhs.getIsFile())
                return -1;
            else if (lhs.getIsFile() && !rhs.getIsFile())
                return 1;

            return lhs.getFilename().toLowerCase().compareTo(rhs.getFilename().toLowerCase());
        }
    }

    private static class ViewHolder {
        TwoLineListItem view;
    }

    /**
     * Row view for search mode. It shows two lines of media metadata when a media Uri is found for
     * the file, and otherwise the file name alone.
     */
    private class SearchFileAdapter extends BaseAdapter {
        private List<Item> mAllTracks;
        Context mContext;
        private LayoutInflater mInflater;
        private int[] mLayouts;
        private int[] mIds;

        private SearchFileAdapter(Context context, int[] layouts, int[] ids, List<Item> tracks) {
            init(context, layouts, ids, tracks);
        }

        private void init(Context context, int[] layouts, int[] ids, List<Item> tracks) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mIds = ids;
            mLayouts = layouts;
            mAllTracks = tracks;
        }

        /**
         * @see android.widget.Adapter#getCount()
         */
        public int getCount() {
            return mAllTracks.size();
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */
        public Item getItem(int position) {
            return mAllTracks.get(position);
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * @see android.widget.Adapter#getView(int, View, ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                // Only the first entries of mLayouts and mIds are used. The holder stored in the
                // tag lets recycled rows skip findViewById.
                convertView = mInflater.inflate(mLayouts[0], null);
                holder = new ViewHolder();
                holder.view = (TwoLineListItem) convertView.findViewById(mIds[0]);
                convertView.setTag(holder);
            }

            TextView t1 = holder.view.getText1();
            t1.setEllipsize(TextUtils.TruncateAt.END);
            t1.setHorizontallyScrolling(false);
            t1.setSingleLine();
            //
            TextView t2 = holder.view.getText2();
            t2.setEllipsize(TextUtils.TruncateAt.END);
            t2.setHorizontallyScrolling(false);
            t2.setSingleLine();

            t1.setTextAppearance(holder.view.getContext(), android.R.style.TextAppearance_Medium);

            float textSize = t1.getTextSize() + t2.getTextSize();
           // 1.9 is ratio used for two line search
            ViewGroup.LayoutParams params = holder.view.getLayoutParams();
            // For example, 27 px and 21 px text give a 91 px row.
            params.height = (int) (textSize * 1.9);

            holder.view.setLayoutParams(params);

            try {
                Item aTrack = getItem(position);

                File file = aTrack.getFile();

                if( file == null ) {
                    t1.setText(aTrack.getFilename());
                    t2.setText("");
                }
                else {
                    // When no Uri is found, the row shows just the file name on an empty second
                    // line.
                    Uri uri = MyMediaUtils.getAudioUriFromFilePath(file.getAbsolutePath(), mContext.getContentResolver());
                    if( uri != null ) {
                        String[] id3Tags = new String[3];
                        MyMediaUtils.getID3Info(uri, mContext.getContentResolver(), id3Tags);
                        // title might be missing
                        if (!(id3Tags[0].isEmpty()) )
                            t1.setText(id3Tags[0]);
                        else
                            t1.setText(file.getName()); // get file name, since we don't know ID3 title

                        // The second and third tag entries appear on line two joined by " - ", and
                        // each empty entry is shown as <unknown>.
                        if (id3Tags[1].isEmpty())
                            id3Tags[1] = "<unknown>";
                        if (id3Tags[2].isEmpty())
                            id3Tags[2] = "<unknown>";
                        t2.setText(id3Tags[1] + " - " + id3Tags[2]);
                    }
                    else {
                            t1.setText(file.getName());
                            t2.setText("");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while the row is filled leaves this text on the first line.
                t1.setText("Unknown track name!");
            }
            return convertView;
        }

        public void setDataSource(ArrayList<Item> allTracks) {
            mAllTracks = allTracks;
        }

    }

}
